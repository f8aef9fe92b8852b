/*
 * Robolectric tests that build each screen, check the texts its code sets at launch and, for
 * screens that talk to the stub backend, wait until their status text shows the live state. signIn
 * registers a driver through a backend call and writes the returned token and user into a
 * SessionManager on the test application, so screens built afterwards start signed in. awaitText
 * and Backend.await poll because answers come back on other threads and only show once the main
 * looper runs what they posted. The last test synchronizes on StubServer.state() while it
 * recreates a screen, so answers to the old screen's requests arrive only after it is destroyed.
 */
package com.pribevex.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import com.pribevex.tuktuk.stub.StubServer;

import org.json.JSONObject;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Every screen opens on its layout and shows what its code sets, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Runs the main looper until the view shows the text: network callbacks come from other threads. */
    private static void awaitText(Activity activity, int id, String text) throws InterruptedException {
        TextView view = activity.findViewById(id);
        // The 15-second cap keeps a missing answer from hanging the run: the loop ends and the
        // assertion below fails, showing the text actually on screen.
        long end = System.currentTimeMillis() + 15_000;
        // The text is checked before any idling, so a text that is already shown returns at once;
        // contentEquals compares the CharSequence without building a String.
        while (!text.contentEquals(view.getText()) && System.currentTimeMillis() < end) {
            // idle() runs the tasks queued on the main looper, including callbacks that network
            // threads have posted, and the short sleep lets those threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(text, view.getText().toString());
    }

    /** Signs up through the server's own route and keeps the session as LoginActivity does. */
    private static void signIn() throws Exception {
        Backend.reset(false, true, false);
        JSONObject auth = Backend.call("POST", "/api/auth/register-password", new JSONObject().put("full_name", "سائق التجربة")
                .put("phone_e164", "+201000000001").put("password", "password1").put("account_kind", "driver"), null);
        // The session is built on the same application context the activities use, and the role is
        // passed as "driver" rather than read from the response.
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.setToken(auth.getString("token"));
        JSONObject user = auth.getJSONObject("user");
        session.setUser(user.getString("id"), user.getString("full_name"), "driver");
    }

    @Test public void splashGoesOnToTheRiderScreen() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This moves the paused main looper's clock forward by 2020 ms, so every post delayed by
        // up to that much runs, including the splash's move to the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800 + 120 + 100));
        // If the splash started nothing, next is null and the next line throws instead of failing
        // an assertion.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void loginAsksForPhoneAndPassword() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both fields are still empty, and the status is asserted straight after the click with no
        // waiting.
        login.findViewById(R.id.loginPasswordBtn).performClick();
        assertEquals("اكتب رقم الهاتف بصيغة دولية وكلمة المرور.", ((TextView) login.findViewById(R.id.loginStatus)).getText().toString());
    }

    @Test public void riderScreenConnects() throws Exception {
        signIn();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pickup field is read before any location fix has arrived, so it still shows the
        // waiting text.
        assertEquals("جارٍ تحديد موقعك من GPS…", ((TextView) main.findViewById(R.id.pickupInput)).getText().toString());
        awaitText(main, R.id.connectionText, "مباشر");
    }

    @Test public void driverScreenConnectsOffline() throws Exception {
        signIn();
        Activity driver = Robolectric.buildActivity(DriverActivity.class).setup().get();
        assertEquals("اضغط «غير متصل» بالأعلى لبدء استقبال الطلبات.", ((TextView) driver.findViewById(R.id.driverHint)).getText().toString());
        awaitText(driver, R.id.driverConnection, "مباشر");
    }

    @Test public void driverSetupShowsTheAccount() throws Exception {
        signIn();
        Activity setup = Robolectric.buildActivity(DriverSetupActivity.class).setup().get();
        assertEquals("تفعيل حساب السائق", ((TextView) setup.findViewById(R.id.submitVerification)).getText().toString());
        awaitText(setup, R.id.setupName, "سائق التجربة");
        assertEquals("خطوتين بس وابدأ", ((TextView) setup.findViewById(R.id.verificationState)).getText().toString());
    }

    @Test public void incomingRequestShowsFareAndAddresses() {
        // The trip arrives only as a JSON string extra, and the screen is expected to format the
        // fare, both addresses and the wallet payment from it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IncomingRequestActivity.class)
                .putExtra("trip_json", "{\"rider_offer_egp\":45,\"pickup_address\":\"ميدان التحرير\",\"dropoff_address\":\"المعادي\",\"payment_method\":\"wallet\"}");
        Activity incoming = Robolectric.buildActivity(IncomingRequestActivity.class, intent).setup().get();
        assertEquals("45 جنيه", ((TextView) incoming.findViewById(R.id.incomingFare)).getText().toString());
        assertEquals("● من: ميدان التحرير", ((TextView) incoming.findViewById(R.id.incomingFrom)).getText().toString());
        assertEquals("● إلى: المعادي", ((TextView) incoming.findViewById(R.id.incomingTo)).getText().toString());
        assertEquals("الدفع من المحفظة", ((TextView) incoming.findViewById(R.id.incomingPay)).getText().toString());
    }

    /**
     * A fix at Tahrir, then the screen recreated (a rotation) while the server holds its answers, so they land
     * after the old screen's onDestroy; then a fix for the new screen.
     */
    private static void fixThenRecreate(ActivityController<?> screen) {
        // The helper's comment says the server holds its answers while this monitor is held. So
        // the first fix's requests are answered only after recreate() has destroyed the old
        // screen.
        synchronized (StubServer.state()) {
            DriverJobsTest.fix(30.0444, 31.2357);
            // Idling lets the old screen take the fix and send its requests before it is
            // recreated.
            shadowOf(Looper.getMainLooper()).idle();
            screen.recreate();
        }
        // The second fix is sent outside the lock, so the new screen's requests get answers and
        // its labels can land.
        DriverJobsTest.fix(30.0444, 31.2357);
    }

    /** The Tahrir label on that screen's map, once its labels have landed. */
    private static void awaitTahrirLabel(Activity screen, int map) {
        // The test passes once any Marker titled with the Tahrir name is on the new map. If stale
        // answers had been applied to the destroyed screen, this check would not see them.
        Backend.await(() -> ((MapView) screen.findViewById(map)).getOverlays().stream()
                .anyMatch(o -> o instanceof Marker && "ميدان التحرير".equals(((Marker) o).getTitle())), "the label on the new screen");
    }

    /** Rotated right after a fix: the old screen's map answers land after its onDestroy and must not touch it. */
    @Test public void mapScreensRecreatedWhileTheirLabelsLoad() throws Exception {
        Backend.reset(true, false, false);
        // Both location permissions are granted before the screen is built and before the location
        // button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> rider = Robolectric.buildActivity(MainActivity.class).setup();
        awaitText(rider.get(), R.id.connectionText, "مباشر");
        rider.get().findViewById(R.id.locationBtn).performClick();
        fixThenRecreate(rider);
        awaitTahrirLabel(rider.get(), R.id.map);

        ActivityController<DriverActivity> driver = DriverJobsTest.open();
        DriverJobsTest.awaitConfig();
        // The driver goes online before the fix, as the rider screen was first connected, so a fix
        // reaches a screen that is already live.
        DriverJobsTest.goOnline(driver.get(), true);
        fixThenRecreate(driver);
        awaitTahrirLabel(driver.get(), R.id.driverMap);
    }
}
