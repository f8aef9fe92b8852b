package com.pribevex.tuktuk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes for permission and activity results. They must stay distinct from each other
     * and from any other codes this activity handles.
     */
    private static final int REQ_LOCATION = 5101;
    private static final int REQ_NOTIFICATIONS = 5102;
    private static final int REQ_EASY_VOICE = 5103;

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
    private View easyModePanel, easyOfferCard, easyTripControls, easySearchCard; private TextView easyStatus, easyOfferText, easyHint, easySearchTitle; private MaterialButton easyMenuBtn, easyVoiceBtn, easyVoiceServiceBtn, easyMarketBtn, easyHospitalBtn, easyStationBtn, easyHomeBtn, easyRequestBtn, easyOfferAcceptBtn, easyOfferRejectBtn, easyCallDriverBtn, easyCancelBtn, easySearchCancelBtn, easyRepeatBtn, easyRepeatVoiceBtn, easyHelpBtn; private View easyDestinationRow; private EditText easyDestinationInput; private View easyFareStepperCard; private TextView easyFarePerKmValue, easyFareTotalText; private MaterialButton easyFareMinusBtn, easyFarePlusBtn; private TextToSpeech easyTts; private boolean easyTtsReady=false, easyModeEnabled=true, easyVoiceLaunchPending=false, easyCancelInProgress=false; private long easyCancelArmedUntil=0L; private String easyLastSpokenState="", easyLastOfferSignature="", easyLastVoiceText="", easyLastStatusVoice="";
    /**
     * Trip and route state. An empty activeTripId means no active trip, and the poll loop branches
     * on that. Strings start as "" rather than null so isEmpty checks never need a null guard.
     */
    private View activeRideCard, ratingPanel; private View classScroll; private double routeDistanceM = 0, routeDurationS = 0; private String pickupAddress = "", dropoffAddress = "", activeDriverPhone = "", serviceKind = "city", rideClass="economy", promoCode="", activeTripId = "", ratingTripId = "", paymentMethod = "cash"; private String pendingNotificationTripId = "", pendingRiderNotificationType = ""; private String pendingRebookJson = ""; private long locateStartedAt = 0; private boolean editingPickup = false; private OfferAdapter offerAdapter; private BottomSheetBehavior<View> bottomSheetBehavior;
    private ImageView activeDriverAvatar; private TextView activeDriverName, activeDriverMeta, activePayable, waitTimerText, chatPreview; private EditText chatInput, ratingComment; private RatingBar driverRatingBar; private MaterialButton shareBtn, callDriverBtn, sosBtn, cancelRideBtn, chatSendBtn, sendRatingBtn;
    private Location currentLocation, lastPrefetchLocation; private GeoPoint pickup, dropoff; private Marker pickupMarker, dropoffMarker, driverMarker; private Polyline routeLine, routeHaloLine; private final Handler handler = new Handler(Looper.getMainLooper()); private LocationListener pickupLocationListener; private Runnable pickupSearchTask, dropoffSearchTask, labelReloadTask;
    /**
     * Suggestion text mapped to the coordinates returned by search for each field. settingText
     * marks programmatic text changes so they can be told apart from typing.
     */
    private final Map<String, GeoPoint> pickupSearch = new HashMap<>(); private final Map<String, GeoPoint> dropoffSearch = new HashMap<>(); private boolean settingText = false;
    private boolean addingStopMode = false; private int passengerCount = 1; private Calendar scheduledCalendar = null;
    private int nearbyPollTick=0;
    private int remoteConfigUiTick=0;
    private long lastRiderPresenceSentAt=0L;
    private long lastDriverNearbyVoiceAt=0L;
    /**
     * Fare defaults in EGP, used until remote config or the server supplies other values.
     */
    private double walletBalance=0, riderPerKmEgp = 10.0, minimumFareEgp = 20.0;
    private boolean cardEnabled=false;
    private final Map<String, JSONObject> serviceDetailsByKind = new HashMap<>();
    private final Map<String, JSONObject> savedPlacesByKind = new HashMap<>();
    private final List<Marker> nearbyDriverMarkers = new ArrayList<>(); private final List<Marker> localLabelMarkers = new ArrayList<>(); private final List<Polyline> localRoadLines = new ArrayList<>();
    private CacheManager mapCacheManager; private Location lastLabelLocation; private double lastPrefetchZoom=-1, lastLabelZoom=-1; private long lastLabelLoadAt=0L; private JSONObject easyCurrentOffer; private final List<GeoPoint> stopPoints = new ArrayList<>(); private final List<String> stopAddresses = new ArrayList<>(); private final List<Marker> stopMarkers = new ArrayList<>();

    /**
     * Runs on the main looper every trip_poll_ms from remote config, with a 700 ms floor so a bad
     * config value cannot spin the UI thread. With an active trip it refreshes that trip.
     * Otherwise it re-sends rider presence only once 60 seconds have passed since the last send.
     */
    private final Runnable tripPoll = new Runnable() { @Override public void run() { if (!activeTripId.isEmpty()) refreshTrip(); else if (currentLocation != null && System.currentTimeMillis()-lastRiderPresenceSentAt>60_000) updateRiderPresence(currentLocation); if (activeTripId.isEmpty() && pickup != null && AppRemoteConfig.bool(MainActivity.this, "rider", "nearby_drivers_enabled", true) && ++nearbyPollTick % Math.max(1, AppRemoteConfig.integer(MainActivity.this, "rider", "nearby_poll_every_ticks", 3)) == 0) loadNearbyDrivers(); if (++remoteConfigUiTick % 10 == 0) { applyRemoteConfigUi(); AppRemoteConfig.refreshIfStale(MainActivity.this, 30_000L, live -> applyRemoteConfigUi()); } handler.postDelayed(this, Math.max(700L, AppRemoteConfig.longValue(MainActivity.this, "rider", "trip_poll_ms", 1800L))); } };
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid tile settings must be set on the shared Configuration before the MapView is
        // inflated by setContentView, or the map starts with the previous values.
        Configuration.getInstance().setUserAgentValue("TukTuk/3 Android");
        Configuration.getInstance().setTileDownloadThreads((short)8);
        Configuration.getInstance().setTileFileSystemThreads((short)4);
        Configuration.getInstance().setTileDownloadMaxQueueSize((short)160);
        Configuration.getInstance().setTileFileSystemMaxQueueSize((short)160);
        Configuration.getInstance().setCacheMapTileCount((short)72);
        Configuration.getInstance().setCacheMapTileOvershoot((short)5);
        long tileCacheMb=AppRemoteConfig.longValue(this,"map","tile_cache_mb",768);
        long tileTrimMb=AppRemoteConfig.longValue(this,"map","tile_cache_trim_mb",640);
        long tileCacheDays=AppRemoteConfig.longValue(this,"map","tile_cache_days",30);
        // Remote config values are in megabytes and are converted to bytes. The default of 768
        // gives 805,306,368 bytes. The long multiplication avoids int overflow for large values.
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(tileCacheMb * 1024L * 1024L);
        // The trim size is capped at the cache size before converting to bytes. For example, with
        // tile_cache_trim_mb=900 and tile_cache_mb=768, 768 MB (805,306,368 bytes) is used, so the
        // trim target never exceeds the maximum.
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(Math.min(tileTrimMb, tileCacheMb) * 1024L * 1024L);
        // Days are converted to milliseconds. The default of 30 days gives 2,592,000,000 ms, which
        // is above the int range, so every factor is a long.
        Configuration.getInstance().setExpirationExtendedDuration(tileCacheDays * 24L * 60L * 60L * 1000L);
        setContentView(R.layout.activity_main); UiInsets.apply(this);
        api = new ApiClient(this); session = new SessionManager(this);
        // If this intent is routed elsewhere, onCreate stops before any views are bound or the
        // poll loop starts, so no other field beyond api and session is initialised.
        if (redirectDriverNotification(getIntent())) return;
        captureNotificationIntent(getIntent());
        // String.valueOf turns a missing extra into the literal text "null", which the next line
        // maps back to an empty string. Code reading pendingRebookJson can therefore test for
        // emptiness only.
        pendingRebookJson = getIntent() == null ? "" : String.valueOf(getIntent().getStringExtra("rebook_trip_json"));
        if ("null".equals(pendingRebookJson)) pendingRebookJson = "";
        // Order matters here. bindViews must populate every view field before the setup methods
        // and applyRemoteConfigUi touch them. The cached config is applied and enforced at once,
        // then again when the network refresh completes, so stale values only show briefly.
        bindViews(); setupEasyMode(); setupMap(); setupServices(); setupClasses(); setupSearch(); setupActions(); applyRemoteConfigUi(); AppRemoteConfig.enforceAvailability(this); AppRemoteConfig.refresh(this, ok -> { applyRemoteConfigUi(); AppRemoteConfig.enforceAvailability(this); });
        offerAdapter = new OfferAdapter(new OfferAdapter.Listener(){ public void onAccept(JSONObject offer){ acceptOffer(offer); } public void onReject(JSONObject offer){ rejectOffer(offer); } });
        // Nested scrolling is off so the offers list scrolls with the enclosing bottom sheet
        // instead of capturing drags itself.
        RecyclerView offers = findViewById(R.id.offersList); offers.setLayoutManager(new LinearLayoutManager(this)); offers.setAdapter(offerAdapter); offers.setNestedScrollingEnabled(false);
        // The collapsed peek height keeps 285 dp of the sheet visible over the map.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheet)); bottomSheetBehavior.setPeekHeight(dp(285)); bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // bootstrap runs after the adapter and bottom sheet exist, so anything it triggers can
        // fill offers and move the sheet. The pending notification is spoken 1.2 s later, which
        // gives the easy-mode text-to-speech engine time to initialise.
        bootstrap(); handler.postDelayed(this::speakPendingRiderNotification, 1200);
    }
    /**
     * Resolves every view field from activity_main. It must run before any method that reads these
     * fields.
     */
    private void bindViews(){
        map=findViewById(R.id.map); pickupInput=findViewById(R.id.pickupInput); dropoffInput=findViewById(R.id.dropoffInput); riderVoiceBtn=findViewById(R.id.riderVoiceBtn); riderVoiceServiceBtn=findViewById(R.id.riderVoiceServiceBtn); fareInput=findViewById(R.id.fareInput); farePerKmValue=findViewById(R.id.farePerKmValue); fareTotalText=findViewById(R.id.fareTotalText); fareMinusBtn=findViewById(R.id.fareMinusBtn); farePlusBtn=findViewById(R.id.farePlusBtn); promoInput=findViewById(R.id.promoInput); riderNoteInput=findViewById(R.id.riderNoteInput); distanceText=findViewById(R.id.distanceText); durationText=findViewById(R.id.durationText); fareHint=findViewById(R.id.fareHint); promoStatus=findViewById(R.id.promoStatus); statusText=findViewById(R.id.statusText); stopsSummary=findViewById(R.id.stopsSummary); serviceDetailsSummary=findViewById(R.id.serviceDetailsSummary); paymentStatus=findViewById(R.id.paymentStatus); connectionText=findViewById(R.id.connectionText); sheetTitle=findViewById(R.id.sheetTitle); mapHintText=findViewById(R.id.mapHintText); cityBtn=findViewById(R.id.cityBtn); intercityBtn=findViewById(R.id.intercityBtn); courierBtn=findViewById(R.id.courierBtn); freightBtn=findViewById(R.id.freightBtn); requestBtn=findViewById(R.id.requestBtn); updateFareBtn=findViewById(R.id.updateFareBtn); addStopBtn=findViewById(R.id.addStopBtn); clearStopsBtn=findViewById(R.id.clearStopsBtn); passengerBtn=findViewById(R.id.passengerBtn); scheduleBtn=findViewById(R.id.scheduleBtn); serviceDetailsBtn=findViewById(R.id.serviceDetailsBtn); paymentBtn=findViewById(R.id.paymentBtn); homePlaceBtn=findViewById(R.id.homePlaceBtn); workPlaceBtn=findViewById(R.id.workPlaceBtn); savePlaceBtn=findViewById(R.id.savePlaceBtn); classScroll=findViewById(R.id.classScroll); economyClassBtn=findViewById(R.id.economyClassBtn); comfortClassBtn=findViewById(R.id.comfortClassBtn); xlClassBtn=findViewById(R.id.xlClassBtn); petClassBtn=findViewById(R.id.petClassBtn);
        activeRideCard=findViewById(R.id.activeRideCard); ratingPanel=findViewById(R.id.ratingPanel); activeDriverAvatar=findViewById(R.id.activeDriverAvatar); activeDriverName=findViewById(R.id.activeDriverName); activeDriverMeta=findViewById(R.id.activeDriverMeta); activePayable=findViewById(R.id.activePayable); waitTimerText=findViewById(R.id.waitTimerText); chatPreview=findViewById(R.id.chatPreview); chatInput=findViewById(R.id.chatInput); ratingComment=findViewById(R.id.ratingComment); driverRatingBar=findViewById(R.id.driverRatingBar); shareBtn=findViewById(R.id.shareBtn); callDriverBtn=findViewById(R.id.callDriverBtn); sosBtn=findViewById(R.id.sosBtn); cancelRideBtn=findViewById(R.id.cancelRideBtn); chatSendBtn=findViewById(R.id.chatSendBtn); sendRatingBtn=findViewById(R.id.sendRatingBtn);
        easyModePanel = findViewById(R.id.easyModePanel); easyOfferCard = findViewById(R.id.easyOfferCard); easyTripControls=findViewById(R.id.easyTripControls); easySearchCard=findViewById(R.id.easySearchCard); easyStatus=findViewById(R.id.easyStatus); easyOfferText=findViewById(R.id.easyOfferText); easyHint=findViewById(R.id.easyHint); easySearchTitle=findViewById(R.id.easySearchTitle); easyMenuBtn=findViewById(R.id.easyMenuBtn); easyDestinationRow=findViewById(R.id.easyDestinationRow); easyDestinationInput=findViewById(R.id.easyDestinationInput); easyFareStepperCard=findViewById(R.id.easyFareStepperCard); easyFarePerKmValue=findViewById(R.id.easyFarePerKmValue); easyFareTotalText=findViewById(R.id.easyFareTotalText); easyFareMinusBtn=findViewById(R.id.easyFareMinusBtn); easyFarePlusBtn=findViewById(R.id.easyFarePlusBtn); easyVoiceBtn=findViewById(R.id.easyVoiceBtn); easyVoiceServiceBtn=findViewById(R.id.easyVoiceServiceBtn); easyMarketBtn=findViewById(R.id.easyMarketBtn); easyHospitalBtn=findViewById(R.id.easyHospitalBtn); easyStationBtn=findViewById(R.id.easyStationBtn); easyHomeBtn=findViewById(R.id.easyHomeBtn); easyRequestBtn=findViewById(R.id.easyRequestBtn); easyOfferAcceptBtn=findViewById(R.id.easyOfferAcceptBtn); easyOfferRejectBtn=findViewById(R.id.easyOfferRejectBtn); easyCallDriverBtn=findViewById(R.id.easyCallDriverBtn); easyCancelBtn=findViewById(R.id.easyCancelBtn); easySearchCancelBtn=findViewById(R.id.easySearchCancelBtn); easyRepeatBtn=findViewById(R.id.easyRepeatBtn); easyRepeatVoiceBtn=findViewById(R.id.easyRepeatVoiceBtn); easyHelpBtn=findViewById(R.id.easyHelpBtn);
    }
    
}
