package com.veldaren.rocketl;

import android.content.Intent;

/**
 * Something the launcher shows and can open: an app or a shortcut, each with the intent that
 * opens it.
 */
public class ItemInfo {

    public CharSequence title;

    public Intent intent;

    public Intent getIntent() {
        return intent;
    }
}
