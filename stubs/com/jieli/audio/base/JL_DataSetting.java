/*
 * Stand-in for the speaker maker's audio SDK's JL_DataSetting, written from the app's calls: the address of
 * the last connected speaker, kept in SharedPreferences.
 */
package com.jieli.audio.base;

import android.content.Context;
import android.content.SharedPreferences;

public final class JL_DataSetting {

    private static final String PREFS = "jl_data_setting";
    private static final String KEY_LAST_DEVICE = "last_connected_device";

    private JL_DataSetting() {
    }

    /**
     * Returns the saved address, or null when none was saved.
     */
    public static String getLastConnectedDevice(Context context) {
        return prefs(context).getString(KEY_LAST_DEVICE, null);
    }

    public static void saveLastConnectedDevice(Context context, String address) {
        prefs(context).edit().putString(KEY_LAST_DEVICE, address).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
