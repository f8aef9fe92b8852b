/*
 * Wraps one Socket.IO connection and delivers its events to the UI thread. on() stores one
 * listener per event name in a map. That listener is bound to the current socket at once, or when
 * connect() next builds a socket. connect() replaces any socket that is not connected,
 * authenticating with the token stored by SessionManager. Connection state and event payloads are
 * posted to the main looper. disconnect() drops every handler and nulls the socket, so the join
 * methods do nothing until the next connect().
 */
package com.pribevex.tuktuk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class RealtimeClient {
    /**
     * Runs on the main thread: true on connect, and false on disconnect, on connect error, or when
     * building the socket throws.
     */
    public interface StateListener { void onConnected(boolean value); }
    public interface EventListener { void onEvent(JSONObject payload); }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One listener per event name; registering again replaces the earlier listener. Entries stay
     * across disconnect and are rebound on the next connect. Events are delivered on the socket's
     * thread, so the map is a concurrent one.
     */
    private final Map<String, EventListener> listeners = new ConcurrentHashMap<>();
    private final SessionManager session;
    private Socket socket;
    private StateListener stateListener;

    public RealtimeClient(Context context) { this.session = new SessionManager(context); }
    public void setStateListener(StateListener listener) { this.stateListener = listener; }

    /**
     * If no socket exists yet, the listener is only stored, and connect() binds it later.
     */
    public void on(String event, EventListener listener) {
        listeners.put(event, listener);
        if (socket != null) bindEvent(event);
    }

    public void connect() {
        // A socket that exists but is not connected is closed and replaced, so a retry builds
        // fresh options with the current token and the old socket stops reconnecting.
        if (socket != null && socket.connected()) {
            return;
        }
        disconnect();
        try {
            Map<String, String> auth = new HashMap<>();
            // An empty stored token leaves the auth map empty, so no "token" key is sent.
            if (!session.token().isEmpty()) auth.put("token", session.token());
            // Reconnection retries effectively without limit: waits start at 800 ms and are capped
            // at 5000 ms, and each connection attempt times out after 10 s.
            IO.Options options = IO.Options.builder()
                    .setPath("/socket.io")
                    .setReconnection(true)
                    .setReconnectionAttempts(Integer.MAX_VALUE)
                    .setReconnectionDelay(800)
                    .setReconnectionDelayMax(5000)
                    .setTimeout(10000)
                    .setAuth(auth)
                    .build();
            socket = IO.socket(URI.create("https://rides.example"), options);

            // stateListener is read when the callback runs, so a listener set after connect()
            // still receives later state changes.
            socket.on(Socket.EVENT_CONNECT, args -> main.post(() -> { if (stateListener != null) stateListener.onConnected(true); }));
            socket.on(Socket.EVENT_DISCONNECT, args -> main.post(() -> { if (stateListener != null) stateListener.onConnected(false); }));
            socket.on(Socket.EVENT_CONNECT_ERROR, args -> main.post(() -> { if (stateListener != null) stateListener.onConnected(false); }));
            // Listeners registered before this socket existed, or kept from a closed one, are
            // bound to the new socket here.
            for (String event : listeners.keySet()) {
                bindEvent(event);
            }
            socket.connect();
        } catch (Exception ignored) {
            // Any exception while building the socket is reported as not connected, and socket may
            // be left null.
            if (stateListener != null) {
                main.post(() -> stateListener.onConnected(false));
            }
        }
    }

    private void bindEvent(String event) {
        if (socket == null) return;
        // Removing the earlier handler first keeps repeated on() calls for the same event from
        // stacking duplicate deliveries.
        socket.off(event);
        socket.on(event, args -> {
            // A JSONObject first argument is used as is, and any other non-null argument is parsed
            // from its string form. No arguments, or a failed parse such as the number 5 becoming
            // "5", gives an empty object.
            JSONObject payload = new JSONObject();
            if (args != null && args.length > 0) {
                Object raw = args[0];
                if (raw instanceof JSONObject) payload = (JSONObject) raw;
                else if (raw != null) {
                    try { payload = new JSONObject(String.valueOf(raw)); } catch (Exception ignored) {}
                }
            }
            // The listener is looked up when the event arrives, so replacing it through on() takes
            // effect without rebinding.
            EventListener listener = listeners.get(event);
            if (listener != null) {
                JSONObject finalPayload = payload;
                main.post(() -> listener.onEvent(finalPayload));
            }
        });
    }

    public void joinUser(String userId) {
        // Null or empty ids are skipped and nothing is emitted.
        if (socket != null && userId != null && !userId.isEmpty()) socket.emit("join:user", userId);
    }

    public void joinTrip(String tripId) {
        if (socket != null && tripId != null && !tripId.isEmpty()) socket.emit("join:trip", tripId);
    }

    public void joinDrivers() {
        if (socket != null) socket.emit("join:drivers");
    }

    public boolean isConnected() { return socket != null && socket.connected(); }
    public void disconnect() {
        if (socket != null) {
            // off() with no arguments removes every handler, so the closed socket can no longer
            // reach listeners or stateListener.
            socket.off();
            socket.disconnect();
            socket.close();
            socket = null;
        }
    }
}
