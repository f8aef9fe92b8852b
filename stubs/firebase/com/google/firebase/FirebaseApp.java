/*
 * Stand-in for Firebase's FirebaseApp, which no registry here serves. Only the members the app calls.
 * As the real one, it makes no app without a google_app_id string; this build's is empty, so the app
 * runs without Firebase.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private FirebaseApp() { }

    public static synchronized List<FirebaseApp> getApps(Context context) { return new ArrayList<>(APPS); }

    public static synchronized FirebaseApp initializeApp(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        if (id == 0 || context.getString(id).trim().isEmpty()) return null;
        if (APPS.isEmpty()) APPS.add(new FirebaseApp());
        return APPS.get(0);
    }
}
