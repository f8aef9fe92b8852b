/*
 * Static helpers for push notifications: they create the high-importance alert channel, check
 * whether a google_app_id string resource is present, initialize FirebaseApp once, and register
 * the device's messaging token with the backend. registerDevice calls initialize before requesting
 * the token and passes the token to registerToken, which picks the user id from the session and
 * posts it. Every failure is swallowed, so callers only see a false return or nothing happening.
 */
package com.pribevex.tuktuk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public final class FirebaseBootstrap {
    private FirebaseBootstrap() { }

    public static void ensureNotificationChannel(Context context) {
        // Notification channels exist only from API 26; on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "tuktuk_alerts",
                    "تنبيهات توك توك",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("عروض السائقين وتحديثات الرحلات والتنبيهات المهمة.");
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    public static boolean configured(Context context) {
        try {
            // getIdentifier returns 0 when the resource is absent, and a blank value also counts
            // as not configured.
            int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
            return id != 0 && !context.getString(id).trim().isEmpty();
        } catch (Exception ignored) { return false; }
    }

    public static boolean initialize(Context context) {
        try {
            // An app that is already initialized counts as success without initializing again.
            if (!FirebaseApp.getApps(context).isEmpty()) return true;
            // initializeApp returns null when no default options are found; the getApps check
            // still reports success if an app now exists.
            return FirebaseApp.initializeApp(context.getApplicationContext()) != null || !FirebaseApp.getApps(context).isEmpty();
        } catch (Exception ignored) { return false; }
    }

    public static void registerDevice(Context context, String role) {
        if (!initialize(context)) return;
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> registerToken(context, token, role))
                .addOnFailureListener(error -> { });
    }

    public static void registerToken(Context context, String token, String role) {
        // Null tokens and tokens shorter than 20 characters are dropped.
        if (token == null || token.length() < 20) return;
        SessionManager session = new SessionManager(context);
        // In demo mode, role "driver" uses the driver id and any other role uses the rider id.
        String userId = session.demo() ? ("driver".equals(role) ? session.driverId() : session.riderId()) : session.userId();
        if (userId == null || userId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject()
                    .put("user_id", userId)
                    .put("token", token)
                    .put("platform", "android")
                    .put("app_version", BuildConfig.VERSION_NAME)
                    .put("device_label", Build.MANUFACTURER + " " + Build.MODEL);
            // Both callbacks are empty, so the registration result is never reported.
            new ApiClient(context).post("/api/v1/push/devices", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) { }
                @Override public void fail(String message, int code) { }
            });
        } catch (Exception ignored) { }
    }
}
