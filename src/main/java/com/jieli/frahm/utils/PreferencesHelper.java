package com.jieli.frahm.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. Writes use commit() rather than apply(), because the app
 * leaves through System.exit(0) and an asynchronous write could be lost.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "frahm_preferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putIntValue(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static void putStringValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).commit();
    }
}
