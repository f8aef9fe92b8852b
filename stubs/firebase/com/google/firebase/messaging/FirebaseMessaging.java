/*
 * Stand-in for Firebase Messaging, which no registry here serves and whose push service can't be had:
 * no token is ever issued, so getToken() always ends in failure.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() { }

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return Task.failed(new IllegalStateException("no push service")); }
}
