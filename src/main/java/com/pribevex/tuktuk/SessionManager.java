/*
 * Keeps the signed-in session in one private SharedPreferences file: token, user id, name, account
 * kind, demo flag, demo rider and driver ids, and driver online state. Every getter returns an
 * empty string or false when a key is unset. Every string setter stores null as an empty string,
 * so readers never see null for values written here. Writes go through apply(), so they are queued
 * asynchronously rather than committed before the method returns.
 */
package com.pribevex.tuktuk;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionManager {
    private static final String PREF = "tuktuk_session";
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        this.prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public String token() { return prefs.getString("token", ""); }
    /**
     * A null token is stored as "", which RealtimeClient treats as having no token.
     */
    public void setToken(String value) { prefs.edit().putString("token", value == null ? "" : value).apply(); }
    public String userId() { return prefs.getString("user_id", ""); }
    public String name() { return prefs.getString("name", ""); }
    public String accountKind() { return prefs.getString("account_kind", ""); }
    public void setUser(String userId, String name, String accountKind) {
        // The three fields go through one editor, so they are applied together.
        prefs.edit()
                .putString("user_id", userId == null ? "" : userId)
                .putString("name", name == null ? "" : name)
                .putString("account_kind", accountKind == null ? "" : accountKind)
                .apply();
    }
    public boolean demo() { return prefs.getBoolean("demo", false); }
    public void setDemo(boolean value) { prefs.edit().putBoolean("demo", value).apply(); }
    public String riderId() { return prefs.getString("rider_id", ""); }
    public String driverId() { return prefs.getString("driver_id", ""); }
    public boolean driverOnline() { return prefs.getBoolean("driver_online", false); }
    public void setDriverOnline(boolean value) { prefs.edit().putBoolean("driver_online", value).apply(); }
    public void setDemoIds(String riderId, String driverId) {
        prefs.edit().putString("rider_id", riderId == null ? "" : riderId)
                .putString("driver_id", driverId == null ? "" : driverId)
                .apply();
    }
    /**
     * Removes every key, including the demo and driver-online flags, so every getter returns its
     * default again.
     */
    public void clear() { prefs.edit().clear().apply(); }
}
