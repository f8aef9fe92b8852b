/*
 * Stand-in for Firebase's RemoteMessage, which no registry here serves. Built from a push's Bundle:
 * the "gcm.notification.title" and "gcm.notification.body" keys make its notification, and every
 * other key not under "gcm." or "google." is its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            // Keeps from, message_type and collapse_key, which Firebase drops.
            if (key.startsWith("gcm.") || key.startsWith("google.")) continue;
            data.put(key, bundle.getString(key));
        }
        return data;
    }

    public Notification getNotification() {
        if (!bundle.containsKey("gcm.notification.title") && !bundle.containsKey("gcm.notification.body")) return null;
        return new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
    }

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) { this.title = title; this.body = body; }

        public String getTitle() { return title; }
        public String getBody() { return body; }
    }
}
