package com.pribevex.tuktuk;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the banner ad service, which can't be had here: it loads and shows no ad. The
 * screens keep their banner containers, which stay empty; setVisible still shows or hides them.
 */
public final class AdMobBannerHelper {
    private AdMobBannerHelper() {}

    public static void ensureLoaded(Activity activity, int containerId) { }

    public static void setVisible(Activity activity, int containerId, boolean visible) {
        View container = activity.findViewById(containerId);
        if (container != null) container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void destroy(Activity activity, int containerId) { }
}
