package com.pribevex.tuktuk;

import android.app.Activity;

/**
 * Stand-in for the app-open ad service, which can't be had here: no ad is ever due, so the splash
 * goes straight on through its Runnable.
 */
public final class AppOpenAdHelper {
    private AppOpenAdHelper() {}

    public static void showIfDue(Activity activity, Runnable onDone) { onDone.run(); }
}
