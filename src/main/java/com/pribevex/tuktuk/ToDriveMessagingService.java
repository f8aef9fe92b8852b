/*
 * Registers each refreshed FCM token under a role derived from the stored account kind. Each
 * received message becomes a notification on a high-importance channel. Its tap opens an activity
 * chosen from the "type" data field and carries selected data fields as extras.
 */
package com.pribevex.tuktuk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles FCM token refresh and displays push notifications.
 *
 * Driver-targeted notification types open DriverActivity; any other push
 * opens MainActivity. The trip id, type and extra data fields are passed
 * along as intent extras.
 */
public final class ToDriveMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL = "tuktuk_alerts";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SessionManager session = new SessionManager(this);
        // Any account kind other than "driver", including an empty one, registers as rider.
        String role = "driver".equals(session.accountKind()) ? "driver" : "rider";
        FirebaseBootstrap.registerToken(this, token, role);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Runs before every notification; creating a channel with an existing id does not create a
        // duplicate.
        createChannel();

        // --- resolve title / body ---
        String title = "توك توك";
        // A data-only message keeps the default title and an empty body.
        String body  = "";
        if (message.getNotification() != null) {
            if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
            if (message.getNotification().getBody()  != null) body  = message.getNotification().getBody();
        }

        Map<String, String> data = message.getData();
        // Absent keys come back null and are then left out of the extras.
        String tripId = data.get("trip_id");
        String type   = data.get("type");

        // --- route to the right activity ---
        // Driver-targeted notifications open DriverActivity directly.
        // Everything else opens MainActivity.
        boolean toDriver = "new_trip".equals(type)
                || "driver_demand_wakeup".equals(type)
                || "offer_accepted".equals(type)
                || "trip_fare_updated".equals(type)
                || "driver_verification".equals(type);

        Intent intent = new Intent(this, toDriver ? DriverActivity.class : MainActivity.class);
        intent.setAction("OPEN_TUKTUK");
        // If the target activity is already on top of its task, the existing instance gets
        // onNewIntent instead of a new instance being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (tripId != null) intent.putExtra("trip_id", tripId);
        if (type   != null) intent.putExtra("notification_type", type);

        // Forward extra data fields.
        if (data.get("distance_m") != null) intent.putExtra("distance_m", data.get("distance_m"));
        if (data.get("fare_egp")   != null) intent.putExtra("fare_egp",   data.get("fare_egp"));
        if (data.get("smart_wakeup") != null) intent.putExtra("smart_wakeup", data.get("smart_wakeup"));

        // Each trip gets its own request code, so FLAG_UPDATE_CURRENT only replaces extras of an
        // earlier notification for the same trip. All pushes without a trip share 2200, and the
        // newest one's extras win.
        int requestCode = tripId == null ? 2200 : Math.abs(tripId.hashCode());
        PendingIntent pending = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Masking to 31 bits keeps the id non-negative; ids from different milliseconds differ, so
        // notifications stack instead of replacing one another.
        int notificationId = (int) (System.currentTimeMillis() & 0x7fffffff);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending);

        getSystemService(NotificationManager.class).notify(notificationId, notification.build());
    }

    private void createChannel() {
        // Channels exist only from API 26; on older versions the builder's PRIORITY_HIGH sets the
        // importance instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL,
                    "تنبيهات توك توك",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("عروض السائقين وتحديثات الرحلات والتنبيهات المهمة.");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
