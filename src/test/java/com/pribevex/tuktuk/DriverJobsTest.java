package com.pribevex.tuktuk;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The driver's jobs on DriverActivity, end to end against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void awaitText(Activity a, int id, String want) {
        Backend.await(() -> want.equals(text(a, id)), want + " in " + a.getResources().getResourceEntryName(id) + " (has " + text(a, id) + ")");
    }

    /** Advances the fake clock by one driver poll and lets the answers arrive. */
    static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Backend.await(() -> true, "");
    }

    static SessionManager session() { return new SessionManager(app()); }

    /** Opens the driver screen and waits until its socket is live. */
    static ActivityController<DriverActivity> open() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<DriverActivity> c = Robolectric.buildActivity(DriverActivity.class).setup();
        awaitText(c.get(), R.id.driverConnection, "مباشر");
        return c;
    }

    static void clickDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(which).performClick();
    }

    /** Taps the online button, accepting the disclosure when it shows. */
    static void goOnline(DriverActivity a, boolean disclosure) {
        ShadowDialog.reset();
        a.findViewById(R.id.onlineBtn).performClick();
        if (disclosure) clickDialog(DialogInterface.BUTTON_POSITIVE);
        else assertNull(ShadowDialog.getLatestDialog());
        awaitText(a, R.id.onlineBtn, "متصل");
    }

    static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(8); l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    static JSONObject driverConfig() throws Exception { return Backend.settings().getJSONObject("app_config").getJSONObject("driver"); }

    static void awaitConfig() { Backend.await(() -> AppRemoteConfig.get(app()).has("driver"), "the remote config"); }

    /** Runs driver polls (3 s of fake clock each) until the condition holds. */
    static void pollUntil(BooleanSupplier condition, String what) {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) return;
                try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        }
        throw new AssertionError("no poll brought " + what);
    }

    /** A new demo rider, made through the server's own route. */
    static String rider() { return Backend.call("POST", "/api/v1/demo/bootstrap", null, null).optString("riderId"); }

    /** The rider's trip from a pickup near Tahrir to Zamalek; returns its id. */
    static String trip(String rider, double lat, double lng, double fare, String payment) throws Exception {
        JSONObject body = new JSONObject().put("rider_user_id", rider).put("service_kind", "city").put("payment_method", payment)
                .put("rider_offer_egp", fare).put("pickup", new JSONObject().put("lat", lat).put("lng", lng).put("address", "ميدان التحرير"))
                .put("dropoff", new JSONObject().put("lat", 30.0609).put("lng", 31.2197).put("address", "الزمالك"));
        return Backend.call("POST", "/api/v1/trips", body, rider).getString("id");
    }

    static JSONObject serverTrip(String id, String asUser) { return Backend.call("GET", "/api/v1/trips/" + id, null, asUser); }

    static RecyclerView jobs(Activity a) {
        RecyclerView list = a.findViewById(R.id.jobsList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2200);
        return list;
    }

    static int count(Activity a) { return jobs(a).getAdapter().getItemCount(); }

    static View row(Activity a, int i) { return jobs(a).findViewHolderForAdapterPosition(i).itemView; }

    /** Taps the request in that row and lets a frame pass, as a driver sees it before the next tap. */
    static void openRow(Activity a, int i) {
        row(a, i).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown(a, R.id.selectedJobPanel));
    }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Picks the menu entry of that title from the driver menu. */
    static void menu(Activity a, String title) {
        a.findViewById(R.id.driverMenuBtn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) { shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item); return; }
        }
        throw new AssertionError("no menu entry " + title);
    }

    static JSONObject nearbyDrivers() throws Exception {
        return Backend.call("GET", "/api/v1/nearby-drivers?lat=30.0444&lng=31.2357&radius=8000", null, null);
    }

    @Test public void startBootstrapsDemoIdsAndConnects() {
        Backend.reset(true, false, false);
        DriverActivity a = open().get();
        assertFalse(session().driverId().isEmpty());
        assertFalse(session().riderId().isEmpty());
        assertEquals("غير متصل", text(a, R.id.onlineBtn));

        Backend.reset(false, false, false);
        ActivityController<DriverActivity> c = Robolectric.buildActivity(DriverActivity.class).setup();
        Backend.await(() -> c.get().isFinishing(), "finish without a token");
        assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void goingOnlineReportsFixesAndGoingOfflineStops() throws Exception {
        Backend.reset(true, false, false);
        DriverActivity a = open().get();
        goOnline(a, true);
        assertEquals("متصل وجاهز", text(a, R.id.driverStateTitle));
        assertTrue(session().driverOnline());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(DriverLocationService.class.getName(), service.getComponent().getClassName());
        fix(30.0444, 31.2357);
        Backend.await(() -> { try { return nearbyDrivers().getJSONArray("drivers").length() == 1; } catch (Exception e) { throw new AssertionError(e); } }, "the fix on the server");

        a.findViewById(R.id.onlineBtn).performClick();
        awaitText(a, R.id.onlineBtn, "غير متصل");
        assertEquals(0, nearbyDrivers().getJSONArray("drivers").length());
        assertEquals(DriverLocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        goOnline(a, false);
        assertEquals(1, nearbyDrivers().getJSONArray("drivers").length());
    }

    @Test public void unapprovedDriverIsSentToSetup() throws Exception {
        Backend.reset(false, false, false);
        JSONObject auth = Backend.call("POST", "/api/auth/register-password", new JSONObject().put("full_name", "سائق جديد")
                .put("phone_e164", "+201000000002").put("password", "password1").put("account_kind", "driver"), null);
        session().setToken(auth.getString("token"));
        session().setUser(auth.getJSONObject("user").getString("id"), "سائق جديد", "driver");
        DriverActivity a = open().get();
        a.findViewById(R.id.onlineBtn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitText(a, R.id.driverHint, "حساب السائق محتاج توثيق.");
        assertEquals(DriverSetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("غير متصل", text(a, R.id.onlineBtn));
    }

    @Test public void requestsWidenTheSearchAndFilterAndHide() throws Exception {
        Backend.reset(true, false, false);
        driverConfig().put("easy_mode", false);
        DriverActivity a = open().get();
        awaitConfig();
        goOnline(a, true);
        fix(30.0444, 31.2357);
        pollUntil(() -> text(a, R.id.driverHint).equals("مفيش طلبات قريبة · بنوسع البحث إلى 500 متر"), "a wider search");
        assertTrue(shown(a, R.id.driverRadarContainer));
        assertFalse(shown(a, R.id.jobsList));

        String far = trip(rider(), 30.0550, 31.2357, 40, "cash");
        pollUntil(() -> count(a) == 1, "the request 1.2 km away");
        assertEquals("الطلبات الأقرب أولًا · نطاق البحث 1.5 كم", text(a, R.id.driverHint));
        assertFalse(shown(a, R.id.driverRadarContainer));
        assertEquals("40 جنيه", ((TextView) row(a, 0).findViewById(R.id.jobFare)).getText().toString());
        assertEquals("B  الزمالك", ((TextView) row(a, 0).findViewById(R.id.jobTo)).getText().toString());

        menu(a, "فلاتر الطلبات");
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(1).setText("1");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Backend.await(() -> count(a) == 0 && shown(a, R.id.driverRadarContainer), "the request filtered out");
        menu(a, "فلاتر الطلبات");
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        Backend.await(() -> count(a) == 1, "the request back without filters");

        openRow(a, 0);
        a.findViewById(R.id.selectedJobCloseBtn).performClick();
        assertEquals(0, count(a));
        poll();
        poll();
        assertEquals(0, count(a));
        Backend.call("PATCH", "/api/v1/trips/" + far + "/fare", new JSONObject().put("rider_user_id", serverTrip(far, null).getJSONObject("trip").getString("rider_user_id")).put("fare_egp", 45), null);
        pollUntil(() -> count(a) == 1, "the request with new terms");
        assertEquals("45 جنيه", ((TextView) row(a, 0).findViewById(R.id.jobFare)).getText().toString());
    }

    @Test public void requestDetailsPreviewBidAndAccept() throws Exception {
        Backend.reset(true, false, false);
        driverConfig().put("easy_mode", false).put("show_quick_bids", true);
        DriverActivity a = open().get();
        awaitConfig();
        goOnline(a, true);
        fix(30.0444, 31.2357);
        String rider = rider(), id = trip(rider, 30.0453, 31.2357, 40, "cash");
        pollUntil(() -> count(a) == 1, "the request");
        openRow(a, 0);
        assertEquals("40 جنيه", text(a, R.id.selectedJobFare));
        assertEquals("راكب تجريبي · ★ 5.0 · جديد", text(a, R.id.selectedJobRider));
        assertEquals("A  ميدان التحرير\nB  الزمالك", text(a, R.id.selectedJobRoute));
        MapView map = a.findViewById(R.id.driverMap);
        Backend.await(() -> lines(map).size() == 2, "both preview routes");
        List<String> ends = new ArrayList<>();
        for (Polyline line : lines(map)) ends.add(line.getActualPoints().get(0) + " > " + line.getActualPoints().get(line.getActualPoints().size() - 1));
        ends.sort(null);
        assertEquals("[30.0444,31.2357,0.0 > 30.0453,31.2357,0.0, 30.0453,31.2357,0.0 > 30.0609,31.2197,0.0]", ends.toString());

        assertEquals("44 EGP", text(a, R.id.selectedJobBid1));
        a.findViewById(R.id.selectedJobBid1).performClick();
        Backend.await(() -> offer(id, rider) == 44 && !shown(a, R.id.selectedJobPanel), "the quick bid at the rider's");
        JSONArray offers = serverTrip(id, rider).getJSONArray("offers");
        assertEquals("سائق تجريبي", offers.getJSONObject(0).getString("full_name"));

        Backend.await(() -> count(a) == 1, "the request listed again");
        openRow(a, 0);
        a.findViewById(R.id.selectedJobCustomBtn).performClick();
        EditText custom = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("45", custom.getText().toString());
        custom.setText("52");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Backend.await(() -> offer(id, rider) == 52 && !shown(a, R.id.selectedJobPanel), "the custom bid at the rider's");
        assertEquals(1, serverTrip(id, rider).getJSONArray("offers").length());

        Backend.await(() -> count(a) == 1, "the request listed again");
        openRow(a, 0);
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
        JSONObject first = serverTrip(trip, rider).optJSONArray("offers").optJSONObject(0);
        return first == null ? 0 : first.optDouble("fare_egp");
    }

    static List<Polyline> lines(MapView map) {
        List<Polyline> out = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (o instanceof Polyline) out.add((Polyline) o);
        return out;
    }
}
