package com.pribevex.tuktuk;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Handles the Accept and Reject buttons of the ride offer notification; the action suffix picks
 * which request is sent for the ride id in the extra.
 */
public class RideActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String rideId = intent.getStringExtra("ride_id");
        if (rideId == null || rideId.isEmpty()) return;
        boolean accept = intent.getAction() != null && intent.getAction().endsWith(".ACCEPT");
        boolean reject = intent.getAction() != null && intent.getAction().endsWith(".REJECT");
        if (!accept && !reject) return;

        // goAsync keeps the broadcast alive while the network call runs off the main thread;
        // finish must run on every path, so it sits in finally.
        final PendingResult pending = goAsync();
        // The executor is shut down once its one task is queued, so its thread ends with the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                JSONObject req = new JSONObject().put("driver_id", "driver_demo");
                ApiClient.Response response = ApiClient.requestSync("POST", "/api/rides/" + rideId + "/" + (accept ? "accept" : "reject"), req);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The offer notification is only cleared when the server took the action; on
                // failure it stays up so the driver can tap again.
                if (response.ok()) manager.cancel(RideOfferService.OFFER_ID);
            } catch (Exception ignored) { } finally {
                pending.finish();
            }
        });
        executor.shutdown();
    }
}
