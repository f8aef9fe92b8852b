/*
 * Drives DriverActivity, its DriverLocationService and IncomingRequestActivity under Robolectric
 * against the server that Backend runs in process. Every test starts with Backend.reset, either
 * directly or through onlineAtTahrir, and then opens the driver screen. Taps and dialog buttons
 * act as the driver, while Backend.call plays riders and reads back server state. Most waiting
 * helpers follow one loop: idle the main looper, recheck a condition, sleep a little in real time
 * so background answers can land, and fail at a deadline. pollUntil also moves the fake clock
 * forward 3 s per round so the screen's scheduled polls fire.
 */
package com.pribevex.tuktuk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** The driver's jobs on DriverActivity, end to end against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Casts whatever view has that id to TextView, so it throws ClassCastException if the id names
     * some other kind of view.
     */
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void awaitText(Activity a, int id, String want) {
        // The failure message names the view by its resource entry name and shows the text it held
        // when the message was built, so a timeout reports what the screen showed instead.
        Backend.await(() -> want.equals(text(a, id)), want + " in " + a.getResources().getResourceEntryName(id) + " (has " + text(a, id) + ")");
    }

    /** Advances the fake clock by one driver poll and lets the answers arrive. */
    static void poll() {
        // Moving the fake clock 3 s forward runs every main-looper task due in that span, which
        // includes the poll the screen schedules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // With an always-true condition, Backend.await returns after one idle pass and never
        // sleeps. Only callbacks already queued on the main looper run here.
        Backend.await(() -> true, "");
    }

    /**
     * Builds a new SessionManager on each call rather than holding one, so each assertion reads
     * whatever the manager reads at that moment.
     */
    static SessionManager session() { return new SessionManager(app()); }

    /** Opens the driver screen and waits until its socket is live. */
    static ActivityController<DriverActivity> open() {
        // Permissions are granted before setup, so the screen has location and notification access
        // from its first lifecycle call.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // setup() takes the activity through create, start, resume and visible before the wait
        // below begins.
        ActivityController<DriverActivity> c = Robolectric.buildActivity(DriverActivity.class).setup();
        // The tests rely on the connection label showing its live text before they tap anything,
        // because that text means the screen's socket is up.
        awaitText(c.get(), R.id.driverConnection, "مباشر");
        return c;
    }

    /**
     * Works only on androidx AlertDialogs because of the cast below. The incoming screen's
     * framework dialog is clicked separately through android.app.AlertDialog.
     */
    static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog was already dismissed, so a stale dialog from an
        // earlier step is never clicked by mistake.
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(which).performClick();
        // Idling after the click runs the work the button posted, such as the request that goes
        // online.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the online button, accepting the disclosure when it shows. */
    static void goOnline(DriverActivity a, boolean disclosure) {
        // Clearing the latest dialog means the assertNull branch below only sees a dialog opened
        // by this tap.
        ShadowDialog.reset();
        a.findViewById(R.id.onlineBtn).performClick();
        // The disclosure is accepted with the positive button. Callers pass false when they expect
        // no disclosure this time, as on a second trip online in the same test.
        if (disclosure) clickDialog(DialogInterface.BUTTON_POSITIVE);
        else assertNull(ShadowDialog.getLatestDialog());
        awaitText(a, R.id.onlineBtn, "متصل");
    }

    static void fix(double lat, double lng) {
        // Accuracy of 8 m and the current wall-clock time are set so the fix has the fields a
        // location consumer might check. The provider is GPS.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(8); l.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to listeners registered on the shadowed LocationManager,
        // which includes the screen and the service once they listen.
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /**
     * Returns the live settings object, so a put on it changes what the server hands out from then
     * on.
     */
    static JSONObject driverConfig() throws Exception { return Backend.settings().getJSONObject("app_config").getJSONObject("driver"); }

    /**
     * Waits until the app's cached remote config holds a "driver" section. Without this wait,
     * going online could read defaults instead of the edited settings.
     */
    static void awaitConfig() { Backend.await(() -> AppRemoteConfig.get(app()).has("driver"), "the remote config"); }

    /** Runs driver polls (3 s of fake clock each) until the condition holds. */
    static void pollUntil(BooleanSupplier condition, String what) {
        // Tries at most 12 rounds. The worst case is 36 s of fake clock and about 18 s of real
        // time before the failure below.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            // After each jump of the fake clock, spins for up to 1.5 s of real time, idling every
            // 20 ms, so network answers that arrive on other threads get delivered.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) return;
                try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
        // Reached only when none of the 12 rounds satisfied the condition.
        throw new AssertionError("no poll brought " + what);
    }

    /** A new demo rider, made through the server's own route. */
    static String rider() { return Backend.call("POST", "/api/v1/demo/bootstrap", null, null).optString("riderId"); }

    /** The rider's cash trip from a pickup near Tahrir to Zamalek; returns its id. */
    static String trip(String rider, double lat, double lng, double fare) throws Exception {
        // A cash city trip whose pickup is at the given point. The dropoff is fixed at 30.0609,
        // 31.2197 and the rider's offer is the given fare.
        JSONObject body = new JSONObject().put("rider_user_id", rider).put("service_kind", "city").put("payment_method", "cash")
                .put("rider_offer_egp", fare).put("pickup", new JSONObject().put("lat", lat).put("lng", lng).put("address", "ميدان التحرير"))
                .put("dropoff", new JSONObject().put("lat", 30.0609).put("lng", 31.2197).put("address", "الزمالك"));
        // Posted as the rider. A refusal comes back as an error/status object with no "id", so
        // getString throws and the test stops here.
        return Backend.call("POST", "/api/v1/trips", body, rider).getString("id");
    }

    /**
     * The full trip view as that user sees it, with "trip" and "offers" keys. A null user asks as
     * nobody.
     */
    static JSONObject serverTrip(String id, String asUser) { return Backend.call("GET", "/api/v1/trips/" + id, null, asUser); }

    static RecyclerView jobs(Activity a) {
        RecyclerView list = a.findViewById(R.id.jobsList);
        // Measures and lays out the list at a fixed 1080×2200 so its adapter rows are bound.
        // findViewHolderForAdapterPosition only finds holders that have been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2200);
        return list;
    }

    /**
     * Lays the list out before counting, so the count stays in step with any adapter change posted
     * since the last pass.
     */
    static int count(Activity a) { return jobs(a).getAdapter().getItemCount(); }

    /**
     * Throws NullPointerException when no holder is bound at that position, for example when the
     * list has fewer rows.
     */
    static View row(Activity a, int i) { return jobs(a).findViewHolderForAdapterPosition(i).itemView; }

    /** Taps the request in that row and lets a frame pass, as a driver sees it before the next tap. */
    static void openRow(Activity a, int i) {
        row(a, i).performClick();
        // A 100 ms step of fake clock lets the row's click handler finish showing the
        // selected-request panel before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown(a, R.id.selectedJobPanel));
    }

    /**
     * Checks only this view's own visibility, not its parents', so a visible child of a hidden
     * container still counts as shown.
     */
    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Walks the tree depth first with the root before its children. An index into the result
     * therefore follows layout order, which the tests use to pick the first or second EditText of
     * a dialog.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Picks the menu entry of that title from the driver menu. */
    static void menu(Activity a, String title) {
        a.findViewById(R.id.driverMenuBtn).performClick();
        // Takes the popup that the menu button's click just opened. The shadow keeps the most
        // recent one.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Titles are CharSequences, so contentEquals compares their text. The test calls the
            // popup's listener directly, which is what choosing the item would trigger, and stops
            // at the first match.
            if (title.contentEquals(item.getTitle())) { shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item); return; }
        }
        // Fails with the missing title when no entry matches, instead of silently doing nothing.
        throw new AssertionError("no menu entry " + title);
    }

    /**
     * A demo driver online at Tahrir, with easy mode off so requests stay in the list, and local roads off: the
     * first fix's roads could land after a request's preview has zoomed out, among its route lines.
     */
    static DriverActivity onlineAtTahrir(boolean quickBids) throws Exception {
        // Demo mode on, SMS OTP off and manual approval off, so the bootstrapped demo driver can
        // go online at once.
        Backend.reset(true, false, false);
        // Easy mode off keeps requests in the list instead of opening them by themselves.
        // quickBids turns the quick-bid buttons on the selected request on or off.
        driverConfig().put("easy_mode", false).put("show_quick_bids", quickBids);
        // The settings are edited before the screen opens, so the first remote-config fetch
        // already carries them.
        Backend.settings().getJSONObject("app_config").getJSONObject("map").put("local_roads", false);
        DriverActivity a = open().get();
        awaitConfig();
        // The first trip online in a fresh session shows the disclosure, so it is accepted here.
        goOnline(a, true);
        // The driver's fix at 30.0444, 31.2357, which is also the centre of nearbyDrivers' query.
        fix(30.0444, 31.2357);
        return a;
    }

    static JSONObject nearbyDrivers() throws Exception {
        // Searches 8 km around the driver's usual test fix, asking as nobody. The tests count the
        // "drivers" array to see whether the driver is listed.
        return Backend.call("GET", "/api/v1/nearby-drivers?lat=30.0444&lng=31.2357&radius=8000", null, null);
    }

    /**
     * With demo on, opening the screen gives the session both a driver id and a rider id, and the
     * driver starts offline.
     */
    @Test public void startBootstrapsDemoIdsAndConnects() {
        Backend.reset(true, false, false);
        DriverActivity a = open().get();
        assertFalse(session().driverId().isEmpty());
        assertFalse(session().riderId().isEmpty());
        assertEquals("غير متصل", text(a, R.id.onlineBtn));

        // Reset with demo off. The second screen then has no way to bootstrap, finishes itself and
        // starts LoginActivity.
        Backend.reset(false, false, false);
        ActivityController<DriverActivity> c = Robolectric.buildActivity(DriverActivity.class).setup();
        Backend.await(() -> c.get().isFinishing(), "finish without a token");
        assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void goingOnlineReportsFixesAndGoingOfflineStops() throws Exception {
        Backend.reset(true, false, false);
        DriverActivity a = open().get();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Location is denied first, to check that going online does not wait for it and starts no
        // service before the grant.
        shadowOf(app()).denyPermissions(location);
        goOnline(a, true);
        assertEquals("متصل وجاهز", text(a, R.id.driverStateTitle));
        assertTrue(session().driverOnline());
        // Going online without location asks for it through the permission request activity
        // instead of starting the service.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(app()).getNextStartedService());
        shadowOf(app()).grantPermissions(location);
        // Replays the permission answer with request code 5201 and two PERMISSION_GRANTED (0)
        // results. Only after this does the screen start DriverLocationService.
        a.onRequestPermissionsResult(5201, location, new int[] {0, 0});
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(DriverLocationService.class.getName(), service.getComponent().getClassName());
        fix(30.0444, 31.2357);
        // Waits until the fix shows on the server as exactly one nearby driver.
        Backend.await(() -> { try { return nearbyDrivers().getJSONArray("drivers").length() == 1; } catch (Exception e) { throw new AssertionError(e); } }, "the fix on the server");

        // A second tap on the online button goes offline. The driver then leaves the nearby list
        // and the service is stopped.
        a.findViewById(R.id.onlineBtn).performClick();
        awaitText(a, R.id.onlineBtn, "غير متصل");
        assertEquals(0, nearbyDrivers().getJSONArray("drivers").length());
        assertEquals(DriverLocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Back online in the same session, this time with no disclosure dialog. The driver is
        // listed again at once, from the fix already on the server.
        goOnline(a, false);
        assertEquals(1, nearbyDrivers().getJSONArray("drivers").length());
    }

    @Test public void unapprovedDriverIsSentToSetup() throws Exception {
        Backend.reset(false, false, false);
        // Registers a fresh driver with a password in non-demo mode. This account has no approval,
        // unlike the demo driver.
        JSONObject auth = Backend.call("POST", "/api/auth/register-password", new JSONObject().put("full_name", "سائق جديد")
                .put("phone_e164", "+201000000002").put("password", "password1").put("account_kind", "driver"), null);
        session().setToken(auth.getString("token"));
        session().setUser(auth.getJSONObject("user").getString("id"), "سائق جديد", "driver");
        DriverActivity a = open().get();
        a.findViewById(R.id.onlineBtn).performClick();
        // Accepts the disclosure. The server then refuses to put the driver online, so the screen
        // shows the setup hint, opens DriverSetupActivity and stays offline.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitText(a, R.id.driverHint, "حساب السائق محتاج توثيق.");
        assertEquals(DriverSetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("غير متصل", text(a, R.id.onlineBtn));
    }

    @Test public void requestsWidenTheSearchAndFilterAndHide() throws Exception {
        DriverActivity a = onlineAtTahrir(false);
        // With no trips on the server, the polls keep widening the search. The radar shows and the
        // empty list stays hidden.
        pollUntil(() -> text(a, R.id.driverHint).startsWith("مفيش طلبات قريبة · بنوسع البحث إلى "), "a wider search");
        assertTrue(shown(a, R.id.driverRadarContainer));
        assertFalse(shown(a, R.id.jobsList));

        // The pickup is 0.0106° of latitude north of the driver, about 1.18 km. So it shows once
        // the search radius reaches 1.5 km, as the hint then says.
        String far = trip(rider(), 30.0550, 31.2357, 40);
        pollUntil(() -> count(a) == 1, "the request 1.2 km away");
        assertEquals("الطلبات الأقرب أولًا · نطاق البحث 1.5 كم", text(a, R.id.driverHint));
        assertFalse(shown(a, R.id.driverRadarContainer));
        assertEquals("40 جنيه", ((TextView) row(a, 0).findViewById(R.id.jobFare)).getText().toString());
        assertEquals("B  الزمالك", ((TextView) row(a, 0).findViewById(R.id.jobTo)).getText().toString());

        menu(a, "فلاتر الطلبات");
        // The filter dialog's second EditText is set to 1, which removes the 40-fare request from
        // the list. The neutral button later clears the filters and brings it back.
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(1).setText("1");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Backend.await(() -> count(a) == 0 && shown(a, R.id.driverRadarContainer), "the request filtered out");
        menu(a, "فلاتر الطلبات");
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        Backend.await(() -> count(a) == 1, "the request back without filters");

        openRow(a, 0);
        // Closing the request hides it from the list, and two further polls still leave it hidden.
        a.findViewById(R.id.selectedJobCloseBtn).performClick();
        assertEquals(0, count(a));
        poll();
        poll();
        assertEquals(0, count(a));
        // Changing the fare to 45 gives the request new terms, so the hidden request is listed
        // again with the new fare. The rider id is read from the trip itself and the call is made
        // as nobody.
        Backend.call("PATCH", "/api/v1/trips/" + far + "/fare", new JSONObject().put("rider_user_id", serverTrip(far, null).getJSONObject("trip").getString("rider_user_id")).put("fare_egp", 45), null);
        pollUntil(() -> count(a) == 1, "the request with new terms");
        assertEquals("45 جنيه", ((TextView) row(a, 0).findViewById(R.id.jobFare)).getText().toString());
    }

    @Test public void requestDetailsPreviewBidAndAccept() throws Exception {
        DriverActivity a = onlineAtTahrir(true);
        // The pickup is 0.0009° north of the driver, about 100 m, so the first poll lists it.
        String rider = rider(), id = trip(rider, 30.0453, 31.2357, 40);
        pollUntil(() -> count(a) == 1, "the request");
        openRow(a, 0);
        assertEquals("40 جنيه", text(a, R.id.selectedJobFare));
        assertEquals("راكب تجريبي · ★ 5.0 · جديد", text(a, R.id.selectedJobRider));
        assertEquals("A  ميدان التحرير\nB  الزمالك", text(a, R.id.selectedJobRoute));
        MapView map = a.findViewById(R.id.driverMap);
        // The preview draws two polylines, driver to pickup and pickup to dropoff. Their endpoints
        // are read as "start > end" strings.
        Backend.await(() -> lines(map).size() == 2, "both preview routes");
        List<String> ends = new ArrayList<>();
        for (Polyline line : lines(map)) ends.add(line.getActualPoints().get(0) + " > " + line.getActualPoints().get(line.getActualPoints().size() - 1));
        // Sorting with natural order makes the check independent of the order the overlays were
        // added.
        ends.sort(null);
        // Each point prints as lat,lng,altitude. The first line runs from the driver fix to the
        // pickup and the second from the pickup to the fixed dropoff.
        assertEquals("[30.0444,31.2357,0.0 > 30.0453,31.2357,0.0, 30.0453,31.2357,0.0 > 30.0609,31.2197,0.0]", ends.toString());

        assertEquals("44 EGP", text(a, R.id.selectedJobBid1));
        // The first quick bid on the 40 fare is 44. Sending it hides the panel, and the rider then
        // sees one offer at 44 in the demo driver's name.
        a.findViewById(R.id.selectedJobBid1).performClick();
        Backend.await(() -> offer(id, rider) == 44 && !shown(a, R.id.selectedJobPanel), "the quick bid at the rider's");
        JSONArray offers = serverTrip(id, rider).getJSONArray("offers");
        assertEquals("سائق تجريبي", offers.getJSONObject(0).getString("full_name"));

        Backend.await(() -> count(a) == 1, "the request listed again");
        openRow(a, 0);
        a.findViewById(R.id.selectedJobCustomBtn).performClick();
        EditText custom = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0);
        // The custom-bid dialog opens at 45. Replacing it with 52 updates the driver's offer, so
        // the rider still sees exactly one offer.
        assertEquals("45", custom.getText().toString());
        custom.setText("52");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Backend.await(() -> offer(id, rider) == 52 && !shown(a, R.id.selectedJobPanel), "the custom bid at the rider's");
        assertEquals(1, serverTrip(id, rider).getJSONArray("offers").length());

        Backend.await(() -> count(a) == 1, "the request listed again");
        openRow(a, 0);
        // Accepting takes the rider's own fare, 40, not either bid. The server then records this
        // driver as selected at 40.
        assertEquals("✓ موافق · 40 جنيه", text(a, R.id.selectedJobAcceptBtn));
        a.findViewById(R.id.selectedJobAcceptBtn).performClick();
        Backend.await(() -> shown(a, R.id.activeDriverTrip), "the active trip");
        JSONObject t = serverTrip(id, rider).getJSONObject("trip");
        assertEquals("driver_selected", t.getString("state"));
        assertEquals(40, t.getDouble("agreed_fare_egp"), 0);
        assertEquals(session().driverId(), t.getString("driver_user_id"));
    }

    /** The fare of the trip's first offer as the rider sees it, 0 without one. */
    static double offer(String trip, String rider) {
        // optJSONObject(0) is null when the offers array is empty, which gives 0 below. A response
        // with no "offers" array at all throws NullPointerException instead.
        JSONObject first = serverTrip(trip, rider).optJSONArray("offers").optJSONObject(0);
        return first == null ? 0 : first.optDouble("fare_egp");
    }

    static List<Polyline> lines(MapView map) {
        List<Polyline> out = new ArrayList<>();
        // Keeps only Polyline overlays, in overlay order. Markers and other overlays are skipped.
        for (Overlay o : map.getOverlays()) if (o instanceof Polyline) out.add((Polyline) o);
        return out;
    }

    @Test public void activeTripAdvancesToRatingWithChatCallShareSosAndCancel() throws Exception {
        DriverActivity a = onlineAtTahrir(false);
        String rider = rider(), id = trip(rider, 30.0453, 31.2357, 40), driver = session().driverId();
        // The offer is made through the server as the driver and accepted as the rider, so the
        // screen learns of its active trip from the server, not from a tap.
        JSONObject offer = Backend.call("POST", "/api/v1/trips/" + id + "/offers", new JSONObject().put("driver_user_id", driver).put("fare_egp", 45), driver);
        Backend.call("POST", "/api/v1/offers/" + offer.getJSONObject("offer").getString("id") + "/accept", new JSONObject().put("rider_user_id", rider), rider);
        awaitText(a, R.id.activeDriverState, "الراكب اختارك");
        assertEquals("45 جنيه", text(a, R.id.activeDriverFare));
        assertEquals("الراكب: راكب تجريبي\nميدان التحرير ← الزمالك\nالدفع نقدي", text(a, R.id.activeDriverRoute));

        // While a trip is active, the requests tab leaves the trip card shown and does not open
        // the request list.
        a.findViewById(R.id.driverRequestsTab).performClick();
        assertTrue(shown(a, R.id.activeDriverTrip));
        assertFalse(shown(a, R.id.driverListScreen));

        EditText chat = a.findViewById(R.id.driverChatInput);
        chat.setText("أنا جاي");
        a.findViewById(R.id.driverChatSendBtn).performClick();
        // An empty input shows that the send went through. The rider's reply is then posted, and
        // the preview lists both lines in order, each with its sender's name.
        Backend.await(() -> chat.getText().length() == 0, "the message sent");
        Backend.call("POST", "/api/v1/trips/" + id + "/messages", new JSONObject().put("user_id", rider).put("message", "تمام"), rider);
        awaitText(a, R.id.driverChatPreview, "سائق تجريبي: أنا جاي\nراكب تجريبي: تمام");

        a.findViewById(R.id.driverCallRiderBtn).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the rider's phone from the server trip as its scheme-specific
        // part. It only opens the dialler and does not place the call.
        assertEquals(serverTrip(id, rider).getJSONObject("trip").getString("rider_phone"), dial.getData().getSchemeSpecificPart());
        a.findViewById(R.id.driverShareBtn).performClick();
        Backend.await(() -> shadowOf(a).peekNextStartedActivity() != null, "the share sheet");
        // Sharing starts a chooser, so the text sits in the Intent wrapped under EXTRA_INTENT.
        String shared = shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("تابع رحلة التوكتوك: https://rides.example/s/"));
        a.findViewById(R.id.driverSosBtn).performClick();
        // Confirming SOS files an alert, which the rider's account then lists as its first
        // notification.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitText(a, R.id.driverHint, "تم تسجيل تنبيه الأمان");
        JSONObject alert = Backend.call("GET", "/api/v1/account?role=rider&user_id=" + rider, null, rider).getJSONArray("notifications").getJSONObject(0);
        assertEquals("بلاغ طوارئ", alert.getString("title"));

        // The sheet the driver opened stays open while the trip reloads.
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(a.findViewById(R.id.driverSheet));
        // The sheet is expanded before the steps, so the state check after the loop shows that
        // reloads of the trip keep it that way.
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Each pair holds the button label expected after a tap, then the trip state that same tap
        // leads to. Three taps walk the trip from picking up the rider to a trip in progress.
        String[][] steps = {{"وصلت", "في الطريق للراكب"}, {"بدء الرحلة", "وصلت لنقطة الراكب"}, {"إنهاء الرحلة", "الرحلة جارية"}};
        for (String[] step : steps) {
            a.findViewById(R.id.advanceTripBtn).performClick();
            awaitText(a, R.id.activeDriverState, step[1]);
            assertEquals(step[0], text(a, R.id.advanceTripBtn));
        }
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // Cancelling is no longer offered once the trip is in progress.
        assertFalse(shown(a, R.id.cancelDriverTripBtn));
        // The fourth tap ends the trip. The card hides and the rider-rating dialog opens, and its
        // positive button records a rating of 5 on the server.
        a.findViewById(R.id.advanceTripBtn).performClick();
        Backend.await(() -> !shown(a, R.id.activeDriverTrip) && ShadowDialog.getLatestDialog().isShowing(), "the rider rating");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitText(a, R.id.driverHint, "تم تسجيل تقييم الراكب");
        JSONObject done = serverTrip(id, rider).getJSONObject("trip");
        assertEquals("completed", done.getString("state"));
        assertEquals(5, done.getInt("rating_by_driver"));

        String other = rider(), second = trip(other, 30.0450, 31.2360, 35);
        // A second trip is taken directly with driver-accept, with no offer step, to exercise
        // cancelling.
        Backend.call("POST", "/api/v1/trips/" + second + "/driver-accept", new JSONObject().put("driver_user_id", driver), driver);
        awaitText(a, R.id.activeDriverState, "الراكب اختارك");
        a.findViewById(R.id.cancelDriverTripBtn).performClick();
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the first reason in the cancel dialog's list. Its text becomes the trip's
        // cancel_reason.
        reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
        Backend.await(() -> !shown(a, R.id.activeDriverTrip), "the trip cancelled");
        JSONObject cancelled = serverTrip(second, other).getJSONObject("trip");
        assertEquals("cancelled", cancelled.getString("state"));
        assertEquals("الراكب لم يظهر", cancelled.getString("cancel_reason"));
    }

    @Test public void menuAndTabsOpenTheirScreensAndRiderModeGoesOffline() throws Exception {
        Backend.reset(true, false, false);
        DriverActivity a = open().get();
        awaitConfig();
        goOnline(a, true);
        menu(a, "حسابي وأرباحي");
        Intent account = shadowOf(a).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        // The account screen is opened in the driver role. The same role extra is checked for the
        // performance tab below.
        assertEquals("driver", account.getStringExtra("role"));
        menu(a, "توثيق السائق");
        assertEquals(DriverSetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        menu(a, "سياسة الخصوصية");
        assertEquals("https://rides.example/privacy.html", shadowOf(a).getNextStartedActivity().getDataString());
        menu(a, "شروط الاستخدام");
        assertEquals("https://rides.example/terms.html", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.driverPerformanceTab).performClick();
        assertEquals("driver", shadowOf(a).getNextStartedActivity().getStringExtra("role"));

        // Rider mode from the menu. The checks below need the screen to go offline on the server,
        // stop the service and open MainActivity.
        menu(a, "وضع الراكب");
        assertSwitchedToRiderOffline(a);
        // The account screen's switch answers the driver screen, which goes offline the same way.
        goOnline(a, false);
        // Builds the account screen from the very intent the menu sent. Its switch button finishes
        // it with a result code, which is then fed back to the driver screen as that request's
        // result.
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class, account).setup().get();
        screen.findViewById(R.id.switchModeBtn).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(a).receiveResult(account, shadowOf(screen).getResultCode(), null);
        assertSwitchedToRiderOffline(a);
    }

    static void assertSwitchedToRiderOffline(DriverActivity a) throws Exception {
        // The switch to the rider screen may come after a server answer, so the test waits for a
        // started activity before reading it.
        Backend.await(() -> shadowOf(a).peekNextStartedActivity() != null, "the rider screen");
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session().driverOnline());
        assertEquals("غير متصل", text(a, R.id.onlineBtn));
        assertEquals(DriverLocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Reads is_online from the onboarding route so that going offline is checked on the server
        // too, not only on screen.
        assertFalse(Backend.call("GET", "/api/v1/driver/onboarding?user_id=" + session().driverId(), null, null).getJSONObject("profile").getBoolean("is_online"));
    }

    @Test public void wakeNotificationsEasyModeRingAndVoice() throws Exception {
        Backend.reset(true, false, false);
        // The trip exists before the screen opens. Easy mode keeps the value reset gives it here,
        // so a fix alone is enough to open the request.
        String rider = rider(), id = trip(rider, 30.0453, 31.2357, 40);
        ActivityController<DriverActivity> c = open();
        DriverActivity a = c.get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric does not initialise TextToSpeech by itself, so the test fires the init
        // callback with SUCCESS. The voice toggle starts off, and turning it on speaks a
        // confirmation.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("🔇  الخدمة الصوتية مقفولة", text(a, R.id.driverVoiceServiceBtn));
        a.findViewById(R.id.driverVoiceServiceBtn).performClick();
        assertEquals("🔊  الخدمة الصوتية شغالة", text(a, R.id.driverVoiceServiceBtn));
        assertEquals("تمام، الخدمة الصوتية اشتغلت. هقولك الطلبات والخطوات بالمصري.", shadowOf(tts).getLastSpokenText());

        // A demand wake-up as a notification would deliver it: trip id, distance and fare as
        // strings. After 250 ms of fake clock the screen has spoken them, and two confirm dialogs
        // put the driver online.
        c.newIntent(new Intent(app(), DriverActivity.class).putExtra("notification_type", "driver_demand_wakeup")
                .putExtra("trip_id", id).putExtra("distance_m", "450").putExtra("fare_egp", "40"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("في طلب توك توك على بعد 450 متر · 40 جنيه. لو جاهز للشغل اضغط ابدأ الشغل.", shadowOf(tts).getLastSpokenText());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitText(a, R.id.driverHint, "تم تشغيلك · جاري إظهار الطلب القريب");
        assertEquals("تمام. أنت جاهز للشغل. جاري إظهار الطلب القريب.", shadowOf(tts).getLastSpokenText());

        fix(30.0444, 31.2357);
        pollUntil(() -> shown(a, R.id.selectedJobPanel), "the request opened by easy mode");
        assertEquals("✕  رفض", text(a, R.id.selectedJobCloseBtn));
        assertEquals("في طلب جديد. الراكب على بعد 100 متر. رايح الزمالك. السعر 40 جنيه. دوس الأخضر لو موافق، الأصفر لو هتتفاوض، والأحمر لو هترفض.", shadowOf(tts).getLastSpokenText());
        // The vibration pattern that marks the request opened by easy mode, given in milliseconds
        // starting with a 0 delay.
        assertArrayEquals(new long[] {0, 350, 120, 350, 120, 600}, shadowOf((Vibrator) a.getSystemService(Vibrator.class)).getPattern());

        c.newIntent(new Intent(app(), DriverActivity.class).putExtra("notification_type", "new_trip").putExtra("smart_wakeup", "true")
                .putExtra("distance_m", "1200").putExtra("fare_egp", "45"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(shadowOf(tts).getSpokenTextList().contains("في طلب توك توك على بعد 1.2 كم · 45 جنيه. جاري إظهار الطلب."));

        a.findViewById(R.id.driverVoiceServiceBtn).performClick();
        assertEquals("🔇  الخدمة الصوتية مقفولة", text(a, R.id.driverVoiceServiceBtn));
        // Turning the voice service off stops the speech engine as well as changing the label.
        assertTrue(shadowOf(tts).isStopped());
    }

    /** A default notification sound the shadow media player can play, at a volume that lets it ring. */
    static void soundAvailable() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Sets the system's notification sound setting to this content URI.
        Settings.System.putString(app().getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
        for (Uri uri : new Uri[] {sound, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)}) {
            // Registers both that URI and the default notification URI with a 600000 ms duration
            // and 0 preparation delay, so the shadow media player can prepare whichever one the
            // ringtone resolves.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        }
        // Sets the ring stream to a volume of 5, so ringing is not suppressed by a silent ring
        // stream.
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /** Whether the service's ringtone plays (it keeps it to itself: read by reflection, as no shadow sees it). */
    static boolean ringing(DriverLocationService service) throws Exception {
        Field field = DriverLocationService.class.getDeclaredField("ringtone");
        field.setAccessible(true);
        // Reads the service's private "ringtone" field. A null field counts as not ringing.
        Ringtone ringtone = (Ringtone) field.get(service);
        return ringtone != null && ringtone.isPlaying();
    }

    /** Hands the ring commands the app sent with startService to the running service, as Android would. */
    static void deliverCommands(ServiceController<DriverLocationService> service) {
        // Drains every queued startService intent into the running service. Each is delivered with
        // flags 0 and start id 2, since the start id does not matter to these checks.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) service.withIntent(i).startCommand(0, 2);
    }

    /** Polls until the service opens the incoming screen for a request; returns that screen. */
    static ActivityController<IncomingRequestActivity> incoming(String tripId) throws Exception {
        // A one-element array lets the lambda keep the intent it drained. A local variable
        // captured by a lambda cannot be assigned.
        Intent[] next = new Intent[1];
        pollUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, "the incoming screen");
        assertEquals(IncomingRequestActivity.class.getName(), next[0].getComponent().getClassName());
        // The incoming screen gets the request as a "trip_json" string, and its id must be the
        // expected trip's.
        assertEquals(tripId, new JSONObject(next[0].getStringExtra("trip_json")).getString("id"));
        return Robolectric.buildActivity(IncomingRequestActivity.class, next[0]).setup();
    }

    @Test public void inTheBackgroundTheServiceRingsAndTheIncomingScreenActs() throws Exception {
        Backend.reset(true, false, false);
        soundAvailable();
        ActivityController<DriverActivity> c = open();
        goOnline(c.get(), true);
        // The service is built from the intent that going online queued, then created and started
        // with start id 1. Its foreground notification shows the driver as available.
        ServiceController<DriverLocationService> sc = Robolectric.buildService(DriverLocationService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        DriverLocationService service = sc.get();
        assertEquals("أنت متاح للطلبات", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        fix(30.0444, 31.2357);
        String r1 = rider(), t1 = trip(r1, 30.0453, 31.2357, 40);
        pollUntil(() -> shown(c.get(), R.id.selectedJobPanel), "the request on the visible driver screen");
        // Empties the queue of started activities. The assertNull after the next poll then shows
        // that no incoming screen opens while the driver screen is in front.
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        poll();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Pausing the driver screen puts it in the background. From then on the service rings and
        // opens the incoming screen for each new request.
        c.pause();
        // Resetting the vibrator here lets the final vibration check see only what happens while
        // the screen is paused.
        ShadowVibrator.reset();
        ActivityController<IncomingRequestActivity> ic = incoming(t1);
        assertTrue(ringing(service));
        IncomingRequestActivity in = ic.get();
        assertEquals("الطلب متاح لمدة 20 ثانية", text(in, R.id.incomingCountdown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The countdown drops one second of the 20 for each fake second.
        assertEquals("الطلب متاح لمدة 19 ثانية", text(in, R.id.incomingCountdown));
        in.findViewById(R.id.incomingNegotiateBtn).performClick();
        View box = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Taps +10 once on the 40 fare, giving 50 in the field. The offer is sent with a
        // negotiation message and the toast confirms it.
        for (Button b : views(box, Button.class)) if ("+10".contentEquals(b.getText())) b.performClick();
        assertEquals("50", views(box, EditText.class).get(0).getText().toString());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(in::isFinishing, "the offer sent");
        assertEquals("تم إرسال ردك للراكب", ShadowToast.getTextOfLatestToast());
        assertEquals(50, offer(t1, r1), 0);
        assertEquals("تفاوض على السعر", serverTrip(t1, r1).getJSONArray("offers").getJSONObject(0).getString("message"));
        // The screen stops the ring by starting the service, so the queued command has to be
        // delivered before the ring is seen to stop.
        deliverCommands(sc);
        assertFalse(ringing(service));

        String r2 = rider(), t2 = trip(r2, 30.0450, 31.2360, 35);
        in = incoming(t2).get();
        assertTrue(ringing(service));
        // Rejecting the second request finishes the screen at once, and two further polls do not
        // bring the request back.
        in.findViewById(R.id.incomingRejectBtn).performClick();
        assertTrue(in.isFinishing());
        deliverCommands(sc);
        assertFalse(ringing(service));
        poll();
        poll();
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A fare change as the rider counts as a new request. The rejected trip rings again and
        // shows 45.
        Backend.call("PATCH", "/api/v1/trips/" + t2 + "/fare", new JSONObject().put("rider_user_id", r2).put("fare_egp", 45), r2);
        in = incoming(t2).get();
        assertEquals("45 جنيه", text(in, R.id.incomingFare));
        // After 20 s of fake clock the screen finishes on its own and queues the STOP_REQUEST_RING
        // action for the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(in.isFinishing());
        assertEquals("com.pribevex.tuktuk.STOP_REQUEST_RING", shadowOf(app()).peekNextStartedService().getAction());
        deliverCommands(sc);
        assertFalse(ringing(service));

        // The driver screen was hidden, so it must not have vibrated since the reset.
        assertNull("the hidden driver screen rang too", shadowOf(app().getSystemService(Vibrator.class)).getPattern());

        String r3 = rider(), t3 = trip(r3, 30.0447, 31.2362, 30);
        in = incoming(t3).get();
        // Accepting takes the trip on the server and asks for DriverActivity. That intent is fed
        // to the paused screen, which shows the active trip after it resumes.
        in.findViewById(R.id.incomingAcceptBtn).performClick();
        Backend.await(in::isFinishing, "the trip taken");
        assertEquals("تم قبول الرحلة ✓", ShadowToast.getTextOfLatestToast());
        Intent driver = shadowOf(app()).getNextStartedActivity();
        assertEquals(DriverActivity.class.getName(), driver.getComponent().getClassName());
        assertEquals("driver_selected", serverTrip(t3, r3).getJSONObject("trip").getString("state"));
        c.newIntent(driver).resume();
        awaitText(c.get(), R.id.activeDriverState, "الراكب اختارك");
        c.pause();
        // A new request during the trip, with the screen paused again, opens no incoming screen
        // after two polls.
        trip(rider(), 30.0446, 31.2358, 50);
        poll();
        poll();
        assertNull("a request during the trip", shadowOf(app()).getNextStartedActivity());
    }
}
