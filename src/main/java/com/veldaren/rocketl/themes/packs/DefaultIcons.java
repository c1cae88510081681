package com.veldaren.rocketl.themes.packs;

/**
 * The "Default" row of the icon pack chooser: choosing it brings back the apps' own icons.
 */
public class DefaultIcons {
}
