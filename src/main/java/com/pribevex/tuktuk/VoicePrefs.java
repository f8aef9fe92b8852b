/*
 * Persists a single voice on/off flag in its own private preferences file. It reads as false until
 * setEnabled stores a value, and each call looks the file up through the given context.
 */
package com.pribevex.tuktuk;

import android.content.Context;

public final class VoicePrefs {
    private static final String PREF = "tuktuk_voice";
    private static final String KEY = "enabled";

    private VoicePrefs() {}

    public static boolean enabled(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply();
    }
}
