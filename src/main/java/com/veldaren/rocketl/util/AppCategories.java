/*
 * Maps an app package name to a category label by testing fixed package-name sets in a set order.
 * Each set is a Guava ImmutableSet, and getAppCategory only reads them.
 */
package com.veldaren.rocketl.util;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class AppCategories {

    /**
     * getAppCategory never reads this set, so a name found only here is classed "unknown". For
     * example, "com.google.android.youtube" gives "unknown", because it appears in no checked set.
     */
    public static Set<String> GOOGLE_APPS = ImmutableSet.of(
            "com.android.vending",
            "com.android.chrome",
            "com.google.android.youtube",
            "com.google.android.apps.maps",
            "com.google.android.music",
            "com.google.android.movies",
            "com.google.android.apps.youtube.music",
            "com.google.android.apps.docs",
            "com.google.android.apps.docs.editors.docs",
            "com.google.android.gm");

    public static Set<String> SOCIAL_APPS = ImmutableSet.of(
            "com.instagram.android",
            "com.facebook.katana",
            "com.twitter.android",
            "com.snapchat.android",
            "com.pinterest");

    public static Set<String> MESSAGING_APPS = ImmutableSet.of(
            "com.whatsapp",
            "jp.naver.line.android",
            "com.skype.raider",
            "com.Slack",
            "com.google.android.apps.messaging",
            "com.facebook.orca");

    public static Set<String> PRODUCTIVITY_APPS = ImmutableSet.of(
            "com.dropbox.android",
            "com.box.android",
            "com.google.android.apps.docs.editors.sheets",
            "com.infraware.office.link",
            "com.google.android.apps.docs.editors.slides"
            //example of office apps package names
            , "com.microsoft.office.word",
            "com.microsoft.office.excel",
            "com.microsoft.office.powerpoint"
    );

    public static Set<String> GAME_APPS = ImmutableSet.of(
            "com.kiloo.subwaysurf",
            "com.supercell.clashroyale",
            "me.pou.app",
            "com.ea.game.pvzfree_row",
            "com.king.candycrushsaga",
            "com.giantssoftware.fs16",
            "com.mojang.minecraftpe",
            "com.nianticlabs.pokemongo",
            "com.supercell.clashofclans"
    );

    public static Set<String> VIDEO_APPS = ImmutableSet.of(
            "com.amazon.avod.thirdpartyclient",
            "com.netflix.mediaclient",
            "org.videolan.vlc",
            "air.com.vudu.air.DownloaderTablet",
            "com.hulu.plus",
            "com.gotv.crackle.handset"
    );

    public static Set<String> MUSIC_APPS = ImmutableSet.of(
            "com.spotify.music",
            "com.soundcloud.android",
            "tunein.player",
            "radiotime.player",
            "com.clearchannel.iheartradio.controller",
            "com.apple.android.music",
            "com.pandora.android",
            "com.amazon.mp3"
    );

    /**
     * STORE and MAPS each hold one name that is also in GOOGLE_APPS, so those two packages get
     * their own labels, "app_store" and "map".
     */
    public static Set<String> STORE = ImmutableSet.of(
            "com.android.vending"
    );

    public static Set<String> MAPS = ImmutableSet.of(
            "com.google.android.apps.maps"
    );

    /**
     * The sets are tested in a fixed order and the first one that contains the name wins, so a
     * name added to two sets gets the label of the earlier check. A name in no checked set gets
     * "unknown", and so does null, because ImmutableSet.contains returns false for it. Example:
     * "com.android.vending" is in GOOGLE_APPS and STORE, but only STORE is checked, so it yields
     * "app_store".
     */
    public static String getAppCategory(String packageName){
        String category;
        // SOCIAL_APPS is tested first, so moving a check up or down changes which label a shared
        // name gets.
        if (SOCIAL_APPS.contains(packageName)){
            category = "social";
        } else if (MESSAGING_APPS.contains(packageName)){
            category = "messaging";
        } else if (PRODUCTIVITY_APPS.contains(packageName)){
            category = "productivity";
        } else if (GAME_APPS.contains(packageName)){
            category = "game";
        } else if (VIDEO_APPS.contains(packageName)){
            category = "video";
        } else if (MUSIC_APPS.contains(packageName)){
            category = "music";
        } else if (MAPS.contains(packageName)){
            category = "map";
        } else if (STORE.contains(packageName)){
            category = "app_store";
        } else {
            category = "unknown";
        }

        return category;
    }
}
