package com.pribevex.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rider screen's planning jobs, used as a rider uses them, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class RiderJobsTest {
    private MainActivity main;

    private String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void start() throws Exception {
        Backend.reset(false, true, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null, "the login screen");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("متصل", text(R.id.connectionText));

        Backend.reset(true, true, false);
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class).putExtra("notification_type", "rider_waiting")).setup().get();
        idle(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).create();
        main = screen.get();
        List<String> shown = new ArrayList<>();
        ((TextView) main.findViewById(R.id.connectionText)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        screen.start().postCreate(null).resume().visible();
        Backend.await(() -> shown.contains("مباشر"), "the live socket");
        assertEquals(List.of("متصل", "مباشر"), shown);
        String rider = new SessionManager(main).riderId();
        assertEquals("راكب تجريبي", Backend.call("GET", "/api/v1/account?role=rider&user_id=" + rider, null, null)
                .getJSONObject("user").getString("full_name"));
        // Without the location permission both of the bootstrap's locate calls ask for it, once each.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        idle(1300);
        assertEquals("طلبك شغال ولسه بندور لك على سواق", text(R.id.easyStatus));
    }
}
