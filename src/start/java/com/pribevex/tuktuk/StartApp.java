package com.pribevex.tuktuk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app's launcher screen on Robolectric against the stand-in backend (stubs/server), followed to
 * the screen it opens; prints what that screen shows and saves it as target/start-screen.png.
 * mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstub.demo=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        boolean demo = Boolean.getBoolean("stub.demo");
        Backend.reset(demo, true, false);
        // As a user who allowed location and notifications when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // setup() runs create, start and resume, so the splash screen has already begun its work
        // before the loop below.
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Splash opens the rider screen; it opens the login screen when there is neither a token nor demo.
        for (Activity next; (next = next(screen)) != null; ) screen = next;
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (demo ? " (demo)" : ""));
        // Only shown, non-empty text views are printed, in view-tree order.
        for (String text : texts(screen.getWindow().getDecorView(), new ArrayList<>())) System.out.println("  " + text);
        // The path is relative to the working directory; FileOutputStream throws if target/ does
        // not exist.
        save(screen.getWindow().getDecorView(), new File("target/start-screen.png"));
    }

    /** Runs the app for up to 5 s: the screen it opens, or null when it stays and shows the connection state. */
    private static Activity next(Activity activity) throws Exception {
        // 50 rounds of 100 ms on the looper clock give the 5 s of app time; the real sleep lets
        // background threads answer between rounds.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                // The intent must name a component, because the concrete class is loaded by that
                // name to build the next activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            // The connection-state text only counts after round 10 (about 1 s), so a screen that
            // is about to forward is not taken as the last one.
            if (i >= 10 && texts(activity.getWindow().getDecorView(), new ArrayList<>()).contains("مباشر")) return null;
            Thread.sleep(50);
        }
        return null;
    }

    private static List<String> texts(View view, List<String> out) {
        // isShown also checks ancestors, so a hidden container drops its whole subtree.
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static void save(View root, File file) throws Exception {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
