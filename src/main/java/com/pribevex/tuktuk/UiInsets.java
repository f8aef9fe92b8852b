/*
 * Pads the root view of an activity's content so it clears the system bars and display cutout.
 */
package com.pribevex.tuktuk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class UiInsets {
    private UiInsets() {}

    /** Pads the content root by the system bar and display cutout insets, on top of its own padding. */
    public static void apply(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) return;
        View root = content.getChildAt(0);
        // The layout's own padding is captured once, so every inset dispatch adds to this base
        // instead of growing the padding each time.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insetsCompat) -> {
            Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(left + insets.left, top + insets.top,
                    right + insets.right, bottom + insets.bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insetsCompat;
        });
        // Requests a dispatch now so the padding applies without waiting for the next inset
        // change.
        ViewCompat.requestApplyInsets(root);
    }
}
