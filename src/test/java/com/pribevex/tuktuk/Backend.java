package com.pribevex.tuktuk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pribevex.tuktuk.stub.StubServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** The stand-in backend of stubs/server for tests: one server per JVM, fresh state per test. */
public final class Backend {
    private Backend() {}

    /** Starts the server (once) and clears its data, its sockets and the app's cached remote config. */
    public static void reset(boolean demo, boolean smsOtp, boolean manualApproval) {
        // Restarts or reuses the one server and wipes its data before the app's caches are
        // touched, so nothing refilled below can come from the previous test.
        StubServer.reset(demo, smsOtp, manualApproval);
        try {
            // These are static fields of AppRemoteConfig (set on null). Clearing them makes the
            // next AppRemoteConfig.get fetch from the freshly reset server.
            for (String name : new String[] {"memory", "apiClient"}) field(name).set(null, null);
            // Zeroed with the cache so the next config read starts over rather than counting from
            // the previous test's refresh.
            field("lastRefreshAt").setLong(null, 0);
            field("refreshInFlight").setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The fields are read by name, so a rename in AppRemoteConfig breaks this helper, not the
     * compiler.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = AppRemoteConfig.class.getDeclaredField(name);
        // Needed because the fields are not accessible from the test package.
        field.setAccessible(true);
        return field;
    }

    /** The live settings (stubs/data/stub-settings.json), e.g. settings().getJSONObject("app_config"). */
    public static JSONObject settings() { return StubServer.state().settings; }

    /** Calls a server route as that user (null: nobody); a refusal comes back as {"error", "status"}. */
    public static JSONObject call(String method, String pathAndQuery, JSONObject body, String asUserId) {
        try {
            // Checked exceptions from the server call become test failures, so callers need no
            // throws clause.
            return StubServer.call(method, pathAndQuery, body, asUserId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after about 10 s. */
    public static void await(BooleanSupplier condition, String what) {
        // The deadline is wall-clock time, because the answers arrive from other threads and
        // idle() does not advance the looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle() runs only what is already due on the main looper. Callbacks that answers have
            // posted run here before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so one that holds on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // The pause gives background work time to post its result. Without it the loop would
            // spin on the main looper.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
