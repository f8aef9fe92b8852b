/*
 * Stand-in for Firebase's FirebaseMessagingService, which no registry here serves: a plain Service
 * whose two callbacks the app overrides. Nothing delivers pushes here; tests call the callbacks.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage message) { }
}
