package com.veldaren.rocketl.util;

import android.util.LongSparseArray;

/**
 * A map from long keys to values, kept sorted by key.
 */
public class LongArrayMap<E> extends LongSparseArray<E> {
}
