/*
 * Reads and writes single string, long and boolean values in one private preferences file. A key
 * that has never been saved reads as null, 0 or false. Each save goes through apply.
 */
package com.selrivio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences, in the "sdk_pref" file.
 */
public class PrefDao {
    private static final String PREF_FILE = "sdk_pref";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static String getStringVal(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringVal(Context context, String key, String value) {
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // get right after a save already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLongValue(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void saveLongVal(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBooleanValue(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void saveBooleanValue(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
