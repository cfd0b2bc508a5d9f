/*
 * Shared preference key names and size limits kept as constants; the private constructor prevents
 * creating instances.
 */
package com.jieli.frahm.utils;

public class Constants {
    private Constants(){}
    public static final String KEY_DEVICE_IDENTIFINES="device_identifine_array";
    public static final int KEY_DEVICE_IDENTIFINES_COUNT = 10;
    public static final String KEY_LOCAL_IDENTIFINES="local_identifine_array";
    public static final String KEY_BT_MODE_PLAY_MODE="bt_mode_play_mode";
    public static final int REFRESH_LOVE_SONG_SIZE = 200;
}
