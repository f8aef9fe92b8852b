/*
 * Exercises MainActivity through a whole ride: request, offers, the active ride card, chat, call,
 * share, SOS, cancel, status steps and rating. It also covers the easy-mode panel with speech, the
 * menu, push and rebook intents, and layout driven by remote config. The rider acts through the
 * screen, while driver actions and trip creation go straight to the backend through Backend.call.
 * Each test starts from setUp's reset, granted permissions and a last-known fix at Tahrir, and may
 * change the config returned by rider() before open builds the activity.
 */
package com.pribevex.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The rider's ride, easy mode, menu and intents, and remote config, on MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RiderRideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so later intents can be delivered with newIntent to the same running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Runs before each test, so each one starts from a fresh reset and the same granted
     * permissions.
     */
    @Before public void setUp() {
        Backend.reset(true, false, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.0444); fix.setLongitude(31.2357); fix.setAccuracy(8); fix.setTime(System.currentTimeMillis());
        // Stored as the last known location, so the screen finds the rider at Tahrir without a
        // simulated fix, and tapMap only has to set the destination.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Returns the rider section of the live settings; the tests change it before open, and the
     * screen then reads those changes.
     */
    private static JSONObject rider() throws Exception { return Backend.settings().getJSONObject("app_config").getJSONObject("rider"); }

    /** Opens the rider screen and waits until its demo rider is live. */
    private void open(Intent intent) {
        // setup() runs the full lifecycle to a resumed, visible activity; a null intent gives the
        // default launch intent.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        Backend.await(() -> "مباشر".equals(text(R.id.connectionText)), "the live socket");
    }

    private String riderId() { return new SessionManager(app).riderId(); }
    private String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }
    private boolean shown(int id) { return main.findViewById(id).getVisibility() == View.VISIBLE; }
    private void click(int id) { main.findViewById(id).performClick(); }
    private void awaitText(int id, String want) {
        // If the wait fails with an AssertionError, one more comparison makes the failure report
        // both the expected and the actual text.
        try { Backend.await(() -> text(id).equals(want), want); } catch (AssertionError e) { assertEquals(want, text(id)); }
    }

    /** An approved demo driver, online at the point. */
    private static String driver(double lat, double lng) throws Exception {
        // Bootstraps a demo driver, then sets it online and places it, each call made with the
        // driver's own id as the last argument.
        String id = Backend.call("POST", "/api/v1/demo/bootstrap", new JSONObject(), null).getString("driverId");
        Backend.call("PATCH", "/api/v1/drivers/" + id + "/online", new JSONObject().put("online", true), id);
        Backend.call("POST", "/api/v1/drivers/" + id + "/location", new JSONObject().put("lat", lat).put("lng", lng), id);
        return id;
    }

    private static JSONObject trip(String id) throws Exception { return Backend.call("GET", "/api/v1/trips/" + id, null, null); }

    /** The rider's request to Zamalek, as the app sends it. */
    private JSONObject tripRequest() throws Exception {
        return new JSONObject().put("rider_user_id", riderId()).put("rider_offer_egp", 30).put("rider_note", "عند البوابة")
                .put("pickup", new JSONObject().put("lat", 30.0444).put("lng", 31.2357).put("address", "ميدان التحرير"))
                .put("dropoff", new JSONObject().put("lat", 30.0609).put("lng", 31.2197).put("address", "الزمالك"));
    }

    private static void step(String trip, String driver, String state) throws Exception {
        // Posts one trip state change on the driver's behalf; rides advance only through these
        // calls.
        Backend.call("POST", "/api/v1/trips/" + trip + "/status", new JSONObject().put("driver_user_id", driver).put("state", state), driver);
    }

    /** Taps the map at the point, as the rider's finger would through the map's event overlay. */
    private void tapMap(double lat, double lng) {
        MapView map = main.findViewById(R.id.map);
        // Converts the point to pixels and hands a synthetic ACTION_UP straight to each
        // MapEventsOverlay's onSingleTapConfirmed, skipping gesture detection and any marker that
        // could take the touch first.
        android.graphics.Point px = map.getProjection().toPixels(new GeoPoint(lat, lng), null);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px.x, px.y, 0);
        for (Overlay o : map.getOverlays()) if (o instanceof MapEventsOverlay) o.onSingleTapConfirmed(up, map);
    }

    /** The availability dialog shown after the one before, with its title. */
    private static android.app.AlertDialog awaitDialog(android.app.AlertDialog before, String title) {
        // Compares by identity, so a dialog shown again with the same title still counts as new; a
        // null before accepts the first dialog with that title.
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), title);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private View offerRow(int position) {
        RecyclerView list = main.findViewById(R.id.offersList);
        // Offers arrive asynchronously, so this waits until the RecyclerView has laid out a child
        // at that position.
        Backend.await(() -> list.getChildCount() > position, "offer row " + position);
        return list.getChildAt(position);
    }

    @Test public void rideFromRequestToRating() throws Exception {
        rider().put("easy_mode", false);
        open(null);
        click(R.id.requestBtn);
        // Requesting with no destination is refused at once, so the status is checked without
        // waiting.
        assertEquals("حدد الانطلاق والوجهة أولًا", text(R.id.statusText));
        // The tap sets the destination at the museum point, while pickup comes from the last-known
        // fix.
        tapMap(30.0478, 31.2336);
        awaitText(R.id.statusText, "المسار جاهز");
        Backend.await(() -> !text(R.id.fareInput).isEmpty(), "the fare estimate");
        String estimate = text(R.id.fareInput);
        ((TextView) main.findViewById(R.id.fareInput)).setText("");
        click(R.id.requestBtn);
        // An empty fare is refused at once, while the fare of 5 below is awaited, so that refusal
        // arrives asynchronously.
        assertEquals("اكتب سعر صحيح", text(R.id.statusText));
        ((TextView) main.findViewById(R.id.fareInput)).setText("5");
        click(R.id.requestBtn);
        awaitText(R.id.statusText, "السعر أقل من الحد الأدنى للمشوار");
        ((TextView) main.findViewById(R.id.fareInput)).setText(estimate);
        click(R.id.requestBtn);
        awaitText(R.id.sheetTitle, "جاري الاتصال بالسائقين");
        String tripId = Backend.call("GET", "/api/v1/users/" + riderId() + "/active-trip", null, null).getJSONObject("trip").getString("id");
        assertTrue(shown(R.id.updateFareBtn));
        ((TextView) main.findViewById(R.id.fareInput)).setText("55");
        click(R.id.updateFareBtn);
        // The test waits for the button to be enabled again as the sign that the update finished,
        // then reads 55 back from the trip.
        Backend.await(() -> main.findViewById(R.id.updateFareBtn).isEnabled(), "the fare update");
        assertEquals(55.0, trip(tripId).getJSONObject("trip").getDouble("rider_offer_egp"), 0.0);

        // far stands about 1.5 km from the pickup and near within a few metres; near's 60 offer
        // shows in row 0 and far's 50 in row 1.
        String far = driver(30.0600, 31.2500), near = driver(30.0450, 31.2360);
        Backend.call("POST", "/api/v1/trips/" + tripId + "/offers", new JSONObject().put("driver_user_id", far).put("fare_egp", 50).put("message", "متاح الآن"), far);
        Backend.call("POST", "/api/v1/trips/" + tripId + "/offers", new JSONObject().put("driver_user_id", near).put("fare_egp", 60).put("message", "متاح الآن"), near);
        awaitText(R.id.statusText, "وصلك رد من 2 سواقين");
        assertEquals("60 ج", ((TextView) offerRow(0).findViewById(R.id.offerFare)).getText().toString());
        assertEquals("50 ج", ((TextView) offerRow(1).findViewById(R.id.offerFare)).getText().toString());
        // Rejecting row 1 drops far's offer, so the count drops from two replies to one; accepting
        // row 0 takes near's.
        offerRow(1).findViewById(R.id.rejectOfferBtn).performClick();
        awaitText(R.id.statusText, "وصلك رد من 1 سائق");
        offerRow(0).findViewById(R.id.acceptOfferBtn).performClick();
        awaitText(R.id.sheetTitle, "السائق جاي لك");
        assertTrue(shown(R.id.activeRideCard));
        assertEquals("سائق تجريبي", text(R.id.activeDriverName));
        // The payable amount is the accepted offer of 60, not the rider's 55.
        assertEquals("60 ج", text(R.id.activePayable));

        // Both steps are posted before the arrived title is awaited, and the waiting timer then
        // starts from 0 free minutes.
        step(tripId, near, "driver_arriving");
        step(tripId, near, "driver_arrived");
        awaitText(R.id.sheetTitle, "السائق وصل");
        assertTrue(text(R.id.waitTimerText), text(R.id.waitTimerText).startsWith("السائق وصل · انتظار مجاني 0"));

        ((TextView) main.findViewById(R.id.chatInput)).setText("أنا عند الباب");
        click(R.id.chatSendBtn);
        awaitText(R.id.chatPreview, "راكب تجريبي: أنا عند الباب");
        // The driver's message, posted through the backend, is appended below the rider's own line
        // in the chat preview.
        Backend.call("POST", "/api/v1/trips/" + tripId + "/messages", new JSONObject().put("user_id", near).put("message", "جاي حالًا"), near);
        awaitText(R.id.chatPreview, "راكب تجريبي: أنا عند الباب\nسائق تجريبي: جاي حالًا");

        click(R.id.callDriverBtn);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the driver's phone exactly as the trip reports it.
        assertEquals(trip(tripId).getJSONObject("trip").getString("driver_phone"), dial.getData().getSchemeSpecificPart());
        click(R.id.shareBtn);
        Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null, "the share sheet");
        // The share button starts a chooser, so the shared intent sits in its EXTRA_INTENT, and
        // that intent's text must carry the trip-share link.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://rides.example/s/"));
        click(R.id.sosBtn);
        Backend.await(() -> "تم إرسال تنبيه الطوارئ".equals(ShadowToast.getTextOfLatestToast()), "the SOS toast");
        // The SOS shows a toast and becomes the first notification on the driver's account.
        assertEquals("بلاغ طوارئ", Backend.call("GET", "/api/v1/account?role=driver&user_id=" + near, null, null)
                .getJSONArray("notifications").getJSONObject(0).getString("title"));

        click(R.id.cancelRideBtn);
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = reasons.getListView();
        // Item 1 of the reasons list cancels the trip with that reason, which the trip then
        // records, hides the ride card and brings back the request button.
        shadowOf(list).performItemClick(1);
        Backend.await(() -> !shown(R.id.activeRideCard) && shown(R.id.requestBtn), "the cancelled ride");
        assertEquals("غيرت رأيي", trip(tripId).getJSONObject("trip").getString("cancel_reason"));

        // Route and fare are still filled in, so requesting again opens a second trip, which the
        // driver accepts directly, with no offer.
        click(R.id.requestBtn);
        awaitText(R.id.sheetTitle, "جاري الاتصال بالسائقين");
        String second = Backend.call("GET", "/api/v1/users/" + riderId() + "/active-trip", null, null).getJSONObject("trip").getString("id");
        Backend.call("POST", "/api/v1/trips/" + second + "/driver-accept", new JSONObject().put("driver_user_id", near), near);
        awaitText(R.id.sheetTitle, "السائق جاي لك");
        // One step at a time, each shown before the next, so no refresh of an earlier step lands after the rating.
        String[][] steps = {{"driver_arriving", "السائق في الطريق"}, {"driver_arrived", "السائق وصل"}, {"in_progress", "الرحلة جارية"}, {"completed", "وصلت بالسلامة"}};
        for (String[] next : steps) { step(second, near, next[0]); awaitText(R.id.sheetTitle, next[1]); }
        // The rating panel appears only once the trip is completed.
        assertTrue(shown(R.id.ratingPanel));
        ((android.widget.RatingBar) main.findViewById(R.id.driverRatingBar)).setRating(4);
        ((TextView) main.findViewById(R.id.ratingComment)).setText("سواقة هادية");
        // Sends 4 stars and the comment; the trip records both, and the panel hides after the
        // thanks message.
        click(R.id.sendRatingBtn);
        awaitText(R.id.statusText, "شكرًا على تقييمك");
        assertFalse(shown(R.id.ratingPanel));
        JSONObject rated = trip(second).getJSONObject("trip");
        assertEquals(4, rated.getInt("rating_by_rider"));
        assertEquals("سواقة هادية", rated.getString("comment_by_rider"));
    }

    @Test public void easyMode() throws Exception {
        // Turns on quick places and help and sets the hint, plus a support phone for the help
        // button; easy_mode is left as reset, and the screen opens in easy mode.
        rider().put("show_quick_places", true).put("show_help", true).put("easy_hint", "اكتب اسم المكان");
        Backend.settings().getJSONObject("app_config").getJSONObject("support").put("phone", "+20223456789");
        open(null);
        Backend.await(() -> shown(R.id.easyQuickPlacesRow1) && shown(R.id.easyHelpBtn), "the quick places");
        assertTrue(shown(R.id.easyModePanel) && !shown(R.id.bottomSheet));
        assertFalse(shown(R.id.easyRepeatVoiceBtn));
        assertEquals("اكتب اسم المكان", text(R.id.easyHint));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow TextToSpeech never finishes initializing on its own, so the test calls the
        // init listener with SUCCESS before the screen may speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(R.id.easyVoiceServiceBtn);
        assertTrue(VoicePrefs.enabled(main));
        assertEquals("🔊  الخدمة الصوتية شغالة", text(R.id.easyVoiceServiceBtn));
        assertEquals("الخدمة الصوتية شغالة وهتقولك كل خطوة", text(R.id.easyHint));
        assertEquals("تمام، الخدمة الصوتية اشتغلت. هقولك كل خطوة بالمصري.", shadowOf(tts).getLastSpokenText());

        // Home was never saved, so the home button only reports that in the status line.
        click(R.id.easyHomeBtn);
        assertEquals("البيت مش محفوظ. اكتب عنوان البيت أو اضغط المايك.", text(R.id.easyStatus));
        click(R.id.easyHelpBtn);
        // The help button dials the support phone set in the config above.
        assertEquals("+20223456789", shadowOf(main).getNextStartedActivity().getData().getSchemeSpecificPart());
        // The hospital quick place fills the destination and routes to it.
        click(R.id.easyHospitalBtn);
        awaitText(R.id.easyStatus, "المشوار جاهز. راجع السعر وبعدين اضغط اطلب توك توك");
        assertEquals("مستشفى القصر العيني", text(R.id.easyDestinationInput));
        // The shown fare is read as a number by stripping its currency suffix; one + press must
        // add 5 on screen, in the spoken line and in the trip's offer.
        int fare = Integer.parseInt(text(R.id.easyFarePerKmValue).replace(" جنيه", ""));
        click(R.id.easyFarePlusBtn);
        assertEquals((fare + 5) + " جنيه", text(R.id.easyFarePerKmValue));
        assertEquals("سعر المشوار بقى " + (fare + 5) + " جنيه.", shadowOf(tts).getLastSpokenText());
        click(R.id.easyRequestBtn);
        Backend.await(() -> shown(R.id.easySearchCard), "the search card");
        assertEquals("بندور على أقرب سواق ليك...", text(R.id.easySearchTitle));
        String tripId = Backend.call("GET", "/api/v1/users/" + riderId() + "/active-trip", null, null).getJSONObject("trip").getString("id");
        assertEquals(fare + 5, trip(tripId).getJSONObject("trip").getDouble("rider_offer_egp"), 0.0);

        String first = driver(30.0450, 31.2360), second = driver(30.0460, 31.2370);
        Backend.call("POST", "/api/v1/trips/" + tripId + "/offers", new JSONObject().put("driver_user_id", first).put("fare_egp", 40), first);
        awaitText(R.id.easyOfferText, "وصلك سواق\nسائق تجريبي\n40 جنيه");
        assertTrue(shown(R.id.easyOfferCard));
        // Rejecting returns the screen to the search card and marks offers[0] as rejected on the
        // backend.
        click(R.id.easyOfferRejectBtn);
        Backend.await(() -> shown(R.id.easySearchCard) && !shown(R.id.easyOfferCard), "the rejected offer");
        assertEquals("rejected", trip(tripId).getJSONArray("offers").getJSONObject(0).getString("state"));
        // The second driver's 45 shows on the accept button, and accepting it puts the trip
        // controls on screen.
        Backend.call("POST", "/api/v1/trips/" + tripId + "/offers", new JSONObject().put("driver_user_id", second).put("fare_egp", 45), second);
        awaitText(R.id.easyOfferAcceptBtn, "✓  موافق · 45 جنيه");
        click(R.id.easyOfferAcceptBtn);
        awaitText(R.id.easyStatus, "السواق جاي لك");
        assertTrue(shown(R.id.easyTripControls));
        click(R.id.easyCallDriverBtn);
        assertEquals(trip(tripId).getJSONObject("trip").getString("driver_phone"), shadowOf(main).getNextStartedActivity().getData().getSchemeSpecificPart());
        // The first cancel press only asks for confirmation and leaves the trip in
        // driver_selected; the second cancels it with the easy-mode reason.
        click(R.id.easyCancelBtn);
        assertEquals("لو عاوز تلغي بجد اضغط إلغاء مرة تانية", text(R.id.easyStatus));
        assertEquals("driver_selected", trip(tripId).getJSONObject("trip").getString("state"));
        click(R.id.easyCancelBtn);
        Backend.await(() -> shown(R.id.easyRequestBtn) && !shown(R.id.easyTripControls), "the cancelled trip");
        assertEquals("إلغاء من الوضع السهل", trip(tripId).getJSONObject("trip").getString("cancel_reason"));

        // A prompt cut off by newer guidance neither ends nor fails (the shadow's own callbacks held back): the next
        // tap prompts again.
        UtteranceProgressListener progress = shadowOf(tts).getUtteranceProgressListener();
        tts.setOnUtteranceProgressListener(null);
        click(R.id.easyVoiceBtn);
        // The interrupted stop is delivered while the screen's listener is detached, and the
        // listener is restored afterwards; the second tap must speak the prompt again, so it
        // appears twice in the spoken list.
        progress.onStop("easy_listen_prompt", true);
        shadowOf(Looper.getMainLooper()).idle();
        tts.setOnUtteranceProgressListener(progress);
        click(R.id.easyVoiceBtn);
        assertEquals("قول المكان اللي رايح له.", shadowOf(tts).getLastSpokenText());
        assertEquals(2, Collections.frequency(shadowOf(tts).getSpokenTextList(), "قول المكان اللي رايح له."));
        // Finishing the prompt and idling 500 ms makes the screen start speech recognition for a
        // result.
        shadowOf(tts).getUtteranceProgressListener().onDone("easy_listen_prompt");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowActivity.IntentForResult listen = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.intent.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("المتحف المصري", "المتحف")));
        // Two candidates come back and the first fills the destination, routing it as a typed
        // place would be.
        shadowOf(main).receiveResult(listen.intent, Activity.RESULT_OK, heard);
        awaitText(R.id.easyStatus, "المشوار جاهز. راجع السعر وبعدين اضغط اطلب توك توك");
        assertEquals("المتحف المصري", text(R.id.easyDestinationInput));

        // A second screen instance opens with an empty destination, yet repeat refills the last
        // trip's, and turning voice off clears the preference the first instance set, so
        // VoicePrefs outlives the activity.
        open(null);
        assertEquals("", text(R.id.easyDestinationInput));
        click(R.id.easyRepeatBtn);
        awaitText(R.id.easyStatus, "المشوار جاهز. راجع السعر وبعدين اضغط اطلب توك توك");
        assertEquals("المتحف المصري", text(R.id.easyDestinationInput));
        click(R.id.easyVoiceServiceBtn);
        assertFalse(VoicePrefs.enabled(main));
        assertEquals("🔇  الخدمة الصوتية مقفولة", text(R.id.easyVoiceServiceBtn));
        assertEquals("اكتب اسم المكان", text(R.id.easyHint));
    }

    @Test public void menuAndIntents() throws Exception {
        new SessionManager(app).setUser("u1", "سائق", "driver");
        Intent push = new Intent(app, MainActivity.class).setAction("OPEN_TUKTUK").putExtra("trip_id", "t9").putExtra("notification_type", "new_trip");
        // With a driver session, MainActivity forwards the push's trip id and type to
        // DriverActivity and finishes itself.
        MainActivity redirected = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Intent driverScreen = shadowOf(redirected).getNextStartedActivity();
        assertEquals(DriverActivity.class.getName(), driverScreen.getComponent().getClassName());
        assertEquals("t9", driverScreen.getStringExtra("trip_id"));
        assertEquals("new_trip", driverScreen.getStringExtra("notification_type"));
        assertTrue(redirected.isFinishing());
        // The rider session is restored before the real screen opens.
        new SessionManager(app).setUser("u1", "راكب", "rider");

        open(null);
        click(R.id.menuBtn);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Menu items 0 to 4 in order: account, driver screen, account again, then two web pages,
        // whose data string is checked instead of a component; items 0 and 2 carry role rider.
        String[] opens = {AccountActivity.class.getName(), DriverActivity.class.getName(), AccountActivity.class.getName(),
                "https://rides.example/privacy.html", "https://rides.example/terms.html"};
        for (int i = 0; i < opens.length; i++) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(opens[i], i < 3 ? next.getComponent().getClassName() : next.getDataString());
            if (i != 1 && i < 3) assertEquals("rider", next.getStringExtra("role"));
        }

        // Initialized and switched to voice, so the push below is spoken as well as shown.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(R.id.easyVoiceServiceBtn);
        String tripId = Backend.call("POST", "/api/v1/trips", tripRequest(), riderId()).getString("id");
        // newIntent delivers a rider_waiting push for a trip made through the backend; the screen
        // speaks the waiting line and opens that trip with its Zamalek dropoff.
        controller.newIntent(new Intent(app, MainActivity.class).setAction("OPEN_TUKTUK").putExtra("trip_id", tripId).putExtra("notification_type", "rider_waiting"));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("طلبك شغال ولسه بندور لك على أقرب سواق. مش محتاج تعمل حاجة."));
        Backend.await(() -> shown(R.id.easySearchCard), "the notified trip");
        assertEquals("الزمالك", text(R.id.dropoffInput));

        Backend.call("POST", "/api/v1/trips/" + tripId + "/cancel", new JSONObject().put("user_id", riderId()).put("reason", "غيرت رأيي"), riderId());
        Backend.await(() -> shown(R.id.easyRequestBtn), "the cancelled trip");
        // The cancelled trip is first in the account's trips; handing its JSON back as
        // rebook_trip_json refills the screen, note included, and the new request copies dropoff
        // and note.
        JSONObject past = Backend.call("GET", "/api/v1/account?role=rider&user_id=" + riderId(), null, null).getJSONArray("trips").getJSONObject(0);
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("rebook_trip_json", past.toString()));
        assertEquals("كرر رحلتك", text(R.id.sheetTitle));
        assertEquals("عند البوابة", text(R.id.riderNoteInput));
        awaitText(R.id.easyStatus, "المشوار جاهز. راجع السعر وبعدين اضغط اطلب توك توك");
        click(R.id.easyRequestBtn);
        Backend.await(() -> shown(R.id.easySearchCard), "the rebooked trip");
        JSONObject again = Backend.call("GET", "/api/v1/users/" + riderId() + "/active-trip", null, null).getJSONObject("trip");
        assertEquals("الزمالك", again.getString("dropoff_address"));
        assertEquals("عند البوابة", again.getString("rider_note"));
    }

    @Test public void remoteConfig() throws Exception {
        JSONObject config = Backend.settings().getJSONObject("app_config");
        // Turns some rider controls on and others off, and overrides two screen texts, so the
        // loops below can check each control's visibility.
        rider().put("easy_mode", false).put("show_promo", false).put("show_schedule", true).put("show_stops", true).put("show_saved_places", true)
                .put("show_passenger_count", true).put("show_service_details", true).put("show_rider_note", false)
                .put("show_sos", false).put("show_chat", false).put("show_share", true).put("show_rating", false);
        config.getJSONObject("text").put("rider_request_button", "اطلب دلوقتي").put("rider_home_title", "على فين؟");
        open(null);
        awaitText(R.id.requestBtn, "اطلب دلوقتي");
        assertEquals("على فين؟", text(R.id.sheetTitle));
        assertTrue(shown(R.id.bottomSheet) && !shown(R.id.easyModePanel));
        for (int id : new int[] {R.id.scheduleBtn, R.id.addStopBtn, R.id.savedPlacesRow, R.id.passengerBtn, R.id.serviceDetailsBtn, R.id.paymentBtn, R.id.shareBtn}) {
            // The resource entry name is the failure message, so a wrong control is named.
            assertTrue(main.getResources().getResourceEntryName(id), shown(id));
        }
        for (int id : new int[] {R.id.promoInput, R.id.promoBtn, R.id.riderNoteInput, R.id.sosBtn, R.id.chatInput, R.id.chatSendBtn}) {
            assertFalse(main.getResources().getResourceEntryName(id), shown(id));
        }
        // A trip is created, accepted and driven to completed wholly through the backend, then
        // opened by a push; the arrival title shows, but no rating panel, because show_rating is
        // false.
        String tripId = Backend.call("POST", "/api/v1/trips", tripRequest(), riderId()).getString("id"), driver = driver(30.0450, 31.2360);
        Backend.call("POST", "/api/v1/trips/" + tripId + "/driver-accept", new JSONObject().put("driver_user_id", driver), driver);
        for (String state : new String[] {"driver_arriving", "driver_arrived", "in_progress", "completed"}) step(tripId, driver, state);
        controller.newIntent(new Intent(app, MainActivity.class).setAction("OPEN_TUKTUK").putExtra("trip_id", tripId));
        awaitText(R.id.sheetTitle, "وصلت بالسلامة");
        assertFalse(shown(R.id.ratingPanel));

        JSONObject general = config.getJSONObject("general").put("maintenance_mode", true).put("maintenance_message", "صيانة لمدة ساعة");
        // Built after maintenance_mode is set, so this screen shows the maintenance dialog with
        // the configured message.
        Robolectric.buildActivity(MainActivity.class).setup();
        android.app.AlertDialog maintenance = awaitDialog(null, "تحديث مؤقت");
        assertEquals("صيانة لمدة ساعة", shadowOf(maintenance).getMessage().toString());
        maintenance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button retries, and because maintenance is still on, a new dialog with the
        // same title follows.
        android.app.AlertDialog retried = awaitDialog(maintenance, "تحديث مؤقت");

        // Maintenance off and force_update on with minimum version code 30; the screen built next
        // is expected to show the update dialog.
        general.put("maintenance_mode", false).put("force_update", true).put("min_supported_version_code", 30).put("play_store_url", "https://play.example/tuktuk");
        MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.app.AlertDialog update = awaitDialog(retried, "تحديث مطلوب");
        assertEquals("يوجد إصدار جديد من تطبيق توك توك.", shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, after which that screen has started the configured
        // store URL.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.example/tuktuk", shadowOf(old).getNextStartedActivity().getDataString());
    }
}
