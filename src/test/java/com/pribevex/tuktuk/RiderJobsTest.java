/*
 * Drives MainActivity under Robolectric through the rider's planning steps and checks both the
 * screen texts and what the backend then records. The steps covered are the login redirect, the
 * live socket, locating the pickup, choosing a destination, fare and promo, trip options and the
 * map around the rider. The helpers share the current activity in main. launch or open builds it,
 * fix, touch, pick and inDialog act on it, and Backend.await or idle advance the paused main
 * looper until a result shows. Every test begins with Backend.reset, directly or through open, so
 * no test relies on another's state.
 */
package com.pribevex.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

/** The rider screen's planning jobs, used as a rider uses them, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class RiderJobsTest {
    /**
     * The destination shared by routeToRamses, destination and tripOptions; destination can
     * compare its pin exactly because it is picked from suggestions, not touched.
     */
    private static final GeoPoint RAMSES = new GeoPoint(30.0626, 31.2467);
    /**
     * The activity under test, replaced on each launch or build and read by every helper below.
     */
    private MainActivity main;

    private String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; idle(0) runs only
     * what is already due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Opens the screen from that intent and records every text the watched view shows from the start. */
    private List<String> launch(Intent intent, int watched) {
        // Only create() has run here, so the views exist but no start or resume code has set their
        // text yet.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).create();
        main = screen.get();
        List<String> shown = new ArrayList<>();
        ((TextView) main.findViewById(watched)).addTextChangedListener(new SimpleTextWatcher(shown::add));
        // The watcher is attached before this, so texts set while starting and resuming, and every
        // later async update, are recorded in order.
        screen.start().postCreate(null).resume().visible();
        return shown;
    }

    /**
     * Opens the screen in demo mode, location granted, with these rider options on (the regular sheet unless
     * easy_mode is one), once the config is shown and the bootstrap has located twice (set up, then no active trip).
     */
    private void open(String... options) throws Exception {
        Backend.reset(true, true, false);
        // easy_mode is forced off first; listing "easy_mode" among the options turns it back on,
        // because the loop below sets each named option true.
        JSONObject rider = Backend.settings().getJSONObject("app_config").getJSONObject("rider").put("easy_mode", false);
        for (String option : options) rider.put(option, true);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch so the bootstrap can locate the rider straight away instead of
        // asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> status = launch(new Intent(app, MainActivity.class), R.id.statusText);
        // The bottom sheet is visible only when easy_mode is off, so the first half holds once
        // visibility differs from easy_mode; the second waits for the locating line to have been
        // recorded exactly twice.
        Backend.await(() -> (main.findViewById(R.id.bottomSheet).getVisibility() == View.VISIBLE) != rider.optBoolean("easy_mode")
                && Collections.frequency(status, "جارٍ تحديد موقعك بدقة…") == 2, "the rider screen");
    }

    /** A GPS fix, 8 m accurate, delivered to the screen's listeners. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // An 8 m accuracy and a current timestamp give a fresh, precise fix; idle(0) below then
        // runs the work its listeners post.
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(0);
    }

    /** Touches the map (4 px above the point, on a pin's body), holds it holdMs and lifts it at liftAt. */
    private void touch(GeoPoint at, long holdMs, GeoPoint liftAt) {
        MapView map = main.findViewById(R.id.map);
        // Both points go through the map's current projection, so the map must be laid out and
        // must not move between these calls and the events.
        Point down = map.getProjection().toPixels(at, null), up = map.getProjection().toPixels(liftAt, null);
        long t = SystemClock.uptimeMillis();
        // All three events share down time t; the 4 px upward offset puts the touch on the pin
        // body instead of its anchor point.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, down.x, down.y - 4, 0));
        // A 50 ms hold acts as a tap, while pickup uses 800 ms to get a long press that drags the
        // pin to the lift point.
        idle(holdMs);
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, up.x, up.y - 4, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, up.x, up.y - 4, 0));
        // The 400 ms after the lift lets tap or drag-end handling run before the caller asserts.
        idle(400);
    }

    private Marker marker(String title) {
        for (Object overlay : ((MapView) main.findViewById(R.id.map)).getOverlays()) {
            // Returns the first marker whose title matches, or null when none does, which
            // tripOptions uses to check that a stop pin was removed.
            if (overlay instanceof Marker && title.equals(((Marker) overlay).getTitle())) return (Marker) overlay;
        }
        return null;
    }

    /** The first view of that class in the dialog now showing. */
    private static <T extends View> T inDialog(Class<T> type) {
        // Walks the dialog's view tree breadth first, using the list as a queue: each group's
        // children are appended when it is reached, so the shallowest match wins.
        List<View> views = new ArrayList<>(List.of(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (type.isInstance(views.get(i))) return type.cast(views.get(i));
            if (views.get(i) instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) views.add(((ViewGroup) views.get(i)).getChildAt(c));
        }
        // A miss fails as an assertion, naming the class that was looked for.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Picks the item at that position of the list dialog now showing. */
    private static void pick(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A fresh row view from the adapter stands for the clicked view, and position doubles as
        // the item id; idle(0) runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(0);
    }

    /** The marker stands within 30 m of the point (a touch lands on a whole pixel). */
    private void assertNear(GeoPoint expected, String title) {
        // The 30 m margin covers a touch rounded to a whole pixel; on failure the message shows
        // the marker's actual position.
        assertTrue(title + " at " + marker(title).getPosition(), expected.distanceToAsDouble(marker(title).getPosition()) < 30);
    }

    /**
     * Waits, labelled with the expected text, until the view's text equals it exactly.
     */
    private void awaitText(int id, String expected) { Backend.await(() -> expected.equals(text(id)), expected); }

    @Test public void start() throws Exception {
        // With this reset the screen sends the rider on to LoginActivity, yet its connection label
        // still shows the first state.
        Backend.reset(false, true, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peekNextStartedActivity waits without consuming the intent; getNextStartedActivity on
        // the next line takes it.
        Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null, "the login screen");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("متصل", text(R.id.connectionText));

        Backend.reset(true, true, false);
        Context app = RuntimeEnvironment.getApplication();
        // The splash gets a rider_waiting notification extra, which must be carried through to the
        // main screen it starts.
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class).putExtra("notification_type", "rider_waiting")).setup().get();
        // 2000 ms is the time the test allows the splash before it starts the next screen.
        idle(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash's own intent is launched as it stands, with the connection label watched from
        // creation.
        List<String> shown = launch(next, R.id.connectionText);
        Backend.await(() -> shown.contains("مباشر"), "the live socket");
        // Exactly these two labels in this order, so no repeated or other connection state was
        // shown between them.
        assertEquals(List.of("متصل", "مباشر"), shown);
        // The rider id the launch stored in the session belongs to an account the backend reports
        // under the demo name.
        String rider = new SessionManager(main).riderId();
        assertEquals("راكب تجريبي", Backend.call("GET", "/api/v1/account?role=rider&user_id=" + rider, null, null)
                .getJSONObject("user").getString("full_name"));
        // Without the location permission the bootstrap asks for it; its second locate, while that request is open,
        // gets a cancelled result, which must not ask again (that looped into StackOverflowError).
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // 1300 ms lets the bootstrap's second locate finish, after which the easy status shows the
        // line expected for a waiting request.
        idle(1300);
        assertEquals("طلبك شغال ولسه بندور لك على سواق", text(R.id.easyStatus));

        // A second connect before the first socket is up replaces that socket: one socket goes live, once.
        RealtimeClient client = new RealtimeClient(app);
        List<Boolean> states = new ArrayList<>();
        client.setStateListener(states::add);
        client.connect();
        client.connect();
        Backend.await(client::isConnected, "the socket");
        // The sleep gives the socket threads time to report a second connection if one were made;
        // idling the main looper then delivers every posted state change.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // A single true: neither a second opening nor a close of the replaced socket reached the
        // listener.
        assertEquals(List.of(true), states);
        // Disconnected so the socket does not outlive the test.
        client.disconnect();
    }

    @Test public void pickup() throws Exception {
        open();
        // Denied after open so the location button has to ask for the permission again.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.findViewById(R.id.locationBtn).performClick();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(main.getApplication()).grantPermissions(asked);
        // Robolectric records the request but never answers it, so the test grants what was asked
        // and calls the result callback itself with request code 5101 and two grants.
        main.onRequestPermissionsResult(5101, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Before any fix arrives the pickup field shows the waiting-for-GPS text.
        assertEquals("جارٍ تحديد موقعك من GPS…", text(R.id.pickupInput));
        fix(30.0446, 31.2359);
        // The pickup pin sits exactly on the fix, with no rounding, because it comes from the
        // location rather than from a touch.
        assertEquals(new GeoPoint(30.0446, 31.2359), marker("نقطة البداية").getPosition());
        assertEquals("تم تحديد موقعك من GPS • اختار وجهتك من الخريطة", text(R.id.statusText));
        // The status is set at once, but the place-named pickup label arrives later, so it is
        // awaited.
        awaitText(R.id.pickupInput, "موقعي: ميدان التحرير  •  اضغط للتغيير");

        // Clicking the pickup field first makes the next map tap move the pickup pin, as the hint
        // and the assertions below check.
        main.findViewById(R.id.pickupInput).performClick();
        assertEquals("اضغط على الخريطة لتغيير نقطة البداية", text(R.id.mapHintText));
        GeoPoint talaatHarb = new GeoPoint(30.0497, 31.2400);
        touch(talaatHarb, 50, talaatHarb);
        assertNear(talaatHarb, "نقطة البداية");
        awaitText(R.id.pickupInput, "موقعي: ميدان طلعت حرب  •  اضغط للتغيير");

        // A marker takes touches once drawn; Robolectric draws nothing by itself. A long press on the pin drags it.
        MapView map = main.findViewById(R.id.map);
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        GeoPoint museum = new GeoPoint(30.0478, 31.2336);
        // Starts on the pin's own position and holds 800 ms, then lifts over the museum; the pin
        // follows and its label updates to the new place.
        touch(marker("نقطة البداية").getPosition(), 800, museum);
        assertNear(museum, "نقطة البداية");
        awaitText(R.id.pickupInput, "موقعي: المتحف المصري  •  اضغط للتغيير");
    }

    /** Locates the rider at Tahrir Square. */
    private void locate() {
        // Permission was granted by open, so the button goes straight to locating and the
        // simulated fix at Tahrir answers it.
        main.findViewById(R.id.locationBtn).performClick();
        fix(30.0444, 31.2357);
    }

    /** Taps the map at Ramses Station as the destination and waits for the route's fare. */
    private void routeToRamses() {
        // With the pickup set, a 50 ms touch at one point is a tap that sets the destination and
        // starts routing.
        touch(RAMSES, 50, RAMSES);
        awaitRoute();
        // 26 is the fare the route to Ramses yields; the fare test's arithmetic starts from it.
        awaitText(R.id.farePerKmValue, "26 جنيه");
    }

    /** Waits for the route the last step asked for, and for the map to settle on it. */
    private void awaitRoute() {
        awaitText(R.id.statusText, "المسار جاهز");
        // The extra second lets the map settle on the route, so later touches project onto a map
        // that no longer moves.
        idle(1000);
    }

    @Test public void destination() throws Exception {
        open();
        locate();
        AutoCompleteTextView dropoff = main.findViewById(R.id.dropoffInput);
        dropoff.setText("رمسيس");
        // Idling 400 ms after typing lets work the text change posted with a delay run before the
        // test waits for the popup.
        idle(400);
        Backend.await(dropoff::isPopupShowing, "the suggestions");
        // Exactly one suggestion matches the query.
        assertEquals(1, dropoff.getAdapter().getCount());
        dropoff.setListSelection(0);
        dropoff.performCompletion();
        // Completing the suggestion puts the destination pin exactly at Ramses, and the route
        // gives 2.3 km, 5 minutes and 26 in both fare texts.
        assertEquals(RAMSES, marker("الوجهة").getPosition());
        awaitText(R.id.farePerKmValue, "26 جنيه");
        assertEquals("2.3 كم", text(R.id.distanceText));
        assertEquals("5 دقيقة", text(R.id.durationText));
        assertEquals("26", text(R.id.fareInput));
        assertEquals("المسار جاهز", text(R.id.statusText));
        assertEquals("راجع المشوار والسعر", text(R.id.sheetTitle));
    }

    @Test public void fare() throws Exception {
        open();
        locate();
        routeToRamses();
        // One + press takes 26 to 31, a step of 5; three - presses at that step would reach 16,
        // yet both fare texts read 20, so the test expects the fare to stop at 20.
        main.findViewById(R.id.farePlusBtn).performClick();
        assertEquals("31", text(R.id.fareInput));
        for (int i = 0; i < 3; i++) main.findViewById(R.id.fareMinusBtn).performClick();
        assertEquals("20 جنيه", text(R.id.farePerKmValue));
        assertEquals("20", text(R.id.fareInput));

        EditText fare = main.findViewById(R.id.fareInput), promo = main.findViewById(R.id.promoInput);
        // With a fare of 40 and the code typed in lower case, the screen shows the code in upper
        // case with 10 off and about 30 to pay.
        fare.setText("40");
        promo.setText("welcome");
        main.findViewById(R.id.promoBtn).performClick();
        awaitText(R.id.promoStatus, "خصم 10 ج · هتدفع تقريبًا 30 ج");
        assertEquals("WELCOME", promo.getText().toString());
        // + raises 40 to 45, and the promo line follows with 11 off and 34 to pay, since 45 - 11 =
        // 34.
        main.findViewById(R.id.farePlusBtn).performClick();
        awaitText(R.id.promoStatus, "خصم 11 ج · هتدفع تقريبًا 34 ج");
        // Focus goes to the fare field before typing and to the promo field after; the awaited
        // line then reads 15 off and 65 to pay, so the discount goes 10, 11 and 15 for fares 40,
        // 45 and 80.
        fare.requestFocus();
        fare.setText("80");
        promo.requestFocus();
        awaitText(R.id.promoStatus, "خصم 15 ج · هتدفع تقريبًا 65 ج");

        // An unknown code is checked through the same button and reported as invalid or expired.
        promo.setText("BOGUS");
        main.findViewById(R.id.promoBtn).performClick();
        awaitText(R.id.promoStatus, "الكود غير صالح أو منتهي");
    }

    @Test public void tripOptions() throws Exception {
        // Each listed option is set true on top of easy_mode being forced off, so the regular
        // sheet shows every optional control.
        open("show_service_details", "show_passenger_count", "show_schedule", "show_stops", "show_saved_places");
        locate();
        routeToRamses();
        String rider = new SessionManager(main).riderId();

        main.findViewById(R.id.intercityBtn).performClick();
        main.findViewById(R.id.comfortClassBtn).performClick();
        // After these two presses the ride-class row is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.classScroll).getVisibility());
        main.findViewById(R.id.serviceDetailsBtn).performClick();
        // The dialog's first EditText takes 2 and its first CheckBox is ticked; the request later
        // carries luggage_count 2 and child_seat true.
        inDialog(EditText.class).setText("2");
        inDialog(CheckBox.class).setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("2 شنط · كرسي طفل", text(R.id.serviceDetailsSummary));

        // Two presses give the three-passenger label, matching passenger_count 3 in the request.
        main.findViewById(R.id.passengerBtn).performClick();
        main.findViewById(R.id.passengerBtn).performClick();
        assertEquals("3 ركاب", text(R.id.passengerBtn));

        // Tomorrow at the current time of day; hour, minute, second and millisecond are set only
        // at the end, for the scheduled_for check.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        main.findViewById(R.id.scheduleBtn).performClick();
        // The date dialog's positive button opens a time dialog, which is the latest dialog once
        // idle(0) has run.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("تم تحديد موعد الرحلة", text(R.id.statusText));

        main.findViewById(R.id.paymentBtn).performClick();
        // The second payment item lists the wallet with its balance of 150, and picking it shows
        // that balance below the button.
        assertEquals("المحفظة — 150 ج", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(1));
        pick(1);
        assertEquals("المحفظة", text(R.id.paymentBtn));
        assertEquals("الرصيد: 150 ج", text(R.id.paymentStatus));
        ((EditText) main.findViewById(R.id.riderNoteInput)).setText("عند البوابة");

        main.findViewById(R.id.savePlaceBtn).performClick();
        // Item 0 of the save-place list saves the current destination, Ramses, as home; pressing
        // the unsaved work button then saves work directly.
        pick(0);
        awaitText(R.id.homePlaceBtn, "البيت ✓");
        main.findViewById(R.id.workPlaceBtn).performClick();
        awaitText(R.id.workPlaceBtn, "الشغل ✓");
        // A tap at Zamalek replaces the destination; pressing home afterwards brings back Ramses,
        // saved above, with the station name as the field's text.
        GeoPoint zamalek = new GeoPoint(30.0609, 31.2197);
        touch(zamalek, 50, zamalek);
        awaitRoute();
        awaitText(R.id.dropoffInput, "الوجهة: الزمالك");
        main.findViewById(R.id.homePlaceBtn).performClick();
        assertNear(RAMSES, "الوجهة");
        assertEquals("محطة رمسيس", text(R.id.dropoffInput));
        awaitRoute();

        // South of the places, clear of their labels, the pins and the roads, which take a tap for themselves.
        GeoPoint khan = new GeoPoint(30.0420, 31.2623), university = new GeoPoint(30.0222, 31.2101);
        // After add-stop the button asks for a map tap, and the next tap adds a stop instead of
        // moving the destination.
        main.findViewById(R.id.addStopBtn).performClick();
        assertEquals("اضغط على الخريطة", text(R.id.addStopBtn));
        touch(khan, 50, khan);
        awaitText(R.id.stopsSummary, "1. خان الخليلي");
        awaitRoute();
        // Clearing hides the summary and removes the pin titled for stop 1, so the university stop
        // added afterwards is the only one the request carries.
        main.findViewById(R.id.clearStopsBtn).performClick();
        awaitRoute();
        assertEquals(View.GONE, main.findViewById(R.id.stopsSummary).getVisibility());
        assertNull(marker("محطة 1"));
        main.findViewById(R.id.addStopBtn).performClick();
        touch(university, 50, university);
        awaitText(R.id.stopsSummary, "1. جامعة القاهرة");
        awaitRoute();

        // The request is sent asynchronously, so the backend's active trip is polled until it is
        // no longer null.
        main.findViewById(R.id.requestBtn).performClick();
        String activeTrip = "/api/v1/users/" + rider + "/active-trip";
        Backend.await(() -> !Backend.call("GET", activeTrip, null, null).isNull("trip"), "the trip");
        JSONObject trip = Backend.call("GET", activeTrip, null, null).getJSONObject("trip");
        // Five fields are joined into one string, so a mismatch shows all of them in the failure
        // message.
        assertEquals("city economy wallet 3 عند البوابة", trip.getString("service_kind") + " " + trip.getString("ride_class") + " "
                + trip.getString("payment_method") + " " + trip.getInt("passenger_count") + " " + trip.getString("rider_note"));
        assertEquals(2, trip.getJSONObject("service_details").getInt("luggage_count"));
        assertTrue(trip.getJSONObject("service_details").getBoolean("child_seat"));
        assertEquals("جامعة القاهرة", trip.getJSONArray("stops").getJSONObject(0).getString("address"));
        assertEquals(1, trip.getJSONArray("stops").length());
        // scheduled_for is parsed with its own offset and compared in epoch millis with tomorrow
        // at 10:30:00.000 in the Calendar's default time zone.
        when.set(Calendar.HOUR_OF_DAY, 10);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        assertEquals(when.getTimeInMillis(), OffsetDateTime.parse(trip.getString("scheduled_for")).toInstant().toEpochMilli());
    }

    @Test public void mapAroundTheRider() throws Exception {
        open("easy_mode");
        // The driver stands about 0.2 km from the Tahrir fix, roughly 180 m north and 125 m east,
        // which is the distance its marker title shows.
        String driver = Backend.call("POST", "/api/v1/demo/bootstrap", new JSONObject(), null).getString("driverId");
        Backend.call("PATCH", "/api/v1/drivers/" + driver + "/online", new JSONObject().put("online", true), null);
        Backend.call("POST", "/api/v1/drivers/" + driver + "/location", new JSONObject().put("lat", 30.046).put("lng", 31.237), null);
        locate();
        Backend.await(() -> marker("سائق تجريبي · 0.2 كم") != null, "the nearby driver");
        assertEquals(new GeoPoint(30.046, 31.237), marker("سائق تجريبي · 0.2 كم").getPosition());
        Backend.await(() -> marker("ميدان التحرير") != null, "the local label");
        MapView map = main.findViewById(R.id.map);
        // Three polylines is the number of local roads the test expects drawn around the rider.
        Backend.await(() -> map.getOverlays().stream().filter(o -> o instanceof Polyline).count() == 3, "the local roads");
        awaitText(R.id.easyStatus, "في توك توك قريب متاح دلوقتي");

        Backend.call("PATCH", "/api/v1/drivers/" + driver + "/online", new JSONObject().put("online", false), null);
        // Advances the clock 5400 ms, three spans of 1800 ms, before waiting for the offline
        // driver's marker to go.
        idle(3 * 1800);
        Backend.await(() -> marker("سائق تجريبي · 0.2 كم") == null, "the driver gone");
    }
}
