/*
 * Keeps a foreground service polling the server every four seconds for ride offers while the
 * driver is marked online, and rings a high-priority notification with accept and reject buttons
 * for each new offer. onCreate loads the shared preferences and creates both notification
 * channels; onStartCommand pins the ongoing availability notification and starts one polling
 * thread. Each poll checks the "driver_online" flag and stops the service once it is false. The
 * buttons send broadcasts to RideActionReceiver, which cancels the offer by its shared OFFER_ID.
 */
package com.pribevex.tuktuk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RideOfferService extends Service {
    public static final String CH_AVAIL = "driver_availability";
    public static final String CH_REQUESTS = "ride_requests";
    /**
     * The two ids differ so an offer never replaces the ongoing availability notification; reusing
     * OFFER_ID makes each new offer replace the previous one.
     */
    public static final int FOREGROUND_ID = 2200;
    public static final int OFFER_ID = 2201;
    private ScheduledExecutorService scheduler;
    private SharedPreferences prefs;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("tuktuk", MODE_PRIVATE);
        createChannels();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, including sticky restarts where the intent may be null; the intent
        // is never read.
        startForeground(FOREGROUND_ID, availabilityNotification());
        // Without this guard a second start while running would add a second polling loop.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // With a fixed delay the next poll begins four seconds after the previous one returns,
            // so slow requests never overlap; the first poll runs at once.
            scheduler.scheduleWithFixedDelay(this::checkOffers, 0, 4, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    private void checkOffers() {
        // A missing flag reads as false, so the service stops on its first poll unless the flag
        // was set.
        if (!prefs.getBoolean("driver_online", false)) {
            // stopSelf leads to onDestroy, which shuts the scheduler down.
            stopSelf();
            return;
        }
        ApiClient.Response response = ApiClient.requestSync("GET", "/api/drivers/driver_demo/offers", null);
        // Failed requests are dropped quietly; the next poll tries again.
        if (!response.ok()) return;
        JSONArray offers = response.array();
        if (offers.length() == 0) return;
        JSONObject offer = offers.optJSONObject(0);
        if (offer == null) return;
        // Only notify once per offer id and version
        String marker = offer.optString("id") + "#" + offer.optInt("offer_version");
        if (marker.equals(prefs.getString("last_bg_offer", ""))) return;
        // Saving the marker before notifying means it is kept across restarts, so a restarted
        // service does not ring again for the same offer.
        prefs.edit().putString("last_bg_offer", marker).apply();
        notifyOffer(offer);
    }

    private Notification availabilityNotification() {
        PendingIntent open = PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CH_AVAIL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("🛺 أنت متاح لاستقبال الطلبات")
                .setContentText("سيظهر جرس عند وصول طلب جديد")
                .setContentIntent(open)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void notifyOffer(JSONObject offer) {
        PendingIntent open = PendingIntent.getActivity(this, 11, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Distinct request codes keep the accept and reject intents apart; FLAG_UPDATE_CURRENT
        // swaps in the latest offer's ride id.
        PendingIntent accept = actionPending("accept", offer.optString("id"), 12);
        PendingIntent reject = actionPending("reject", offer.optString("id"), 13);
        // 37.6 rounds to "38"; a missing price reads as NaN, which rounds to 0.
        String price = (int) Math.round(offer.optDouble("offered_price")) + " جنيه";
        // Locale.US keeps a dot decimal, so 2.35 km shows as "2.4".
        String body = String.format(Locale.US, "%.1f كم • %s", offer.optDouble("distance_km"), offer.optString("destination_label"));
        Notification n = new NotificationCompat.Builder(this, CH_REQUESTS)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle("🔔 طلب جديد — " + price)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("من: " + offer.optString("pickup_label") + "\nإلى: " + offer.optString("destination_label") + "\nالسعر: " + price))
                .setContentIntent(open)
                .addAction(android.R.drawable.checkbox_on_background, "موافق", accept)
                .addAction(android.R.drawable.ic_delete, "رفض", reject)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(OFFER_ID, n);
    }

    private PendingIntent actionPending(String action, String rideId, int code) {
        Intent intent = new Intent(this, RideActionReceiver.class);
        // Gives actions like "com.pribevex.tuktuk.ACCEPT", matching the receiver's endsWith check.
        intent.setAction("com.pribevex.tuktuk." + action.toUpperCase());
        intent.putExtra("ride_id", rideId);
        return PendingIntent.getBroadcast(this, code, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createChannels() {
        // Channels exist only from API 26; older devices use the builder priorities instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel avail = new NotificationChannel(CH_AVAIL, "حالة السائق", NotificationManager.IMPORTANCE_LOW);
        avail.setDescription("إشعار أثناء تشغيل استقبال الطلبات");
        nm.createNotificationChannel(avail);

        // Re-creating an existing channel does not change its importance or sound, so edits here
        // do not reach installs that already have it.
        NotificationChannel req = new NotificationChannel(CH_REQUESTS, "طلبات الرحلات", NotificationManager.IMPORTANCE_HIGH);
        req.setDescription("جرس طلبات التوكتوك الجديدة");
        req.enableVibration(true);
        // Waits 0 ms, then vibrates 350, pauses 120, vibrates 350, pauses 120 and vibrates 600.
        req.setVibrationPattern(new long[]{0, 350, 120, 350, 120, 600});
        req.enableLights(true);
        req.setLightColor(0xff00ff00);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        req.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
        nm.createNotificationChannel(req);
    }

    @Override public void onDestroy() {
        // shutdownNow also interrupts a poll that is still running.
        if (scheduler != null) scheduler.shutdownNow();
        super.onDestroy();
    }
}
