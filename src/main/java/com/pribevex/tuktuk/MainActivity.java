/*
 * Runs the rider side of a ride-hailing flow. It places a pickup from GPS or a map tap, takes a
 * destination from typing, voice, quick buttons or saved places, gets a road route and a server
 * fare estimate, and posts a trip request. It then follows that trip through driver offers, the
 * driver's approach, the ride itself and the rating. There are two interfaces over the same
 * fields: a full bottom-sheet form, and a simplified easy-mode panel that gives spoken Egyptian
 * Arabic guidance; a remote-config flag picks one. Trip progress comes from realtime events and
 * from the repeating tripPoll runnable, and both call refreshTrip, whose renderTrip maps the
 * server's trip state onto both interfaces. activeTripId, pickup, dropoff, routeDistanceM and the
 * stop lists are the shared state. Many actions first check that activeTripId is empty before they
 * change the plan.
 */
package com.pribevex.tuktuk;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes that tie results back to their callers. REQ_EASY_VOICE is checked in
     * onActivityResult, and REQ_LOCATION in onRequestPermissionsResult, which retries locateMe. No
     * result handler in this class checks REQ_NOTIFICATIONS.
     */
    private static final int REQ_LOCATION = 5101;
    private static final int REQ_NOTIFICATIONS = 5102;
    private static final int REQ_EASY_VOICE = 5103;
    /**
     * Service-kind keys. They are sent to the server as service_kind, compared with trip data, and
     * used as keys of serviceDetailsByKind.
     */
    private static final String SVC_FREIGHT = "freight";
    private static final String SVC_COURIER = "courier";
    private static final String SVC_INTERCITY = "intercity";
    private static final String SVC_CITY = "city";

    private MapView map;
    private ApiClient api;
    private SessionManager session;
    private RealtimeClient realtime;

    private AutoCompleteTextView pickupInput, dropoffInput;
    private MaterialButton riderVoiceBtn;
    private MaterialButton riderVoiceServiceBtn;
    private EditText fareInput;
    private TextView farePerKmValue, fareTotalText;
    private MaterialButton fareMinusBtn, farePlusBtn;
    private EditText promoInput, riderNoteInput;
    private TextView distanceText, durationText, fareHint, promoStatus, statusText, stopsSummary, serviceDetailsSummary, paymentStatus, connectionText, sheetTitle, mapHintText;
    private MaterialButton cityBtn, intercityBtn, courierBtn, freightBtn, requestBtn, updateFareBtn, addStopBtn, clearStopsBtn, passengerBtn, scheduleBtn, serviceDetailsBtn, paymentBtn, homePlaceBtn, workPlaceBtn, savePlaceBtn;
    private MaterialButton economyClassBtn, comfortClassBtn, xlClassBtn, petClassBtn;
    /**
     * Easy-mode state. easyVoiceLaunchPending stops a second recognizer launch while the spoken
     * prompt plays. easyCancelArmedUntil is an elapsedRealtime deadline for the two-tap cancel.
     * easyLastSpokenState, easyLastOfferSignature and easyLastStatusVoice keep repeated renders
     * from speaking the same thing again. easyLastVoiceText keeps the last text passed to speech.
     */
    private View easyModePanel, easyOfferCard, easyTripControls, easySearchCard; private TextView easyStatus, easyOfferText, easyHint, easySearchTitle; private MaterialButton easyMenuBtn, easyVoiceBtn, easyVoiceServiceBtn, easyMarketBtn, easyHospitalBtn, easyStationBtn, easyHomeBtn, easyRequestBtn, easyOfferAcceptBtn, easyOfferRejectBtn, easyCallDriverBtn, easyCancelBtn, easySearchCancelBtn, easyRepeatBtn, easyRepeatVoiceBtn, easyHelpBtn; private View easyDestinationRow; private EditText easyDestinationInput; private View easyFareStepperCard; private TextView easyFarePerKmValue, easyFareTotalText; private MaterialButton easyFareMinusBtn, easyFarePlusBtn; private TextToSpeech easyTts; private boolean easyTtsReady=false, easyModeEnabled=true, easyVoiceLaunchPending=false, easyCancelInProgress=false; private long easyCancelArmedUntil=0L; private String easyLastSpokenState="", easyLastOfferSignature="", easyLastVoiceText="", easyLastStatusVoice="";
    /**
     * routeDistanceM and routeDurationS are zero when no route exists; requestRide, the fare
     * stepper and updateFareEstimate all treat zero as "no route yet". An empty activeTripId means
     * no trip is running. ratingTripId keeps a completed trip's id after activeTripId has been
     * cleared, so the rating can still be sent.
     */
    private View activeRideCard, ratingPanel; private View classScroll; private double routeDistanceM = 0, routeDurationS = 0; private String pickupAddress = "", dropoffAddress = "", activeDriverPhone = "", serviceKind = SVC_CITY, rideClass="economy", promoCode="", activeTripId = "", ratingTripId = "", paymentMethod = "cash"; private String pendingNotificationTripId = "", pendingRiderNotificationType = ""; private String pendingRebookJson = ""; private long locateStartedAt = 0; private boolean editingPickup = false; private OfferAdapter offerAdapter; private BottomSheetBehavior<View> bottomSheetBehavior;
    private ImageView activeDriverAvatar; private TextView activeDriverName, activeDriverMeta, activePayable, waitTimerText, chatPreview; private EditText chatInput, ratingComment; private RatingBar driverRatingBar; private MaterialButton shareBtn, callDriverBtn, sosBtn, cancelRideBtn, chatSendBtn, sendRatingBtn;
    /**
     * All delayed work goes through this main-looper handler: the trip poll, the geocode and label
     * debounces, and the voice-launch delays. Those tasks therefore run one at a time on the UI
     * thread.
     */
    private Location currentLocation, lastPrefetchLocation; private GeoPoint pickup, dropoff; private Marker pickupMarker, dropoffMarker, driverMarker; private Polyline routeLine, routeHaloLine; private final Handler handler = new Handler(Looper.getMainLooper()); private LocationListener pickupLocationListener; private Runnable pickupSearchTask, dropoffSearchTask, labelReloadTask;
    /**
     * Each map links a suggestion's display name to its coordinates. Two results with the same
     * name collapse into one entry. settingText is true while code fills a text field, so the
     * dropoff watcher can tell programmatic text from typing.
     */
    private final Map<String, GeoPoint> pickupSearch = new HashMap<>(); private final Map<String, GeoPoint> dropoffSearch = new HashMap<>(); private boolean settingText = false;
    /**
     * scheduledCalendar stays null for an immediate trip. passengerCount runs from 1 up to the
     * remote max_passengers value.
     */
    private boolean addingStopMode = false; private int passengerCount = 1; private Calendar scheduledCalendar = null;
    private int nearbyPollTick=0;
    private int remoteConfigUiTick=0;
    private long lastRiderPresenceSentAt=0L;
    private long lastDriverNearbyVoiceAt=0L;
    /**
     * minimumFareEgp starts at 20 and is replaced by each fare-estimate response. Both the fare
     * stepper and applyRiderTotalFare use it as the floor.
     */
    private double walletBalance=0, riderPerKmEgp = 10.0, minimumFareEgp = 20.0;
    private boolean cardEnabled=false;
    /**
     * serviceDetailsByKind keeps one details object per service kind, so switching kinds keeps
     * each form's answers. savedPlacesByKind keeps only the first place the server returns for
     * each place_kind.
     */
    private final Map<String, JSONObject> serviceDetailsByKind = new HashMap<>();
    private final Map<String, JSONObject> savedPlacesByKind = new HashMap<>();
    /**
     * These lists track overlays this class added, so one group (driver markers, labels or roads)
     * can be removed without touching the others.
     */
    private final List<Marker> nearbyDriverMarkers = new ArrayList<>(); private final List<Marker> localLabelMarkers = new ArrayList<>(); private final List<Polyline> localRoadLines = new ArrayList<>();
    /**
     * lastLabelLocation, lastLabelZoom and lastLabelLoadAt throttle label reloads, and
     * lastPrefetchLocation with lastPrefetchZoom throttle tile prefetch. The three stop lists run
     * in parallel: index i of stopPoints, stopAddresses and stopMarkers is the same stop.
     */
    private CacheManager mapCacheManager; private Location lastLabelLocation; private double lastPrefetchZoom=-1, lastLabelZoom=-1; private long lastLabelLoadAt=0L; private JSONObject easyCurrentOffer; private final List<GeoPoint> stopPoints = new ArrayList<>(); private final List<String> stopAddresses = new ArrayList<>(); private final List<Marker> stopMarkers = new ArrayList<>();

    /**
     * Repeating poll. While a trip is active it refreshes the trip. Otherwise it reports presence
     * once the last report is over a minute old. It loads nearby drivers every N-th eligible tick;
     * the && chain short-circuits, so the counter only advances when there is no trip and a pickup
     * exists, and Math.max(1, …) keeps a zero setting from causing a modulo by zero. Every tenth
     * tick it reapplies remote config. Example with the defaults: a 1800 ms period and N=3 give
     * nearby drivers about every 5.4 s and a config pass every 18 s; the period never drops below
     * 700 ms.
     */
    private final Runnable tripPoll = new Runnable() { @Override public void run() { if (!activeTripId.isEmpty()) refreshTrip(); else if (currentLocation != null && System.currentTimeMillis()-lastRiderPresenceSentAt>60_000) updateRiderPresence(currentLocation); if (activeTripId.isEmpty() && pickup != null && AppRemoteConfig.bool(MainActivity.this, "rider", "nearby_drivers_enabled", true) && ++nearbyPollTick % Math.max(1, AppRemoteConfig.integer(MainActivity.this, "rider", "nearby_poll_every_ticks", 3)) == 0) loadNearbyDrivers(); if (++remoteConfigUiTick % 10 == 0) { applyRemoteConfigUi(); AppRemoteConfig.refreshIfStale(MainActivity.this, 30_000L, live -> applyRemoteConfigUi()); } handler.postDelayed(this, Math.max(700L, AppRemoteConfig.longValue(MainActivity.this, "rider", "trip_poll_ms", 1800L))); } };
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid settings are set before setContentView inflates the MapView, so its tile
        // provider starts with these thread counts, queue sizes and cache limits.
        Configuration.getInstance().setUserAgentValue("TukTuk/3 Android");
        Configuration.getInstance().setTileDownloadThreads((short)8);
        Configuration.getInstance().setTileFileSystemThreads((short)4);
        Configuration.getInstance().setTileDownloadMaxQueueSize((short)160);
        Configuration.getInstance().setTileFileSystemMaxQueueSize((short)160);
        Configuration.getInstance().setCacheMapTileCount((short)72);
        Configuration.getInstance().setCacheMapTileOvershoot((short)5);
        // Cache sizes come from remote config in megabytes, with defaults of 768 MB for the
        // maximum and 640 MB as the trim target.
        long tileCacheMb=AppRemoteConfig.longValue(this,"map","tile_cache_mb",768);
        long tileTrimMb=AppRemoteConfig.longValue(this,"map","tile_cache_trim_mb",640);
        long tileCacheDays=AppRemoteConfig.longValue(this,"map","tile_cache_days",30);
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(tileCacheMb * 1024L * 1024L);
        // The trim target is clamped to the maximum. If config lowers the maximum to 500 MB but
        // leaves trim at 640, trimming happens at 500 MB.
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(Math.min(tileTrimMb, tileCacheMb) * 1024L * 1024L);
        // Days are converted to milliseconds; the 30-day default becomes 2,592,000,000 ms.
        Configuration.getInstance().setExpirationExtendedDuration(tileCacheDays * 24L * 60L * 60L * 1000L);
        setContentView(R.layout.activity_main); UiInsets.apply(this);
        api = new ApiClient(this); session = new SessionManager(this);
        // When the intent belongs to a driver account, the redirect starts the driver screen and
        // finishes this one. Returning here skips binding, so no later code touches views that
        // were never set up.
        if (redirectDriverNotification(getIntent())) return;
        captureNotificationIntent(getIntent());
        // String.valueOf turns a missing extra into the text "null", which the next line maps back
        // to empty.
        pendingRebookJson = getIntent() == null ? "" : String.valueOf(getIntent().getStringExtra("rebook_trip_json"));
        if ("null".equals(pendingRebookJson)) pendingRebookJson = "";
        // The order matters. bindViews fills every field the setup methods read, and the config
        // pass runs after setup so it can hide views that setup configured. The asynchronous
        // refresh applies the config again once fresh values arrive.
        bindViews(); setupEasyMode(); setupMap(); setupServices(); setupClasses(); setupSearch(); setupActions(); applyRemoteConfigUi(); AppRemoteConfig.enforceAvailability(this); AppRemoteConfig.refresh(this, ok -> { applyRemoteConfigUi(); AppRemoteConfig.enforceAvailability(this); });
        // The adapter is created before bootstrap starts network calls, because refreshTrip and
        // performCancelRide call offerAdapter.setItems.
        offerAdapter = new OfferAdapter(new OfferAdapter.Listener(){ public void onAccept(JSONObject offer){ acceptOffer(offer); } public void onReject(JSONObject offer){ rejectOffer(offer); } });
        RecyclerView offers = findViewById(R.id.offersList); offers.setLayoutManager(new LinearLayoutManager(this)); offers.setAdapter(offerAdapter); offers.setNestedScrollingEnabled(false);
        // The sheet starts collapsed with a 285 dp peek; clearRoute restores the same peek height.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheet)); bottomSheetBehavior.setPeekHeight(dp(285)); bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // The 1.2 s delay gives the TextToSpeech engine started in setupEasyMode time to
        // initialise. If it is still not ready, speakEasy only records the text.
        bootstrap(); handler.postDelayed(this::speakPendingRiderNotification, 1200);
    }
    /**
     * Every view field is looked up here once. Several setup methods then call these fields
     * without null checks, so each id must exist in activity_main.
     */
    private void bindViews(){
        map=findViewById(R.id.map); pickupInput=findViewById(R.id.pickupInput); dropoffInput=findViewById(R.id.dropoffInput); riderVoiceBtn=findViewById(R.id.riderVoiceBtn); riderVoiceServiceBtn=findViewById(R.id.riderVoiceServiceBtn); fareInput=findViewById(R.id.fareInput); farePerKmValue=findViewById(R.id.farePerKmValue); fareTotalText=findViewById(R.id.fareTotalText); fareMinusBtn=findViewById(R.id.fareMinusBtn); farePlusBtn=findViewById(R.id.farePlusBtn); promoInput=findViewById(R.id.promoInput); riderNoteInput=findViewById(R.id.riderNoteInput); distanceText=findViewById(R.id.distanceText); durationText=findViewById(R.id.durationText); fareHint=findViewById(R.id.fareHint); promoStatus=findViewById(R.id.promoStatus); statusText=findViewById(R.id.statusText); stopsSummary=findViewById(R.id.stopsSummary); serviceDetailsSummary=findViewById(R.id.serviceDetailsSummary); paymentStatus=findViewById(R.id.paymentStatus); connectionText=findViewById(R.id.connectionText); sheetTitle=findViewById(R.id.sheetTitle); mapHintText=findViewById(R.id.mapHintText); cityBtn=findViewById(R.id.cityBtn); intercityBtn=findViewById(R.id.intercityBtn); courierBtn=findViewById(R.id.courierBtn); freightBtn=findViewById(R.id.freightBtn); requestBtn=findViewById(R.id.requestBtn); updateFareBtn=findViewById(R.id.updateFareBtn); addStopBtn=findViewById(R.id.addStopBtn); clearStopsBtn=findViewById(R.id.clearStopsBtn); passengerBtn=findViewById(R.id.passengerBtn); scheduleBtn=findViewById(R.id.scheduleBtn); serviceDetailsBtn=findViewById(R.id.serviceDetailsBtn); paymentBtn=findViewById(R.id.paymentBtn); homePlaceBtn=findViewById(R.id.homePlaceBtn); workPlaceBtn=findViewById(R.id.workPlaceBtn); savePlaceBtn=findViewById(R.id.savePlaceBtn); classScroll=findViewById(R.id.classScroll); economyClassBtn=findViewById(R.id.economyClassBtn); comfortClassBtn=findViewById(R.id.comfortClassBtn); xlClassBtn=findViewById(R.id.xlClassBtn); petClassBtn=findViewById(R.id.petClassBtn);
        activeRideCard=findViewById(R.id.activeRideCard); ratingPanel=findViewById(R.id.ratingPanel); activeDriverAvatar=findViewById(R.id.activeDriverAvatar); activeDriverName=findViewById(R.id.activeDriverName); activeDriverMeta=findViewById(R.id.activeDriverMeta); activePayable=findViewById(R.id.activePayable); waitTimerText=findViewById(R.id.waitTimerText); chatPreview=findViewById(R.id.chatPreview); chatInput=findViewById(R.id.chatInput); ratingComment=findViewById(R.id.ratingComment); driverRatingBar=findViewById(R.id.driverRatingBar); shareBtn=findViewById(R.id.shareBtn); callDriverBtn=findViewById(R.id.callDriverBtn); sosBtn=findViewById(R.id.sosBtn); cancelRideBtn=findViewById(R.id.cancelRideBtn); chatSendBtn=findViewById(R.id.chatSendBtn); sendRatingBtn=findViewById(R.id.sendRatingBtn);
        easyModePanel = findViewById(R.id.easyModePanel); easyOfferCard = findViewById(R.id.easyOfferCard); easyTripControls=findViewById(R.id.easyTripControls); easySearchCard=findViewById(R.id.easySearchCard); easyStatus=findViewById(R.id.easyStatus); easyOfferText=findViewById(R.id.easyOfferText); easyHint=findViewById(R.id.easyHint); easySearchTitle=findViewById(R.id.easySearchTitle); easyMenuBtn=findViewById(R.id.easyMenuBtn); easyDestinationRow=findViewById(R.id.easyDestinationRow); easyDestinationInput=findViewById(R.id.easyDestinationInput); easyFareStepperCard=findViewById(R.id.easyFareStepperCard); easyFarePerKmValue=findViewById(R.id.easyFarePerKmValue); easyFareTotalText=findViewById(R.id.easyFareTotalText); easyFareMinusBtn=findViewById(R.id.easyFareMinusBtn); easyFarePlusBtn=findViewById(R.id.easyFarePlusBtn); easyVoiceBtn=findViewById(R.id.easyVoiceBtn); easyVoiceServiceBtn=findViewById(R.id.easyVoiceServiceBtn); easyMarketBtn=findViewById(R.id.easyMarketBtn); easyHospitalBtn=findViewById(R.id.easyHospitalBtn); easyStationBtn=findViewById(R.id.easyStationBtn); easyHomeBtn=findViewById(R.id.easyHomeBtn); easyRequestBtn=findViewById(R.id.easyRequestBtn); easyOfferAcceptBtn=findViewById(R.id.easyOfferAcceptBtn); easyOfferRejectBtn=findViewById(R.id.easyOfferRejectBtn); easyCallDriverBtn=findViewById(R.id.easyCallDriverBtn); easyCancelBtn=findViewById(R.id.easyCancelBtn); easySearchCancelBtn=findViewById(R.id.easySearchCancelBtn); easyRepeatBtn=findViewById(R.id.easyRepeatBtn); easyRepeatVoiceBtn=findViewById(R.id.easyRepeatVoiceBtn); easyHelpBtn=findViewById(R.id.easyHelpBtn);
    }


    /**
     * Maps remote-config flags onto view visibility. It runs from onCreate, after each config
     * refresh, and on every tenth poll tick, so flags can change while the screen is open.
     */
    private void applyRemoteConfigUi() {
        boolean promo = AppRemoteConfig.bool(this, "rider", "show_promo", true);
        boolean schedule = AppRemoteConfig.bool(this, "rider", "show_schedule", false);
        boolean stops = AppRemoteConfig.bool(this, "rider", "show_stops", false);
        boolean payment = AppRemoteConfig.bool(this, "rider", "show_payment", false);
        boolean savedPlaces = AppRemoteConfig.bool(this, "rider", "show_saved_places", false);
        boolean easyQuick = AppRemoteConfig.bool(this, "rider", "show_quick_places", false);
        boolean easyHelp = AppRemoteConfig.bool(this, "rider", "show_help", false);
        boolean riderNote = AppRemoteConfig.bool(this, "rider", "show_rider_note", true);
        boolean passengerCount = AppRemoteConfig.bool(this, "rider", "show_passenger_count", false);
        boolean serviceDetails = AppRemoteConfig.bool(this, "rider", "show_service_details", false);
        boolean sos = AppRemoteConfig.bool(this, "rider", "show_sos", true);
        boolean chat = AppRemoteConfig.bool(this, "rider", "show_chat", true);
        boolean share = AppRemoteConfig.bool(this, "rider", "show_share", true);
        boolean mapHint = AppRemoteConfig.bool(this, "map", "map_hint_enabled", true);

        if (promoInput != null) promoInput.setVisibility(promo ? View.VISIBLE : View.GONE);
        View promoButton = findViewById(R.id.promoBtn);
        if (promoButton != null) promoButton.setVisibility(promo ? View.VISIBLE : View.GONE);
        // Some views, such as this status line, are only forced hidden here. Showing them is left
        // to the code that fills them, for example updateStopsSummary and updateServiceDetailsUi.
        if (promoStatus != null && !promo) promoStatus.setVisibility(View.GONE);

        if (scheduleBtn != null) scheduleBtn.setVisibility(schedule ? View.VISIBLE : View.GONE);

        if (addStopBtn != null) addStopBtn.setVisibility(stops ? View.VISIBLE : View.GONE);
        if (clearStopsBtn != null && !stops) clearStopsBtn.setVisibility(View.GONE);
        if (stopsSummary != null && !stops) stopsSummary.setVisibility(View.GONE);

        if (paymentBtn != null) paymentBtn.setVisibility(payment ? View.VISIBLE : View.GONE);
        if (paymentStatus != null && !payment) paymentStatus.setVisibility(View.GONE);

        View savedPlacesRow = findViewById(R.id.savedPlacesRow);
        if (savedPlacesRow != null)
            savedPlacesRow.setVisibility(savedPlaces ? View.VISIBLE : View.GONE);
        if (homePlaceBtn != null) homePlaceBtn.setVisibility(savedPlaces ? View.VISIBLE : View.GONE);
        if (workPlaceBtn != null) workPlaceBtn.setVisibility(savedPlaces ? View.VISIBLE : View.GONE);
        if (savePlaceBtn != null) savePlaceBtn.setVisibility(savedPlaces ? View.VISIBLE : View.GONE);

        View easyQuickTitle = findViewById(R.id.easyQuickPlacesTitle);
        View easyQuickRow1 = findViewById(R.id.easyQuickPlacesRow1);
        View easyQuickRow2 = findViewById(R.id.easyQuickPlacesRow2);
        if (easyQuickTitle != null)
            easyQuickTitle.setVisibility(easyQuick ? View.VISIBLE : View.GONE);
        if (easyQuickRow1 != null)
            easyQuickRow1.setVisibility(easyQuick ? View.VISIBLE : View.GONE);
        if (easyQuickRow2 != null)
            easyQuickRow2.setVisibility(easyQuick ? View.VISIBLE : View.GONE);
        if (easyHelpBtn != null)
            easyHelpBtn.setVisibility(easyHelp ? View.VISIBLE : View.GONE);

        if (riderNoteInput != null) riderNoteInput.setVisibility(riderNote ? View.VISIBLE : View.GONE);
        if (passengerBtn != null) passengerBtn.setVisibility(passengerCount ? View.VISIBLE : View.GONE);
        if (serviceDetailsBtn != null) serviceDetailsBtn.setVisibility(serviceDetails ? View.VISIBLE : View.GONE);
        if (serviceDetailsSummary != null && !serviceDetails) serviceDetailsSummary.setVisibility(View.GONE);

        if (sosBtn != null) sosBtn.setVisibility(sos ? View.VISIBLE : View.GONE);
        if (shareBtn != null) shareBtn.setVisibility(share ? View.VISIBLE : View.GONE);
        if (chatInput != null) chatInput.setVisibility(chat ? View.VISIBLE : View.GONE);
        if (chatSendBtn != null) chatSendBtn.setVisibility(chat ? View.VISIBLE : View.GONE);
        if (chatPreview != null && !chat) chatPreview.setVisibility(View.GONE);
        if (mapHintText != null && !mapHint) mapHintText.setVisibility(View.GONE);

        // The label is looked up in two steps: a "text" section key first, then a "rider" default,
        // then the literal fallback.
        if (requestBtn != null) {
            requestBtn.setText(AppRemoteConfig.text(this, "text", "rider_request_button",
                    AppRemoteConfig.text(this, "rider", "default_request_button", "اطلب توكتوك")));
        }
        // The title is only set while no trip is active, so a config pass does not overwrite the
        // trip-state titles that renderTrip sets.
        if (sheetTitle != null && activeTripId.isEmpty()) {
            sheetTitle.setText(AppRemoteConfig.text(this, "text", "rider_home_title",
                    AppRemoteConfig.text(this, "rider", "default_sheet_title", "رايح فين؟")));
        }
        // Zoom limits are reapplied on every pass, so a remote change takes effect without
        // restarting the screen.
        if (map != null) {
            map.setMinZoomLevel(AppRemoteConfig.decimal(this, "map", "min_zoom", 8.0));
            map.setMaxZoomLevel(AppRemoteConfig.decimal(this, "map", "max_zoom", 20.0));
        }
        // applyEasyModeConfig runs after the per-flag toggles above, and applyViewOverrides runs
        // last so its overrides win over everything set earlier.
        applyEasyModeConfig();
        AppRemoteConfig.applyViewOverrides(this, "rider");
    }


    private void setupEasyMode() {
        // Engine start-up is asynchronous; this callback runs once it finishes. Until easyTtsReady
        // is set below, speakEasy drops speech but still records the text.
        easyTts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                configureEgyptianEasyVoice();
                // A rate slightly below 1.0 makes the guidance a little slower than normal speech.
                easyTts.setSpeechRate(0.94f);
                easyTts.setPitch(1.0f);
                easyTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) {}
                    @Override public void onDone(String utteranceId) {
                        // Progress callbacks arrive off the main thread, so the recognizer launch
                        // is posted to the handler. The flag is checked again inside the posted
                        // task because onStop or turning voice off may clear it during the 450 ms
                        // gap, which also lets the speaker go quiet before listening starts.
                        if ("easy_listen_prompt".equals(utteranceId) && easyVoiceLaunchPending) {
                            handler.postDelayed(() -> {
                                if (!easyVoiceLaunchPending) return;
                                easyVoiceLaunchPending = false;
                                launchEasyVoiceRecognizer();
                            }, 450);
                        }
                    }
                    @Override public void onError(String utteranceId) {
                        // An engine error on the listen prompt still opens the recognizer, after a
                        // shorter 250 ms delay, so the rider is not left waiting on a prompt that
                        // never plays.
                        if ("easy_listen_prompt".equals(utteranceId) && easyVoiceLaunchPending) {
                            handler.postDelayed(() -> {
                                if (!easyVoiceLaunchPending) return;
                                easyVoiceLaunchPending = false;
                                launchEasyVoiceRecognizer();
                            }, 250);
                        }
                    }
                    // A prompt cut off by newer guidance (QUEUE_FLUSH) gets neither onDone nor
                    // onError, so the flag is cleared here and the next tap can start again.
                    @Override public void onStop(String utteranceId, boolean interrupted) {
                        if ("easy_listen_prompt".equals(utteranceId)) handler.post(() -> easyVoiceLaunchPending = false);
                    }
                });
                // Set only after language, rate, pitch and the listener are in place, so the first
                // speech already uses them.
                easyTtsReady = true;
                // The greeting is skipped if a trip was restored or easy mode was turned off
                // during the 900 ms wait.
                handler.postDelayed(() -> {
                    if (easyModeEnabled && activeTripId.isEmpty()) {
                        speakEasy("أهلاً بيك. إحنا بنحدد مكانك لوحدنا. اكتب المكان اللي رايح له أو اضغط الميكروفون واتكلم.");
                    }
                }, 900);
            }
        });

        // Both voice buttons enter the same flow, so the full form and easy mode share one
        // recognizer path.
        easyVoiceBtn.setOnClickListener(v -> startEasyVoiceDestination());
        if (riderVoiceBtn != null) riderVoiceBtn.setOnClickListener(v -> startEasyVoiceDestination());
        if (easyVoiceServiceBtn != null) easyVoiceServiceBtn.setOnClickListener(v -> setVoiceServiceEnabled(!voiceServiceEnabled()));
        if (riderVoiceServiceBtn != null) riderVoiceServiceBtn.setOnClickListener(v -> setVoiceServiceEnabled(!voiceServiceEnabled()));
        if (easyDestinationInput != null) {
            easyDestinationInput.setOnEditorActionListener((v, actionId, event) -> {
                // Search and Done both submit. Blank text is consumed without a search, so the
                // keyboard action does nothing rather than falling through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    String txt = easyDestinationInput.getText().toString().trim();
                    if (!txt.isEmpty()) resolveEasyDestination(txt);
                    return true;
                }
                return false;
            });
        }
        updateVoiceServiceUi();
        easyMenuBtn.setOnClickListener(this::showMenu);
        // The quick buttons send fixed query words to the same geocoder as typed text. Results are
        // biased toward currentLocation when one is known.
        easyMarketBtn.setOnClickListener(v -> resolveEasyDestination("السوق"));
        easyHospitalBtn.setOnClickListener(v -> resolveEasyDestination("مستشفى"));
        easyStationBtn.setOnClickListener(v -> resolveEasyDestination("الموقف"));
        // A saved home place is used directly. Without one, the rider is asked to type or speak
        // the address, and focus moves to the destination field.
        easyHomeBtn.setOnClickListener(v -> {
            if (savedPlacesByKind.containsKey("home")) {
                useSavedPlace("home");
                speakEasy("تمام، اخترنا البيت.");
            } else {
                easyStatus("البيت مش محفوظ. اكتب عنوان البيت أو اضغط المايك.");
                speakEasy("البيت مش محفوظ. اكتب عنوان البيت أو اضغط المايك.");
                if (easyDestinationInput != null) easyDestinationInput.requestFocus();
            }
        });
        easyRepeatBtn.setOnClickListener(v -> repeatLastEasyTrip());
        easyRepeatVoiceBtn.setOnClickListener(v -> {
            if (easyLastVoiceText != null && !easyLastVoiceText.trim().isEmpty()) {
                speakEasy(easyLastVoiceText);
            } else {
                speakEasy("اكتب المكان اللي رايح له أو اضغط الميكروفون واتكلم.");
            }
        });
        easyFareMinusBtn.setOnClickListener(v -> adjustRiderFare(-1));
        easyFarePlusBtn.setOnClickListener(v -> adjustRiderFare(1));
        // Walks the prerequisites in order (no active trip, a dropoff, a pickup, a route) and
        // starts whichever step is missing instead of requesting. The rider taps again once it is
        // done. For example, with typed text but no dropoff, the tap geocodes; that then builds
        // the route or locates the rider.
        easyRequestBtn.setOnClickListener(v -> {
            if (!activeTripId.isEmpty()) {
                speakEasy("عندك طلب شغال بالفعل");
                return;
            }
            if (dropoff == null) {
                String typed = easyDestinationInput == null ? "" : easyDestinationInput.getText().toString().trim();
                if (!typed.isEmpty()) {
                    resolveEasyDestination(typed);
                } else {
                    easyStatus("اكتب المكان اللي رايح له أو اضغط المايك");
                    speakEasy("اكتب المكان اللي رايح له أو اضغط المايك.");
                    if (easyDestinationInput != null) easyDestinationInput.requestFocus();
                }
                return;
            }
            if (pickup == null) {
                easyStatus("بنحدد مكانك من جي بي إس");
                speakEasy("بنحدد مكانك من جي بي إس");
                locateMe();
                return;
            }
            if (routeDistanceM <= 0) {
                easyStatus("بنحسب الطريق");
                buildRoute();
                return;
            }
            requestRide();
        });
        // easyCurrentOffer is the first pending offer that renderEasyTrip displayed. It is null
        // whenever no offer card is showing, so a stale tap does nothing.
        easyOfferAcceptBtn.setOnClickListener(v -> {
            if (easyCurrentOffer != null) acceptOffer(easyCurrentOffer);
        });
        easyOfferRejectBtn.setOnClickListener(v -> {
            if (easyCurrentOffer != null) rejectOffer(easyCurrentOffer);
        });
        // Without a driver phone the same button falls back to the help call.
        easyCallDriverBtn.setOnClickListener(v -> {
            if (!activeDriverPhone.isEmpty()) dialPhone(activeDriverPhone);
            else easyHelp();
        });
        easyCancelBtn.setOnClickListener(v -> confirmEasyCancel());
        easySearchCancelBtn.setOnClickListener(v -> confirmEasyCancel());
        easyHelpBtn.setOnClickListener(v -> easyHelp());
    }


    // The first press arms the cancellation; a second press within 4.5 seconds performs it.
    private void confirmEasyCancel() {
        // elapsedRealtime is used so changes to the wall clock cannot shorten or extend the
        // confirmation window.
        long now = SystemClock.elapsedRealtime();
        // Ignores taps while a cancel request is in flight. performCancelRide clears this flag in
        // both its success and failure callbacks.
        if (easyCancelInProgress) return;
        // Example: a first tap at 10,000 ms arms the cancel until 14,500 ms. A tap at 13,000 sends
        // it; a tap at 15,000 only arms it again.
        if (now <= easyCancelArmedUntil) {
            easyCancelArmedUntil = 0L;
            easyCancelInProgress = true;
            if (easySearchTitle != null) easySearchTitle.setText("جاري إلغاء الطلب...");
            if (easySearchCancelBtn != null) {
                easySearchCancelBtn.setText("جاري الإلغاء...");
                easySearchCancelBtn.setEnabled(false);
            }
            if (easyCancelBtn != null) easyCancelBtn.setEnabled(false);
            performCancelRide("إلغاء من الوضع السهل");
            return;
        }
        easyCancelArmedUntil = now + 4500L;
        easyStatus("لو عاوز تلغي بجد اضغط إلغاء مرة تانية");
        if (easySearchTitle != null) easySearchTitle.setText("اضغط إلغاء مرة تانية للتأكيد");
        if (easySearchCancelBtn != null) easySearchCancelBtn.setText("✕  اضغط تاني لتأكيد الإلغاء");
        speakEasy("لو عاوز تلغي بجد اضغط إلغاء مرة تانية");
    }


    /**
     * The preference is read on every check rather than cached, so a toggle takes effect at the
     * next speak call.
     */
    private boolean voiceServiceEnabled() {
        return VoicePrefs.enabled(this);
    }


    private void setVoiceServiceEnabled(boolean enabled) {
        // تشغيل/إيقاف الخدمة الصوتية
        VoicePrefs.setEnabled(this, enabled);

        // مسح آخر رسالة حالة اتقالت عشان تتقال تاني بعد التفعيل
        easyLastStatusVoice = "";
        // Both toggle buttons and the hint are updated before any speech, so the labels match the
        // new state even when voice is being turned off.
        updateVoiceServiceUi();

        if (!enabled) {
            // Clearing the pending launch and stopping the engine keeps a half-played listen
            // prompt from opening the recognizer after voice has been turned off.
            easyVoiceLaunchPending = false;
            try {
                if (easyTts != null) easyTts.stop();
            } catch (Exception ignored) {}
            return;
        }

        // لو اشتغل الصوت، نطمئن المستخدم
        speakEasy("تمام، الخدمة الصوتية اشتغلت. هقولك كل خطوة بالمصري.");
    }


    /**
     * One label is shared by the easy-mode and full-form toggle buttons so they always agree. When
     * voice is on, the hint replaces the configured easy_hint text.
     */
    private void updateVoiceServiceUi() {
        boolean enabled = voiceServiceEnabled();
        String label = enabled ? "🔊  الخدمة الصوتية شغالة" : "🔇  الخدمة الصوتية مقفولة";

        if (easyVoiceServiceBtn != null) {
            easyVoiceServiceBtn.setText(label);
        }
        if (riderVoiceServiceBtn != null) {
            riderVoiceServiceBtn.setText(label);
        }
        if (easyRepeatVoiceBtn != null) {
            // زر "سمع تاني" دايماً مخفي
            easyRepeatVoiceBtn.setVisibility(View.GONE);
        }

        if (easyHint != null) {
            easyHint.setText(enabled
                    ? "الخدمة الصوتية شغالة وهتقولك كل خطوة"
                    : AppRemoteConfig.text(this, "rider", "easy_hint", "اكتب المكان أو اضغط المايك"));
        }
    }


    /**
     * Ads are hidden during an active trip and while the rating panel shows. Only the container
     * for the current mode may show; the other mode's container is always hidden. Callers run this
     * after each change to activeTripId or the rating panel.
     */
    private void updateRiderBannerVisibility() {
        boolean hideDuringCurrentTask = !activeTripId.isEmpty()
                || (ratingPanel != null && ratingPanel.getVisibility() == View.VISIBLE);

        boolean showRiderAds = !hideDuringCurrentTask;

        if (easyModeEnabled) {
            AdMobBannerHelper.setVisible(this, R.id.riderAdBannerContainer, false);
            AdMobBannerHelper.setVisible(this, R.id.easyAdBannerContainer, showRiderAds);
        } else {
            AdMobBannerHelper.setVisible(this, R.id.easyAdBannerContainer, false);
            AdMobBannerHelper.setVisible(this, R.id.riderAdBannerContainer, showRiderAds);
        }
    }


    /**
     * Easy mode replaces the bottom sheet entirely: the panel and the sheet get opposite
     * visibilities from the same flag.
     */
    private void applyEasyModeConfig() {
        easyModeEnabled = AppRemoteConfig.bool(this, "rider", "easy_mode", true);

        if (easyModePanel != null) {
            easyModePanel.setVisibility(easyModeEnabled ? View.VISIBLE : View.GONE);
        }

        View bottomSheet = findViewById(R.id.bottomSheet);
        if (bottomSheet != null) {
            bottomSheet.setVisibility(easyModeEnabled ? View.GONE : View.VISIBLE);
        }

        if (easyModeEnabled && mapHintText != null) {
            mapHintText.setVisibility(View.GONE);
        }

        if (easyModeEnabled) {
            if (easyHint != null) {
                easyHint.setText(AppRemoteConfig.text(this, "rider", "easy_hint",
                        "اكتب المكان أو اضغط المايك"));
            }
            // The planning prompt is only written when there is no trip and no destination, so a
            // config pass does not overwrite progress text. Before a GPS fix it says the location
            // is being found; after it, it asks for a destination.
            if (activeTripId.isEmpty() && easyStatus != null && dropoff == null) {
                easyStatus.setText(pickup == null
                        ? "مكانك بيتحدد لوحده"
                        : "اكتب المكان أو اضغط المايك");
            }
        }

        // Voice labels and banner visibility depend on easyModeEnabled, so they are refreshed
        // after the flag is reread.
        updateVoiceServiceUi();

        updateRiderBannerVisibility();
    }


    private void easyStatus(String message) {
        if (easyStatus != null) easyStatus.setText(message);
    }


    /**
     * Asks for Arabic (Egypt). If that locale's data is missing or unsupported, it falls back to
     * generic Arabic at the end. Voice selection errors are swallowed so the language setting
     * still applies.
     */
    private void configureEgyptianEasyVoice() {
        if (easyTts == null) return;
        Locale arabicEgypt = new Locale("ar", "EG");
        int langResult = easyTts.setLanguage(arabicEgypt);
        try {
            Set<Voice> voices = easyTts.getVoices();
            Voice best = null;
            if (voices != null) {
                // نفضّل صوت مصري مش محتاج إنترنت
                for (Voice voice : voices) {
                    if (voice == null || voice.getLocale() == null) continue;
                    Locale loc = voice.getLocale();
                    if ("ar".equalsIgnoreCase(loc.getLanguage()) && "EG".equalsIgnoreCase(loc.getCountry())) {
                        // The first ar-EG voice found is kept unless a later one works offline
                        // while the kept one needs the network. Among several offline voices, the
                        // first one wins.
                        if (best == null) best = voice;
                        else if (best.isNetworkConnectionRequired() && !voice.isNetworkConnectionRequired()) best = voice;
                    }
                }
            }
            if (best != null) {
                easyTts.setVoice(best);
            }
        } catch (Exception ignored) {
            // تجاهل فشل قراءة أو اختيار الأصوات
        }
        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            easyTts.setLanguage(new Locale("ar"));
        }
    }


    /**
     * Returns silently when the rider turned voice off, when remote config disables guidance, or
     * when the text is blank.
     */
    private void speakEasy(String text) {
        if (!voiceServiceEnabled()) return;
        if (!AppRemoteConfig.bool(this, "rider", "easy_voice_guidance", true)) return;
        if (text == null || text.trim().isEmpty()) return;

        String clean = text.trim();
        // The text is recorded before the readiness check, so the repeat button can replay
        // guidance produced while the engine was still starting.
        easyLastVoiceText = clean;
        if (!easyTtsReady || easyTts == null) {
            return;
        }
        // QUEUE_FLUSH interrupts whatever is playing, so when statuses arrive in quick succession
        // only the latest is heard. The nanoTime id never equals "easy_listen_prompt", so the
        // progress listener ignores these utterances.
        easyTts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "easy_" + System.nanoTime());
    }


    /**
     * Turns status() texts into shorter spoken phrasing. Every test is a substring match except
     * one exact equality, so the first matching branch wins when a status contains several keys.
     * Unmatched text is spoken as it is, with one word swapped. A status reworded elsewhere
     * quietly falls through to that default.
     */
    private String easyVoiceForStatus(String rawStatus) {
        if (rawStatus == null) return "";
        String s = rawStatus.trim();
        if (s.isEmpty()) return "";

        if (s.contains("جارٍ تحديد موقعك") || s.contains("جاري تحديد موقعك")) {
            return "بنحدد مكانك دلوقتي.";
        }
        if (s.contains("فعّل GPS")) {
            return "شغّل تحديد الموقع عشان نعرف مكانك.";
        }
        if (s.contains("تعذر تحديد الموقع")) {
            return "مش قادرين نحدد مكانك. اضغط زر الموقع وحاول تاني.";
        }
        if (s.contains("جارٍ حساب الطريق") || s.contains("جاري حساب الطريق")) {
            return "بنحسب الطريق والسعر.";
        }
        if (s.equals("المسار جاهز")) {
            return "الطريق جاهز.";
        }
        if (s.contains("بنبحث عن سائقين") || s.contains("جاري الاتصال بالسائقين")) {
            return "طلبك اتبعت. بندور على أقرب سواق.";
        }
        if (s.contains("تم إرسال الطلب")) {
            return "طلبك اتبعت. استنى عروض السواقين.";
        }
        // The offer-count status keeps its number; only the word for driver is swapped for the
        // spoken form.
        if (s.startsWith("وصلك رد من")) {
            return s.replace("سائق", "سواق");
        }
        if (s.contains("تم تخطي العرض")) {
            return "تمام. هنشوف سواق غيره.";
        }
        if (s.contains("تم اختيار السائق")) {
            return "تمام، اخترنا السواق.";
        }
        if (s.contains("تابع وصول السائق")) {
            return "السواق في الطريق ليك.";
        }
        if (s.contains("السائق عند نقطة الانطلاق")) {
            return "السواق وصل عندك.";
        }
        if (s.contains("نتمنى لك رحلة آمنة")) {
            return "المشوار بدأ. ربنا يوصلك بالسلامة.";
        }
        if (s.contains("اكتملت الرحلة")) {
            return "وصلت بالسلامة. المشوار خلص.";
        }
        if (s.contains("انتهى الطلب")) {
            return "الطلب انتهى. تقدر تطلب تاني.";
        }
        if (s.contains("تم تحديث السعر")) {
            return "غيرنا السعر وبعتناه للسواقين.";
        }
        if (s.contains("السعر أقل من الحد الأدنى")) {
            return "السعر قليل عن الحد الأدنى للمشوار.";
        }
        if (s.contains("تم إلغاء الرحلة")) {
            return "تمام، لغينا المشوار. تقدر تطلب تاني.";
        }
        if (s.contains("لا يمكن إلغاء الرحلة")) {
            return "مش قادرين نلغي الرحلة دلوقتي.";
        }
        if (s.contains("رصيد المحفظة غير كاف")) {
            return "رصيد المحفظة مش كفاية.";
        }
        if (s.contains("الدفع بالبطاقة غير متاح")) {
            return "الدفع بالبطاقة مش متاح دلوقتي.";
        }
        if (s.contains("العرض لم يعد متاح")) {
            return "العرض خلص. استنى عرض تاني.";
        }
        if (s.contains("تم إرسال تنبيه SOS")) {
            return "بعتنا استغاثة للإدارة.";
        }
        if (s.contains("تعذر إرسال SOS")) {
            return "ماقدرناش نبعت الاستغاثة. جرّب تاني.";
        }
        if (s.contains("شكرًا على تقييمك")) {
            return "شكراً على تقييمك.";
        }
        if (s.contains("تعذر الاتصال بالخادم")) {
            return "في مشكلة في الاتصال. جرّب تاني.";
        }
        return s.replace("السائق", "السواق");
    }


    /**
     * Skips a phrase equal to the last one spoken. renderTrip calls status() with the same text on
     * every poll, and without this check each poll would speak it again.
     */
    private void speakEasyStatus(String rawStatus) {
        if (!voiceServiceEnabled()) return;
        String voiceText = easyVoiceForStatus(rawStatus);
        if (voiceText.isEmpty()) return;
        if (voiceText.equals(easyLastStatusVoice)) return;
        easyLastStatusVoice = voiceText;
        speakEasy(voiceText);
    }


    private void startEasyVoiceDestination() {
        if (!activeTripId.isEmpty()) {
            speakEasy("عندك مشوار شغال. استنى لما يخلص.");
            return;
        }
        // A prompt is already playing, or a launch is already scheduled.
        if (easyVoiceLaunchPending) return;

        easyStatus(voiceServiceEnabled() ? "اسمع الجملة، وبعدها اتكلم" : "اتكلم دلوقتي وقول اسم المكان");

        // With voice off, guidance disabled or the engine not ready, there is no prompt to wait
        // for, so the recognizer opens after a short 200 ms delay.
        if (!voiceServiceEnabled() || !easyTtsReady || easyTts == null
                || !AppRemoteConfig.bool(this, "rider", "easy_voice_guidance", true)) {
            handler.postDelayed(this::launchEasyVoiceRecognizer, 200);
            return;
        }

        // Blocks a second launch while the prompt is playing. This method clears the flag only
        // when speak returns ERROR; an interrupted prompt and setVoiceServiceEnabled(false) also
        // clear it.
        easyVoiceLaunchPending = true;
        easyLastVoiceText = "قول المكان اللي رايح له.";
        // Stopping first clears any other guidance, so the listen prompt plays at once and its
        // onDone arrives promptly.
        try { easyTts.stop(); } catch (Exception ignored) {}
        // This fixed utterance id is what the progress listener waits for before opening the
        // recognizer. The text is recorded by hand above because this call bypasses speakEasy.
        int speakResult = easyTts.speak("قول المكان اللي رايح له.", TextToSpeech.QUEUE_FLUSH, null, "easy_listen_prompt");
        if (speakResult == TextToSpeech.ERROR) {
            easyVoiceLaunchPending = false;
            handler.postDelayed(this::launchEasyVoiceRecognizer, 250);
        }
    }


    /**
     * Opens the system speech recognizer for a free-form Egyptian Arabic destination. No
     * recognizer opens once a trip has started.
     */
    private void launchEasyVoiceRecognizer() {
        if (!activeTripId.isEmpty()) return;
        // The app's own speech is stopped so the microphone does not pick it up as the
        // destination.
        try { if (easyTts != null) easyTts.stop(); } catch (Exception ignored) {}
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-EG");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "اتكلم دلوقتي وقول اسم المكان");
            // Up to five hypotheses are requested, but onActivityResult reads only the first.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // Allow longer pauses before the recognizer stops listening.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 2500L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2200L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
            easyStatus("اتكلم دلوقتي… قول اسم المكان");
            // Any launch failure, such as no recognizer being installed, lands in the catch. That
            // clears the pending flag so a later tap can try again.
            startActivityForResult(intent, REQ_EASY_VOICE);
        } catch (Exception e) { easyVoiceLaunchPending = false; easyStatus("الميكروفون مش شغال على الموبايل ده"); speakEasy("الميكروفون مش شغال هنا. اختار المكان من الزرار."); }
    }


    /**
     * Only request code REQ_EASY_VOICE is handled here, and it must match the code used in
     * launchEasyVoiceRecognizer. A cancelled or failed recognition gets a spoken retry prompt
     * instead of being silently dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_EASY_VOICE) return;
        if (resultCode != RESULT_OK || data == null) {
            easyStatus("ما سمعتش المكان. جرّب تاني");
            speakEasy("ما سمعتش المكان. جرّب تاني.");
            return;
        }
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // A missing or empty result list is treated like silence.
        String spoken = matches != null && !matches.isEmpty() ? String.valueOf(matches.get(0)).trim() : "";
        if (spoken.isEmpty()) {
            easyStatus("ما سمعتش اسم المكان. جرّب تاني");
            speakEasy("ما سمعتش اسم المكان. جرّب تاني.");
            return;
        }
        // Reject results that are just the app's own spoken prompts picked up by the microphone.
        String clean = spoken.replace("؟", "").replace(".", "").trim();
        // Equality is checked after removing question marks and periods. A phrase with any extra
        // words passes through as a real destination.
        if ("قول رايح فين".equals(clean) || "قول المكان اللي رايح له".equals(clean)
                || "اتكلم دلوقتي".equals(clean) || "اتكلم دلوقتي وقول اسم المكان".equals(clean)) {
            easyStatus("سمعت صوت التطبيق مش صوتك. جرّب تاني");
            speakEasy("سمعت صوت التطبيق مش صوتك. دوس الميكروفون وجرب تاني.");
            return;
        }
        // The field first shows the raw recognized text; resolveEasyDestination replaces it with
        // the geocoder's name on success.
        if (easyDestinationInput != null) easyDestinationInput.setText(spoken);
        resolveEasyDestination(spoken);
    }


    /**
     * Geocodes free text and adopts the first result as the dropoff. Nothing happens for blank
     * text or while a trip is active, so a late voice result cannot change a running trip.
     */
    private void resolveEasyDestination(String text) {
        if (text == null || text.trim().isEmpty() || !activeTripId.isEmpty()) return;
        String spoken = text.trim();
        easyStatus("بندور على: " + spoken);
        speakEasy("تمام. بندور على " + spoken);
        try {
            // URLEncoder uses form encoding, so spaces become "+" in the query.
            String url = "/api/v1/geocode?q=" + URLEncoder.encode(spoken, StandardCharsets.UTF_8.name());
            // Locale.US keeps a dot as the decimal separator and Latin digits even on an
            // Arabic-locale device.
            if (currentLocation != null) url += String.format(Locale.US, "&lat=%.6f&lng=%.6f", currentLocation.getLatitude(), currentLocation.getLongitude());
            api.get(url, new ApiClient.Callback(){ @Override public void ok(JSONObject json){
                JSONArray arr=json.optJSONArray("results");
                if(arr==null || arr.length()==0){ easyStatus("ملقيناش المكان. قول الاسم بشكل أوضح"); speakEasy("ملقيناش المكان. قول الاسم بشكل أوضح."); return; }
                // A non-object first entry ends the search without any message.
                JSONObject p=arr.optJSONObject(0); if(p==null) return; String name=p.optString("name", spoken);
                double lat=p.optDouble("lat", 0), lng=p.optDouble("lng", 0);
                // Coordinates of exactly (0,0) are treated as "not found"; the same sentinel is
                // used for trip and driver positions elsewhere in this class.
                if(lat==0 && lng==0){ easyStatus("ملقيناش المكان. جرّب تاني"); speakEasy("ملقيناش المكان. جرّب تاني."); return; }
                GeoPoint point=new GeoPoint(lat,lng);
                if(easyDestinationInput!=null) easyDestinationInput.setText(name);
                // Once the dropoff is set, the route is built if a pickup exists; otherwise
                // locateMe runs, which produces the pickup first.
                setDropoff(point,name); rememberEasyDestination(point,name); easyStatus("تم اختيار " + name); speakEasy("تمام، اخترنا " + name + ". وبنحسب المشوار."); if(pickup!=null) buildRoute(); else locateMe();
            }
                @Override public void fail(String e, int status){ easyStatus("تعذر البحث عن المكان. جرّب تاني"); speakEasy("مش قادرين ندور على المكان دلوقتي. جرّب تاني."); }
            });
        } catch (Exception e) { easyStatus("تعذر البحث عن المكان"); }
    }


    /**
     * Stores the destination as strings so repeatLastEasyTrip can parse it back. setDropoff calls
     * this for every destination, so "last trip" means the last chosen destination, whether or not
     * it was requested.
     */
    private void rememberEasyDestination(GeoPoint point, String name) {
        if (point == null) return;
        getSharedPreferences("tuktuk_easy", MODE_PRIVATE).edit()
                .putString("last_lat", String.valueOf(point.getLatitude()))
                .putString("last_lng", String.valueOf(point.getLongitude()))
                .putString("last_name", name == null ? "آخر مشوار" : name)
                .apply();
    }

    /**
     * Replays the stored destination. Missing keys, or values that fail to parse, both produce the
     * "no previous trip" message.
     */
    private void repeatLastEasyTrip() {
        SharedPreferences sp = getSharedPreferences("tuktuk_easy", MODE_PRIVATE);
        String lat = sp.getString("last_lat", ""), lng = sp.getString("last_lng", ""), name = sp.getString("last_name", "آخر مشوار");
        if (lat.isEmpty() || lng.isEmpty()) { easyStatus("مفيش مشوار سابق محفوظ"); speakEasy("مفيش مشوار سابق محفوظ. قول رايح فين."); return; }
        try {
            GeoPoint point = new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng));
            setDropoff(point, name);
            easyStatus("هنكرر مشوار " + name);
            speakEasy("هنكرر آخر مشوار. " + name);
            if (pickup != null) buildRoute(); else locateMe();
        } catch (Exception e) { easyStatus("مفيش مشوار سابق محفوظ"); }
    }


    /**
     * During a trip with a known driver phone, help dials the driver. Otherwise it dials the
     * configured support number, and a blank number only produces a message.
     */
    private void easyHelp() {
        if (!activeTripId.isEmpty() && activeDriverPhone != null && !activeDriverPhone.trim().isEmpty()) {
            speakEasy("هنفتح الاتصال بالسواق."); dialPhone(activeDriverPhone); return;
        }
        String support = AppRemoteConfig.text(this, "support", "phone", "").trim();
        if (support.isEmpty()) { easyStatus("رقم المساعدة لسه مش متسجل"); speakEasy("رقم المساعدة لسه مش متسجل."); return; }
        speakEasy("هنفتح الاتصال بالمساعدة."); dialPhone(support);
    }

    /**
     * Shows or hides the planning controls together. The repeat-voice button stays hidden whatever
     * value is passed.
     */
    private void setEasyPlanningVisible(boolean visible) {
        int value = visible ? View.VISIBLE : View.GONE;
        if (easyDestinationRow != null) easyDestinationRow.setVisibility(value);
        if (easyFareStepperCard != null) easyFareStepperCard.setVisibility(value);
        if (easyVoiceBtn != null) easyVoiceBtn.setVisibility(value);
        if (easyMarketBtn != null) easyMarketBtn.setVisibility(value);
        if (easyHospitalBtn != null) easyHospitalBtn.setVisibility(value);
        if (easyStationBtn != null) easyStationBtn.setVisibility(value);
        if (easyHomeBtn != null) easyHomeBtn.setVisibility(value);
        if (easyRepeatBtn != null) easyRepeatBtn.setVisibility(value);
        if (easyRepeatVoiceBtn != null) easyRepeatVoiceBtn.setVisibility(View.GONE);
        if (easyRequestBtn != null) easyRequestBtn.setVisibility(value);
    }


    /**
     * Runs on every trip render. It first hides the offer, trip and search cards and then shows
     * what the state needs. Planning controls are visible with no state or in a terminal state.
     * Speech is limited with easyLastSpokenState, so each state is announced once even though
     * renders repeat every poll.
     */
    private void renderEasyTrip(JSONObject trip, String status, List<JSONObject> offers) {
        if (!easyModeEnabled || easyModePanel == null) return;
        boolean planningVisible = status == null || status.isEmpty()
                || "completed".equals(status)
                || "cancelled".equals(status)
                || "expired".equals(status);
        setEasyPlanningVisible(planningVisible);
        easyOfferCard.setVisibility(View.GONE);
        easyTripControls.setVisibility(View.GONE);
        if (easySearchCard != null) easySearchCard.setVisibility(View.GONE);
        if (easyStatus != null) easyStatus.setVisibility(View.VISIBLE);
        if (easyCallDriverBtn != null) easyCallDriverBtn.setVisibility(View.VISIBLE);
        if (easyCancelBtn != null) easyCancelBtn.setVisibility(View.VISIBLE);
        // Cleared on each render so the accept and reject buttons never act on an offer that is no
        // longer shown.
        easyCurrentOffer = null;

        if ("searching".equals(status)) {
            setEasyPlanningVisible(false);
            if (offers != null && !offers.isEmpty()) {
                JSONObject offer = offers.get(0);
                easyCurrentOffer = offer;
                // An offer without fare_egp shows the trip's rider offer, or 0 when there is no
                // trip.
                double fare = offer.optDouble("fare_egp", trip != null ? trip.optDouble("rider_offer_egp", 0.0) : 0.0);
                String driver = offer.optString("driver_name", "سواق قريب");
                easyOfferText.setText("وصلك سواق\n" + driver + "\n" + fmt(fare) + " جنيه");
                easyOfferAcceptBtn.setText("✓  موافق · " + fmt(fare) + " جنيه");
                easyOfferCard.setVisibility(View.VISIBLE);
                easyStatus("وصلك سواق. اختار موافق أو هات غيره");
                // The signature joins offer id and fare, so a new fare on the same offer is
                // announced again. Offer "a1" at 50 gives "a1|50"; at 55 it becomes "a1|55" and is
                // spoken.
                String sig = offer.optString("id", "") + "|" + fmt(fare);
                if (!sig.equals(easyLastOfferSignature)) {
                    easyLastOfferSignature = sig;
                    speakEasy("وصلك سواق. السعر " + fmt(fare) + " جنيه. اضغط موافق أو اضغط هات غيره.");
                }
            } else {
                if (easyStatus != null) easyStatus.setVisibility(View.GONE);
                if (easySearchCard != null) easySearchCard.setVisibility(View.VISIBLE);
                // A first cancel tap arms a confirmation until easyCancelArmedUntil.
                boolean armed = SystemClock.elapsedRealtime() <= easyCancelArmedUntil;
                // Reading the armed deadline here keeps the confirmation wording on screen when a
                // poll render lands between the two cancel taps.
                if (easySearchTitle != null) easySearchTitle.setText(armed ? "اضغط إلغاء مرة تانية للتأكيد" : "بندور على أقرب سواق ليك...");
                if (easySearchCancelBtn != null) easySearchCancelBtn.setText(armed ? "✕  اضغط تاني لتأكيد الإلغاء" : "✕  إلغاء الطلب");
                if (!"searching".equals(easyLastSpokenState)) speakEasy("بندور على أقرب سواق ليك. استنى شوية.");
            }
        } else if ("driver_selected".equals(status) || "driver_arriving".equals(status)) {
            setEasyPlanningVisible(false);
            easyTripControls.setVisibility(View.VISIBLE);
            easyStatus("السواق جاي لك");
            if (!status.equals(easyLastSpokenState)) speakEasy("السواق جاي لك. خليك في مكانك.");
        } else if ("driver_arrived".equals(status)) {
            setEasyPlanningVisible(false);
            easyTripControls.setVisibility(View.VISIBLE);
            easyStatus("السواق وصل عندك");
            if (!status.equals(easyLastSpokenState)) speakEasy("السواق وصل عندك.");
        } else if ("in_progress".equals(status)) {
            setEasyPlanningVisible(false);
            easyTripControls.setVisibility(View.VISIBLE);
            // Cancel is no longer offered once the ride is in progress.
            easyCancelBtn.setVisibility(View.GONE);
            easyStatus("المشوار بدأ");
            if (!status.equals(easyLastSpokenState)) speakEasy("المشوار بدأ. ربنا يوصلك بالسلامة.");
        } else if ("completed".equals(status)) {
            easyStatus("وصلت بالسلامة");
            if (!status.equals(easyLastSpokenState)) speakEasy("وصلت بالسلامة.");
        } else if ("cancelled".equals(status) || "expired".equals(status)) {
            easyStatus("الطلب انتهى. تقدر تطلب تاني");
            if (!status.equals(easyLastSpokenState)) speakEasy("الطلب انتهى. تقدر تطلب تاني.");
        }
        // Only non-empty states are recorded, so a render without a state does not reset the
        // announcement check.
        if (status != null && !status.isEmpty()) easyLastSpokenState = status;
    }


    private void setupMap() {
        // Tiles span zoom 0–20, 256 px square, PNG. The base URL comes from remote config.
        map.setTileSource(new XYTileSource(
                "TukTukEgyptFast",
                0,
                20,
                256,
                ".png",
                new String[]{AppRemoteConfig.text(this, "map", "tile_base_url", "https://tiles.example/maptiles/")},
                "© OpenStreetMap contributors"));
        map.setMultiTouchControls(true);
        // If the cache manager cannot be built it stays null, and prefetchMapTiles then does
        // nothing.
        try { mapCacheManager = new CacheManager(map); } catch (Exception ignore) {}
        map.setMinZoomLevel(AppRemoteConfig.decimal(this, "map", "min_zoom", 8.0));
        map.setMaxZoomLevel(AppRemoteConfig.decimal(this, "map", "max_zoom", 20.0));
        map.getController().setZoom(AppRemoteConfig.decimal(this, "map", "default_zoom", 17.5));
        // Fixed start center and zoom, used until the first location fix moves the map.
        map.getController().setCenter(new GeoPoint(30.0444, 31.2357));
        // Areas not yet loaded show a flat cream color with transparent grid lines.
        map.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(0xFFF4EFE4);
        map.getOverlayManager().getTilesOverlay().setLoadingLineColor(0x00000000);
        // Scroll and zoom only schedule a debounced label reload. Returning false leaves the
        // events to other listeners.
        map.addMapListener(new MapListener() {
            @Override public boolean onScroll(ScrollEvent event) { scheduleLocalLabelReload(); return false; }
            @Override public boolean onZoom(ZoomEvent event) { scheduleLocalLabelReload(); return false; }
        });
        map.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
            @Override public boolean singleTapConfirmedHelper(GeoPoint point) {
                // Tap priority: an active trip blocks changes, then add-stop mode, then pickup
                // editing. If there is no pickup yet, locating starts; only after all of that does
                // the tap set a new destination. Each branch returns true to consume the tap.
                if (!activeTripId.isEmpty()) { status("الرحلة نشطة بالفعل"); return true; }
                if (addingStopMode) { addStopPoint(point); return true; }
                if (editingPickup) { editingPickup = false; applyManualPickup(point); return true; }
                if (pickup == null) { status("جارٍ تحديد موقعك من GPS…"); locateMe(); return true; }
                // A new destination drops the old route and all stops but keeps the pickup.
                clearRoute(true);
                clearStops();
                setDropoff(point, "الوجهة المختارة");
                // The placeholder name is replaced once reverse geocoding answers. buildRoute does
                // not wait for that answer.
                reverseGeocode(false, point);
                buildRoute();
                if (mapHintText != null) mapHintText.setVisibility(View.GONE);
                return true;
            }
            @Override public boolean longPressHelper(GeoPoint point) { return false; }
        }));
    }


    private void setupServices() {
        serviceKind = SVC_CITY;
        cityBtn.setOnClickListener(v -> { });
        intercityBtn.setOnClickListener(v -> { });
        courierBtn.setOnClickListener(v -> { });
        freightBtn.setOnClickListener(v -> { });
        styleServiceButtons();
        updateServiceDetailsUi();
    }


    private void setupClasses() {
        rideClass = "economy";
        economyClassBtn.setOnClickListener(v -> { });
        comfortClassBtn.setOnClickListener(v -> { });
        xlClassBtn.setOnClickListener(v -> { });
        petClassBtn.setOnClickListener(v -> { });
        styleClassButtons();
    }



    private void styleClassButtons() {
        MaterialButton[] buttons = new MaterialButton[] {economyClassBtn, comfortClassBtn, xlClassBtn, petClassBtn};
        for (MaterialButton b : buttons) {
            // Highlights only the button matching rideClass, with a lime tint; the others are
            // tinted white.
            boolean active = (b == economyClassBtn && "economy".equals(rideClass))
                    || (b == comfortClassBtn && "comfort".equals(rideClass))
                    || (b == xlClassBtn && "xl".equals(rideClass))
                    || (b == petClassBtn && "pet".equals(rideClass));
            b.setBackgroundTintList(ColorStateList.valueOf(getColor(active ? R.color.td_lime : R.color.td_white)));
            b.setTextColor(getColor(R.color.td_ink));
        }
        classScroll.setVisibility(View.GONE);
    }


    private void styleServiceButtons() {
        MaterialButton[] buttons = new MaterialButton[] {cityBtn, intercityBtn, courierBtn, freightBtn};
        for (MaterialButton b : buttons) {
            // Highlights the button matching serviceKind, with a lime tint; the others are tinted
            // white.
            boolean active = (b == cityBtn && SVC_CITY.equals(serviceKind))
                    || (b == intercityBtn && SVC_INTERCITY.equals(serviceKind))
                    || (b == courierBtn && SVC_COURIER.equals(serviceKind))
                    || (b == freightBtn && SVC_FREIGHT.equals(serviceKind));
            b.setBackgroundTintList(ColorStateList.valueOf(getColor(active ? R.color.td_lime : R.color.td_white)));
            b.setTextColor(getColor(R.color.td_ink));
        }
        serviceKind = SVC_CITY;
        rideClass = "economy";
        paymentMethod = "cash";
        if (classScroll != null) classScroll.setVisibility(View.GONE);
        if (passengerBtn != null) passengerBtn.setVisibility(View.GONE);
        if (riderNoteInput != null) riderNoteInput.setHint("ملاحظة قصيرة للسائق (اختياري)");
    }


    private void setupSearch() {
        pickupInput.setThreshold(1);
        dropoffInput.setThreshold(1);
        // The pickup field cannot be typed into; it acts as a button. A click turns on
        // editingPickup, so the next map tap goes to applyManualPickup.
        pickupInput.setFocusable(false);
        pickupInput.setClickable(true);
        pickupInput.setCursorVisible(false);
        pickupInput.setText("جارٍ تحديد موقعك من GPS…", false);
        // Ignored during an active trip, so the pickup cannot be moved mid-trip.
        pickupInput.setOnClickListener(v -> {
            if (!activeTripId.isEmpty()) return;
            editingPickup = true;
            if (bottomSheetBehavior != null) bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            if (mapHintText != null) {
                mapHintText.setVisibility(View.VISIBLE);
                mapHintText.setText("اضغط على الخريطة لتغيير نقطة البداية");
            }
            status("اختار نقطة البداية الجديدة من الخريطة");
        });
        dropoffInput.addTextChangedListener(new SimpleTextWatcher(s -> {
            // settingText suppresses searches while the field is filled programmatically; queries
            // under 3 trimmed characters are skipped.
            // Each change cancels the pending search so only the last text within the debounce
            // window is geocoded, and text cut below 3 characters searches nothing.
            if (dropoffSearchTask != null) handler.removeCallbacks(dropoffSearchTask);
            if (settingText || s.trim().length() < 3) return;
            dropoffSearchTask = () -> searchAddress(false, s.trim());
            // The debounce delay comes from config (default 350 ms) and is never shorter than 100
            // ms.
            handler.postDelayed(dropoffSearchTask, Math.max(100L, AppRemoteConfig.longValue(this, "rider", "geocode_debounce_ms", 350L)));
        }));
        dropoffInput.setOnItemClickListener((parent, view, position, id) -> {
            String selected = String.valueOf(parent.getItemAtPosition(position));
            // The chosen text is looked up in the latest results. If a newer search has replaced
            // the map and no longer has that name, the click does nothing.
            GeoPoint point = dropoffSearch.get(selected);
            if (point != null) {
                setDropoff(point, selected);
                if (pickup != null) buildRoute();
                map.getController().animateTo(point);
            }
        });
    }


    private void setupActions() {
        // The location button cancels pickup editing, so the next tap is treated as a destination
        // again.
        findViewById(R.id.locationBtn).setOnClickListener(v -> { editingPickup = false; locateMe(); });
        findViewById(R.id.menuBtn).setOnClickListener(this::showMenu);
        findViewById(R.id.promoBtn).setOnClickListener(v -> checkPromo());
        requestBtn.setOnClickListener(v -> requestRide());
        fareMinusBtn.setOnClickListener(v -> adjustRiderFare(-1));
        farePlusBtn.setOnClickListener(v -> adjustRiderFare(1));
        updateFareBtn.setOnClickListener(v -> updateSearchingFare());
        addStopBtn.setOnClickListener(v -> beginAddStop());
        clearStopsBtn.setOnClickListener(v -> clearStops());
        passengerBtn.setOnClickListener(v -> cyclePassengers());
        scheduleBtn.setOnClickListener(v -> pickSchedule());
        serviceDetailsBtn.setOnClickListener(v -> showServiceDetailsDialog());
        paymentBtn.setOnClickListener(v -> choosePaymentMethod());
        homePlaceBtn.setOnClickListener(v -> useSavedPlace("home"));
        workPlaceBtn.setOnClickListener(v -> useSavedPlace("work"));
        savePlaceBtn.setOnClickListener(v -> showSavePlaceDialog());
        // A long press clears the schedule back to an immediate trip.
        scheduleBtn.setOnLongClickListener(v -> {
            scheduledCalendar = null;
            scheduleBtn.setText("الآن");
            status("تم ضبط الرحلة على الآن");
            return true;
        });
        shareBtn.setOnClickListener(v -> shareTrip());
        callDriverBtn.setOnClickListener(v -> dialPhone(activeDriverPhone));
        sosBtn.setOnClickListener(v -> sendSos());
        cancelRideBtn.setOnClickListener(v -> cancelRide());
        chatSendBtn.setOnClickListener(v -> sendChat());
        sendRatingBtn.setOnClickListener(v -> sendRating());
        // Leaving the fare field checks an applied promo again, so the discount shown matches the
        // edited fare.
        fareInput.setOnFocusChangeListener((v, focused) -> {
            if (!focused && !promoCode.isEmpty()) checkPromo();
        });
    }


    /**
     * Returns the stored object for the current kind, not a copy; requestRide puts this same
     * object into the trip payload. With no entry it returns a fresh empty object, whose opt
     * lookups yield their defaults.
     */
    private JSONObject currentServiceDetails() {
        JSONObject details = serviceDetailsByKind.get(serviceKind);
        return details == null ? new JSONObject() : details;
    }


    private void updateServiceDetailsUi() {
        if (serviceDetailsBtn == null) return;
        String label = SVC_INTERCITY.equals(serviceKind) ? "تفاصيل السفر" :
                SVC_COURIER.equals(serviceKind) ? "بيانات المستلم" :
                        SVC_FREIGHT.equals(serviceKind) ? "تفاصيل الحمولة" : "⚙ خيارات الرحلة";
        serviceDetailsBtn.setText(label);
        String summary = serviceDetailsSummary(currentServiceDetails());
        // An empty summary hides the line completely rather than leaving a blank row.
        if (summary.isEmpty()) {
            serviceDetailsSummary.setVisibility(View.GONE);
            serviceDetailsSummary.setText("");
        } else {
            serviceDetailsSummary.setText(summary);
            serviceDetailsSummary.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds a one-line summary of the details for the current service kind. The city summary is
     * empty when no bag count and no child seat is set. The intercity summary is never empty once
     * details exist.
     */
    private String serviceDetailsSummary(JSONObject d) {
        if (d == null || d.length() == 0) return "";
        if (SVC_CITY.equals(serviceKind)) {
            int luggage = d.optInt("luggage_count", 0);
            boolean child = d.optBoolean("child_seat", false);
            if (luggage == 0 && !child) return "";
            // Example: 2 bags and a child seat give "2 bags · child seat" in Arabic; 0 bags with a
            // seat gives only the seat part.
            return (luggage > 0 ? luggage + " شنط" : "") + (luggage > 0 && child ? " · " : "") + (child ? "كرسي طفل" : "");
        }
        if (SVC_INTERCITY.equals(serviceKind)) {
            int luggage = d.optInt("luggage_count", 0);
            boolean rt = d.optBoolean("round_trip", false);
            return luggage + " شنط" + (rt ? " · ذهاب وعودة" : " · ذهاب فقط");
        }
        if (SVC_COURIER.equals(serviceKind)) {
            String recipient = d.optString("recipient_name", "");
            String pkg = packageTypeAr(d.optString("package_type", "small"));
            double w = d.optDouble("weight_kg", 1);
            // The weight is shown with one decimal, so 2.25 kg appears as "2.3". The recipient
            // part is left out when the name is empty.
            return (recipient.isEmpty() ? "" : "المستلم: " + recipient + " · ") + pkg + " · " + String.format(Locale.US, "%.1f كجم", w);
        }
        if (SVC_FREIGHT.equals(serviceKind)) {
            String cargo = d.optString("cargo_type", "");
            String vehicle = freightVehicleAr(d.optString("vehicle_type", "pickup"));
            int weight = d.optInt("weight_kg", 100);
            int helpers = d.optInt("helpers", 0);
            // The helpers part is omitted at zero helpers; the cargo part is omitted when blank.
            return (cargo.isEmpty() ? "" : cargo + " · ") + vehicle + " · " + weight + " كجم" + (helpers > 0 ? " · " + helpers + " عمال" : "");
        }
        return "";
    }


    /**
     * Builds a single-line input for the details dialog, 52 dp high with an 8 dp bottom gap.
     */
    private EditText detailField(String hint, String value, boolean number) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value == null ? "" : value);
        e.setBackgroundResource(R.drawable.input_bg);
        e.setPadding(dp(12), 0, dp(12), 0);
        e.setSingleLine(true);
        // Number fields accept decimals even where an integer is stored; parseIntSafe then rounds
        // them.
        if (number) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
        lp.bottomMargin = dp(8);
        e.setLayoutParams(lp);
        return e;
    }


    private Spinner detailSpinner(String[] labels, int selected) {
        Spinner s = new Spinner(this);
        s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // A selection outside the label range leaves the spinner on its first item.
        if (selected >= 0 && selected < labels.length) s.setSelection(selected);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
        lp.bottomMargin = dp(8);
        s.setLayoutParams(lp);
        return s;
    }


    /**
     * Builds a form for the current service kind, prefilled from its stored details. Save replaces
     * the stored object for that kind as a whole and refreshes the summary; Cancel keeps the old
     * one. JSON errors during save are swallowed, leaving the previous details in place.
     */
    private void showServiceDetailsDialog() {
        JSONObject current = currentServiceDetails();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(6), dp(18), 0);

        if (SVC_CITY.equals(serviceKind)) {
            EditText luggage = detailField("عدد الشنط", String.valueOf(current.optInt("luggage_count", 0)), true);
            CheckBox child = new CheckBox(this);
            child.setText("محتاج كرسي طفل");
            child.setChecked(current.optBoolean("child_seat", false));
            box.addView(luggage); box.addView(child);
            new AlertDialog.Builder(this).setTitle("خيارات رحلة المدينة").setView(box)
                    .setPositiveButton("حفظ", (d, w) -> { try {
                        // A blank or unreadable bag count saves as 0.
                        JSONObject obj = new JSONObject().put("luggage_count", parseIntSafe(luggage.getText().toString(), 0)).put("child_seat", child.isChecked());
                        serviceDetailsByKind.put(serviceKind, obj); updateServiceDetailsUi();
                    } catch (Exception ignored) {} }).setNegativeButton("إلغاء", null).show();
            return;
        }
        if (SVC_INTERCITY.equals(serviceKind)) {
            EditText luggage = detailField("عدد الشنط", String.valueOf(current.optInt("luggage_count", 0)), true);
            CheckBox rt = new CheckBox(this); rt.setText("رحلة ذهاب وعودة"); rt.setChecked(current.optBoolean("round_trip", false));
            box.addView(luggage); box.addView(rt);
            new AlertDialog.Builder(this).setTitle("تفاصيل السفر").setView(box)
                    .setPositiveButton("حفظ", (d, w) -> { try {
                        JSONObject obj = new JSONObject().put("luggage_count", parseIntSafe(luggage.getText().toString(), 0)).put("round_trip", rt.isChecked());
                        serviceDetailsByKind.put(serviceKind, obj); updateServiceDetailsUi();
                    } catch (Exception ignored) {} }).setNegativeButton("إلغاء", null).show();
            return;
        }
        if (SVC_COURIER.equals(serviceKind)) {
            EditText name = detailField("اسم المستلم", current.optString("recipient_name", ""), false);
            EditText phone = detailField("رقم المستلم +20...", current.optString("recipient_phone", ""), false);
            String[] labels = {"مستندات", "طعام", "طرد صغير", "طرد متوسط", "قابل للكسر"};
            String[] values = {"documents", "food", "small", "medium", "fragile"};
            // The label and value arrays line up by position. A stored package type not in values
            // selects index 0, the first entry.
            Spinner pkg = detailSpinner(labels, indexOf(values, current.optString("package_type", "small")));
            EditText weight = detailField("الوزن بالكيلو", String.valueOf(current.optDouble("weight_kg", 1)), true);
            EditText desc = detailField("وصف الطرد", current.optString("description", ""), false);
            box.addView(name); box.addView(phone); box.addView(pkg); box.addView(weight); box.addView(desc);
            new AlertDialog.Builder(this).setTitle("بيانات المستلم والطرد").setView(box)
                    .setPositiveButton("حفظ", (d, w) -> { try {
                        // The spinner position indexes values, so what is saved is the machine
                        // value rather than the Arabic label.
                        JSONObject obj = new JSONObject()
                                .put("recipient_name", name.getText().toString().trim())
                                .put("recipient_phone", phone.getText().toString().trim())
                                .put("package_type", values[pkg.getSelectedItemPosition()])
                                .put("weight_kg", parseDoubleSafe(weight.getText().toString(), 1))
                                .put("description", desc.getText().toString().trim());
                        serviceDetailsByKind.put(serviceKind, obj); updateServiceDetailsUi();
                    } catch (Exception ignored) {} }).setNegativeButton("إلغاء", null).show();
            return;
        }
        // Any other service kind gets the freight dialog.
        String[] labels = {"بيك أب", "فان", "صندوق", "نقل صغير", "نقل كبير"};
        // Same position matching between vehicle labels and values as in the courier form.
        String[] values = {"pickup", "van", "box", "small_truck", "large_truck"};
        EditText cargo = detailField("نوع الحمولة", current.optString("cargo_type", ""), false);
        EditText weight = detailField("الوزن التقريبي بالكيلو", String.valueOf(current.optInt("weight_kg", 100)), true);
        Spinner vehicle = detailSpinner(labels, indexOf(values, current.optString("vehicle_type", "pickup")));
        EditText helpers = detailField("عدد عمال التحميل (0-4)", String.valueOf(current.optInt("helpers", 0)), true);
        EditText dims = detailField("الأبعاد أو ملاحظات الحجم", current.optString("dimensions", ""), false);
        box.addView(cargo); box.addView(weight); box.addView(vehicle); box.addView(helpers); box.addView(dims);
        new AlertDialog.Builder(this).setTitle("تفاصيل الشحن").setView(box)
                .setPositiveButton("حفظ", (d, w) -> { try {
                    JSONObject obj = new JSONObject()
                            .put("cargo_type", cargo.getText().toString().trim())
                            .put("weight_kg", parseIntSafe(weight.getText().toString(), 100))
                            .put("vehicle_type", values[vehicle.getSelectedItemPosition()])
                            .put("helpers", parseIntSafe(helpers.getText().toString(), 0))
                            .put("dimensions", dims.getText().toString().trim());
                    serviceDetailsByKind.put(serviceKind, obj); updateServiceDetailsUi();
                } catch (Exception ignored) {} }).setNegativeButton("إلغاء", null).show();
    }


    /**
     * Parses as a float and rounds, so "2.6" gives 3. Blank or non-numeric text, or a null string,
     * gives the fallback.
     */
    private int parseIntSafe(String s, int fallback) { try { return Math.round(Float.parseFloat(s.trim())); } catch (Exception e) { return fallback; } }

    /**
     * Returns the fallback for blank, null or non-numeric text.
     */
    private double parseDoubleSafe(String s, double fallback) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return fallback; } }

    /**
     * Returns 0 when the value is missing, which callers use as the first spinner item.
     */
    private int indexOf(String[] values, String v) { for (int i = 0; i < values.length; i++) if (values[i].equals(v)) return i; return 0; }

    /**
     * Any unknown value, including "small" itself, maps to the small-parcel label.
     */
    private String packageTypeAr(String v) { return "documents".equals(v) ? "مستندات" : "food".equals(v) ? "طعام" : "medium".equals(v) ? "طرد متوسط" : "fragile".equals(v) ? "قابل للكسر" : "طرد صغير"; }

    /**
     * Any unknown value maps to the pickup-truck label.
     */
    private String freightVehicleAr(String v) { return "van".equals(v) ? "فان" : "box".equals(v) ? "صندوق" : "small_truck".equals(v) ? "نقل صغير" : "large_truck".equals(v) ? "نقل كبير" : "بيك أب"; }


    /**
     * Fetches saved places. Only in demo mode does the request carry the rider id as a query
     * parameter. A failed request keeps whatever places were loaded before.
     */
    private void loadSavedPlaces() {
        String uid = riderId();
        if (uid == null || uid.isEmpty()) return;
        String path = session.demo() ? "/api/v1/account/saved-places?user_id=" + uid : "/api/v1/account/saved-places";
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject j) {
                // The map is rebuilt from the response. The first place of each kind wins, so
                // later duplicates of "home" or "work" are ignored.
                savedPlacesByKind.clear();
                JSONArray places = j.optJSONArray("places");
                if (places != null) {
                    for (int i = 0; i < places.length(); i++) {
                        JSONObject p = places.optJSONObject(i);
                        if (p == null) continue;
                        String kind = p.optString("place_kind", "custom");
                        if (!savedPlacesByKind.containsKey(kind)) savedPlacesByKind.put(kind, p);
                    }
                }
                // A check mark on the home and work buttons shows which kinds are saved.
                homePlaceBtn.setText(savedPlacesByKind.containsKey("home") ? "البيت ✓" : "البيت");
                workPlaceBtn.setText(savedPlacesByKind.containsKey("work") ? "الشغل ✓" : "الشغل");
            }
            @Override public void fail(String msg, int code) { }
        });
    }


    private void useSavedPlace(String kind) {
        if (!activeTripId.isEmpty()) { status("الطلب نشط · لا يمكن تغيير الوجهة الآن"); return; }
        JSONObject place = savedPlacesByKind.get(kind);
        // When the kind is not saved yet, this goes straight to saving the current dropoff or
        // pickup under that kind.
        if (place == null) { status("احفظ " + ("home".equals(kind) ? "البيت" : "الشغل") + " الأول"); showSavePlaceDialog(kind); return; }
        GeoPoint gp = new GeoPoint(place.optDouble("lat"), place.optDouble("lng"));
        setDropoff(gp, place.optString("address", place.optString("label", "")));
        if (pickup != null) buildRoute(); else status("حدد نقطة الانطلاق");
    }


    private void showSavePlaceDialog() {
        String[] labels = {"البيت", "الشغل", "مكان مفضل"};
        // Position 0 saves as home, 1 as work, and anything else as a custom place.
        new AlertDialog.Builder(this).setTitle("حفظ المكان").setItems(labels, (d, w) -> { if (w == 0) showSavePlaceDialog("home"); else if (w == 1) showSavePlaceDialog("work"); else showSavePlaceDialog("custom"); })
                .setNegativeButton("إلغاء", null).show();
    }


    private void showSavePlaceDialog(String kind) {
        if (!activeTripId.isEmpty()) { status("لا يمكن حفظ مسار جديد أثناء رحلة نشطة"); return; }
        // Saves the dropoff when one is set, otherwise the pickup. Its address falls back to a
        // generic label when blank.
        GeoPoint gp = dropoff != null ? dropoff : pickup;
        String addr = dropoff != null ? dropoffAddress : pickupAddress;
        if (gp == null) { status("حدد مكانًا على الخريطة أولًا"); return; }
        if (addr == null || addr.trim().isEmpty()) addr = "مكان محفوظ";
        // A custom place first asks for a name; a blank name saves under a default label.
        if ("custom".equals(kind)) {
            EditText input = new EditText(this);
            input.setHint("اسم المكان: النادي، الجامعة...");
            input.setBackgroundResource(R.drawable.input_bg);
            input.setSingleLine(true);
            input.setPadding(dp(14), 0, dp(14), 0);
            LinearLayout ll = new LinearLayout(this);
            ll.setPadding(dp(18), dp(8), dp(18), 0);
            ll.addView(input, new LinearLayout.LayoutParams(-1, dp(54)));
            String finalAddr = addr;
            new AlertDialog.Builder(this).setTitle("اسم المكان المفضل").setView(ll)
                    .setPositiveButton("حفظ", (dlg, w) -> { String label = input.getText().toString().trim(); savePlace("custom", label.isEmpty() ? "مكان مفضل" : label, finalAddr, gp); })
                    .setNegativeButton("إلغاء", null).show();
        } else {
            savePlace(kind, "home".equals(kind) ? "البيت" : "الشغل", addr, gp);
        }
    }


    private void savePlace(String kind, String label, String address, GeoPoint gp) {
        try {
            JSONObject body = new JSONObject().put("place_kind", kind).put("label", label).put("address", address).put("lat", gp.getLatitude()).put("lng", gp.getLongitude());
            // Demo sessions add the rider id to the body; other sessions do not send it.
            if (session.demo()) body.put("user_id", riderId());
            api.post("/api/v1/account/saved-places", body, new ApiClient.Callback() {
                // Saved places are fetched again after success, so the buttons and
                // savedPlacesByKind reflect the server's list.
                @Override public void ok(JSONObject j) { status("تم حفظ " + label); loadSavedPlaces(); }
                @Override public void fail(String msg, int code) { status("تعذر حفظ المكان"); }
            });
        } catch (Exception ignored) {}
    }


  /**
   * Loads wallet balance and card availability, then switches back to cash if the chosen method
   * can no longer be used. On failure the previous balance and method are left unchanged.
   */
  private void loadPaymentOptions() {
    String currentRiderId = riderId();
    if (currentRiderId == null || currentRiderId.isEmpty()) return;
    String url = session.demo()
        ? "/api/v1/payments/options?user_id=" + currentRiderId
        : "/api/v1/payments/options";
    api.get(url, new ApiClient.Callback() {
      @Override public void ok(JSONObject body) {
        JSONObject methods = body.optJSONObject("methods");
        JSONObject wallet = methods == null ? null : methods.optJSONObject("wallet");
        JSONObject card = methods == null ? null : methods.optJSONObject("card");
        walletBalance = wallet == null ? 0 : wallet.optDouble("balance_egp", 0);
        cardEnabled = card != null && card.optBoolean("enabled", false);
        if ("card".equals(paymentMethod) && !cardEnabled) paymentMethod = "cash";
        // Balances at or below 0.009 count as empty, which absorbs floating-point dust. For
        // example, 0.005 moves a wallet selection back to cash.
        if ("wallet".equals(paymentMethod) && walletBalance <= 0.009) paymentMethod = "cash";
        updatePaymentUi();
      }
      @Override public void fail(String message, int code) {
        paymentStatus.setText("تعذر تحميل وسائل الدفع");
      }
    });
  }


  private void updatePaymentUi() {
    if ("wallet".equals(paymentMethod)) {
      paymentBtn.setText("المحفظة");
      paymentStatus.setText("الرصيد: " + fmt(walletBalance) + " ج");
    } else if ("card".equals(paymentMethod)) {
      paymentBtn.setText("بطاقة");
      paymentStatus.setText(cardEnabled ? "الدفع بالبطاقة" : "البطاقة غير متاحة حاليًا");
    } else {
      paymentBtn.setText("نقدي");
      paymentStatus.setText("");
    }
  }


  /**
   * Builds parallel label and value lists, so the index a tap returns picks both. Cash is always
   * first. Wallet needs both the show_wallet flag and a non-empty balance; card appears only when
   * enabled.
   */
  private void choosePaymentMethod() {
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<String> values = new ArrayList<>();
    labels.add("نقدي"); values.add("cash");
    if (AppRemoteConfig.bool(this, "rider", "show_wallet", false) && walletBalance > 0.009) {
      labels.add("المحفظة — " + fmt(walletBalance) + " ج");
      values.add("wallet");
    }
    if (cardEnabled) {
      labels.add("بطاقة");
      values.add("card");
    }
    new AlertDialog.Builder(this)
      .setTitle("طريقة الدفع")
      .setItems(labels.toArray(new String[0]), (d, which) -> {
        paymentMethod = values.get(which);
        updatePaymentUi();
      })
      .setNegativeButton("إلغاء", null)
      .show();
  }


  /**
   * Arms add-stop mode so the next map tap adds a stop. It needs a pickup and a dropoff, no active
   * trip, and fewer stops than max_stops.
   */
  private void beginAddStop() {
    if (!activeTripId.isEmpty()) {
      status("لا يمكن تعديل المحطات بعد إرسال الطلب");
      return;
    }
    if (pickup == null || dropoff == null) {
      status("حدد الانطلاق والوجهة أولًا");
      return;
    }
    // The limit comes from config (default 4) and is floored at 0, so 0 turns extra stops off.
    int max = Math.max(0, AppRemoteConfig.integer(this, "rider", "max_stops", 4));
    if (stopPoints.size() >= max) {
      status("الحد الأقصى " + max + " محطات إضافية");
      return;
    }
    addingStopMode = true;
    addStopBtn.setText("اضغط على الخريطة");
    status("اختار مكان المحطة على الخريطة");
  }


  private void addStopPoint(GeoPoint point) {
    // The limit is checked again because config can change between arming and the tap.
    int max = Math.max(0, AppRemoteConfig.integer(this, "rider", "max_stops", 4));
    if (stopPoints.size() >= max) {
      addingStopMode = false;
      addStopBtn.setText("+ محطة");
      status("الحد الأقصى " + max + " محطات إضافية");
      return;
    }
    // The index is taken before adding. It numbers the stop and is passed to the asynchronous
    // reverse lookup so the right entry gets renamed.
    int index = stopPoints.size();
    stopPoints.add(point);
    stopAddresses.add("محطة " + (index + 1));
    Marker m = new Marker(map);
    m.setPosition(point);
    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
    m.setTitle("محطة " + (index + 1));
    map.getOverlays().add(m);
    stopMarkers.add(m);
    addingStopMode = false;
    addStopBtn.setText("+ محطة");
    // The stop keeps a numbered placeholder name until the lookup answers. The route is rebuilt at
    // once, with the new stop between pickup and dropoff.
    reverseStopGeocode(index, point);
    updateStopsSummary();
    buildRoute();
    status("تمت إضافة المحطة");
  }


  private void reverseStopGeocode(final int index, GeoPoint point) {
    String path = String.format(
      Locale.US,
      "/api/v1/reverse?lat=%.6f&lng=%.6f",
      point.getLatitude(),
      point.getLongitude()
    );
    api.get(path, new ApiClient.Callback() {
      @Override public void ok(JSONObject body) {
        // Guards against the stops having been cleared while the request was in flight.
        if (index >= stopAddresses.size()) return;
        String name = body.optString("name", "محطة " + (index + 1));
        stopAddresses.set(index, name);
        if (index < stopMarkers.size()) {
          stopMarkers.get(index).setTitle(name);
        }
        updateStopsSummary();
        map.invalidate();
      }
      @Override public void fail(String message, int code) {}
    });
  }


  private void updateStopsSummary() {
    if (stopPoints.isEmpty()) {
      stopsSummary.setVisibility(View.GONE);
      clearStopsBtn.setVisibility(View.GONE);
      return;
    }
    StringBuilder sb = new StringBuilder();
    // Joins the stops as numbered items, e.g. "1. A  •  2. B".
    for (int i = 0; i < stopAddresses.size(); i++) {
      if (i > 0) sb.append("  •  ");
      sb.append(i + 1).append(". ").append(stopAddresses.get(i));
    }
    stopsSummary.setText(sb.toString());
    stopsSummary.setVisibility(View.VISIBLE);
    clearStopsBtn.setVisibility(View.VISIBLE);
  }


  private void clearStops() {
    if (!activeTripId.isEmpty()) {
      status("لا يمكن تعديل المحطات بعد إرسال الطلب");
      return;
    }
    addingStopMode = false;
    addStopBtn.setText("+ محطة");
    // Markers come off the map before the lists are cleared, since the lists are the only
    // references to them.
    for (Marker m : stopMarkers) {
      map.getOverlays().remove(m);
    }
    stopMarkers.clear();
    stopPoints.clear();
    stopAddresses.clear();
    updateStopsSummary();
    // The route is rebuilt without stops when both endpoints exist; otherwise the map is only
    // redrawn.
    if (pickup != null && dropoff != null) {
      buildRoute();
    } else {
      map.invalidate();
    }
  }


  private void cyclePassengers() {
    int max = Math.max(1, AppRemoteConfig.integer(this, "rider", "max_passengers", 6));
    passengerCount += 1;
    // Wraps round: with the default maximum of 6, the next tap after 6 returns to 1.
    if (passengerCount > max) passengerCount = 1;
    passengerBtn.setText(passengerCount + (passengerCount == 1 ? " راكب" : " ركاب"));
  }


  private void pickSchedule() {
    // An existing schedule is cloned, so the dialogs start from it without changing it before
    // confirmation.
    Calendar initial = scheduledCalendar == null ? Calendar.getInstance() : (Calendar) scheduledCalendar.clone();
    DatePickerDialog datePicker = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
      Calendar chosen = Calendar.getInstance();
      chosen.set(Calendar.YEAR, year);
      chosen.set(Calendar.MONTH, month);
      chosen.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      // The time picker only opens after a date is chosen. Both callbacks write into the same
      // chosen calendar.
      TimePickerDialog timePicker = new TimePickerDialog(this, (tv, hour, minute) -> {
        chosen.set(Calendar.HOUR_OF_DAY, hour);
        chosen.set(Calendar.MINUTE, minute);
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        // Require the trip to be at least a minute in the future
        if (chosen.getTimeInMillis() <= System.currentTimeMillis() + 60000) {
          status("اختار موعدًا في المستقبل");
          return;
        }
        // Example: at 14:30:20 a chosen 14:31 becomes 14:31:00, which is not more than a minute
        // ahead, so it is refused; 14:32 is accepted.
        scheduledCalendar = chosen;
        // The button shows day/month and 24-hour time formatted for the Egyptian Arabic locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM HH:mm", new Locale("ar", "EG"));
        scheduleBtn.setText(dateFormat.format(chosen.getTime()));
        status("تم تحديد موعد الرحلة");
      }, initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE), true);
      timePicker.show();
    }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
    // The minimum date is set one second in the past so today can still be picked.
    datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
    datePicker.show();
  }


  private String scheduledIso() {
    if (scheduledCalendar == null) return "";
    // Produces ISO-8601 local time with the device's UTC offset as ±hh:mm. Locale.US keeps the
    // digits Latin. An empty result means "now", and requestRide then leaves scheduled_for out.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
      .format(scheduledCalendar.getTime());
  }


  private void showMenu(View view) {
    PopupMenu menu = new PopupMenu(this, view);
    menu.getMenu().add("حسابي");
    menu.getMenu().add("وضع السائق");
    menu.getMenu().add("رحلاتي");
    menu.getMenu().add("سياسة الخصوصية");
    menu.getMenu().add("شروط الاستخدام");
    // Items are told apart by substrings of their titles, checked in order: privacy, terms,
    // driver, then everything else. Both the account item and the trips item open the account
    // screen with role rider.
    menu.setOnMenuItemClickListener(item -> {
      String title = String.valueOf(item.getTitle());
      if (title.contains("الخصوصية")) {
        startActivity(new Intent(
          Intent.ACTION_VIEW,
          Uri.parse(AppRemoteConfig.text(this, "support", "privacy_url", "https://rides.example/privacy.html"))
        ));
      } else if (title.contains("شروط")) {
        startActivity(new Intent(
          Intent.ACTION_VIEW,
          Uri.parse(AppRemoteConfig.text(this, "support", "terms_url", "https://rides.example/terms.html"))
        ));
      } else if (title.contains("السائق")) {
        startActivity(new Intent(this, DriverActivity.class));
      } else {
        Intent account = new Intent(this, AccountActivity.class);
        account.putExtra("role", "rider");
        startActivity(account);
      }
      return true;
    });
    menu.show();
  }


  private boolean redirectDriverNotification(Intent intent) {
    // Acts only on OPEN_TUKTUK intents opened by a driver account; anything else stays on the
    // rider screen.
    if (intent == null || !"OPEN_TUKTUK".equals(intent.getAction())) return false;
    if (!"driver".equals(session.accountKind())) return false;
    Intent driver = new Intent(this, DriverActivity.class);
    if (intent.hasExtra("trip_id")) {
      driver.putExtra("trip_id", intent.getStringExtra("trip_id"));
    }
    if (intent.hasExtra("notification_type")) {
      driver.putExtra("notification_type", intent.getStringExtra("notification_type"));
    }
    if (intent.hasExtra("distance_m")) {
      driver.putExtra("distance_m", intent.getStringExtra("distance_m"));
    }
    if (intent.hasExtra("fare_egp")) {
      driver.putExtra("fare_egp", intent.getStringExtra("fare_egp"));
    }
    if (intent.hasExtra("smart_wakeup")) {
      driver.putExtra("smart_wakeup", intent.getStringExtra("smart_wakeup"));
    }
    // Five known extras are forwarded as strings. Finishing this screen keeps Back from returning
    // to the rider view.
    startActivity(driver);
    finish();
    return true;
  }


  private void captureNotificationIntent(Intent intent) {
    if (intent == null) return;
    String tripId = intent.getStringExtra("trip_id");
    if (tripId != null && !tripId.trim().isEmpty()) {
      pendingNotificationTripId = tripId.trim();
    }
    String notificationType = intent.getStringExtra("notification_type");
    // A trip id is stored only when non-blank; the notification type is stored whenever present,
    // after trimming.
    if (notificationType != null) pendingRiderNotificationType = notificationType.trim();
  }


  private void speakPendingRiderNotification() {
    String type = pendingRiderNotificationType;
    if (type == null || type.isEmpty()) return;
    // Cleared before speaking, so each notification is announced at most once. Only two types
    // produce guidance.
    pendingRiderNotificationType = "";
    if ("driver_available_nearby".equals(type)) {
      easyStatus("في توك توك قريب متاح دلوقتي");
      speakEasy("في توك توك قريب منك متاح دلوقتي. لو محتاج مشوار قول رايح فين.");
    } else if ("rider_waiting".equals(type)) {
      easyStatus("طلبك شغال ولسه بندور لك على سواق");
      speakEasy("طلبك شغال ولسه بندور لك على أقرب سواق. مش محتاج تعمل حاجة.");
    }
  }


  private void openPendingNotificationTrip() {
    if (pendingNotificationTripId.isEmpty() || riderId().isEmpty()) return;
    // The notification's trip becomes the active one, replacing any current value. It needs a
    // rider id, so it waits for bootstrap to finish.
    activeTripId = pendingNotificationTripId;
    pendingNotificationTripId = "";
    if (realtime != null) realtime.joinTrip(activeTripId);
    refreshTrip();
  }


  private void requestPushPermission() {
    FirebaseBootstrap.ensureNotificationChannel(this);
    // The channel call comes first. The permission dialog is only needed from Android 13, where
    // POST_NOTIFICATIONS became a runtime permission.
    if (!FirebaseBootstrap.configured(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(
        this,
        new String[]{Manifest.permission.POST_NOTIFICATIONS},
        REQ_NOTIFICATIONS
      );
    }
  }


  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see this intent instead of the one that created the
    // activity.
    setIntent(intent);
    if (redirectDriverNotification(intent)) return;
    captureNotificationIntent(intent);
    speakPendingRiderNotification();
    String rebookJson = intent == null ? null : intent.getStringExtra("rebook_trip_json");
    if (rebookJson != null && !rebookJson.trim().isEmpty()) pendingRebookJson = rebookJson;
    openPendingNotificationTrip();
    // openPendingNotificationTrip sets activeTripId straight away, so a notification that carries
    // a trip takes priority over a rebook.
    if (activeTripId.isEmpty()) applyPendingRebook();
  }


  /**
   * Fetches server config, records demo mode, then branches. Demo sessions bootstrap demo
   * accounts. Other sessions without a token go to login and skip the rest. With a token it
   * connects realtime, sets up push, loads payments and saved places, restores any active trip and
   * opens a pending notification trip.
   */
  private void bootstrap() {
    connectionText.setText("جارٍ الاتصال…");
    api.get("/api/v1/config", new ApiClient.Callback() {
      @Override public void ok(JSONObject body) {
        boolean demo = body.optBoolean("demo", false);
        session.setDemo(demo);
        if (demo) {
          bootstrapDemo();
        } else {
          connectionText.setText("متصل");
          // This screen stays open under the login screen, and its realtime, payment and trip
          // loading are not started in this branch.
          if (session.token().isEmpty()) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
          } else {
            connectRealtime();
            FirebaseBootstrap.ensureNotificationChannel(MainActivity.this);
            FirebaseBootstrap.registerDevice(MainActivity.this, "rider");
            requestPushPermission();
            loadPaymentOptions();
            loadSavedPlaces();
            restoreActiveTrip();
            openPendingNotificationTrip();
          }
        }
      }
      @Override public void fail(String message, int code) {
        connectionText.setText("غير متصل");
        status("تعذر الاتصال بالخادم");
      }
    });
  }


  private void bootstrapDemo() {
    api.post("/api/v1/demo/bootstrap", new JSONObject(), new ApiClient.Callback() {
      @Override public void ok(JSONObject body) {
        // Demo ids are stored before the calls below, since riderId() reads them in demo mode.
        session.setDemoIds(body.optString("riderId"), body.optString("driverId"));
        connectionText.setText("متصل");
        connectRealtime();
        FirebaseBootstrap.ensureNotificationChannel(MainActivity.this);
        FirebaseBootstrap.registerDevice(MainActivity.this, "rider");
        requestPushPermission();
        loadPaymentOptions();
        loadSavedPlaces();
        restoreActiveTrip();
        openPendingNotificationTrip();
        locateMe();
      }
      @Override public void fail(String message, int code) {
        connectionText.setText("غير متصل");
        status("تعذر تجهيز الحساب التجريبي");
      }
    });
  }


    private void connectRealtime() {
        // A previous client is disconnected first so events are not delivered twice.
        if (realtime != null) realtime.disconnect();
        realtime = new RealtimeClient(this);
        // On every connect, including reconnects, the user and current trip rooms are joined
        // again.
        realtime.setStateListener(connected -> {
            connectionText.setText(connected ? "مباشر" : "متصل");
            if (connected) {
                realtime.joinUser(riderId());
                if (!activeTripId.isEmpty()) realtime.joinTrip(activeTripId);
            }
        });
        // Trip and offer events do not patch the UI themselves; each one calls refreshTrip, so the
        // server's trip record decides what renderTrip shows.
        realtime.on("offer:new", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("offer:rejected", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("trip:accepted", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("trip:state", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("trip:cancelled", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("message:new", data -> { if (!activeTripId.isEmpty()) loadMessages(); });
        // Driver positions move the marker directly, giving smoother tracking than the poll.
        // Events arriving with no active trip are ignored.
        realtime.on("driver:location", data -> {
            if (activeTripId.isEmpty()) return;
            double lat = data.optDouble("lat", 0), lng = data.optDouble("lng", 0);
            // The (0,0) sentinel is skipped so the marker never jumps to the null point.
            if (lat == 0 && lng == 0) return;
            GeoPoint p = new GeoPoint(lat, lng);
            if (driverMarker == null) {
                driverMarker = new Marker(map);
                driverMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                driverMarker.setTitle("السائق");
                map.getOverlays().add(driverMarker);
            }
            driverMarker.setPosition(p); map.invalidate();
        });
        realtime.connect();
    }


    private void restoreActiveTrip() {
        String id = riderId();
        if (id.isEmpty()) return;
        api.get("/api/v1/users/" + id + "/active-trip", new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONObject t = data.optJSONObject("trip");
                if (t != null) {
                    // A trip running on the server wins over a rebook request, so the pending
                    // rebook is dropped.
                    pendingRebookJson = "";
                    activeTripId = t.optString("id", "");
                    if (realtime != null) realtime.joinTrip(activeTripId);
                    refreshTrip();
                } else {
                    if (pendingRebookJson != null && !pendingRebookJson.trim().isEmpty()) {
                        applyPendingRebook();
                    } else {
                        locateMe();
                    }
                }
            }
            // On failure locating starts only when nothing is set yet, so an existing pickup or
            // trip is left alone.
            @Override public void fail(String m, int c) {
                if (pickup == null && activeTripId.isEmpty()) locateMe();
            }
        });
    }


    /**
     * Prefills the planning form from a previous trip's JSON. It does nothing while a trip is
     * active or when there is nothing pending.
     */
    private void applyPendingRebook() {
        if (pendingRebookJson == null || pendingRebookJson.trim().isEmpty() || !activeTripId.isEmpty()) return;
        try {
            JSONObject t = new JSONObject(pendingRebookJson);
            // Cleared before any use, and again in the catch, so bad JSON is tried only once.
            pendingRebookJson = "";

            // Pickup, dropoff and stops are all cleared so restoreTripGeometry below fills them
            // from the old trip.
            clearRoute(false);
            clearStops();
            serviceKind = t.optString("service_kind", SVC_CITY);
            rideClass = t.optString("ride_class", "economy");
            paymentMethod = t.optString("payment_method", "cash");
            if ("card".equals(paymentMethod) && !cardEnabled) paymentMethod = "cash";
            // Clamped to 1..max_passengers. With the default 6, a stored 9 becomes 6 and a stored
            // 0 becomes 1.
            passengerCount = Math.max(1, Math.min(Math.max(1, AppRemoteConfig.integer(this, "rider", "max_passengers", 6)), t.optInt("passenger_count", 1)));
            passengerBtn.setText(passengerCount + (passengerCount == 1 ? " راكب" : " ركاب"));
            scheduledCalendar = null;
            scheduleBtn.setText("الآن");
            riderNoteInput.setText(t.optString("rider_note", ""));
            JSONObject details = t.optJSONObject("service_details");
            if (details != null) serviceDetailsByKind.put(serviceKind, details);
            // The rider's previous offer is preferred, then the agreed fare. If both are missing
            // the fare field keeps its text.
            double offer = t.optDouble("rider_offer_egp", 0);
            if (offer <= 0) offer = t.optDouble("agreed_fare_egp", 0);
            if (offer > 0) fareInput.setText(fmt(offer));
            styleServiceButtons(); styleClassButtons();
            updateServiceDetailsUi(); updatePaymentUi();
            // This restores points, stops and the stored route line. buildRoute then gets a fresh
            // route and fare estimate.
            restoreTripGeometry(t);
            if (pickup != null && dropoff != null) buildRoute();
            sheetTitle.setText("كرر رحلتك");
            requestBtn.setVisibility(View.VISIBLE);
            requestBtn.setText("ابحث عن سائق");
            status("تم تحميل الرحلة السابقة · راجع السعر ثم اطلب");
        } catch (Exception e) {
            pendingRebookJson = "";
            status("تعذر تحميل الرحلة السابقة");
        }
    }



    /**
     * Demo sessions use the demo rider id; other sessions use the logged-in user id.
     */
    private String riderId() { return session.demo()? session.riderId() : session.userId(); }


    /**
     * Either fine or coarse permission is enough. Without both, it asks for them and returns;
     * onRequestPermissionsResult calls back here once one is granted.
     */
    private void locateMe() {
        // High-precision locate: ask both GPS and network, take the best fresh fix,
        // and keep refining for a short time before settling on the pickup.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},REQ_LOCATION);
            return;
        }

        LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
        // Any previous locate listener is removed, so only one locate session updates the pickup
        // at a time.
        stopPickupLocationUpdates(lm);
        locateStartedAt = System.currentTimeMillis();

        // settingText is raised around the placeholder text so the field change is known to be
        // programmatic.
        settingText = true;
        pickupInput.setText("جارٍ تحديد موقعك من GPS…", false);
        settingText = false;
        status("جارٍ تحديد موقعك بدقة…");

        try {
            Location best = betterLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER), lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            // A cached fix under two minutes old is shown straight away as a provisional pickup
            // while fresh fixes arrive.
            if (best != null && System.currentTimeMillis() - best.getTime() < 120000) applyPickupLocation(best, false);
        } catch (Exception ignored) {}

        pickupLocationListener = loc -> {
            if (loc == null) return;
            // A fix replaces the current one when there is none yet, when it is more accurate, or
            // when it is more than 5 s newer.
            boolean betterThanCurrent = currentLocation == null || (loc.hasAccuracy() && (!currentLocation.hasAccuracy() || loc.getAccuracy() < currentLocation.getAccuracy())) || loc.getTime() > currentLocation.getTime() + 5000;
            if (betterThanCurrent) applyPickupLocation(loc, false);
            // The session ends at 25 m accuracy or after 12 s. Example: a 40 m fix at 3 s is shown
            // provisionally; an 18 m fix at 6 s is applied as final and updates stop.
            boolean accurateEnough = loc.hasAccuracy() && loc.getAccuracy() <= 25f;
            boolean timedOut = System.currentTimeMillis() - locateStartedAt >= 12000;
            if (accurateEnough || timedOut) {
                applyPickupLocation(loc, true);
                stopPickupLocationUpdates(lm);
            }
        };

        // GPS and network share one listener, so whichever answers first can refine the pickup.
        boolean active = false;
        try { if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 700, 0, pickupLocationListener, Looper.getMainLooper()); active = true; } } catch (Exception ignored) {}
        try { if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, pickupLocationListener, Looper.getMainLooper()); active = true; } } catch (Exception ignored) {}

        // With neither provider enabled nothing will ever arrive, so the rider is asked to turn on
        // location instead.
        if (!active) {
            status("فعّل GPS عشان نحدد مكانك بالظبط");
            settingText = true; pickupInput.setText("فعّل GPS لتحديد موقعك", false); settingText = false;
            return;
        }

        // Fallback for when no callback arrives after the 12 s mark: at 13 s, if this call's
        // listener is still registered, the best fix so far becomes final; otherwise the rider is
        // told to retry. A later locate has its own listener and fallback.
        LocationListener listener = pickupLocationListener;
        handler.postDelayed(() -> {
            if (pickupLocationListener == listener) {
                stopPickupLocationUpdates(lm);
                if (currentLocation != null) applyPickupLocation(currentLocation, true);
                else status("تعذر تحديد الموقع؛ اضغط زر الموقع وحاول تاني");
            }
        }, 13000);
    }


    // Prefers the clearly more accurate fix; otherwise the newer one.
    private Location betterLocation(Location a, Location b) {
        // Either argument may be null; the other is returned.
        if (a == null) return b;
        if (b == null) return a;
        // A difference over 10 m counts as clearly more accurate. Example: 8 m against 30 m picks
        // the 8 m fix; 12 m against 20 m falls through to the newer one.
        if (a.hasAccuracy() && b.hasAccuracy() && Math.abs(a.getAccuracy() - b.getAccuracy()) > 10) return a.getAccuracy() < b.getAccuracy() ? a : b;
        return a.getTime() >= b.getTime() ? a : b;
    }


    /**
     * Makes a fix the pickup and current location, then starts reverse geocoding, label loading
     * and a presence report. The closing message is shown only when finalAccuracy is true.
     */
    private void applyPickupLocation(Location loc, boolean finalAccuracy) {
        if (loc == null) return;
        currentLocation = loc;
        GeoPoint p = new GeoPoint(loc.getLatitude(), loc.getLongitude());
        // Accuracy is rounded to whole metres with a minimum of 1, so 0.4 m is shown as 1 m.
        String precision = loc.hasAccuracy() ? ("موقعي الحالي • دقة " + Math.max(1, Math.round(loc.getAccuracy())) + " م") : "موقعي الحالي";
        setPickup(p, precision);
        reverseGeocode(true, p);
        map.getController().animateTo(p);
        // The zoom is reset to 18.2 on every applied fix, provisional ones included.
        map.getController().setZoom(18.2);
        maybeLoadLocalLabels(loc);
        // Presence sending has its own 30 s throttle, so frequent fixes cause few requests.
        updateRiderPresence(loc);
        if (mapHintText != null && !easyModeEnabled) {
            mapHintText.setVisibility(View.VISIBLE);
            mapHintText.setText("اضغط على الخريطة لتحديد وجهتك");
        }
        if (finalAccuracy) {
            if (easyModeEnabled) {
                easyStatus("تم تحديد مكانك. قول رايح فين");
                speakEasy("تمام، عرفنا مكانك. قول رايح فين.");
            } else {
                status("تم تحديد موقعك من GPS • اختار وجهتك من الخريطة");
            }
        }
    }


    /**
     * Reports the rider's location so the server can count nearby drivers. Nothing is sent during
     * a trip or when the dispatch flag is off.
     */
    private void updateRiderPresence(Location loc) {
        if (loc == null || !activeTripId.isEmpty() || !AppRemoteConfig.bool(this, "dispatch", "rider_presence_enabled", true)) return;
        long now = System.currentTimeMillis();
        if (now - lastRiderPresenceSentAt < 30000) return;
        // The timestamp is set before the request, so a failed report still waits 30 s before the
        // next attempt.
        lastRiderPresenceSentAt = now;
        try {
            JSONObject body = new JSONObject()
                .put("lat", loc.getLatitude())
                .put("lng", loc.getLongitude());
            if (session.demo()) body.put("rider_user_id", riderId());
            api.post("/api/v1/rider-presence", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    int count = data.optInt("nearby_online_drivers", 0);
                    long t = System.currentTimeMillis();
                    // The nearby-driver announcement is made at most once every five minutes, and
                    // only in easy mode with no trip.
                    if (count > 0 && easyModeEnabled && activeTripId.isEmpty() && t - lastDriverNearbyVoiceAt > 300000) {
                        lastDriverNearbyVoiceAt = t;
                        easyStatus("في توك توك قريب متاح دلوقتي");
                        speakEasy("في توك توك قريب منك متاح دلوقتي. لو محتاج مشوار قول رايح فين.");
                    }
                }
                @Override public void fail(String m, int c) {}
            });
        } catch (Exception ignored) {}
    }


    /**
     * Debounces map movement: each scroll or zoom cancels the pending reload and waits another 450
     * ms, then loads labels around the map's center.
     */
    private void scheduleLocalLabelReload() {
        if (map == null || !AppRemoteConfig.bool(this, "map", "local_labels", true)) return;
        if (labelReloadTask != null) handler.removeCallbacks(labelReloadTask);
        labelReloadTask = () -> {
            IGeoPoint c = map.getMapCenter();
            if (c == null) return;
            Location center = new Location("map-center");
            center.setLatitude(c.getLatitude());
            center.setLongitude(c.getLongitude());
            maybeLoadLocalLabels(center);
        };
        handler.postDelayed(labelReloadTask, 450);
    }


    /**
     * Loads labels, local roads and tile prefetch around a location. The skip check below keeps
     * small moves from causing repeated requests.
     */
    private void maybeLoadLocalLabels(Location loc) {
        if (loc == null || map == null || !AppRemoteConfig.bool(this, "map", "local_labels", true)) return;
        long now = System.currentTimeMillis();
        double zoom = map.getZoomLevelDouble();
        // The smallest move that counts shrinks as the map zooms in: 180 m at zoom 18 or more, 350
        // m from 16, and 700 m below that.
        float minMove = zoom >= 18 ? 180f : (zoom >= 16 ? 350f : 700f);
        // Reloading is skipped only when all three hold: a small move, a zoom change under 0.3,
        // and less than two minutes since the last load. Example: at zoom 17, a 200 m move after
        // one minute is skipped.
        if (lastLabelLocation != null && lastLabelLocation.distanceTo(loc) < minMove && Math.abs(zoom - lastLabelZoom) < 0.3 && now - lastLabelLoadAt < 120000) return;
        // The throttle values are updated before the requests, so a failed load is not retried
        // until a later move passes the check.
        lastLabelLocation = new Location(loc);
        lastLabelZoom = zoom;
        lastLabelLoadAt = now;
        loadLocalRoads(loc, zoom);
        prefetchMapTiles(loc, zoom);
        // The zoom is captured in the URL and in the callback, so the label cap uses the zoom at
        // request time.
        String url = String.format(Locale.US, "/api/v1/map-labels?lat=%.6f&lng=%.6f&zoom=%.1f", loc.getLatitude(), loc.getLongitude(), zoom);
        api.get(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                // Each response replaces the whole label set; old markers are removed first.
                for (Marker old : localLabelMarkers) map.getOverlays().remove(old);
                localLabelMarkers.clear();
                JSONArray labels = data.optJSONArray("labels");
                if (labels == null) return;
                // At most 120, 95 or 70 labels, for zoom 18+, 16+ and below.
                int max = zoom >= 18 ? 120 : (zoom >= 16 ? 95 : 70);
                int count = Math.min(labels.length(), max);
                for (int i = 0; i < count; i++) {
                    JSONObject label = labels.optJSONObject(i);
                    if (label == null) continue;
                    String name = label.optString("name", "").trim();
                    if (name.isEmpty()) continue;
                    Marker m = new Marker(map);
                    m.setPosition(new GeoPoint(label.optDouble("lat"), label.optDouble("lng")));
                    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    m.setIcon(makeLocalLabel(name, label.optString("kind", "place")));
                    m.setTitle(name);
                    m.setPanToView(false);
                    // Inserted at overlay index 0, so labels draw beneath the route and pins added
                    // later.
                    map.getOverlays().add(0, m);
                    localLabelMarkers.add(m);
                }
                map.invalidate();
            }
            @Override public void fail(String m, int c) {}
        });
    }


    private void loadLocalRoads(Location loc, double zoom) {
        if (loc == null || map == null || !AppRemoteConfig.bool(this, "map", "local_roads", true)) return;
        // Below zoom 15, local roads are removed and none are fetched.
        if (zoom < 15.0) {
            for (Polyline old : localRoadLines) map.getOverlays().remove(old);
            localRoadLines.clear();
            map.invalidate();
            return;
        }
        String url = String.format(Locale.US, "/api/v1/map-roads?lat=%.6f&lng=%.6f&zoom=%.1f", loc.getLatitude(), loc.getLongitude(), zoom);
        api.get(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                for (Polyline old : localRoadLines) map.getOverlays().remove(old);
                localRoadLines.clear();
                JSONArray roads = data.optJSONArray("roads");
                if (roads == null) return;
                // Caps by zoom: 520 roads at zoom 19+, 420 at 18+, 320 at 17+, otherwise 220.
                int max = zoom >= 19 ? 520 : (zoom >= 18 ? 420 : (zoom >= 17 ? 320 : 220));
                int count = Math.min(roads.length(), max);
                for (int i = 0; i < count; i++) {
                    JSONObject road = roads.optJSONObject(i);
                    if (road == null) continue;
                    JSONObject geom = road.optJSONObject("geometry");
                    if (geom == null) continue;
                    String kind = road.optString("highway", "");
                    JSONArray coords = geom.optJSONArray("coordinates");
                    if (coords == null) continue;
                    // A MultiLineString holds one coordinate array per line; a LineString is a
                    // single array.
                    if ("MultiLineString".equals(geom.optString("type"))) {
                        for (int p = 0; p < coords.length(); p++) addLocalRoadLine(coords.optJSONArray(p), kind, zoom);
                    } else {
                        addLocalRoadLine(coords, kind, zoom);
                    }
                }
                map.invalidate();
            }
            @Override public void fail(String m, int c) {}
        });
    }


    private void addLocalRoadLine(JSONArray coords, String type, double zoom) {
        if (coords == null || coords.length() < 2) return;

        ArrayList<GeoPoint> points = new ArrayList<>();
        for (int i = 0; i < coords.length(); i++) {
            JSONArray pair = coords.optJSONArray(i);
            if (pair == null || pair.length() < 2) continue;
            // GeoJSON pairs are [longitude, latitude], hence index 1 as latitude. Malformed pairs
            // are skipped; a line left with fewer than two points is dropped.
            points.add(new GeoPoint(pair.optDouble(1), pair.optDouble(0)));
        }
        if (points.size() < 2) return;

        Polyline line = new Polyline();
        line.setPoints(points);
        Paint p = line.getOutlinePaint();
        // Major road classes get a thicker warm stroke, tracks and paths a thin brown one, and all
        // others a grey mid-width one. Each is slightly wider at zoom 18 and above.
        boolean major = "motorway".equals(type) || "trunk".equals(type) || "primary".equals(type)
                || "secondary".equals(type) || "tertiary".equals(type);
        boolean trackPath = "track".equals(type) || "path".equals(type);
        if (major) {
            p.setColor(Color.argb(150, 168, 110, 45));
            p.setStrokeWidth(zoom >= 18 ? 5.2f : 4.2f);
        } else if (trackPath) {
            p.setColor(Color.argb(125, 161, 132, 92));
            p.setStrokeWidth(zoom >= 18 ? 2.8f : 2.2f);
        } else {
            p.setColor(Color.argb(135, 98, 111, 118));
            p.setStrokeWidth(zoom >= 18 ? 3.4f : 2.6f);
        }
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        map.getOverlays().add(0, line);
        localRoadLines.add(line);
    }


    /**
     * Downloads tiles around a location into the cache ahead of use.
     */
    private void prefetchMapTiles(Location loc, double zoom) {
        if (loc == null || mapCacheManager == null) return;
        if (lastPrefetchLocation != null) {
            float moved = lastPrefetchLocation.distanceTo(loc);
            // Skipped for a move under 280 m together with a zoom change under 0.75.
            if (moved < 280 && Math.abs(lastPrefetchZoom - zoom) < 0.75) return;
        }
        // Also skipped when more than one download job is already queued, so queued jobs stay few.
        if (mapCacheManager.getPendingJobs() > 1) return;

        lastPrefetchLocation = new Location(loc);
        lastPrefetchZoom = zoom;
        // The half-width of the box in degrees shrinks as zoom grows. Example: at zoom 17.4 it is
        // 0.0075°, roughly 830 m north to south.
        double latDelta = zoom >= 18 ? 0.0045 : (zoom >= 17 ? 0.0075 : (zoom >= 16 ? 0.012 : 0.020));
        double lonDelta = latDelta;
        BoundingBox box = new BoundingBox(
                loc.getLatitude() + latDelta,
                loc.getLongitude() + lonDelta,
                loc.getLatitude() - latDelta,
                loc.getLongitude() - lonDelta
        );
        // The rounded zoom is clamped to 8..20. From level 17 one more level is fetched, so zoom
        // 17.4 downloads levels 17 and 18.
        int min = (int) Math.max(8, Math.min(20, Math.round(zoom)));
        int max = Math.min(20, min + (min >= 17 ? 1 : 0));
        try {
            mapCacheManager.downloadAreaAsyncNoUI(this, box, min, max, null);
        } catch (Exception ignored) {
        }
    }


    /**
     * Draws the label text into a bitmap so it can serve as a marker icon. The TextView is
     * measured and laid out by hand because it is never attached to a window.
     */
    private BitmapDrawable makeLocalLabel(String text, String kind) {
        TextView label = new TextView(this);
        boolean place = "place".equals(kind);
        // Names longer than 34 characters are cut at 34.
        label.setText(text.length() > 34 ? text.substring(0, 34) : text);
        label.setTextColor(Color.rgb(28, 40, 49));
        label.setTextSize(place ? 12f : 10f);
        label.setTypeface(Typeface.DEFAULT, place ? Typeface.BOLD : Typeface.NORMAL);
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(5), dp(2), dp(5), dp(2));
        GradientDrawable bg = new GradientDrawable();
        if (place) {
            bg.setColor(Color.argb(238, 255, 244, 218));
            bg.setStroke(dp(1), Color.argb(145, 176, 120, 48));
        } else {
            bg.setColor(Color.argb(226, 255, 255, 255));
            bg.setStroke(dp(1), Color.argb(80, 80, 96, 108));
        }
        bg.setCornerRadius(dp(7));
        label.setBackground(bg);
        // UNSPECIFIED lets the view take its natural size, and the bitmap is created at exactly
        // that size.
        label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
        Bitmap bmp = Bitmap.createBitmap(label.getMeasuredWidth(), label.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(bmp));
        return new BitmapDrawable(getResources(), bmp);
    }


    private void stopPickupLocationUpdates(LocationManager lm) {
        if (pickupLocationListener == null) return;
        try { lm.removeUpdates(pickupLocationListener); } catch (Exception ignored) {}
        // Nulling the field matters: the 13 s fallback in locateMe compares against it to tell
        // whether its locate session is still running.
        pickupLocationListener = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result for REQ_LOCATION retries locating once a location permission was granted.
        if (requestCode == REQ_LOCATION) for (int result : grantResults) if (result == PackageManager.PERMISSION_GRANTED) { locateMe(); return; }
    }


    /**
     * Fills the autocomplete dropdown from geocoder results. Only destination searches are biased
     * toward the rider's location.
     */
    private void searchAddress(boolean forPickup, String query) {
        try {
            String path = "/api/v1/geocode?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8.name());
            if (!forPickup && currentLocation != null) {
                path += String.format(Locale.US, "&lat=%.6f&lng=%.6f", currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            api.get(path, new ApiClient.Callback() {
                @Override public void ok(JSONObject o) {
                    JSONArray results = o.optJSONArray("results");
                    ArrayList<String> names = new ArrayList<>();
                    Map<String, GeoPoint> target = forPickup ? pickupSearch : dropoffSearch;
                    // The previous results are dropped, so item clicks resolve only against the
                    // latest search.
                    target.clear();
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.optJSONObject(i);
                            if (item == null) continue;
                            String name = item.optString("name", "");
                            if (name.isEmpty()) continue;
                            names.add(name);
                            // Duplicate names keep the last point in the map but still appear
                            // twice in the list.
                            target.put(name, new GeoPoint(item.optDouble("lat"), item.optDouble("lng")));
                        }
                    }
                    AutoCompleteTextView input = forPickup ? pickupInput : dropoffInput;
                    // A new adapter is set each time; the dropdown opens only when there is
                    // something to show.
                    input.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_dropdown_item_1line, names));
                    if (!names.isEmpty()) input.showDropDown();
                }
                @Override public void fail(String error, int code) { }
            });
        } catch (Exception ignored) { }
    }


    private void reverseGeocode(boolean forPickup, GeoPoint point) {
        String path = String.format(Locale.US, "/api/v1/reverse?lat=%.6f&lng=%.6f", point.getLatitude(), point.getLongitude());
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject o) {
                String name = o.optString("name", forPickup ? "نقطة الانطلاق" : "الوجهة");
                // settingText is raised around the writes so the dropoff watcher does not start a
                // geocode search for text that code filled in.
                settingText = true;
                if (forPickup) {
                    pickupAddress = name;
                    pickupInput.setText("موقعي: " + name + "  •  اضغط للتغيير", false);
                } else {
                    dropoffAddress = name;
                    dropoffInput.setText("الوجهة: " + name, false);
                }
                settingText = false;
            }
            @Override public void fail(String error, int code) { }
        });
    }


    // Moves the pickup to a point the user chose, dropping live location updates and the old route.
    private void applyManualPickup(GeoPoint point) {
        if (point == null) return;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        stopPickupLocationUpdates(lm);
        if (routeLine != null) {
            map.getOverlays().remove(routeLine);
            routeLine = null;
        }
        if (routeHaloLine != null) {
            map.getOverlays().remove(routeHaloLine);
            routeHaloLine = null;
        }
        routeDurationS = 0;
        routeDistanceM = 0;
        setPickup(point, "نقطة البداية المختارة");
        reverseGeocode(true, point);
        map.getController().animateTo(point);
        // The map only zooms in when it is below 17.5, so a closer view is kept.
        if (map.getZoomLevelDouble() < 17.5) map.getController().setZoom(18.0);
        if (mapHintText != null) {
            mapHintText.setVisibility(View.VISIBLE);
            mapHintText.setText(dropoff == null ? "اضغط على الخريطة لتحديد وجهتك" : "تم تغيير البداية");
        }
        status("تم تغيير نقطة البداية يدويًا");
        // With a destination already set, the route is rebuilt from the new pickup; the old line
        // was removed above.
        if (dropoff != null) buildRoute();
    }


    /**
     * Replaces the pickup marker and fields. The marker is draggable, and dropping it moves the
     * pickup the same way a tap in pickup-edit mode does.
     */
    private void setPickup(GeoPoint point, String name) {
        pickup = point;
        pickupAddress = name;
        if (pickupMarker != null) map.getOverlays().remove(pickupMarker);
        pickupMarker = new Marker(map);
        pickupMarker.setPosition(point);
        pickupMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        pickupMarker.setIcon(getDrawable(R.drawable.ic_pickup_pin));
        pickupMarker.setTitle("نقطة البداية");
        // Dragging is handled by the listener below.
        pickupMarker.setDraggable(true);
        pickupMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
            @Override public void onMarkerDragStart(Marker marker) {
                if (mapHintText != null) {
                    mapHintText.setVisibility(View.VISIBLE);
                    mapHintText.setText("اسحب العلامة لمكان البداية الصحيح");
                }
            }
            @Override public void onMarkerDrag(Marker marker) { }
            @Override public void onMarkerDragEnd(Marker marker) {
                // Drag results are ignored while a trip is active, so the pickup cannot change
                // mid-trip; the marker goes back to the stored pickup.
                if (!activeTripId.isEmpty()) { marker.setPosition(pickup); map.invalidate(); return; }
                editingPickup = false;
                applyManualPickup(marker.getPosition());
            }
        });
        map.getOverlays().add(pickupMarker);
        // settingText keeps the programmatic name from looking like typing.
        settingText = true;
        pickupInput.setText(name, false);
        settingText = false;
        map.invalidate();

        // Show drivers near the new pickup.
        loadNearbyDrivers();
    }


    private void loadNearbyDrivers() {
        if (pickup == null || !activeTripId.isEmpty()) return;
        // Asks for drivers within an 8000 m radius of the pickup.
        String path = String.format(Locale.US,
                "/api/v1/nearby-drivers?lat=%.6f&lng=%.6f&radius=8000",
                pickup.getLatitude(), pickup.getLongitude());
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject o) {
                clearNearbyDrivers();
                JSONArray drivers = o.optJSONArray("drivers");
                if (drivers == null) return;
                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject d = drivers.optJSONObject(i);
                    if (d == null) continue;
                    double lat = d.optDouble("lat", 0.0);
                    double lng = d.optDouble("lng", 0.0);
                    // Drivers at the (0,0) sentinel are skipped.
                    if (lat == 0 && lng == 0) continue;
                    Marker m = new Marker(map);
                    m.setPosition(new GeoPoint(lat, lng));
                    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    int dist = d.optInt("distance_m", 0);
                    // Distance in metres is shown in km with one decimal, e.g. 1250 becomes "1.3
                    // km". It is left out at 0.
                    m.setTitle(d.optString("full_name", "سائق قريب")
                            + (dist > 0 ? " · " + String.format(Locale.US, "%.1f كم", dist / 1000.0) : ""));
                    map.getOverlays().add(m);
                    nearbyDriverMarkers.add(m);
                }
                map.invalidate();
            }
            @Override public void fail(String error, int code) { }
        });
    }


    /**
     * Removes every nearby-driver marker from the map and empties the list.
     */
    private void clearNearbyDrivers() {
        for (Marker m : nearbyDriverMarkers) map.getOverlays().remove(m);
        nearbyDriverMarkers.clear();
        map.invalidate();
    }


    /**
     * Replaces the dropoff marker and fields and stores the destination as the easy-mode "last
     * trip". It does not build a route; callers do that.
     */
    private void setDropoff(GeoPoint point, String name) {
        dropoff = point;
        dropoffAddress = name;
        if (dropoffMarker != null) map.getOverlays().remove(dropoffMarker);
        dropoffMarker = new Marker(map);
        dropoffMarker.setPosition(point);
        dropoffMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        dropoffMarker.setIcon(getDrawable(R.drawable.ic_dropoff_pin));
        dropoffMarker.setTitle("الوجهة");
        map.getOverlays().add(dropoffMarker);
        // Raising settingText means the name written here does not start a new geocode search.
        settingText = true;
        dropoffInput.setText(name, false);
        settingText = false;
        // Keep the easy destination field in sync with the main field.
        if (easyDestinationInput != null) easyDestinationInput.setText(name == null ? "" : name);
        rememberEasyDestination(point, name);
        map.invalidate();
    }


    /**
     * Gets a road route from the public OSRM service through pickup, each stop in order, and the
     * dropoff. A failed request or an empty result falls back to straight-line estimates.
     */
    private void buildRoute() {
        if (pickup == null || dropoff == null) return;
        status("جارٍ حساب الطريق…");
        StringBuilder coords = new StringBuilder();
        // OSRM takes "longitude,latitude" pairs joined by semicolons; Locale.US keeps the decimals
        // as dots.
        coords.append(String.format(Locale.US, "%.6f,%.6f", pickup.getLongitude(), pickup.getLatitude()));
        for (GeoPoint stop : stopPoints) {
            coords.append(";").append(String.format(Locale.US, "%.6f,%.6f", stop.getLongitude(), stop.getLatitude()));
        }
        coords.append(";")
                .append(String.format(Locale.US, "%.6f,%.6f", dropoff.getLongitude(), dropoff.getLatitude()));
        String url = "https://router.project-osrm.org/route/v1/driving/" + coords + "?overview=full&geometries=geojson";

        // getAbsolute is used because this is a full external URL rather than a path on the app's
        // server.
        api.getAbsolute(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject o) {
                JSONArray routes = o.optJSONArray("routes");
                if (routes == null || routes.length() == 0) {
                    fallbackRoute();
                    return;
                }
                JSONObject route = routes.optJSONObject(0);
                routeDistanceM = route.optDouble("distance", 0);
                routeDurationS = route.optDouble("duration", 0);
                distanceText.setText(String.format(Locale.US, "%.1f كم", routeDistanceM / 1000.0));
                // Example: 754 s shows as 13 minutes. Anything under a minute shows as 1. The
                // distance line shows 5234 m as "5.2 km".
                durationText.setText(Math.max(1, Math.round(routeDurationS / 60.0)) + " دقيقة");
                drawRoute(route.optJSONObject("geometry"));
                updateFareEstimate();
                sheetTitle.setText("راجع المشوار والسعر");
                // The sheet expands so the rider sees the distance, time and fare together.
                if (bottomSheetBehavior != null) bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                status("المسار جاهز");
            }
            @Override public void fail(String error, int code) { fallbackRoute(); }
        });
    }


    /**
     * Used when the routing service fails. It estimates from straight legs through pickup, stops
     * and dropoff, and draws them as straight lines.
     */
    private void fallbackRoute() {
        ArrayList<GeoPoint> points = new ArrayList<>();
        points.add(pickup);
        points.addAll(stopPoints);
        points.add(dropoff);
        float[] result = new float[1];
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            GeoPoint a = points.get(i - 1);
            GeoPoint b = points.get(i);
            Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
            total += result[0];
        }
        // Straight-line distance is scaled by 1.25 for road detours, and time assumes 28 km/h.
        // Example: 4 km straight gives 5 km, and 5/28 h is about 643 s, shown as 11 minutes.
        routeDistanceM = total * 1.25;
        routeDurationS = (routeDistanceM / 1000.0 / 28.0) * 3600.0;
        distanceText.setText(String.format(Locale.US, "%.1f كم", routeDistanceM / 1000.0));
        durationText.setText(Math.max(1, Math.round(routeDurationS / 60.0)) + " دقيقة");
        drawRoute(null);
        updateFareEstimate();
        sheetTitle.setText("راجع المشوار والسعر");
        if (bottomSheetBehavior != null) bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    private void drawRoute(JSONObject geometry) {
        if (routeLine != null) map.getOverlays().remove(routeLine);
        if (routeHaloLine != null) map.getOverlays().remove(routeHaloLine);

        // هالة بيضاء أعرض تحت خط المسار
        routeHaloLine = new Polyline();
        // The wide white halo goes on the map first, so the narrower route line added after it
        // draws on top.
        routeHaloLine.getOutlinePaint().setColor(Color.WHITE);
        routeHaloLine.getOutlinePaint().setStrokeWidth(18f);
        routeHaloLine.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
        routeHaloLine.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);

        routeLine = new Polyline();
        // تيل داكن
        routeLine.getOutlinePaint().setColor(Color.rgb(13, 84, 96));
        routeLine.getOutlinePaint().setStrokeWidth(10f);
        routeLine.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
        routeLine.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);

        List<GeoPoint> points = new ArrayList<>();
        // Route coordinates are GeoJSON [longitude, latitude] pairs.
        JSONArray coordinates = geometry == null ? null : geometry.optJSONArray("coordinates");
        if (coordinates != null) {
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray point = coordinates.optJSONArray(i);
                if (point != null && point.length() >= 2) {
                    points.add(new GeoPoint(point.optDouble(1), point.optDouble(0)));
                }
            }
        }
        // With no geometry, from the fallback or a bad response, a straight polyline through the
        // known points is drawn instead.
        if (points.isEmpty()) {
            points.add(pickup);
            points.addAll(stopPoints);
            points.add(dropoff);
        }
        routeHaloLine.setPoints(points);
        routeLine.setPoints(points);
        map.getOverlays().add(routeHaloLine);
        map.getOverlays().add(routeLine);
        BoundingBox box = BoundingBox.fromGeoPoints(points);
        // Fits the whole route on screen with a dp(145) pixel border, so the pins clear the sheet
        // and edges.
        map.zoomToBoundingBox(box, true, dp(145));
        map.invalidate();
    }


    /**
     * Steps the fare by 5 in the given direction. It needs a route.
     */
    private void adjustRiderFare(int sign) {
        if (routeDistanceM <= 0) return;
        double current = parseFare();
        // A blank or invalid fare starts the step from the minimum.
        if (current <= 0) current = minimumFareEgp;
        // Example with minimum 20: 22 minus 5 is 17, clamped to 20, a change of 2, so it is
        // applied.
        double next = current + (sign * 5.0);
        // لا يقل السعر عن الحد الأدنى
        if (next < minimumFareEgp) next = minimumFareEgp;
        // At the floor a further minus gives no change, so nothing is spoken or rewritten.
        if (Math.abs(next - current) < 0.01) return;
        applyRiderTotalFare(next, true);
    }


    /**
     * Writes the fare everywhere it is shown. The field written here is the one requestRide and
     * checkPromo read.
     */
    private void applyRiderTotalFare(double total, boolean speak) {
        // Rounds up to a whole pound and never goes below the minimum. Example: 37.2 becomes 38.
        double safe = Math.max(minimumFareEgp, Math.ceil(total));
        if (fareInput != null) fareInput.setText(fmt(safe));
        String price = fmt(safe) + " جنيه";
        if (farePerKmValue != null) farePerKmValue.setText(price);
        if (easyFarePerKmValue != null) easyFarePerKmValue.setText(price);
        if (fareTotalText != null) fareTotalText.setText("");
        if (easyFareTotalText != null) easyFareTotalText.setText("");
        if (fareHint != null) fareHint.setText("");
        if (speak && voiceServiceEnabled()) speakEasy("سعر المشوار بقى " + fmt(safe) + " جنيه.");
        // An applied promo is checked again so the discount shown follows the new fare.
        if (!promoCode.isEmpty()) checkPromo();
    }


    /**
     * Asks the server for a fare for this service and the rounded route distance, with endpoint
     * coordinates when both are known.
     */
    private void updateFareEstimate() {
        if (routeDistanceM <= 0) return;
        // The distance is sent as whole metres.
        String path = "/api/v1/fare-estimate?service=" + serviceKind + "&distance_m=" + Math.round(routeDistanceM);
        if (pickup != null && dropoff != null) {
            path += String.format(Locale.US, "&pickup_lat=%.6f&pickup_lng=%.6f&dropoff_lat=%.6f&dropoff_lng=%.6f",
                pickup.getLatitude(), pickup.getLongitude(), dropoff.getLatitude(), dropoff.getLongitude());
        }
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject response) {
                double suggested = response.optDouble("suggested_fare_egp", 0);
                // الحد الأدنى من الـ API، وإلا السعر المقترح
                minimumFareEgp = Math.max(0, response.optDouble("minimum_fare_egp", suggested));
                // The larger of the minimum and the suggestion is applied without speaking it.
                // Example: suggested 45.3 with minimum 30 gives 46.
                applyRiderTotalFare(Math.max(minimumFareEgp, suggested), false);
                // The request button is enabled in both outcomes, so a failed estimate does not
                // block requesting with a typed fare.
                requestBtn.setEnabled(true);
                if (easyModeEnabled && suggested > 0) {
                    easyStatus("المشوار جاهز. راجع السعر وبعدين اضغط اطلب توك توك");
                    speakEasy("المشوار جاهز. راجع السعر وبعدين اضغط اطلب توك توك.");
                }
            }
            @Override public void fail(String code, int httpStatus) {
                requestBtn.setEnabled(true);
            }
        });
    }


    private void checkPromo() {
        // Locale.ROOT keeps uppercasing the same on every device locale.
        String code = promoInput.getText().toString().trim().toUpperCase(Locale.ROOT);
        double currentFare = parseFare();
        if (code.isEmpty()) {
            promoCode = "";
            promoStatus.setText("");
            return;
        }
        // Validation needs a positive fare because the server works out the discount from it.
        if (currentFare <= 0) {
            promoStatus.setText("اكتب سعر صحيح أولًا");
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("code", code).put("fare_egp", currentFare);
        } catch (Exception ignored) {}
        api.post("/api/v1/promos/check", payload, new ApiClient.Callback() {
            @Override public void ok(JSONObject response) {
                // The server's normalised code is stored and written back to the field; it is what
                // requestRide sends.
                promoCode = response.optString("code", "");
                promoInput.setText(promoCode);
                promoStatus.setText("خصم " + fmt(response.optDouble("discount_egp")) + " ج · هتدفع تقريبًا " + fmt(response.optDouble("final_fare_egp")) + " ج");
            }
            @Override public void fail(String code, int httpStatus) {
                // A failed check clears the code, so requestRide leaves promo_code out.
                promoCode = "";
                promoStatus.setText("الكود غير صالح أو منتهي");
            }
        });
    }


    /**
     * Changes the offered fare on a trip still searching for a driver. The button stays disabled
     * while the request is in flight.
     */
    private void updateSearchingFare() {
        if (activeTripId.isEmpty()) return;
        double fare = parseFare();
        if (fare <= 0) {
            status("اكتب سعر صحيح");
            return;
        }
        try {
            JSONObject payload = new JSONObject()
                .put("rider_user_id", riderId())
                .put("fare_egp", fare);
            updateFareBtn.setEnabled(false);
            api.patch("/api/v1/trips/" + activeTripId + "/fare", payload, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) {
                    updateFareBtn.setEnabled(true);
                    status("تم تحديث السعر للسائقين");
                    if (response.has("final_fare_egp")) {
                        promoStatus.setText("بعد الخصم: " + fmt(response.optDouble("final_fare_egp")) + " ج");
                    }
                    // The trip is refreshed after success and after failure, so the screen shows
                    // the server's fare either way.
                    refreshTrip();
                }
                @Override public void fail(String code, int httpStatus) {
                    updateFareBtn.setEnabled(true);
                    status("تعذر تحديث السعر الآن");
                    refreshTrip();
                }
            });
        } catch (Exception ignored) {}
    }


    /**
     * Returns an error message when required details are missing, or an empty string when they are
     * fine. Only courier and freight kinds have rules.
     */
    private String validateServiceDetails() {
        JSONObject details = currentServiceDetails();
        if (SVC_COURIER.equals(serviceKind)) {
            String recipientName = details.optString("recipient_name", "").trim();
            // Spaces, parentheses and hyphens are removed before matching, so "+20 (10) 1234-5678"
            // becomes "+2010 1234 5678" without spaces and passes.
            String recipientPhone = details.optString("recipient_phone", "").replaceAll("[\\s()-]", "");
            if (recipientName.isEmpty()) return "اكتب اسم المستلم من بيانات التوصيل";
            // After the plus sign the number needs 8 to 15 digits, and the first cannot be zero.
            if (!recipientPhone.matches("^\\+[1-9][0-9]{7,14}$")) {
                return "اكتب رقم المستلم بالصيغة الدولية مثل +2010...";
            }
        }
        if (SVC_FREIGHT.equals(serviceKind) && details.optString("cargo_type", "").trim().isEmpty()) {
            return "اكتب نوع الحمولة من تفاصيل الشحن";
        }
        return "";
    }


    /**
     * Checks run in order: no active trip, both points and a route, a positive fare, a rider id,
     * valid service details. Only then is the payload built and sent.
     */
    private void requestRide() {
        if (!activeTripId.isEmpty()) {
            status("عندك رحلة نشطة بالفعل");
            return;
        }
        if (pickup == null || dropoff == null || routeDistanceM <= 0) {
            status("حدد الانطلاق والوجهة أولًا");
            return;
        }
        double fare = parseFare();
        if (fare <= 0) {
            status("اكتب سعر صحيح");
            return;
        }
        String rider = riderId();
        if (rider.isEmpty()) {
            status("سجّل الدخول أولًا");
            return;
        }
        String detailsError = validateServiceDetails();
        if (!detailsError.isEmpty()) {
            status(detailsError);
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("rider_user_id", rider);
            payload.put("service_kind", serviceKind);
            // Ride classes only apply to city trips; every other kind is sent as economy.
            payload.put("ride_class", SVC_CITY.equals(serviceKind) ? rideClass : "economy");
            payload.put("payment_method", paymentMethod);
            payload.put("service_details", currentServiceDetails());
            payload.put("rider_offer_egp", fare);
            payload.put("route_distance_m", Math.round(routeDistanceM));
            payload.put("route_duration_s", Math.round(routeDurationS));
            JSONArray stopsPayload = new JSONArray();
            for (int i = 0; i < stopPoints.size(); i++) {
                GeoPoint p = stopPoints.get(i);
                // A stop without an address falls back to its numbered name.
                String addr = i < stopAddresses.size() ? stopAddresses.get(i) : ("محطة " + (i + 1));
                stopsPayload.put(new JSONObject()
                    .put("lat", p.getLatitude())
                    .put("lng", p.getLongitude())
                    .put("address", addr));
            }
            payload.put("stops", stopsPayload);
            payload.put("passenger_count", passengerCount);
            payload.put("rider_note", riderNoteInput.getText().toString().trim());
            // scheduled_for is included only for a scheduled trip, and promo_code only after a
            // successful promo check.
            String scheduledFor = scheduledIso();
            if (!scheduledFor.isEmpty()) payload.put("scheduled_for", scheduledFor);
            if (!promoCode.isEmpty()) payload.put("promo_code", promoCode);
            payload.put("pickup", new JSONObject()
                .put("lat", pickup.getLatitude())
                .put("lng", pickup.getLongitude())
                .put("address", pickupAddress));
            payload.put("dropoff", new JSONObject()
                .put("lat", dropoff.getLatitude())
                .put("lng", dropoff.getLongitude())
                .put("address", dropoffAddress));
            // The button is disabled during the post to block duplicate requests. Both callbacks
            // enable it again.
            requestBtn.setEnabled(false);
            status("بنبحث عن سائقين قريبين…");
            api.post("/api/v1/trips", payload, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) {
                    activeTripId = response.optString("id", "");
                    updateRiderBannerVisibility();
                    if (realtime != null) realtime.joinTrip(activeTripId);
                    clearNearbyDrivers();
                    requestBtn.setEnabled(true);
                    sheetTitle.setText("اختار السائق");
                    status("تم إرسال الطلب · استنى العروض");
                    refreshTrip();
                }
                @Override public void fail(String code, int httpStatus) {
                    requestBtn.setEnabled(true);
                    // The server already has a trip for this rider, so that trip is loaded instead
                    // of reporting an error.
                    if ("active_trip_exists".equals(code)) {
                        restoreActiveTrip();
                    } else if ("payment_gateway_not_configured".equals(code)) {
                        status("الدفع بالبطاقة غير متاح حاليًا");
                    } else if ("invalid_service_details".equals(code)) {
                        status("راجع تفاصيل الخدمة المطلوبة");
                    } else if ("invalid_schedule".equals(code)) {
                        status("اختار موعدًا من 5 دقائق إلى 30 يومًا من الآن");
                    } else if ("fare_below_minimum".equals(code)) {
                        status("السعر أقل من الحد الأدنى للمشوار");
                    } else {
                        status("تعذر إنشاء الرحلة");
                    }
                }
            });
        } catch (Exception ignored) {
            status("تعذر تجهيز الرحلة");
        }
    }


    /**
     * Fetches the trip and its offers and passes them to renderTrip. Other failures leave the
     * state for the next poll to retry.
     */
    private void refreshTrip() {
        if (activeTripId.isEmpty()) return;
        api.get("/api/v1/trips/" + activeTripId, new ApiClient.Callback() {
            @Override public void ok(JSONObject response) {
                JSONObject trip = response.optJSONObject("trip");
                JSONArray offers = response.optJSONArray("offers");
                if (trip != null) renderTrip(trip, offers == null ? new JSONArray() : offers);
            }
            @Override public void fail(String code, int httpStatus) {
                // A 404 means the trip no longer exists, so it is dropped locally and polling goes
                // back to presence updates.
                if (httpStatus == 404) {
                    activeTripId = "";
                    offerAdapter.setItems(new ArrayList<>());
                    updateRiderBannerVisibility();
                }
            }
        });
    }


    private void renderTrip(JSONObject trip, JSONArray offers) {
        String state = trip.optString("state", "");
        // The server's service kind, ride class and payment method replace the local ones, keeping
        // each current value when a field is missing.
        serviceKind = trip.optString("service_kind", serviceKind);
        rideClass = trip.optString("ride_class", rideClass);
        paymentMethod = trip.optString("payment_method", paymentMethod);
        JSONObject details = trip.optJSONObject("service_details");
        if (details != null) serviceDetailsByKind.put(serviceKind, details);
        styleServiceButtons(); styleClassButtons(); updateServiceDetailsUi(); updatePaymentUi();
        updateFareBtn.setVisibility("searching".equals(state) ? View.VISIBLE : View.GONE);
        // While the rider is editing the fare field, polling does not overwrite the text.
        if (!fareInput.hasFocus()) {
            double offer = trip.optDouble("rider_offer_egp", 0);
            if (offer > 0) fareInput.setText(fmt(offer));
        }
        List<JSONObject> pendingOffers = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.optJSONObject(i);
            // An offer with no state counts as pending.
            if (offer != null && "pending".equals(offer.optString("state", "pending"))) pendingOffers.add(offer);
        }
        offerAdapter.setItems(pendingOffers);
        restoreTripGeometry(trip);
        // Ride details are rendered before the switch below may clear activeTripId, so
        // loadMessages still has the trip id.
        renderActiveRideDetails(trip, state);
        switch (state) {
            case "searching":
                sheetTitle.setText(pendingOffers.isEmpty() ? "جاري الاتصال بالسائقين" : "اختار السائق");
                status(pendingOffers.isEmpty() ? "جاري الاتصال بالسائقين القريبين… بنوسع البحث تلقائيًا" : "وصلك رد من " + pendingOffers.size() + (pendingOffers.size() == 1 ? " سائق" : " سواقين"));
                requestBtn.setVisibility(View.GONE); break;
            case "driver_selected":
                sheetTitle.setText("السائق جاي لك"); status("تم اختيار السائق · في انتظار التحرك"); offerAdapter.setItems(new ArrayList<>()); requestBtn.setVisibility(View.GONE); break;
            case "driver_arriving":
                sheetTitle.setText("السائق في الطريق"); status("تابع وصول السائق على الخريطة"); break;
            case "driver_arrived":
                sheetTitle.setText("السائق وصل"); status("السائق عند نقطة الانطلاق"); break;
            case "in_progress":
                sheetTitle.setText("الرحلة جارية"); status("نتمنى لك رحلة آمنة"); break;
            case "completed":
                // ratingTripId is captured before activeTripId is cleared, so sendRating can still
                // target the finished trip.
                sheetTitle.setText("وصلت بالسلامة"); status("اكتملت الرحلة"); ratingTripId = trip.optString("id", activeTripId); activeTripId = ""; requestBtn.setVisibility(View.VISIBLE); requestBtn.setText("اطلب رحلة جديدة"); break;
            case "cancelled":
            case "expired":
                sheetTitle.setText("رايح فين؟"); status("انتهى الطلب"); activeTripId = ""; activeRideCard.setVisibility(View.GONE); ratingPanel.setVisibility(View.GONE); requestBtn.setVisibility(View.VISIBLE); break;
        }
        updateRiderBannerVisibility();
        renderEasyTrip(trip, state, pendingOffers);
        // Payable prefers rider_payable_egp, then agreed_fare_egp, then the rider's offer,
        // skipping fields that are JSON null.
        double payable = trip.has("rider_payable_egp") && !trip.isNull("rider_payable_egp") ? trip.optDouble("rider_payable_egp") : trip.has("agreed_fare_egp") && !trip.isNull("agreed_fare_egp") ? trip.optDouble("agreed_fare_egp") : trip.optDouble("rider_offer_egp");
        if (!"searching".equals(state)) fareHint.setText("السعر الحالي: " + fmt(payable) + " ج");
    }


    /**
     * Copies endpoints, stops and route figures from trip data into local state.
     */
    private void restoreTripGeometry(JSONObject trip) {
        if (trip == null) return;
        double pickupLat = trip.optDouble("pickup_lat", 0), pickupLng = trip.optDouble("pickup_lng", 0),
                dropoffLat = trip.optDouble("dropoff_lat", 0), dropoffLng = trip.optDouble("dropoff_lng", 0);
        // Trips with either endpoint at (0,0) are left as they are.
        if ((pickupLat == 0 && pickupLng == 0) || (dropoffLat == 0 && dropoffLng == 0)) return;
        // Endpoints are only set when one is missing, so points already placed on screen are kept.
        if (pickup == null || dropoff == null) {
            setPickup(new GeoPoint(pickupLat, pickupLng), trip.optString("pickup_address", "نقطة الانطلاق"));
            setDropoff(new GeoPoint(dropoffLat, dropoffLng), trip.optString("dropoff_address", "الوجهة"));
        }
        JSONArray stops = trip.optJSONArray("stops");
        if (stops != null && stopPoints.isEmpty()) {
            // Stops are loaded only when none exist, and at most four here whatever max_stops
            // says. (0,0) stops are skipped.
            for (int i = 0; i < stops.length() && i < 4; i++) {
                JSONObject s = stops.optJSONObject(i);
                if (s == null) continue;
                double lat = s.optDouble("lat", 0), lng = s.optDouble("lng", 0);
                if (lat == 0 && lng == 0) continue;
                GeoPoint point = new GeoPoint(lat, lng); String address = s.optString("address", "محطة " + (i + 1));
                stopPoints.add(point); stopAddresses.add(address);
                Marker marker = new Marker(map); marker.setPosition(point); marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); marker.setTitle(address);
                map.getOverlays().add(marker); stopMarkers.add(marker);
            }
            updateStopsSummary();
        }
        // Route figures fall back to the current values when the trip lacks them.
        routeDistanceM = trip.optDouble("route_distance_m", routeDistanceM);
        routeDurationS = trip.optDouble("route_duration_s", routeDurationS);
        if (routeDistanceM > 0) distanceText.setText(String.format(Locale.US, "%.1f كم", routeDistanceM / 1000));
        if (routeDurationS > 0) durationText.setText(Math.max(1, Math.round(routeDurationS / 60.0)) + " دقيقة");
        // A route is drawn only when no line exists, so the frequent polls do not request a route
        // each time.
        if (routeLine == null) drawStoredTripRoute();
    }


    /**
     * Same routing request as buildRoute, but it only draws the line and leaves distance and fare
     * alone.
     */
    private void drawStoredTripRoute() {
        if (pickup == null || dropoff == null) return;
        StringBuilder coords = new StringBuilder(String.format(Locale.US, "%.6f,%.6f", pickup.getLongitude(), pickup.getLatitude()));
        for (GeoPoint stop : stopPoints) coords.append(";").append(String.format(Locale.US, "%.6f,%.6f", stop.getLongitude(), stop.getLatitude()));
        coords.append(";").append(String.format(Locale.US, "%.6f,%.6f", dropoff.getLongitude(), dropoff.getLatitude()));
        String url = "https://router.project-osrm.org/route/v1/driving/" + coords + "?overview=full&geometries=geojson";
        api.getAbsolute(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject object) {
                JSONArray routes = object.optJSONArray("routes");
                JSONObject first = routes != null && routes.length() > 0 ? routes.optJSONObject(0) : null;
                drawRoute(first != null ? first.optJSONObject("geometry") : null);
            }
            @Override public void fail(String error, int code) { drawRoute(null); }
        });
    }


    /**
     * Fills the driver card. It is hidden while searching or before a driver is assigned.
     */
    private void renderActiveRideDetails(JSONObject trip, String state) {
        String driverId = trip.optString("driver_user_id", "");
        if (driverId.isEmpty() || "searching".equals(state)) {
            activeRideCard.setVisibility(View.GONE); return;
        }
        activeRideCard.setVisibility(View.VISIBLE);
        activeDriverAvatar.setImageResource(R.drawable.ic_person); activeDriverAvatar.setPadding(dp(7), dp(7), dp(7), dp(7));
        // The tag records which driver the photo request belongs to; the callback compares against
        // it.
        activeDriverAvatar.setTag(driverId);
        api.getBitmap("/api/v1/drivers/" + driverId + "/profile-photo", new ApiClient.BitmapCallback() {
            @Override public void ok(Bitmap bitmap) {
                // Ignore photos that arrive after the shown driver changed
                if (driverId.equals(String.valueOf(activeDriverAvatar.getTag()))) {
                    activeDriverAvatar.setPadding(0, 0, 0, 0); activeDriverAvatar.setImageBitmap(bitmap);
                }
            }
            @Override public void fail() {}
        });
        activeDriverName.setText(trip.optString("driver_name", "سائق توك توك"));
        activeDriverPhone = trip.optString("driver_phone", "");
        callDriverBtn.setVisibility(activeDriverPhone.isEmpty() ? View.GONE : View.VISIBLE);
        // The rating is shown with one decimal, e.g. "★ 4.8 · 120" followed by the word for trips.
        activeDriverMeta.setText("★ " + String.format(Locale.US, "%.1f", trip.optDouble("driver_rating", 0)) + " · " + trip.optInt("driver_completed_trips", 0) + " رحلة");
        // Same payable order as renderTrip: rider payable, then agreed fare, then the rider's
        // offer.
        double payable = trip.has("rider_payable_egp") && !trip.isNull("rider_payable_egp") ? trip.optDouble("rider_payable_egp") : trip.optDouble(trip.has("agreed_fare_egp") && !trip.isNull("agreed_fare_egp") ? "agreed_fare_egp" : "rider_offer_egp");
        activePayable.setText(fmt(payable) + " ج");
        renderWaitTimer(trip, state);
        if (!trip.isNull("driver_lat") && !trip.isNull("driver_lng")) {
            double lat = trip.optDouble("driver_lat"), lng = trip.optDouble("driver_lng");
            if (lat != 0 || lng != 0) {
                GeoPoint point = new GeoPoint(lat, lng);
                if (driverMarker == null) {
                    driverMarker = new Marker(map); driverMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER); driverMarker.setTitle("السائق"); map.getOverlays().add(driverMarker);
                }
                driverMarker.setPosition(point); map.invalidate();
            }
        }
        if ("completed".equals(state) && AppRemoteConfig.bool(this, "rider", "show_rating", true)) ratingPanel.setVisibility(View.VISIBLE);
        else ratingPanel.setVisibility(View.GONE);
        // Runs on every render, so the regular trip refresh also refreshes the chat preview.
        loadMessages();
    }


    /**
     * Shows the free-waiting countdown only after the driver has arrived and arrived_at parses.
     */
    private void renderWaitTimer(JSONObject trip, String state) {
        if (!"driver_arrived".equals(state) || trip.isNull("arrived_at")) { waitTimerText.setVisibility(View.GONE); return; }
        long started = parseServerTime(trip.optString("arrived_at", ""));
        if (started <= 0) { waitTimerText.setVisibility(View.GONE); return; }
        long elapsed = Math.max(0, (System.currentTimeMillis() - started) / 1000);
        long freeSeconds = Math.max(0, AppRemoteConfig.integer(this, "rider", "free_wait_minutes", 5)) * 60L;
        // Positive while free waiting time remains, negative once it has run out
        long displaySeconds = freeSeconds - elapsed;
        // Example with the default 5 free minutes: after 200 s the display is 100 s and reads
        // "01:40" as time left. After 420 s it is -120, shown as "02:00" past the free period.
        long absSeconds = Math.abs(displaySeconds);
        String clock = String.format(Locale.US, "%02d:%02d", absSeconds / 60, absSeconds % 60);
        waitTimerText.setVisibility(View.VISIBLE);
        if (displaySeconds >= 0) waitTimerText.setText("السائق وصل · انتظار مجاني " + clock);
        else waitTimerText.setText("انتهى الانتظار المجاني منذ " + clock);
    }


    private long parseServerTime(String value) {
        if (value == null || value.isEmpty()) return 0;
        // The patterns are tried in order: with and without milliseconds, with X accepting "Z" or
        // ±hh[mm] and XXX accepting ±hh:mm.
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
        for (String pattern : formats) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
                // UTC is the parser's zone, but an offset in the text still decides the resulting
                // instant.
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsed = parser.parse(value);
                if (parsed != null) return parsed.getTime();
            } catch (Exception ignored) {}
        }
        // 0 means unparseable, and renderWaitTimer then hides the timer.
        return 0;
    }


    /**
     * Declines one offer. The trip is refreshed after either outcome, so the list drops offers
     * that are gone.
     */
    private void rejectOffer(JSONObject offer) {
        if (activeTripId.isEmpty()) return;
        String id = offer.optString("id", "");
        if (id.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("rider_user_id", riderId());
            api.post("/api/v1/offers/" + id + "/reject", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject object) { status("تم تخطي العرض"); refreshTrip(); }
                @Override public void fail(String error, int code) { status("العرض لم يعد متاحًا"); refreshTrip(); }
            });
        } catch (Exception ignored) {}
    }


    private void acceptOffer(JSONObject offer) {
        if (activeTripId.isEmpty()) return;
        String id = offer.optString("id", "");
        if (id.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("rider_user_id", riderId());
            api.post("/api/v1/offers/" + id + "/accept", body, new ApiClient.Callback() {
                // Payment options are reloaded after acceptance, so the shown balance and method
                // follow the server.
                @Override public void ok(JSONObject object) { status("تم اختيار السائق"); loadPaymentOptions(); refreshTrip(); }
                @Override public void fail(String error, int code) {
                    if ("insufficient_wallet_balance".equals(error)) { status("رصيد المحفظة غير كافٍ لقبول العرض"); loadPaymentOptions(); }
                    else if ("payment_gateway_not_configured".equals(error)) status("الدفع بالبطاقة غير متاح حاليًا");
                    else status("العرض لم يعد متاحًا");
                }
            });
        } catch (Exception ignored) {}
    }


    /**
     * Demo sessions identify the rider in the body; other sessions send an empty object here.
     */
    private JSONObject userBody() {
        JSONObject body = new JSONObject();
        try { if (session.demo()) body.put("user_id", riderId()); } catch (Exception ignored) {}
        return body;
    }


    private void dialPhone(String phone) {
        if (phone == null || phone.trim().isEmpty()) return;
        // ACTION_DIAL opens the dialer with the number filled in without placing the call.
        // Uri.encode escapes "+" and spaces.
        try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim())))); }
        catch (Exception e) { status("تعذر فتح الاتصال"); }
    }


    private void shareTrip() {
        if (activeTripId.isEmpty()) return;
        JSONObject body = userBody();
        api.post("/api/v1/trips/" + activeTripId + "/share", body, new ApiClient.Callback() {
            @Override public void ok(JSONObject object) {
                String url = object.optString("url", ""); if (url.isEmpty()) return;
                // A relative share path is made absolute with the API base URL before it is
                // shared.
                if (url.startsWith("/")) url = api.baseUrl() + url;
                Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "تابع رحلتي على تطبيق توك توك: " + url);
                startActivity(Intent.createChooser(intent, "مشاركة الرحلة"));
            }
            @Override public void fail(String error, int code) { status("تعذر إنشاء رابط المشاركة"); }
        });
    }


    private void sendSos() {
        if (activeTripId.isEmpty()) return;
        JSONObject body = userBody();
        try {
            // The rider's last fix is attached only when one is known.
            if (currentLocation != null) {
                body.put("lat", currentLocation.getLatitude());
                body.put("lng", currentLocation.getLongitude());
            }
            body.put("details", new JSONObject().put("source", "android_native"));
        } catch (Exception ignored) {}
        api.post("/api/v1/trips/" + activeTripId + "/sos", body, new ApiClient.Callback() {
            @Override
            public void ok(JSONObject response) {
                status("تم إرسال تنبيه SOS للإدارة");
                Toast.makeText(MainActivity.this, "تم إرسال تنبيه الطوارئ", Toast.LENGTH_LONG).show();
            }

            @Override
            public void fail(String error, int code) {
                status("تعذر إرسال SOS");
            }
        });
    }


    /**
     * Asks for a reason, then sends the chosen text through performCancelRide.
     */
    private void cancelRide() {
        if (activeTripId.isEmpty()) return;
        String[] reasons = new String[]{"السائق بعيد أو اتأخر", "غيرت رأيي", "السعر غير مناسب", "العنوان أو الوجهة غير صحيحة", "سبب آخر"};
        new AlertDialog.Builder(this)
                .setTitle("سبب إلغاء الرحلة")
                .setItems(reasons, (dialog, which) -> performCancelRide(reasons[which]))
                .setNegativeButton("رجوع", null)
                .show();
    }


    /**
     * Cancels the active trip on the server and resets the full form, and easy mode when it is on,
     * to planning.
     */
    private void performCancelRide(String reason) {
        if (activeTripId.isEmpty()) return;
        JSONObject body = userBody();
        try { body.put("reason", reason); } catch (Exception ignored) {}
        api.post("/api/v1/trips/" + activeTripId + "/cancel", body, new ApiClient.Callback() {
            @Override
            public void ok(JSONObject response) {
                // Clearing the id stops trip polling and realtime refreshes from acting on this
                // trip.
                activeTripId = "";
                activeRideCard.setVisibility(View.GONE);
                updateFareBtn.setVisibility(View.GONE);
                offerAdapter.setItems(new ArrayList<>());
                requestBtn.setVisibility(View.VISIBLE);
                requestBtn.setText("ابحث عن سائق");
                sheetTitle.setText("رايح فين؟");
                status("تم إلغاء الرحلة");

                if (easyModeEnabled) {
                    easyCancelInProgress = false;
                    easyCancelArmedUntil = 0L;
                    setEasyPlanningVisible(true);
                    if (easyOfferCard != null) easyOfferCard.setVisibility(View.GONE);
                    if (easyTripControls != null) easyTripControls.setVisibility(View.GONE);
                    if (easySearchCard != null) easySearchCard.setVisibility(View.GONE);
                    if (easyStatus != null) {
                        easyStatus.setVisibility(View.VISIBLE);
                        easyStatus.setText("تم إلغاء الطلب. تقدر تطلب تاني");
                    }
                    if (easySearchTitle != null) easySearchTitle.setText("بندور على أقرب سواق ليك...");
                    if (easySearchCancelBtn != null) {
                        easySearchCancelBtn.setText("✕  إلغاء الطلب");
                        easySearchCancelBtn.setEnabled(true);
                    }
                    if (easyCancelBtn != null) easyCancelBtn.setEnabled(true);
                    easyCurrentOffer = null;
                    // Marking the state as already announced keeps a later render from speaking
                    // the ending again.
                    easyLastSpokenState = "cancelled";
                    speakEasy("تمام، لغينا المشوار. تقدر تطلب تاني.");
                }

                updateRiderBannerVisibility();
                loadPaymentOptions();
            }

            @Override
            public void fail(String error, int code) {
                // Both cancel flags are reset on failure, so the next tap arms a fresh
                // confirmation.
                easyCancelInProgress = false;
                easyCancelArmedUntil = 0L;
                status("لا يمكن إلغاء الرحلة الآن");
                if (easyModeEnabled) {
                    if (easySearchCard != null) easySearchCard.setVisibility(View.VISIBLE);
                    if (easySearchTitle != null) easySearchTitle.setText("الإلغاء ما تمش. جرّب تاني");
                    if (easySearchCancelBtn != null) {
                        easySearchCancelBtn.setText("✕  جرّب إلغاء الطلب تاني");
                        easySearchCancelBtn.setEnabled(true);
                    }
                    if (easyCancelBtn != null) easyCancelBtn.setEnabled(true);
                    speakEasy("الإلغاء ما تمش. جرّب تاني.");
                }
            }
        });
    }


    private void sendChat() {
        if (activeTripId.isEmpty()) return;
        String message = chatInput.getText().toString().trim();
        if (message.isEmpty()) return;
        JSONObject body = userBody();
        try { body.put("message", message); } catch (Exception ignored) {}
        api.post("/api/v1/trips/" + activeTripId + "/messages", body, new ApiClient.Callback() {
            @Override
            public void ok(JSONObject response) {
                // The input is cleared only after the server accepts the message, so failed text
                // stays for a retry.
                chatInput.setText("");
                loadMessages();
            }

            @Override
            public void fail(String error, int code) {
                status("تعذر إرسال الرسالة");
            }
        });
    }


    private void loadMessages() {
        if (activeTripId.isEmpty()) return;
        String path = "/api/v1/trips/" + activeTripId + "/messages";
        if (session.demo()) path += "?user_id=" + riderId();
        api.get(path, new ApiClient.Callback() {
            @Override
            public void ok(JSONObject response) {
                JSONArray messages = response.optJSONArray("messages");
                if (messages == null || messages.length() == 0) {
                    chatPreview.setText("");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // Shows the last three messages. With 7 messages, indices 4, 5 and 6 are shown.
                for (int i = Math.max(0, messages.length() - 3); i < messages.length(); i++) {
                    JSONObject m = messages.optJSONObject(i);
                    if (m == null) continue;
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(m.optString("full_name", "")).append(": ").append(m.optString("message", ""));
                }
                chatPreview.setText(sb.toString());
            }

            @Override
            public void fail(String error, int code) {}
        });
    }


    private void sendRating() {
        // Falls back to the active trip when no completed trip is waiting for a rating.
        String target = ratingTripId.isEmpty() ? activeTripId : ratingTripId;
        if (target.isEmpty()) return;
        JSONObject body = userBody();
        try {
            // The stars are rounded and clamped to 1..5, so an untouched bar at 0 sends 1.
            body.put("score", Math.max(1, Math.min(5, Math.round(driverRatingBar.getRating()))));
            body.put("comment", ratingComment.getText().toString().trim());
        } catch (Exception ignored) {}
        api.post("/api/v1/trips/" + target + "/rating", body, new ApiClient.Callback() {
            @Override
            public void ok(JSONObject response) {
                ratingPanel.setVisibility(View.GONE);
                ratingTripId = "";
                status("شكرًا على تقييمك");
                updateRiderBannerVisibility();
            }

            @Override
            public void fail(String error, int code) {
                status("تعذر إرسال التقييم");
            }
        });
    }


    /**
     * Always clears the dropoff, route line and route figures, and collapses the sheet. With
     * keepPickup false it also clears the pickup and nearby drivers.
     */
    private void clearRoute(boolean keepPickup) {
        if (routeLine != null) { map.getOverlays().remove(routeLine); routeLine = null; }
        if (routeHaloLine != null) { map.getOverlays().remove(routeHaloLine); routeHaloLine = null; }
        if (dropoffMarker != null) { map.getOverlays().remove(dropoffMarker); dropoffMarker = null; }

        dropoff = null;
        dropoffAddress = "";
        settingText = true;
        dropoffInput.setText("", false);
        settingText = false;

        routeDurationS = 0;
        routeDistanceM = 0;
        distanceText.setText("—");
        durationText.setText("—");
        fareHint.setText("");
        sheetTitle.setText("رايح فين؟");
        if (mapHintText != null) mapHintText.setVisibility(View.VISIBLE);

        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setPeekHeight(dp(285));
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Also used by applyPendingRebook, which then refills both endpoints from the old trip.
        if (!keepPickup) {
            if (pickupMarker != null) { map.getOverlays().remove(pickupMarker); pickupMarker = null; }
            pickup = null;
            pickupAddress = "";
            clearNearbyDrivers();
            settingText = true;
            pickupInput.setText("", false);
            settingText = false;
        }
        map.invalidate();
    }


    /**
     * Blank or invalid text gives 0, which callers read as "no valid fare".
     */
    private double parseFare() {
        try { return Double.parseDouble(fareInput.getText().toString().trim()); }
        catch (Exception e) { return 0; }
    }


    /**
     * Whole pounds with Latin digits; %.0f rounds half up, so 12.5 becomes "13".
     */
    private String fmt(double v) { return String.format(Locale.US, "%.0f", v); }


    /**
     * Shows the message in the sheet, copies it to easy mode, and passes it to speech;
     * speakEasyStatus drops a phrase that repeats the last one.
     */
    private void status(String message) {
        statusText.setText(message);
        if (easyModeEnabled && easyStatus != null) {
            easyStatus.setText(message);
        }
        speakEasyStatus(message);
    }


    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (map != null) map.onResume();
        // Posting the runnable starts the poll loop, which then schedules itself again.
        handler.post(tripPoll);
    }


    @Override
    protected void onPause() {
        // The poll is removed here because onResume posts it again; without this, each resume
        // would add another running loop.
        handler.removeCallbacks(tripPoll);
        // Location updates stop while the screen is not visible; the rider can locate again with
        // the button.
        try { LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); stopPickupLocationUpdates(lm); } catch (Exception ignored) {}
        if (map != null) map.onPause();
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        try { LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); stopPickupLocationUpdates(lm); } catch (Exception ignored) {}
        if (labelReloadTask != null) handler.removeCallbacks(labelReloadTask);
        if (realtime != null) realtime.disconnect();
        try {
            if (easyTts != null) {
                easyTts.stop();
                // shutdown releases the speech engine; it cannot be used after this.
                easyTts.shutdown();
            }
        } catch (Exception ignored) {}

        // Both ad containers are destroyed, whichever mode was showing.
        AdMobBannerHelper.destroy(this, R.id.riderAdBannerContainer);
        AdMobBannerHelper.destroy(this, R.id.easyAdBannerContainer);
        super.onDestroy();
    }
}
