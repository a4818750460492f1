/*
 * Each getter returns a fixed package-name string; the values are constants in the code, not read
 * from settings, the device or the network, so every caller sees the same names.
 */
package com.valrezo.tools;

/**
 * Package names of the maker's own players and of the unlocker app. The two players that
 * MetadataReceiver hears from broadcast under these same names.
 */
public final class AppConfig {
    public static String getPlayerPackage() {
        return "com.valrezo.AnotherMusicPlayer";
    }

    public static String getMusicPlayerForAndroidPackage() {
        return "com.valrezo.music";
    }

    public static String getChameleonPackage() {
        return "com.valrezo.chameleon";
    }

    public static String getSimpleMusicPlayerPackage() {
        return "com.valrezo.simplemusicplayer";
    }

    public static String getUnlockerPackageName() {
        return "com.valrezo.unlocker";
    }
}
