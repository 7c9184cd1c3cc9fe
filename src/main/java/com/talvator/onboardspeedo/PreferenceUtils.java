/*
 * Static wrappers over the default SharedPreferences. Writes use apply(), which updates memory at
 * once and saves to disk in the background. Reads return true or 1 when the key is absent, so
 * callers cannot tell an unset key from a stored true or 1.
 */
package com.talvator.onboardspeedo;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    // the following functions are helpers for the defaultSharedPreferences
    public static void putInt(Context context, String prefKey, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(prefKey, value).apply();
    }

    public static void putBoolean(Context context, String prefKey, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefKey, value).apply();
    }

    public static boolean getBoolean(Context context, String prefKey) {
        // defaults to true
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey, true);
    }

    public static int getInt(Context context, String prefKey){
        // defaults to 1
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(prefKey, 1);
    }
}
