package com.veldaren.rocketl;

/**
 * An item placed on the home page, as opposed to an app of the app list.
 */
public class ShortcutInfo extends ItemInfo {
}
