package com.veldaren.rocketl.config;

/**
 * Settings constants; IS_DOGFOOD_BUILD is a mutable static that any code may change at run time.
 */
public class ProviderConfig {

    /**
     * The authority under which the ContentProvider should be registered.
     */
    public static final String AUTHORITY = "com.xdev.messenger.plus" + ".settings".intern();

    public static boolean IS_DOGFOOD_BUILD = false;
}
