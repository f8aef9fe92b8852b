/*
 * The driver's main screen. It switches the driver online with the server, sends GPS fixes, and
 * finds nearby open requests by polling and through realtime events. Requests appear either as a
 * list or, one at a time, on a map sheet, and an accepted trip is carried through its states to
 * completion. A self-rescheduling poll runnable on the main-thread handler calls loadOpenTrips and
 * loadActiveTrip, and realtime events call the same loaders. The shared fields online, selectedJob
 * and activeTripId decide the mode: list mode when neither a request nor a trip is open, map-sheet
 * mode otherwise. Easy mode, on by default, adds spoken guidance, repeated ringing for a new
 * request and larger controls; several static helpers are shared with DriverLocationService.
 */
package com.pribevex.tuktuk;

import android.Manifest;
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
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

/**
 * The activity is its own LocationListener, so fixes from both the GPS and network providers
 * arrive in onLocationChanged, and a single removeUpdates(this) stops both.
 */
public class DriverActivity extends AppCompatActivity implements LocationListener {
    /**
     * Request codes for the permission prompts and the account screen. onRequestPermissionsResult
     * reacts to the location code and onActivityResult to the account code.
     */
    private static final int REQ_LOCATION = 5201;
    private static final int REQ_NOTIFICATIONS = 5202;
    private static final int REQ_ACCOUNT = 5203;

    // Fallback search radii in meters, widened step by step while no requests are found.
    private static final int[] DEFAULT_SEARCH_RADII = {
            250, 500, 750, 1000, 1500, 2000, 3000, 5000,
            10000, 20000, 35000, 50000, 75000, 100000, 150000,
            250000, 400000, 700000, 1000000
    };

    /**
     * The remote array replaces the defaults as a whole. loadOpenTrips clamps searchRadiusIndex
     * into this array's current range, so a remote list shorter than the current index falls back
     * to its last entry.
     */
    static int[] searchRadii(Context context) {
        return AppRemoteConfig.intArray(context, "driver", "search_radii_m", DEFAULT_SEARCH_RADII);
    }

    private ApiClient api;
    private SessionManager session;
    private RealtimeClient realtime;
    private LocationManager locationManager;
    private MapView map;
    private Marker meMarker;
    private Marker pickupMarker;
    private Marker dropoffMarker;
    private Polyline tripRouteLine;
    private Polyline tripRouteHaloLine;
    private Polyline arrivalRouteLine;
    private Polyline previewTripRouteLine;
    private Marker arrivalBadgeMarker;
    private Marker tripBadgeMarker;
    /**
     * Markers for the active trip's intermediate stops. They are removed and cleared before each
     * redraw in showActiveTripOnMap and again by clearTripRoute, so stale stops from an earlier
     * trip do not linger.
     */
    private final List<Marker> tripStopMarkers = new ArrayList<>();
    /**
     * Place labels from the map-labels endpoint. The whole list is replaced on each successful
     * load, never merged.
     */
    private final List<Marker> localLabelMarkers = new ArrayList<>();
    /**
     * Road polylines from the map-roads endpoint. Each load replaces them, and they are dropped
     * entirely below zoom 15.
     */
    private final List<Polyline> localRoadLines = new ArrayList<>();
    /**
     * Pending debounced label reload. scheduleLocalLabelReload cancels it before posting a new
     * one, and onDestroy removes it.
     */
    private Runnable labelReloadTask;
    /**
     * Where, at what zoom and when labels were last requested. maybeLoadLocalLabels compares
     * against these three values to throttle reloads; -1 and 0 only matter before the first load,
     * when lastLabelLocation is still null.
     */
    private Location lastLabelLocation;
    private double lastLabelZoom = -1;
    private long lastLabelLoadAt = 0;
    /**
     * Tile prefetcher for the map. It stays null if construction throws in setupMap, and
     * prefetchMapTiles then does nothing.
     */
    private CacheManager mapCacheManager;
    /**
     * Position and zoom of the last tile prefetch, used to skip prefetches that would cover almost
     * the same area.
     */
    private Location lastPrefetchLocation;
    private double lastPrefetchZoom = -1;
    private TextView stateTitle, stateSub, hint, activeState, activeRoute, activeFare, connection;
    private TextView jobsTitle;
    private MaterialButton onlineBtn, advanceBtn, cancelDriverTripBtn, driverShareBtn, driverSosBtn, driverChatSendBtn;
    private MaterialButton driverCallRiderBtn;
    private MaterialButton driverRadarStopBtn;
    private TextView driverChatPreview;
    private EditText driverChatInput;
    private View activeBox;
    private RecyclerView jobsListView;
    private JobAdapter adapter;
    private View driverListScreen;
    private View driverSheetView;
    private View selectedJobPanel;
    private View driverStatusRow;
    private View radarContainer;
    private TextView radarStatus;
    private MaterialButton selectedCloseBtn, selectedAcceptBtn, selectedBid1, selectedBid2, selectedBid3, selectedCustomBtn;
    private MaterialButton driverVoiceServiceBtn;
    /**
     * The request currently open on the map sheet. Null means no request is shown. Alerts,
     * preview-route replies, the poll and loadOpenTrips all key on it, and showJobDetails sets it
     * before drawing anything.
     */
    private JSONObject selectedJob;
    private boolean driverTtsReady = false;
    private android.speech.tts.TextToSpeech driverTts;
    private Runnable requestAlertTask;
    /**
     * Signature (see tripSignature) of the request now ringing, or empty when no alert runs.
     * stopRequestAlert resets it so the same request can ring again later.
     */
    private String requestAlertSignature = "";
    /**
     * Last trip state announced by voice. loadActiveTrip resets it when a different trip appears,
     * so each state is spoken once per trip.
     */
    private String driverLastSpokenState = "";
    /**
     * Rings still to play for the current request. The alert runnable decrements it and stops at
     * zero.
     */
    private int requestAlertRepeatsLeft = 0;

    private TextView selectedFare, selectedRider, selectedRoute, selectedMeta;
    private BottomSheetBehavior<View> sheetBehavior;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean online = false;
    /**
     * Id of the trip the driver is working. Empty means none, and many actions return early when
     * it is empty. It is set by loadActiveTrip and cleared on a missing trip, on cancel and on
     * completion.
     */
    private String activeTripId = "";
    private String activeTripState = "";
    /**
     * Id of the trip whose route is drawn on the map. showActiveTripOnMap runs only while it
     * differs from activeTripId, so polling does not refetch the route each pass.
     */
    private String mappedTripId = "";
    /**
     * Phone number of the rider on the active trip, taken from each render. The call button is
     * hidden while it is empty.
     */
    private String activeRiderPhone = "";
    /**
     * Non-empty while a wake notification waits for the driver to go online. setOnline then
     * triggers a quick poll and clears it. Only its emptiness is read.
     */
    private String pendingWakeTripId = "";
    /**
     * In-memory cache of requests the driver hid, mapping trip id to the signature at hiding time.
     * It mirrors the tuktuk_hidden_trips preferences, which survive restarts; loadOpenTrips fills
     * it lazily from them.
     */
    private final Map<String, String> hiddenTripSignatures = new HashMap<>();
    /**
     * Index into searchRadii. loadOpenTrips raises it by one after each empty result, widening the
     * next query. New-trip and fare-update events reset it to the smallest radius.
     */
    private int searchRadiusIndex = 0;
    /**
     * Counts poll passes so remote config is reapplied only every seventh pass.
     */
    private int remoteConfigUiTick = 0;

    /**
     * One pass runs roughly every three seconds while the screen is resumed: onResume posts it,
     * onPause removes it, and each pass reschedules itself. With the default 3000 ms interval,
     * config is reapplied about every 21 seconds.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // When online, idle and with an empty list, this refreshes the radar text.
            // updateRequestPresentation picks its message from the clock, so calling it each pass
            // makes the message rotate.
            if (online && selectedJob == null && activeTripId.isEmpty() && adapter != null && adapter.getItemCount() == 0) updateRequestPresentation(0);
            // Loading waits for a first fix because the open-trips query is built from
            // lastLocation. The active trip is also loaded by bootstrap and by realtime events, so
            // it does not rely on this branch alone.
            if (online && lastLocation != null) {
                loadOpenTrips();
                loadActiveTrip();
            }
            remoteConfigUiTick++;
            // Every seventh pass reapplies the cached config and refreshes it only if the cached
            // copy is older than 30 seconds. The refresh callback reapplies it once more with the
            // new values.
            if (remoteConfigUiTick % 7 == 0) {
                applyRemoteDriverConfig();
                AppRemoteConfig.refreshIfStale(DriverActivity.this, 30 * 1000L, config -> applyRemoteDriverConfig());
            }
            // The interval is remote-configurable but never below 800 ms, so a tiny or zero remote
            // value cannot flood the server.
            handler.postDelayed(this, Math.max(800, AppRemoteConfig.longValue(DriverActivity.this, "driver", "driver_screen_poll_ms", 3000)));
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These global osmdroid settings are made before setContentView inflates the map view, so
        // the view starts with them.
        Configuration.getInstance().setUserAgentValue("TukTuk/3 Android Driver");
        Configuration.getInstance().setTileDownloadThreads((short) 8);
        Configuration.getInstance().setTileFileSystemThreads((short) 4);
        Configuration.getInstance().setTileDownloadMaxQueueSize((short) 160);
        Configuration.getInstance().setTileFileSystemMaxQueueSize((short) 160);
        Configuration.getInstance().setCacheMapTileCount((short) 72);
        Configuration.getInstance().setCacheMapTileOvershoot((short) 5);
        // Cache sizes arrive in megabytes and expiry in days. For example, 768 MB gives
        // 805,306,368 bytes. The trim target is capped at the maximum: a remote trim of 900 with a
        // maximum of 768 trims at 768 MB. Thirty days gives 2,592,000,000 ms.
        long tileCacheMb = AppRemoteConfig.longValue(this, "map", "tile_cache_mb", 768);
        long tileTrimMb = AppRemoteConfig.longValue(this, "map", "tile_cache_trim_mb", 640);
        long tileExpiryDays = AppRemoteConfig.longValue(this, "map", "tile_cache_days", 30);
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(tileCacheMb * 1024L * 1024L);
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(Math.min(tileTrimMb, tileCacheMb) * 1024L * 1024L);
        Configuration.getInstance().setExpirationExtendedDuration(tileExpiryDays * 24L * 60L * 60L * 1000L);
        setContentView(R.layout.activity_driver);

        api = new ApiClient(this);
        session = new SessionManager(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        map = findViewById(R.id.driverMap);
        stateTitle = findViewById(R.id.driverStateTitle);
        stateSub = findViewById(R.id.driverStateSub);
        hint = findViewById(R.id.driverHint);
        activeState = findViewById(R.id.activeDriverState);
        activeRoute = findViewById(R.id.activeDriverRoute);
        activeFare = findViewById(R.id.activeDriverFare);
        connection = findViewById(R.id.driverConnection);
        onlineBtn = findViewById(R.id.onlineBtn);
        driverVoiceServiceBtn = findViewById(R.id.driverVoiceServiceBtn);
        driverRadarStopBtn = findViewById(R.id.driverRadarStopBtn);
        advanceBtn = findViewById(R.id.advanceTripBtn);
        cancelDriverTripBtn = findViewById(R.id.cancelDriverTripBtn);
        driverShareBtn = findViewById(R.id.driverShareBtn);
        driverCallRiderBtn = findViewById(R.id.driverCallRiderBtn);
        driverSosBtn = findViewById(R.id.driverSosBtn);
        driverChatSendBtn = findViewById(R.id.driverChatSendBtn);
        driverChatInput = findViewById(R.id.driverChatInput);
        driverChatPreview = findViewById(R.id.driverChatPreview);
        activeBox = findViewById(R.id.activeDriverTrip);
        selectedJobPanel = findViewById(R.id.selectedJobPanel);
        driverStatusRow = findViewById(R.id.driverStatusRow);
        jobsTitle = findViewById(R.id.jobsTitle);
        jobsListView = findViewById(R.id.jobsList);
        driverListScreen = findViewById(R.id.driverListScreen);
        driverSheetView = findViewById(R.id.driverSheet);
        radarContainer = findViewById(R.id.driverRadarContainer);
        radarStatus = findViewById(R.id.radarStatus);

        selectedFare = findViewById(R.id.selectedJobFare);
        selectedRider = findViewById(R.id.selectedJobRider);
        selectedRoute = findViewById(R.id.selectedJobRoute);
        selectedMeta = findViewById(R.id.selectedJobMeta);
        selectedAcceptBtn = findViewById(R.id.selectedJobAcceptBtn);
        selectedBid1 = findViewById(R.id.selectedJobBid1);
        selectedBid2 = findViewById(R.id.selectedJobBid2);
        selectedBid3 = findViewById(R.id.selectedJobBid3);
        selectedCustomBtn = findViewById(R.id.selectedJobCustomBtn);
        selectedCloseBtn = findViewById(R.id.selectedJobCloseBtn);
        // TTS starts initialising here, but asynchronously. speakDriver stays silent until the
        // init callback marks it ready, so early prompts are simply dropped.
        setupDriverEasyVoice();
        configureResponsiveInsets();

        setupMap();
        // Tapping a list row opens that request on the map sheet through showJobDetails.
        adapter = new JobAdapter(this::showJobDetails);
        jobsListView.setLayoutManager(new LinearLayoutManager(this));
        jobsListView.setAdapter(adapter);
        jobsListView.setNestedScrollingEnabled(false);
        setupSwipeToHide(jobsListView);

        // Online is restored from the session only if the location disclosure was accepted.
        // Otherwise the saved flag is cleared, so the session and this screen agree and
        // startDriverLocationService, which checks both, stays off.
        boolean privacyAccepted = getSharedPreferences("tuktuk_privacy", MODE_PRIVATE).getBoolean("driver_location_disclosure_v2_accepted", false);
        online = session.driverOnline() && privacyAccepted;
        if (!privacyAccepted && session.driverOnline()) session.setDriverOnline(false);
        renderOnline();
        if (online) startDriverLocationService();
        sheetBehavior = BottomSheetBehavior.from(driverSheetView);
        // The sheet starts collapsed at 390 dp. showJobDetails and loadActiveTrip later set their
        // own peek heights.
        sheetBehavior.setPeekHeight(dp(390));
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        showListMode();

        // Going offline happens at once. Going online always passes through the disclosure check
        // first, which calls setOnline(true) only after acceptance.
        onlineBtn.setOnClickListener(v -> { if (online) setOnline(false); else ensureDriverLocationDisclosure(); });
        driverRadarStopBtn.setOnClickListener(v -> { if (online) setOnline(false); });
        if (driverVoiceServiceBtn != null) {
            driverVoiceServiceBtn.setOnClickListener(v -> setDriverVoiceEnabled(!VoicePrefs.enabled(this)));
        }
        updateDriverVoiceUi();
        advanceBtn.setOnClickListener(v -> advanceTrip());
        cancelDriverTripBtn.setOnClickListener(v -> showDriverCancelReasons());
        driverShareBtn.setOnClickListener(v -> shareDriverTrip());
        driverCallRiderBtn.setOnClickListener(v -> dialRider());
        driverSosBtn.setOnClickListener(v -> confirmDriverSos());
        driverChatSendBtn.setOnClickListener(v -> sendDriverChat());
        selectedCloseBtn.setOnClickListener(v -> rejectSelectedJob());
        selectedAcceptBtn.setOnClickListener(v -> acceptSelectedJob());
        // Multipliers are read at click time from the same keys showJobDetails uses for the button
        // labels, so the fare sent matches the label shown unless config changes in between.
        selectedBid1.setOnClickListener(v -> sendSelectedBid(AppRemoteConfig.decimal(this, "driver", "bid_multiplier_1", 1.10)));
        selectedBid2.setOnClickListener(v -> sendSelectedBid(AppRemoteConfig.decimal(this, "driver", "bid_multiplier_2", 1.20)));
        selectedBid3.setOnClickListener(v -> sendSelectedBid(AppRemoteConfig.decimal(this, "driver", "bid_multiplier_3", 1.30)));
        selectedCustomBtn.setOnClickListener(v -> showCustomBidDialog());
        findViewById(R.id.driverLocateBtn).setOnClickListener(this::showMenu);
        findViewById(R.id.driverMenuBtn).setOnClickListener(this::showMenu);
        // Opened for a result: onActivityResult treats RESULT_OK from the account screen as a
        // request to switch to rider mode.
        findViewById(R.id.driverPerformanceTab).setOnClickListener(v -> { Intent i = new Intent(this, AccountActivity.class); i.putExtra("role", "driver"); startActivityForResult(i, REQ_ACCOUNT); });
        // The requests tab returns to the list only when no request or trip is open. Otherwise it
        // does nothing.
        findViewById(R.id.driverRequestsTab).setOnClickListener(v -> { if (activeTripId.isEmpty() && selectedJob == null) showListMode(); });

        // Cached config is applied at once. The availability gate runs now and again after the
        // async refresh, whose callback reapplies both with the fresh values.
        applyRemoteDriverConfig();
        AppRemoteConfig.enforceAvailability(this);
        AppRemoteConfig.refresh(this, config -> { applyRemoteDriverConfig(); AppRemoteConfig.enforceAvailability(this); });
        bootstrap();
        // A wake notification that launched the screen is handled after a half-second delay,
        // outside onCreate.
        handler.postDelayed(() -> handleSmartWakeIntent(getIntent()), 500);
    }

    /**
     * Called from onCreate, every seventh poll and after each config refresh. Easy mode hides the
     * quick bids, share and chat, and enlarges text and buttons. The enlargement is only applied
     * while easy mode is on; nothing here sets the sizes back.
     */
    private void applyRemoteDriverConfig() {
        boolean easy = driverEasyMode();
        // Quick bids need both non-easy mode and a flag that defaults to false, so by default only
        // the negotiate button is offered.
        boolean showBids = !easy && AppRemoteConfig.bool(this, "driver", "show_quick_bids", false);
        boolean showCustom = AppRemoteConfig.bool(this, "driver", "show_custom_negotiate", true);
        if (selectedBid1 != null) selectedBid1.setVisibility(showBids ? View.VISIBLE : View.GONE);
        if (selectedBid2 != null) selectedBid2.setVisibility(showBids ? View.VISIBLE : View.GONE);
        if (selectedBid3 != null) selectedBid3.setVisibility(showBids ? View.VISIBLE : View.GONE);
        if (selectedCustomBtn != null) selectedCustomBtn.setVisibility(showCustom ? View.VISIBLE : View.GONE);

        if (easy) {
            if (selectedFare != null) selectedFare.setTextSize(36);
            if (selectedRider != null) selectedRider.setTextSize(17);
            if (selectedRoute != null) selectedRoute.setTextSize(20);
            if (selectedMeta != null) selectedMeta.setTextSize(16);
            if (selectedAcceptBtn != null) {
                selectedAcceptBtn.setTextSize(23);
                // Heights are set through the layout params in dp, so the buttons scale with
                // screen density. At density 2.0, 78 dp becomes 156 px.
                ViewGroup.LayoutParams lp = selectedAcceptBtn.getLayoutParams();
                lp.height = dp(78);
                selectedAcceptBtn.setLayoutParams(lp);
            }
            if (selectedCustomBtn != null) {
                selectedCustomBtn.setText("💰  تفاوض");
                selectedCustomBtn.setTextSize(22);
                ViewGroup.LayoutParams lp = selectedCustomBtn.getLayoutParams();
                lp.height = dp(68);
                selectedCustomBtn.setLayoutParams(lp);
            }
            if (selectedCloseBtn != null) {
                selectedCloseBtn.setText("✕  رفض");
                selectedCloseBtn.setTextSize(21);
                ViewGroup.LayoutParams lp = selectedCloseBtn.getLayoutParams();
                lp.height = dp(70);
                selectedCloseBtn.setLayoutParams(lp);
            }
        }

        if (driverSosBtn != null) driverSosBtn.setVisibility(AppRemoteConfig.bool(this, "driver", "show_sos", true) ? View.VISIBLE : View.GONE);
        if (driverShareBtn != null) driverShareBtn.setVisibility(!easy && AppRemoteConfig.bool(this, "driver", "show_share", true) ? View.VISIBLE : View.GONE);
        if (driverCallRiderBtn != null) driverCallRiderBtn.setVisibility(AppRemoteConfig.bool(this, "driver", "show_call", true) ? View.VISIBLE : View.GONE);
        boolean showChat = !easy && AppRemoteConfig.bool(this, "driver", "show_chat", true);

        if (easy) {
            if (activeState != null) activeState.setTextSize(24);
            if (activeRoute != null) activeRoute.setTextSize(18);
            if (activeFare != null) activeFare.setTextSize(25);
            if (advanceBtn != null) {
                advanceBtn.setTextSize(22);
                ViewGroup.LayoutParams lp = advanceBtn.getLayoutParams();
                lp.height = dp(76);
                advanceBtn.setLayoutParams(lp);
            }
            if (cancelDriverTripBtn != null) {
                cancelDriverTripBtn.setTextSize(18);
                ViewGroup.LayoutParams lp = cancelDriverTripBtn.getLayoutParams();
                lp.height = dp(60);
                cancelDriverTripBtn.setLayoutParams(lp);
            }
        }

        if (driverChatInput != null) driverChatInput.setVisibility(showChat ? View.VISIBLE : View.GONE);
        if (driverChatSendBtn != null) driverChatSendBtn.setVisibility(showChat ? View.VISIBLE : View.GONE);
        // The preview is only hidden here, when chat is off. When chat is on its visibility is
        // left as the layout or earlier code set it.
        if (driverChatPreview != null && !showChat) driverChatPreview.setVisibility(View.GONE);

        if (jobsTitle != null) jobsTitle.setText(AppRemoteConfig.text(this, "text", "driver_requests_title", "الطلبات"));
        if (radarStatus != null) radarStatus.setText(AppRemoteConfig.text(this, "text", "driver_searching", "جارِ البحث عن طلبات قريبة..."));
        // The ad banner shows only while the request list is on screen and no request or trip is
        // open, matching showListMode and showMapSheetMode.
        boolean showDriverBanner = driverListScreen != null
                && driverListScreen.getVisibility() == View.VISIBLE
                && activeTripId.isEmpty()
                && selectedJob == null;
        AdMobBannerHelper.setVisible(this, R.id.driverAdBannerContainer, showDriverBanner);
        // Runs last, so whatever the view overrides change is not overwritten by the settings
        // above in this pass.
        AppRemoteConfig.applyViewOverrides(this, "driver");
    }

    private boolean driverEasyMode() {
        // Easy mode defaults to on when the config has no value.
        return AppRemoteConfig.bool(this, "driver", "easy_mode", true);
    }

    private void updateDriverVoiceUi() {
        if (driverVoiceServiceBtn == null) return;
        // The button label reflects the stored VoicePrefs flag, the same flag speakDriver checks.
        driverVoiceServiceBtn.setText(VoicePrefs.enabled(this)
                ? "🔊  الخدمة الصوتية شغالة"
                : "🔇  الخدمة الصوتية مقفولة");
    }

    /**
     * Stores the choice first, so the confirmation prompt below passes speakDriver's VoicePrefs
     * check. Turning voice off stops any speech already in progress.
     */
    private void setDriverVoiceEnabled(boolean enabled) {
        VoicePrefs.setEnabled(this, enabled);
        updateDriverVoiceUi();
        if (!enabled) {
            try { if (driverTts != null) driverTts.stop(); } catch (Exception ignored) {}
        } else {
            speakDriver("تمام، الخدمة الصوتية اشتغلت. هقولك الطلبات والخطوات بالمصري.");
        }
    }

    /**
     * Sets Egyptian Arabic, then looks for an installed voice with that exact language and
     * country. The first match is kept unless a later one works offline while the kept one needs
     * the network. If the engine reports missing data or an unsupported language, plain Arabic is
     * used instead.
     */
    private void configureEgyptianDriverVoice() {
        if (driverTts == null) return;
        Locale egypt = new Locale("ar", "EG");
        int result = driverTts.setLanguage(egypt);
        try {
            Voice selected = null;
            if (driverTts.getVoices() != null) {
                for (Voice voice : driverTts.getVoices()) {
                    if (voice == null || voice.getLocale() == null) continue;
                    Locale locale = voice.getLocale();
                    if ("ar".equalsIgnoreCase(locale.getLanguage()) && "EG".equalsIgnoreCase(locale.getCountry())) {
                        // Example: voices [ar-EG network, ar-EG offline, ar-EG network] end with
                        // the offline voice; [ar-EG offline, ar-EG network] keep the first.
                        if (selected == null || (selected.isNetworkConnectionRequired() && !voice.isNetworkConnectionRequired())) {
                            selected = voice;
                        }
                    }
                }
            }
            if (selected != null) driverTts.setVoice(selected);
        } catch (Exception ignored) {}
        // The result is the one from the ar-EG setLanguage call made before voice selection, so
        // the fallback reflects language support rather than voice choice.
        if (result == android.speech.tts.TextToSpeech.LANG_MISSING_DATA || result == android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED) {
            driverTts.setLanguage(new Locale("ar"));
        }
        // Speech is slightly slower than the engine default of 1.0, with normal pitch.
        driverTts.setSpeechRate(0.94f);
        driverTts.setPitch(1.0f);
    }

    private void setupDriverEasyVoice() {
        // Ready is set only on SUCCESS and after the voice is configured, so a failed engine
        // leaves every prompt silent rather than speaking in a wrong locale.
        driverTts = new android.speech.tts.TextToSpeech(this, status -> {
            if (status == android.speech.tts.TextToSpeech.SUCCESS) {
                configureEgyptianDriverVoice();
                driverTtsReady = true;
            }
        });
    }

    /**
     * Three gates must all pass: the user's voice setting, the remote guidance flag, and a ready
     * engine with non-blank text. QUEUE_FLUSH drops speech still playing, so the newest prompt
     * always wins. The nanoTime suffix gives each utterance its own id.
     */
    private void speakDriver(String text) {
        if (!VoicePrefs.enabled(this)) return;
        if (!AppRemoteConfig.bool(this, "driver", "easy_voice_guidance", true)) return;
        if (!driverTtsReady || driverTts == null || text == null || text.trim().isEmpty()) return;
        driverTts.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null,
                "driver_" + System.nanoTime());
    }

    /**
     * Starts ringing for a request only in easy mode, while online and with no active trip, and
     * only while this screen is shown: otherwise DriverLocationService alerts. The
     * same signature with a live alert is ignored so repeated polls do not restart the voice and
     * ring.
     */
    private void startRequestAlert(JSONObject trip) {
        if (trip == null || !isVisible || !driverEasyMode() || !online || !activeTripId.isEmpty()) return;
        String sig = tripSignature(trip);
        if (sig.equals(requestAlertSignature) && requestAlertTask != null) return;
        stopRequestAlert();
        requestAlertSignature = sig;
        // Missing fare or approach distance reads as 0. A zero approach is spoken as 1 metre
        // because of the max(1, …) floor.
        double fare = trip.optDouble("rider_offer_egp", 0);
        double approach = trip.optDouble("driver_to_pickup_m", 0);
        // Under 1000 m the distance is spoken in whole metres; from 1000 m up, in kilometres with
        // one decimal. For example, 640.4 becomes 640 metres and 2340 becomes 2.3 kilometres.
        speakDriver("في طلب جديد. الراكب على بعد " + (approach < 1000
                ? Math.max(1, Math.round(approach)) + " متر"
                : String.format(Locale.US, "%.1f كيلو", approach / 1000.0))
                + ". رايح " + trip.optString("dropoff_address", "الوجهة")
                + ". السعر " + String.format(Locale.US, "%.0f", fare) + " جنيه. دوس الأخضر لو موافق، الأصفر لو هتتفاوض، والأحمر لو هترفض.");
        // Ring duration comes from config, at least 5 seconds. Repeats are that duration divided
        // by 3, at least 1. The default 20 gives 6 rings, 2.8 s apart, the first immediately; 5
        // seconds gives a single ring.
        int seconds = Math.max(5, AppRemoteConfig.integer(this, "driver", "request_ring_seconds", 20));
        requestAlertRepeatsLeft = Math.max(1, seconds / 3);
        requestAlertTask = new Runnable() {
            @Override public void run() {
                // Each ring rechecks the conditions. The alert ends when the driver goes offline,
                // a trip becomes active, the sheet closes, the repeats run out, or the open
                // request no longer matches the signature, for example because its fare changed
                // and the poll replaced selectedJob.
                if (!online || !activeTripId.isEmpty() || selectedJob == null || requestAlertRepeatsLeft <= 0 || !requestAlertSignature.equals(tripSignature(selectedJob))) {
                    stopRequestAlert();
                    return;
                }
                ringNewRequest();
                requestAlertRepeatsLeft--;
                if (requestAlertRepeatsLeft > 0) handler.postDelayed(this, 2800);
            }
        };
        // Posted rather than run inline, so the first ring comes on the next main-loop turn.
        handler.post(requestAlertTask);
    }

    /**
     * Clearing the signature as well as the task is what lets startRequestAlert ring the same
     * request again after a stop.
     */
    private void stopRequestAlert() {
        if (requestAlertTask != null) handler.removeCallbacks(requestAlertTask);
        requestAlertTask = null; requestAlertRepeatsLeft = 0; requestAlertSignature = "";
    }

    private void setupMap() {
        // Tiles come from a configurable base URL as 256-pixel PNGs for zoom 0 to 20.
        // setMinZoomLevel and setMaxZoomLevel below narrow the range the user can reach.
        XYTileSource tileSource = new XYTileSource("TukTukEgyptFast", 0, 20, 256, ".png",
                new String[]{AppRemoteConfig.text(this, "map", "tile_base_url", "https://app.example/maptiles/")}, "© OpenStreetMap contributors");
        map.setTileSource(tileSource);
        map.setMultiTouchControls(true);
        // If the cache manager cannot be built, the map still works and tile prefetching is simply
        // skipped.
        try { mapCacheManager = new CacheManager(map); } catch (Exception ignored) {}
        map.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(0xFFF4EFE4);
        map.getOverlayManager().getTilesOverlay().setLoadingLineColor(Color.TRANSPARENT);
        map.setMinZoomLevel(AppRemoteConfig.decimal(this, "map", "min_zoom", 8.0));
        map.setMaxZoomLevel(AppRemoteConfig.decimal(this, "map", "max_zoom", 20.0));
        // Every scroll or zoom only schedules a debounced label reload, so a continuous pan makes
        // one request after it settles.
        map.addMapListener(new MapListener() {
            @Override public boolean onScroll(ScrollEvent event) { scheduleLocalLabelReload(); return false; }
            @Override public boolean onZoom(ZoomEvent event) { scheduleLocalLabelReload(); return false; }
        });
        // A fixed starting view at 13.5. The first fix moves it while the driver is idle.
        map.getController().setZoom(13.5);
        map.getController().setCenter(new GeoPoint(30.0444, 31.2357));
    }

    private void configureResponsiveInsets() {
        View root = findViewById(R.id.driverRoot);
        View topBar = findViewById(R.id.driverTopBar);
        View bottomNav = findViewById(R.id.driverBottomNav);
        // The top bar grows by the status bar or cutout inset, and the list and map are pushed
        // below it by the same amount. The bottom nav grows by the navigation inset. For example,
        // at density 2.75 with a 66 px status bar, 56 dp is 154 px, so the bar is 220 px. The
        // insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            int topBarHeight = dp(56) + bars.top;
            ViewGroup.LayoutParams topParams = topBar.getLayoutParams();
            topParams.height = topBarHeight;
            topBar.setLayoutParams(topParams);
            topBar.setPadding(dp(12) + bars.left, bars.top, dp(12) + bars.right, 0);
            applyTopMargin(driverListScreen, topBarHeight);
            applyTopMargin(map, topBarHeight);
            ViewGroup.LayoutParams bottomParams = bottomNav.getLayoutParams();
            bottomParams.height = dp(64) + bars.bottom;
            bottomNav.setLayoutParams(bottomParams);
            bottomNav.setPadding(dp(8) + bars.left, 0, dp(8) + bars.right, bars.bottom);
            driverSheetView.setPadding(dp(18) + bars.left, dp(8), dp(18) + bars.right, dp(18) + bars.bottom);
            return windowInsets;
        });
        // Forces a first inset pass so the sizes are right before any system change triggers one.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Only views inside margin-capable parents are adjusted. setLayoutParams is skipped when the
     * margin is already right, which avoids a new layout request on every inset pass.
     */
    private void applyTopMargin(View child, int top) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            if (margins.topMargin != top) {
                margins.topMargin = top;
                child.setLayoutParams(margins);
            }
        }
    }

    private void setupSwipeToHide(RecyclerView jobsList) {
        // Swiping a request left hides it until its terms change.
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(Color.parseColor("#FF0F3A"));
        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(Color.WHITE);
        iconPaint.setTextSize(dp(22));
        iconPaint.setTextAlign(Paint.Align.CENTER);

        // Left swipes only; drag-to-reorder is disabled by returning false from onMove.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override public boolean onMove(RecyclerView r, RecyclerView.ViewHolder a, RecyclerView.ViewHolder b) { return false; }
            @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The id and signature go both to memory and to preferences, so the request stays
                // hidden after a restart. loadOpenTrips drops it only while its signature still
                // matches.
                int position = viewHolder.getBindingAdapterPosition();
                JSONObject trip = adapter.getItemAt(position);
                if (trip != null) {
                    String id = trip.optString("id", "");
                    if (!id.isEmpty()) {
                        String signature = tripSignature(trip);
                        hiddenTripSignatures.put(id, signature);
                        getSharedPreferences("tuktuk_hidden_trips", MODE_PRIVATE).edit().putString(id, signature).apply();
                    }
                }
                adapter.removeAt(position);
                // Recomputing with the new count switches to the radar view when the last visible
                // request was swiped away.
                updateRequestPresentation(adapter.getItemCount());
                Snackbar.make(findViewById(R.id.driverRoot), "لقد أخفيت الطلب. إذا غيّر الراكب الشروط، فسترى هذا الطلب مرة أخرى.", Snackbar.LENGTH_LONG)
                        .setAnchorView(findViewById(R.id.driverBottomNav)).show();
            }
            // Paints a red band over the area revealed on the right as the row slides left, with a
            // symbol centred in it. Subtracting half of ascent plus descent from the row's midline
            // centres the text vertically. The super call then draws the row itself on top.
            @Override public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View item = viewHolder.itemView;
                if (dX < 0) {
                    float left = item.getRight() + dX;
                    float right = item.getRight();
                    c.drawRect(left, item.getTop(), right, item.getBottom(), background);
                    c.drawText("◉̸", left + (right - left) * .5f, item.getTop() + item.getHeight() * .5f - (iconPaint.ascent() + iconPaint.descent()) / 2f, iconPaint);
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(jobsList);
    }

    /**
     * Joins the fields that define a request's terms with '|'. The fare uses two decimals in US
     * locale, and defaults are 1 passenger and cash. Example: id t1, pickup A, dropoff B, fare 45
     * gives "t1|A|B|45.00|1|cash". Any change in these fields yields a new signature, which
     * unhides a hidden request and restarts its alert.
     */
    static String tripSignature(JSONObject trip) {
        if (trip == null) return "";
        return trip.optString("id", "") + "|" + trip.optString("pickup_address", "") + "|" + trip.optString("dropoff_address", "") + "|" + String.format(Locale.US, "%.2f", trip.optDouble("rider_offer_egp", 0)) + "|" + trip.optInt("passenger_count", 1) + "|" + trip.optString("payment_method", "cash");
    }

    /**
     * List mode hides the map, sheet, request panel and trip box together and shows the ad banner.
     * It then decides between radar and list for the current count.
     */
    private void showListMode() {
        if (driverListScreen != null) driverListScreen.setVisibility(View.VISIBLE);
        if (map != null) map.setVisibility(View.GONE);
        if (driverSheetView != null) driverSheetView.setVisibility(View.GONE);
        if (selectedJobPanel != null) selectedJobPanel.setVisibility(View.GONE);
        if (activeBox != null) activeBox.setVisibility(View.GONE);
        if (driverStatusRow != null) driverStatusRow.setVisibility(View.GONE);
        if (jobsTitle != null) jobsTitle.setVisibility(View.GONE);
        AdMobBannerHelper.setVisible(this, R.id.driverAdBannerContainer, true);
        updateRequestPresentation(adapter == null ? 0 : adapter.getItemCount());
    }

    /**
     * Does nothing while a request or trip is open, so background polls cannot overwrite those
     * views. Online with zero items shows the radar; otherwise the list, with the hint visible
     * only when offline.
     */
    private void updateRequestPresentation(int count) {
        if (selectedJob != null || !activeTripId.isEmpty()) return;
        if (jobsTitle != null) jobsTitle.setVisibility(View.GONE);
        boolean showRadar = online && count == 0;
        if (radarContainer != null) radarContainer.setVisibility(showRadar ? View.VISIBLE : View.GONE);
        if (jobsListView != null) jobsListView.setVisibility(showRadar ? View.GONE : View.VISIBLE);
        if (showRadar) {
            if (hint != null) hint.setVisibility(View.GONE);
            if (radarStatus != null) {
                // The message changes every 3 seconds of uptime and cycles through four entries.
                // For example, 10,000 ms elapsed gives 10000/3000 = 3, and 3 mod 4 = 3, so the
                // fourth message.
                int phase = (int) ((SystemClock.elapsedRealtime() / 3000L) % 4);
                String[] msgs = {
                        "بندور على طلبات قريبة ليك...",
                        "وسعنا البحث شوية...",
                        "لسه بندور على طلب مناسب...",
                        "أول طلب قريب هيظهر هنا..."
                };
                radarStatus.setText(msgs[phase]);
            }
        } else {
            if (hint != null) hint.setVisibility(online ? View.GONE : View.VISIBLE);
        }
    }

    private void showMapSheetMode() {
        // The reverse of list mode. It does not touch the request panel or the trip box; the
        // callers set those.
        AdMobBannerHelper.setVisible(this, R.id.driverAdBannerContainer, false);
        if (driverListScreen != null) driverListScreen.setVisibility(View.GONE);
        if (map != null) map.setVisibility(View.VISIBLE);
        if (driverSheetView != null) driverSheetView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the server config first. In demo mode without a driver id, it fetches demo ids before
     * connecting. Outside demo mode without a token, it opens login and closes this screen.
     * Otherwise it connects realtime, registers the device for notifications and loads any active
     * trip. A failure only shows the offline status, and nothing here retries.
     */
    private void bootstrap() {
        connection.setText("جارٍ الاتصال…");
        api.get("/api/v1/config", new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                boolean demo = data.optBoolean("demo", false);
                session.setDemo(demo);
                if (demo && session.driverId().isEmpty()) {
                    api.post("/api/v1/demo/bootstrap", new JSONObject(), new ApiClient.Callback() {
                        @Override public void ok(JSONObject boot) {
                            session.setDemoIds(boot.optString("riderId"), boot.optString("driverId"));
                            connection.setText("متصل");
                            connectRealtime();
                            FirebaseBootstrap.ensureNotificationChannel(DriverActivity.this); FirebaseBootstrap.registerDevice(DriverActivity.this, "driver"); requestNotificationPermission();
                            loadActiveTrip();
                        }
                        @Override public void fail(String detail, int code) { connection.setText("غير متصل"); }
                    });
                } else {
                    connection.setText("متصل");
                    if (!demo && session.token().isEmpty()) {
                        startActivity(new Intent(DriverActivity.this, LoginActivity.class));
                        finish();
                        // Returns after finish so realtime, device registration and trip loading
                        // are not started for a screen that is closing.
                        return;
                    }
                    connectRealtime();
                    FirebaseBootstrap.ensureNotificationChannel(DriverActivity.this); FirebaseBootstrap.registerDevice(DriverActivity.this, "driver"); requestNotificationPermission();
                    loadActiveTrip();
                }
            }
            @Override public void fail(String detail, int code) { connection.setText("غير متصل"); }
        });
    }

    /**
     * Any earlier client is disconnected first, so reconnecting never leaves two sockets sending
     * duplicate events.
     */
    private void connectRealtime() {
        if (realtime != null) realtime.disconnect();
        realtime = new RealtimeClient(this);
        realtime.setStateListener(connected -> {
            connection.setText(connected ? "مباشر" : "متصل");
            // Rooms are joined on every connect, so a reconnect restores the user room, the
            // drivers room while online, and the active trip's room.
            if (connected) {
                realtime.joinUser(driverId());
                if (online) realtime.joinDrivers();
                if (!activeTripId.isEmpty()) realtime.joinTrip(activeTripId);
            }
        });
        realtime.on("trip:new", data -> {
            if (online && activeTripId.isEmpty()) {
                // A new or repriced request restarts the search at the smallest radius, since it
                // may be close by.
                searchRadiusIndex = 0;
                loadOpenTrips();
            }
        });
        realtime.on("trip:fare-updated", data -> {
            if (online && activeTripId.isEmpty()) {
                searchRadiusIndex = 0;
                loadOpenTrips();
            }
        });
        realtime.on("trip:accepted", data -> {
            // The id defaults to this driver's own, so an accept event without a driverId field
            // also triggers a reload.
            if (driverId().equals(data.optString("driverId", driverId()))) loadActiveTrip();
        });
        realtime.on("trip:state", data -> loadActiveTrip());
        realtime.on("trip:cancelled", data -> {
            loadActiveTrip();
            if (online) loadOpenTrips();
        });
        realtime.on("message:new", data -> {
            if (!activeTripId.isEmpty()) loadDriverMessages();
        });
        realtime.connect();
    }

    private void ringNewRequest() {
        // Plays the default notification sound once. Missing sound or vibration services are
        // skipped silently, so a ring never throws.
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) ringtone.play();
        } catch (Exception ignored) {}
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Pattern in ms: wait 0, buzz 350, pause 120, buzz 350, pause 120, buzz 600; -1
                // means no repeat. That is 1540 ms in total, shorter than the 2800 ms gap between
                // rings.
                long[] pattern = {0, 350, 120, 350, 120, 600};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                else vibrator.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {}
    }

    private String driverId() {
        // Demo sessions act as the demo driver; real sessions use the logged-in user id. Callers
        // treat an empty id as not signed in and return early.
        if (session.demo()) return session.driverId();
        return session.userId();
    }

    private void handleSmartWakeIntent(Intent intent) {
        if (intent == null) return;
        String notificationType = intent.getStringExtra("notification_type");
        String wakeFlag = intent.getStringExtra("smart_wakeup");
        // Two notification kinds count as a wake: a demand wake-up, or a new-trip notification
        // whose smart_wakeup flag is "true" in any case or "1".
        boolean wakeFromNewTrip = "new_trip".equals(notificationType) && ("true".equalsIgnoreCase(wakeFlag) || "1".equals(wakeFlag));
        if (!"driver_demand_wakeup".equals(notificationType) && !wakeFromNewTrip) return;

        // Consume the wake marker so the same intent does not prompt twice.
        intent.removeExtra("notification_type");
        // Both markers are removed so onNewIntent or a recreated screen handling the same intent
        // does not prompt twice.
        intent.removeExtra("smart_wakeup");

        pendingWakeTripId = intent.getStringExtra("trip_id") == null ? "" : intent.getStringExtra("trip_id");
        double distanceM = 0;
        // A missing extra becomes the string "null", which fails to parse and leaves the value at
        // 0; bad numbers do the same.
        try { distanceM = Double.parseDouble(String.valueOf(intent.getStringExtra("distance_m"))); } catch (Exception ignored) {}
        double fare = 0;
        try { fare = Double.parseDouble(String.valueOf(intent.getStringExtra("fare_egp"))); } catch (Exception ignored) {}
        // Example: 850.6 m becomes 851 metres and 1500 m becomes 1.5 km. A distance of 0 or less
        // uses a generic "near you" text, and the fare part is added only when it is positive.
        String distanceText = distanceM > 0
                ? (distanceM < 1000 ? Math.round(distanceM) + " متر" : String.format(Locale.US, "%.1f كم", distanceM / 1000.0))
                : "قريب منك";
        String fareText = fare > 0 ? " · " + String.format(Locale.US, "%.0f جنيه", fare) : "";
        String msg = "في طلب توك توك على بعد " + distanceText + fareText + ".";
        if (online) {
            // Already online, the poll shows the request now, so nothing is left pending.
            pendingWakeTripId = "";
            hint.setText(msg + " جاري إظهاره.");
            speakDriver(msg + " جاري إظهار الطلب.");
            // Removing before posting makes the poll run now without leaving a second scheduled
            // copy.
            handler.removeCallbacks(poll);
            handler.post(poll);
        } else {
            speakDriver(msg + " لو جاهز للشغل اضغط ابدأ الشغل.");
            // The positive button routes through the disclosure and then setOnline. setOnline
            // finds pendingWakeTripId set and triggers a quick poll; declining clears it.
            new AlertDialog.Builder(this)
                    .setTitle("طلب قريب منك")
                    .setMessage(msg + "\nلو جاهز، اضغط «ابدأ الشغل» وسنفتح لك الطلبات القريبة.")
                    .setPositiveButton("ابدأ الشغل", (d, w) -> ensureDriverLocationDisclosure())
                    .setNegativeButton("مش دلوقتي", (d, w) -> pendingWakeTripId = "")
                    .show();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, which is then handled like a
        // launch intent.
        setIntent(intent);
        // Wake notifications can reach the already-running screen.
        handler.postDelayed(() -> handleSmartWakeIntent(intent), 250);
    }

    /**
     * Acceptance is stored once under a versioned key. After that, going online skips the dialog.
     * Declining leaves the driver offline and stores nothing.
     */
    private void ensureDriverLocationDisclosure() {
        SharedPreferences prefs = getSharedPreferences("tuktuk_privacy", MODE_PRIVATE);
        if (!prefs.getBoolean("driver_location_disclosure_v2_accepted", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("استخدام موقع السائق")
                    .setMessage("لما تضغط «متصل»، بنستخدم موقعك الدقيق عشان نجيب لك الطلبات القريبة ونحدث موقع الرحلة، ويظهر إشعار دائم أثناء التشغيل. لما تقفل «متصل» بنوقف تحديث موقعك فورًا. ممكن نستخدم آخر موقع معروف لفترة قصيرة فقط علشان ننبهك لو ظهر طلب قريب، من غير ما نستمر في تتبعك. لا نستخدم موقعك للإعلانات.")
                    .setPositiveButton("موافق ومتابعة", (d, w) -> {
                        prefs.edit().putBoolean("driver_location_disclosure_v2_accepted", true).apply();
                        setOnline(true);
                    }).setNegativeButton("ليس الآن", null).show();
            return;
        }
        setOnline(true);
    }

    /**
     * The server decides: the reply's is_online replaces the requested value, which is used only
     * if the field is absent. Going online starts updates, the background service, the
     * notification prompt and the drivers room. Going offline stops the alert, closes any open
     * request and stops location.
     */
    private void setOnline(boolean value) {
        String id = driverId();
        if (id.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("online", value);
            // Disabled during the request so repeated taps cannot send conflicting toggles; each
            // outcome re-enables it.
            onlineBtn.setEnabled(false);
            api.patch("/api/v1/drivers/" + id + "/online", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    onlineBtn.setEnabled(true);
                    online = data.optBoolean("is_online", value);
                    session.setDriverOnline(online);
                    renderOnline();
                    if (online) {
                        startLocationUpdates();
                        startDriverLocationService();
                        requestNotificationPermission();
                        if (realtime != null) realtime.joinDrivers();
                        // A pending wake polls after 500 ms instead of waiting a full interval, so
                        // the nearby request appears quickly.
                        if (!pendingWakeTripId.isEmpty()) {
                            hint.setText("تم تشغيلك · جاري إظهار الطلب القريب");
                            speakDriver("تمام. أنت جاهز للشغل. جاري إظهار الطلب القريب.");
                            handler.removeCallbacks(poll);
                            handler.postDelayed(poll, 500);
                            pendingWakeTripId = "";
                        }
                    } else {
                        stopRequestAlert();
                        if (selectedJob != null) closeJobDetails();
                        stopLocationUpdates();
                        stopDriverLocationService();
                    }
                }
                @Override public void fail(String detail, int code) {
                    onlineBtn.setEnabled(true);
                    // An unapproved driver is sent to the setup screen. Other errors only show the
                    // server's detail text.
                    if ("driver_not_approved".equals(detail)) {
                        hint.setText("حساب السائق محتاج توثيق.");
                        startActivity(new Intent(DriverActivity.this, DriverSetupActivity.class));
                    } else hint.setText("تعذر تغيير حالة السائق: " + detail);
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Going offline also empties the list, so stale requests never show while offline.
     */
    private void renderOnline() {
        if (online) {
            stateTitle.setText("متصل وجاهز");
            stateSub.setText("بنجيب لك الطلبات القريبة لحظيًا");
            onlineBtn.setText("متصل");
            onlineBtn.setTextColor(getColor(R.color.td_ink));
            onlineBtn.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.td_lime)));
            hint.setText("GPS متصل · الطلبات تتحدث تلقائيًا");
        } else {
            stateTitle.setText("غير متصل");
            stateSub.setText("اضغط الحالة بالأعلى للاتصال");
            onlineBtn.setText("غير متصل");
            onlineBtn.setTextColor(getColor(R.color.td_white));
            onlineBtn.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.td_red)));
            adapter.setItems(new ArrayList<>());
            hint.setText("اضغط «غير متصل» بالأعلى لبدء استقبال الطلبات.");
        }
        updateRequestPresentation(adapter == null ? 0 : adapter.getItemCount());
    }

    private void startLocationUpdates() {
        // Either fine or coarse permission is enough. With neither, the screen asks for both and
        // returns; onRequestPermissionsResult retries if still online.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            return;
        }
        try {
            requestLocationUpdates(this, locationManager, this);
            // Feeds the last known fix right away, so the map and open-trip query work before the
            // first live update.
            locate();
        } catch (Exception e) { hint.setText("تعذر تشغيل GPS"); }
    }

    /**
     * Shared with DriverLocationService; the caller checks the location permission first.
     */
    static void requestLocationUpdates(Context context, LocationManager locationManager, LocationListener listener) {
        // Intervals are floored at 1 second and distances at 0 m. Defaults are 3 s / 5 m for GPS
        // and 5 s / 10 m for network. Both providers report to the same listener, so their fixes
        // arrive interleaved.
        long gpsMs = Math.max(1000, AppRemoteConfig.longValue(context, "driver", "gps_interval_ms", 3000));
        long netMs = Math.max(1000, AppRemoteConfig.longValue(context, "driver", "network_interval_ms", 5000));
        float gpsM = (float) Math.max(0, AppRemoteConfig.decimal(context, "driver", "gps_min_distance_m", 5));
        float netM = (float) Math.max(0, AppRemoteConfig.decimal(context, "driver", "network_min_distance_m", 10));
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsMs, gpsM, listener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, netMs, netM, listener);
    }

    /**
     * One call removes both provider registrations, since both used this listener.
     */
    private void stopLocationUpdates() { try { locationManager.removeUpdates(this); } catch (Exception ignored) {} }

    private void locate() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            return;
        }
        try {
            // The GPS last fix is preferred; the network one is used only when GPS has none.
            // Either way it goes through onLocationChanged, the same path as a live fix.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last == null) last = network;
            if (last != null) onLocationChanged(last);
        } catch (Exception ignored) {}
    }

    /**
     * Newest fix from either provider, null until the first. Open-trip loading, the preview
     * approach route and SOS coordinates all read it.
     */
    private Location lastLocation;

    @Override public void onLocationChanged(Location location) {
        lastLocation = location;
        GeoPoint me = new GeoPoint(location.getLatitude(), location.getLongitude());
        // The own-position marker is created once, on the first fix, and then only moved.
        if (meMarker == null) { meMarker = new Marker(map); meMarker.setTitle("موقعك"); meMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER); map.getOverlays().add(meMarker); }
        meMarker.setPosition(me);
        // Follow the driver only while no request or trip is shown.
        if (selectedJob == null && activeTripId.isEmpty()) {
            // Outside a request or trip, the map follows the driver and zooms in to 17.2 whenever
            // it is below 17, so a driver who zoomed out is pulled back in on the next fix.
            map.getController().animateTo(me);
            if (map.getZoomLevelDouble() < 17.0) map.getController().setZoom(17.2);
        }
        maybeLoadLocalLabels(location);
        map.invalidate();
        // Positions go to the server only while online, though the marker and labels update either
        // way.
        if (online) sendLocation(location);
    }

    private void sendLocation(Location location) {
        // Failures are ignored because the next fix sends a fresh position anyway. Success
        // restores the GPS status hint.
        String id = driverId(); if (id.isEmpty()) return;
        try {
            JSONObject body = locationBody(location);
            api.post("/api/v1/drivers/" + id + "/location", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { hint.setText("GPS متصل · الطلبات تتحدث تلقائيًا"); }
                @Override public void fail(String detail, int code) { }
            });
        } catch (Exception ignored) {}
    }

    /**
     * How a trip is paid, in the driver's words, shared with IncomingRequestActivity.
     */
    static String paymentText(JSONObject trip) {
        String payment = trip.optString("payment_method", "cash");
        // Any value other than wallet or card, including a missing one, reads as cash.
        return "wallet".equals(payment) ? "الدفع من المحفظة" : ("card".equals(payment) ? "الدفع بالبطاقة" : "الدفع نقدي");
    }

    /**
     * The body of POST /drivers/{id}/location, shared with DriverLocationService.
     */
    static JSONObject locationBody(Location location) throws org.json.JSONException {
        // Missing heading or speed are sent as 0 and missing accuracy as 20 metres.
        return new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude())
                .put("heading", location.hasBearing()? location.getBearing():0.0).put("speed", location.hasSpeed()? location.getSpeed():0.0)
                .put("accuracy", location.hasAccuracy()? location.getAccuracy():20.0);
    }

    /**
     * Filters each returned request by the saved filters, drops hidden ones whose terms are
     * unchanged and caps the count. It keeps an open request sheet in sync, fills the list, and
     * widens the radius for the next poll when nothing matched.
     */
    private void loadOpenTrips() {
        if (lastLocation == null || !online || !activeTripId.isEmpty()) return;
        int[] radii = searchRadii(this);
        // Clamped, so an index left from a longer remote radius list still points inside the
        // current one.
        int idx = Math.max(0, Math.min(searchRadiusIndex, radii.length - 1));
        int radius = radii[idx];
        String path = openTripsPath(this, lastLocation, radius, driverId());
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONArray list = data.optJSONArray("trips");
                List<JSONObject> items = new ArrayList<>();
                if (list != null) {
                    for (int i=0; i<list.length(); i++) {
                        JSONObject trip = list.optJSONObject(i);
                        if (trip == null) continue;
                        if (!passesDriverFilters(trip)) continue;
                        String id = trip.optString("id", "");
                        String hidden = hiddenTripSignatures.get(id);
                        // On a cache miss the preferences are checked, and a hit is cached so
                        // later polls skip the disk read.
                        if (hidden == null && !id.isEmpty()) {
                            hidden = getSharedPreferences("tuktuk_hidden_trips", MODE_PRIVATE).getString(id, null);
                            if (hidden != null) hiddenTripSignatures.put(id, hidden);
                        }
                        if (hidden != null) {
                            // An unchanged signature keeps the request hidden. A changed one means
                            // the rider altered the terms, so the hide is dropped from memory and
                            // preferences and the request is shown again.
                            if (hidden.equals(tripSignature(trip))) continue;
                            hiddenTripSignatures.remove(id);
                            getSharedPreferences("tuktuk_hidden_trips", MODE_PRIVATE).edit().remove(id).apply();
                        }
                        // At least one request is always allowed, even if the remote limit is 0 or
                        // negative.
                        if (items.size() < Math.max(1, AppRemoteConfig.integer(DriverActivity.this, "driver", "max_visible_requests", 20))) items.add(trip);
                    }
                }
                int visible = Math.max(1, AppRemoteConfig.integer(DriverActivity.this, "driver", "max_visible_requests", 20));
                if (items.size() > visible) items = new ArrayList<>(items.subList(0, visible));

                // Keep the open request sheet in sync with the latest poll.
                if (selectedJob != null) {
                    String selectedId = selectedJob.optString("id", "");
                    JSONObject refreshed = null;
                    for (JSONObject item : items) {
                        if (selectedId.equals(item.optString("id", ""))) { refreshed = item; break; }
                    }
                    // The open request is replaced by its fresh copy, so changed terms show up. In
                    // easy mode the alert restarts only if the signature changed. If the request
                    // is gone, the sheet closes with a notice.
                    if (refreshed != null) {
                        selectedJob = refreshed;
                        if (driverEasyMode()) startRequestAlert(refreshed);
                    } else {
                        closeJobDetails();
                        hint.setText("الطلب لم يعد متاحًا");
                    }
                }

                adapter.setItems(items);
                // In easy mode the first listed request opens by itself, so the driver sees one
                // request at a time with large buttons.
                if (driverEasyMode() && selectedJob == null && activeTripId.isEmpty() && !items.isEmpty()) showJobDetails(items.get(0));
                // Example with the default radii: the first empty poll at 250 m moves the index to
                // 500 m for the next poll, and the hint names that next radius. At the last
                // radius, the hint says nothing was found up to it.
                if (items.isEmpty() && searchRadiusIndex < radii.length - 1) {
                    searchRadiusIndex++;
                    int next = radii[searchRadiusIndex];
                    hint.setText("مفيش طلبات قريبة · بنوسع البحث إلى " + formatSearchRadius(next));
                } else if (!items.isEmpty()) {
                    hint.setText("الطلبات الأقرب أولًا · نطاق البحث " + formatSearchRadius(radius));
                } else {
                    hint.setText("مفيش طلبات حاليًا حتى " + formatSearchRadius(radius));
                }
                // The list or radar is updated only when no sheet is open, since
                // updateRequestPresentation would ignore the call anyway.
                if (selectedJob == null) updateRequestPresentation(items.size());
            }
            @Override public void fail(String detail, int code) {
                // Only an unavailable account is reported. Other failures leave the screen as it
                // is until the next poll.
                if ("driver_not_available".equals(detail)) hint.setText("فعّل الحساب أو انتظر اعتماد الإدارة.");
            }
        });
    }

    /**
     * The open-trips query for a fix and radius with the saved filters, shared with
     * DriverLocationService.
     */
    static String openTripsPath(Context context, Location lastLocation, int radius, String driverId) {
        // The saved filters are sent to the server too. Kilometres become metres, the rating is
        // clamped to 0–5 and negatives become 0. Example: max_arrival_km 3 gives
        // max_arrival_m=3000. US locale keeps a dot as the decimal separator.
        SharedPreferences prefs = context.getSharedPreferences("tuktuk_driver_filters", MODE_PRIVATE);
        double minPerKm = Math.max(0, prefs.getFloat("min_per_km", 0));
        double maxPickupM = Math.max(0, prefs.getFloat("max_arrival_km", 0) * 1000d);
        double maxRouteM = Math.max(0, prefs.getFloat("max_trip_km", 0) * 1000d);
        double minRider = Math.max(0, Math.min(5.0, prefs.getFloat("min_rating", 0)));
        String paymentFilter = prefs.getString("payment", "any");
        return String.format(Locale.US, "/api/v1/open-trips?lat=%.6f&lng=%.6f&radius=%d&driver_id=%s&min_per_km=%.3f&max_arrival_m=%.0f&max_trip_m=%.0f&min_rating=%.2f&payment=%s",
                lastLocation.getLatitude(), lastLocation.getLongitude(), radius, driverId,
                minPerKm, maxPickupM, maxRouteM, minRider, paymentFilter);
    }

    /**
     * Example: 750 gives 750 metres, 5000 gives 5 km, and 1500 gives 1.5 km with one decimal.
     */
    private String formatSearchRadius(int meters) {
        if (meters < 1000) return meters + " متر";
        if (meters % 1000 == 0) return (meters / 1000) + " كم";
        return String.format(Locale.US, "%.1f كم", meters / 1000.0);
    }

    private void showJobDetails(JSONObject trip) {
        // Ignored during an active trip. selectedJob is set first so the alert, the preview-route
        // replies and the poll all see this request.
        if (trip == null || !activeTripId.isEmpty()) return;
        selectedJob = trip;
        // Re-enabled because a failed or earlier accept may have left it disabled.
        if (selectedAcceptBtn != null) selectedAcceptBtn.setEnabled(true);
        showMapSheetMode();
        driverStatusRow.setVisibility(View.GONE);
        jobsTitle.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        jobsListView.setVisibility(View.GONE);
        activeBox.setVisibility(View.GONE);
        selectedJobPanel.setVisibility(View.VISIBLE);

        double offer = trip.optDouble("rider_offer_egp", 0);
        selectedFare.setText(String.format(Locale.US, "%.0f جنيه", offer));
        selectedAcceptBtn.setText(String.format(Locale.US, "✓ موافق · %.0f جنيه", offer));
        String riderName = trip.optString("rider_name", "راكب توك توك");
        double rating = trip.optDouble("rider_rating", 5);
        int ratingCount = trip.optInt("rider_rating_count", 0);
        // A missing rating shows 5.0; a count of 0 shows a "new" marker instead of a number.
        selectedRider.setText(riderName + " · ★ " + String.format(Locale.US, "%.1f", rating) + (ratingCount > 0 ? " (" + ratingCount + ")" : " · جديد"));
        selectedRoute.setText("A  " + trip.optString("pickup_address", "—") + "\nB  " + trip.optString("dropoff_address", "—"));
        double pickupKm = trip.optDouble("driver_to_pickup_m", 0) / 1000.0;
        double routeKm = trip.optDouble("route_distance_m", 0) / 1000.0;
        // Example: 420 s gives 7 minutes. A missing or tiny duration still shows at least 1
        // minute.
        long minutes = Math.max(1, Math.round(trip.optDouble("route_duration_s", 0) / 60.0));
        selectedMeta.setText(String.format(Locale.US, "%.1f كم للوصول · %.1f كم رحلة · %d دقيقة", pickupKm, routeKm, minutes));
        double c1 = AppRemoteConfig.decimal(this, "driver", "bid_multiplier_1", 1.10);
        double c2 = AppRemoteConfig.decimal(this, "driver", "bid_multiplier_2", 1.20);
        double c3 = AppRemoteConfig.decimal(this, "driver", "bid_multiplier_3", 1.30);
        // Bid labels round to whole pounds. Example: offer 40 with 1.10 gives 44, and 37 with 1.20
        // gives 44.4, shown as 44.
        selectedBid1.setText(String.format(Locale.US, "%.0f EGP", (double) Math.round(offer * c1)));
        selectedBid2.setText(String.format(Locale.US, "%.0f EGP", (double) Math.round(offer * c2)));
        selectedBid3.setText(String.format(Locale.US, "%.0f EGP", (double) Math.round(offer * c3)));
        // Easy mode uses a taller peek of 450 dp so the larger buttons fit without dragging the
        // sheet.
        sheetBehavior.setPeekHeight(dp(driverEasyMode() ? 450 : 390));
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        drawJobPreview(trip);
        if (driverEasyMode()) startRequestAlert(trip);
    }

    /**
     * Rejecting hides the request exactly like a swipe: it stays hidden until its terms change.
     */
    private void rejectSelectedJob() {
        if (selectedJob != null) {
            String id = selectedJob.optString("id", "");
            if (!id.isEmpty()) {
                String signature = tripSignature(selectedJob);
                hiddenTripSignatures.put(id, signature);
                getSharedPreferences("tuktuk_hidden_trips", MODE_PRIVATE).edit().putString(id, signature).apply();
                if (adapter != null) adapter.removeById(id);
            }
        }
        closeJobDetails();
        if (adapter != null) updateRequestPresentation(adapter.getItemCount());
    }

    /**
     * The alert stops before selectedJob is cleared, preview overlays are removed, and list mode
     * returns. The map, now hidden, is recentred at zoom 15 on the driver for its next showing.
     */
    private void closeJobDetails() {
        stopRequestAlert();
        selectedJob = null;
        selectedJobPanel.setVisibility(View.GONE);
        clearPreviewRoute();
        showListMode();
        if (lastLocation != null) {
            GeoPoint me = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
            map.getController().setCenter(me);
            map.getController().setZoom(15.0);
        }
    }

    /**
     * Example: offer 37 × 1.20 = 44.4, sent as 44. A zero offer gives 0, and nothing is sent.
     */
    private void sendSelectedBid(double multiplier) {
        if (selectedJob == null) return;
        double offer = selectedJob.optDouble("rider_offer_egp", 0);
        double fare = Math.round(offer * multiplier);
        if (fare > 0) sendOffer(selectedJob, fare);
    }

    private void showCustomBidDialog() {
        if (selectedJob == null) return;
        double offer = selectedJob.optDouble("rider_offer_egp", 0);
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Prefilled at the rider's offer plus 5; select-all-on-focus lets typing replace it.
        input.setText(String.format(Locale.US, "%.0f", offer + 5));
        input.setSelectAllOnFocus(true);
        input.setGravity(Gravity.CENTER);
        input.setTextSize(driverEasyMode() ? 26 : 20);
        input.setBackgroundResource(R.drawable.input_bg);
        input.setPadding(dp(14), 0, dp(14), 0);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(18), dp(10), dp(18), 0);
        if (driverEasyMode()) {
            TextView label = new TextView(this);
            label.setText("اختار الزيادة أو اكتب السعر");
            label.setTextSize(18);
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, 0, 0, dp(10));
            wrap.addView(label, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout quick = new LinearLayout(this);
            quick.setOrientation(LinearLayout.HORIZONTAL);
            quick.setGravity(Gravity.CENTER);
            int[] deltas = {5, 10, 20};
            for (int delta : deltas) {
                MaterialButton b = new MaterialButton(this);
                b.setText("+" + delta);
                b.setTextSize(22);
                b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                b.setTextColor(Color.rgb(38, 49, 10));
                b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(198, 255, 0)));
                b.setCornerRadius(dp(14));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(64), 1);
                lp.setMargins(dp(4), 0, dp(4), dp(12));
                quick.addView(b, lp);
                // Each quick button sets the offer plus its own delta, not a running total.
                // Tapping +5 and then +10 on a 40 offer gives 50, not 55.
                b.setOnClickListener(v -> input.setText(String.format(Locale.US, "%.0f", offer + delta)));
            }
            wrap.addView(quick, new LinearLayout.LayoutParams(-1, -2));
        }
        wrap.addView(input, new LinearLayout.LayoutParams(-1, dp(driverEasyMode() ? 66 : 54)));
        new AlertDialog.Builder(this)
                .setTitle(driverEasyMode() ? "💰 تفاوض على السعر" : "اقترح أجرتك")
                .setView(wrap)
                .setPositiveButton("إرسال السعر", (d, w) -> {
                    // Text that does not parse is ignored. Otherwise a positive fare is sent only
                    // if the request is still open when the button is pressed.
                    try {
                        double fare = Double.parseDouble(input.getText().toString().trim());
                        if (fare > 0 && selectedJob != null) sendOffer(selectedJob, fare);
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("رجوع", null)
                .show();
    }

    private void drawJobPreview(JSONObject trip) {
        clearPreviewRoute();
        double pickupLat = trip.optDouble("pickup_lat", 0);
        double pickupLng = trip.optDouble("pickup_lng", 0);
        double dropoffLat = trip.optDouble("dropoff_lat", 0);
        double dropoffLng = trip.optDouble("dropoff_lng", 0);
        // 0,0 coordinates count as missing. With no pickup or dropoff, nothing is drawn.
        if ((pickupLat == 0 && pickupLng == 0) || (dropoffLat == 0 && dropoffLng == 0)) return;

        GeoPoint pickup = new GeoPoint(pickupLat, pickupLng);
        GeoPoint dropoff = new GeoPoint(dropoffLat, dropoffLng);
        ArrayList<GeoPoint> tripPoints = new ArrayList<>();
        ArrayList<GeoPoint> focusPoints = new ArrayList<>();
        tripPoints.add(pickup);
        focusPoints.add(pickup);
        // Stops go between pickup and dropoff in array order. A stop at 0,0 is skipped.
        JSONArray requestedStops = trip.optJSONArray("stops");
        if (requestedStops != null) {
            for (int i = 0; i < requestedStops.length(); i++) {
                JSONObject stop = requestedStops.optJSONObject(i);
                if (stop == null) continue;
                double lat = stop.optDouble("lat", 0);
                double lng = stop.optDouble("lng", 0);
                if (lat != 0 || lng != 0) {
                    GeoPoint p = new GeoPoint(lat, lng);
                    tripPoints.add(p);
                    focusPoints.add(p);
                }
            }
        }
        tripPoints.add(dropoff);
        focusPoints.add(dropoff);

        pickupMarker = new Marker(map);
        pickupMarker.setPosition(pickup);
        pickupMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        pickupMarker.setIcon(makeMapBadge("A", Color.parseColor("#356CF3"), true));
        pickupMarker.setTitle("نقطة الراكب");
        map.getOverlays().add(pickupMarker);

        dropoffMarker = new Marker(map);
        dropoffMarker.setPosition(dropoff);
        dropoffMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        dropoffMarker.setIcon(makeMapBadge("B", Color.parseColor("#22B85B"), true));
        dropoffMarker.setTitle("الوجهة");
        map.getOverlays().add(dropoffMarker);

        if (lastLocation != null) {
            GeoPoint driver = new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
            focusPoints.add(driver);
            ArrayList<GeoPoint> approach = new ArrayList<>();
            approach.add(driver);
            approach.add(pickup);
            // The routing service takes longitude before latitude, formatted with six decimals in
            // US locale.
            String approachUrl = String.format(Locale.US,
                    "https://router.project-osrm.org/route/v1/driving/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson",
                    driver.getLongitude(), driver.getLatitude(), pickup.getLongitude(), pickup.getLatitude());
            fetchPreviewRoute(approachUrl, true, approach);
        }

        StringBuilder coords = new StringBuilder();
        for (int i = 0; i < tripPoints.size(); i++) {
            GeoPoint p = tripPoints.get(i);
            if (i > 0) coords.append(";");
            coords.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
        }
        String tripUrl = "https://router.project-osrm.org/route/v1/driving/" + coords +
                "?overview=full&geometries=geojson";
        // The approach route and the trip route are fetched separately, and each draws its own
        // line and badge when its reply arrives.
        fetchPreviewRoute(tripUrl, false, tripPoints);

        // Frames the request only with at least two points, which always holds here since pickup
        // and dropoff are both added. Posted, so the map just shown has its size by then.
        if (focusPoints.size() >= 2) {
            // Frames the driver, pickup, stops and dropoff with a 64 dp margin.
            map.post(() -> map.zoomToBoundingBox(BoundingBox.fromGeoPoints(focusPoints), true, dp(64)));
        }
        map.invalidate();
    }

    /**
     * Fetches a route and draws it. Any failure or empty geometry falls back to straight lines
     * between the given points and to the distances and times the server sent with the request.
     * A reply is drawn only while its request is still the open one.
     */
    private void fetchPreviewRoute(String url, boolean arrival, ArrayList<GeoPoint> fallbackPoints) {
        // The trip id is captured now and compared in the reply, so a late answer for a closed or
        // replaced request is dropped.
        String tripId = selectedJob == null ? "" : selectedJob.optString("id", "");
        api.getAbsolute(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                if (selectedJob == null || !tripId.equals(selectedJob.optString("id", ""))) return;
                JSONArray routes = data.optJSONArray("routes");
                JSONObject route = routes != null && routes.length() > 0 ? routes.optJSONObject(0) : null;
                ArrayList<GeoPoint> points = new ArrayList<>();
                double distance = 0;
                double duration = 0;
                if (route != null) {
                    distance = route.optDouble("distance", 0);
                    duration = route.optDouble("duration", 0);
                    JSONObject geo = route.optJSONObject("geometry");
                    JSONArray coordinates = geo == null ? null : geo.optJSONArray("coordinates");
                    if (coordinates != null) {
                        for (int i = 0; i < coordinates.length(); i++) {
                            JSONArray pair = coordinates.optJSONArray(i);
                            // GeoJSON pairs are [longitude, latitude], so they are swapped into
                            // GeoPoint's latitude-first order.
                            if (pair != null && pair.length() >= 2)
                                points.add(new GeoPoint(pair.optDouble(1), pair.optDouble(0)));
                        }
                    }
                }
                if (points.isEmpty()) points.addAll(fallbackPoints);
                if (distance <= 0) {
                    distance = arrival ? selectedJob.optDouble("driver_to_pickup_m", 0)
                            : selectedJob.optDouble("route_distance_m", 0);
                }
                if (duration <= 0) {
                    // Without a routed duration, the approach time assumes 8 m/s with a 60-second
                    // floor. Example: 1200 m gives 150 s, shown as 3 minutes; 300 m gives 60 s.
                    duration = arrival ? Math.max(60, distance / 8.0)
                            : selectedJob.optDouble("route_duration_s", 0);
                }
                drawPreviewLine(points, arrival, distance, duration);
            }
            @Override public void fail(String detail, int code) {
                if (selectedJob == null || !tripId.equals(selectedJob.optString("id", ""))) return;
                double distance = arrival ? selectedJob.optDouble("driver_to_pickup_m", 0) : selectedJob.optDouble("route_distance_m", 0);
                double duration = arrival ? Math.max(60, distance / 8.0) : selectedJob.optDouble("route_duration_s", 0);
                drawPreviewLine(fallbackPoints, arrival, distance, duration);
            }
        });
    }

    /**
     * Needs at least two points. Each kind, approach or trip, replaces its own previous line and
     * badge, so repeated replies never stack.
     */
    private void drawPreviewLine(ArrayList<GeoPoint> points, boolean arrival, double distanceM, double durationS) {
        if (points == null || points.size() < 2) return;
        int color = Color.parseColor(arrival ? "#356CF3" : "#22B85B");
        Polyline polyline = new Polyline();
        polyline.getOutlinePaint().setColor(color);
        polyline.getOutlinePaint().setStrokeWidth(arrival ? 8f : 9f);
        polyline.setPoints(points);
        if (arrival) {
            if (arrivalRouteLine != null) map.getOverlays().remove(arrivalRouteLine);
            arrivalRouteLine = polyline;
        } else {
            if (previewTripRouteLine != null) map.getOverlays().remove(previewTripRouteLine);
            previewTripRouteLine = polyline;
        }
        map.getOverlays().add(polyline);

        // The badge sits on the middle point of the list. Example: 9 points place it on index 4; 2
        // points on index 1.
        GeoPoint label = points.get(Math.max(0, Math.min(points.size() - 1, points.size() / 2)));
        long minutes = Math.max(1, Math.round(durationS / 60.0));
        String text = minutes + " دقيقة\n" + String.format(Locale.US, "%.1f كم", distanceM / 1000.0);
        Marker tag = new Marker(map);
        tag.setPosition(label);
        tag.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        tag.setIcon(makeMapBadge(text, color, false));
        map.getOverlays().add(tag);
        if (arrival) {
            if (arrivalBadgeMarker != null) map.getOverlays().remove(arrivalBadgeMarker);
            arrivalBadgeMarker = tag;
        } else {
            if (tripBadgeMarker != null) map.getOverlays().remove(tripBadgeMarker);
            tripBadgeMarker = tag;
        }
        map.invalidate();
    }

    private void scheduleLocalLabelReload() {
        if (map == null || !AppRemoteConfig.bool(this, "map", "local_labels", true)) return;
        // Debounce: each scroll or zoom cancels the pending reload, so labels load 450 ms after
        // the map stops moving.
        if (labelReloadTask != null) handler.removeCallbacks(labelReloadTask);
        labelReloadTask = () -> {
            org.osmdroid.api.IGeoPoint center = map.getMapCenter();
            if (center == null) return;
            // The map centre is wrapped in a Location so the same throttle and loader serve both
            // panning and GPS fixes.
            Location loc = new Location("map-center");
            loc.setLatitude(center.getLatitude());
            loc.setLongitude(center.getLongitude());
            maybeLoadLocalLabels(loc);
        };
        handler.postDelayed(labelReloadTask, 450);
    }

    private void maybeLoadLocalLabels(Location location) {
        if (location == null || map == null || !AppRemoteConfig.bool(this, "map", "local_labels", true)) return;
        long now = System.currentTimeMillis();
        double zoom = map.getZoomLevelDouble();
        // Reload distance shrinks as the view zooms in: 180 m at 18 and above, 350 m from 16, 700
        // m below. Example: at zoom 16.5, moving 300 m does not reload, but 400 m does.
        float minMove = zoom >= 18 ? 180f : (zoom >= 16 ? 350f : 700f);
        // Labels create many map overlays; reload only after meaningful movement,
        // a zoom change or two minutes.
        if (lastLabelLocation != null && lastLabelLocation.distanceTo(location) < minMove
                && Math.abs(zoom - lastLabelZoom) < 0.30 && now - lastLabelLoadAt < 120000) return;
        // Recorded before the request goes out, so calls during an in-flight load are throttled
        // too.
        lastLabelLocation = new Location(location);
        lastLabelZoom = zoom;
        lastLabelLoadAt = now;
        // Roads and the tile prefetch share this throttle and run only when labels reload.
        loadLocalRoads(location, zoom);
        prefetchMapTiles(location, zoom);
        String path = String.format(Locale.US, "/api/v1/map-labels?lat=%.6f&lng=%.6f&zoom=%.1f",
                location.getLatitude(), location.getLongitude(), zoom);
        api.get(path, new ApiClient.Callback() {
            // The callback uses the zoom captured at request time, so the label cap matches the
            // area asked for.
            @Override public void ok(JSONObject data) {
                for (Marker old : localLabelMarkers) map.getOverlays().remove(old);
                localLabelMarkers.clear();
                JSONArray labels = data.optJSONArray("labels");
                if (labels == null) return;
                // Label caps shrink as the view zooms out: 110 at 18 and above, 90 from 16, 65
                // below.
                int limit = zoom >= 18 ? 110 : (zoom >= 16 ? 90 : 65);
                int count = Math.min(labels.length(), limit);
                for (int i = 0; i < count; i++) {
                    JSONObject item = labels.optJSONObject(i);
                    if (item == null) continue;
                    String name = item.optString("name", "").trim();
                    if (name.isEmpty()) continue;
                    Marker marker = new Marker(map);
                    marker.setPosition(new GeoPoint(item.optDouble("lat"), item.optDouble("lng")));
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    marker.setIcon(makeLocalLabel(name, item.optString("kind", "place")));
                    marker.setTitle(name);
                    marker.setPanToView(false);
                    // Inserted at index 0 so labels draw beneath routes and markers added later;
                    // osmdroid draws overlays in list order.
                    map.getOverlays().add(0, marker);
                    localLabelMarkers.add(marker);
                }
                map.invalidate();
            }
            @Override public void fail(String detail, int code) { }
        });
    }

    private void loadLocalRoads(Location location, double zoom) {
        if (location == null || map == null || !AppRemoteConfig.bool(this, "map", "local_roads", true)) return;
        // Below zoom 15 all road lines are removed and no request is made.
        if (zoom < 15.0) {
            for (Polyline line : localRoadLines) map.getOverlays().remove(line);
            localRoadLines.clear();
            map.invalidate();
            return;
        }
        String path = String.format(Locale.US, "/api/v1/map-roads?lat=%.6f&lng=%.6f&zoom=%.1f",
                location.getLatitude(), location.getLongitude(), zoom);
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                for (Polyline old : localRoadLines) map.getOverlays().remove(old);
                localRoadLines.clear();
                JSONArray roads = data.optJSONArray("roads");
                if (roads == null) return;
                // Road caps are 520 from zoom 19, 420 from 18, 320 from 17 and 220 below.
                int limit = zoom >= 19 ? 520 : (zoom >= 18 ? 420 : (zoom >= 17 ? 320 : 220));
                for (int i = 0; i < roads.length() && i < limit; i++) {
                    JSONObject road = roads.optJSONObject(i);
                    if (road == null) continue;
                    JSONObject geometry = road.optJSONObject("geometry");
                    if (geometry == null) continue;
                    String highway = road.optString("highway", "");
                    JSONArray coords = geometry.optJSONArray("coordinates");
                    if (coords == null) continue;
                    // A MultiLineString is drawn as one polyline per part. Any other type is
                    // treated as a single line.
                    if ("MultiLineString".equals(geometry.optString("type"))) {
                        for (int part = 0; part < coords.length(); part++) addLocalRoadLine(coords.optJSONArray(part), highway, zoom);
                    } else {
                        addLocalRoadLine(coords, highway, zoom);
                    }
                }
                map.invalidate();
            }
            @Override public void fail(String detail, int code) { }
        });
    }

    /**
     * Lines with fewer than two usable points are skipped. Major highway classes get a thicker
     * brown stroke, tracks and paths a thin tan one, and everything else grey. All are
     * semi-transparent and thicker from zoom 18.
     */
    private void addLocalRoadLine(JSONArray coords, String highway, double zoom) {
        if (coords == null || coords.length() < 2) return;
        ArrayList<GeoPoint> points = new ArrayList<>();
        for (int i = 0; i < coords.length(); i++) {
            JSONArray pt = coords.optJSONArray(i);
            if (pt != null && pt.length() >= 2) points.add(new GeoPoint(pt.optDouble(1), pt.optDouble(0)));
        }
        if (points.size() < 2) return;
        Polyline line = new Polyline();
        line.setPoints(points);
        Paint p = line.getOutlinePaint();
        boolean major = "motorway".equals(highway) || "trunk".equals(highway) || "primary".equals(highway) || "secondary".equals(highway) || "tertiary".equals(highway);
        boolean lane = "track".equals(highway) || "path".equals(highway);
        if (major) {
            p.setColor(Color.argb(150, 168, 110, 45));
            p.setStrokeWidth(zoom >= 18 ? 5.2f : 4.2f);
        } else if (lane) {
            p.setColor(Color.argb(125, 161, 132, 92));
            p.setStrokeWidth(zoom >= 18 ? 2.8f : 2.2f);
        } else {
            p.setColor(Color.argb(135, 98, 111, 118));
            p.setStrokeWidth(zoom >= 18 ? 3.4f : 2.6f);
        }
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // Index 0 keeps roads under the labels, routes and markers.
        map.getOverlays().add(0, line);
        localRoadLines.add(line);
    }

    private void prefetchMapTiles(Location location, double zoom) {
        if (location == null || mapCacheManager == null) return;
        // Skipped when the view moved under 280 m and zoom changed by less than 0.75. It is also
        // skipped while more than one download job is pending. The position is recorded only after
        // these checks, so a skipped prefetch is retried on the next reload.
        if (lastPrefetchLocation != null && lastPrefetchLocation.distanceTo(location) < 280
                && Math.abs(lastPrefetchZoom - zoom) < 0.75) return;
        if (mapCacheManager.getPendingJobs() > 1) return;
        lastPrefetchLocation = new Location(location);
        lastPrefetchZoom = zoom;
        // The box is ± span degrees around the position and grows as zoom falls. Example: zoom
        // 17.3 uses 0.0075, about ±830 m north–south.
        double span = zoom >= 18 ? 0.0045 : (zoom >= 17 ? 0.0075 : (zoom >= 16 ? 0.012 : 0.020));
        BoundingBox box = new BoundingBox(location.getLatitude() + span, location.getLongitude() + span,
                location.getLatitude() - span, location.getLongitude() - span);
        // Zooms are clamped to 8–20. From 17 the next level is fetched too. Example: zoom 17.3
        // fetches 17 and 18; zoom 15.6 fetches only 16.
        int first = (int) Math.max(8, Math.min(20, Math.round(zoom)));
        int last = Math.min(20, first + (first >= 17 ? 1 : 0));
        try { mapCacheManager.downloadAreaAsyncNoUI(this, box, first, last, (org.osmdroid.tileprovider.cachemanager.CacheManager.CacheManagerCallback) null); }
        catch (Exception ignored) {}
    }

    /**
     * Renders a TextView off screen into a bitmap: measure with no limits, lay out at that size,
     * draw onto the bitmap's canvas. Names are cut to 34 characters. Places get a bold,
     * warm-tinted style; other kinds a smaller white one.
     */
    private BitmapDrawable makeLocalLabel(String text, String kind) {
        TextView label = new TextView(this);
        boolean place = "place".equals(kind);
        label.setText(text.length() > 34 ? text.substring(0, 34) : text);
        label.setTextColor(Color.rgb(28, 40, 49));
        label.setTextSize(place ? 12 : 10);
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
        label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(label.getMeasuredWidth(), label.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(bitmap));
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Uses the same off-screen rendering as makeLocalLabel. The circle flag gives larger text and
     * a rounder 16 dp corner; otherwise it is a tag for route time and distance.
     */
    private BitmapDrawable makeMapBadge(String text, int color, boolean circle) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(circle ? 13 : 10);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(circle ? dp(8) : dp(9), circle ? dp(5) : dp(6), circle ? dp(8) : dp(9), circle ? dp(5) : dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(circle ? dp(16) : dp(7));
        b.setBackground(bg);
        b.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        b.layout(0, 0, b.getMeasuredWidth(), b.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(b.getMeasuredWidth(), b.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        b.draw(new Canvas(bitmap));
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Also clears pickupMarker and dropoffMarker, which the active-trip map reuses. Calling it
     * while a trip is shown removes those markers too.
     */
    private void clearPreviewRoute() {
        if (arrivalRouteLine != null) { map.getOverlays().remove(arrivalRouteLine); arrivalRouteLine = null; }
        if (previewTripRouteLine != null) { map.getOverlays().remove(previewTripRouteLine); previewTripRouteLine = null; }
        if (arrivalBadgeMarker != null) { map.getOverlays().remove(arrivalBadgeMarker); arrivalBadgeMarker = null; }
        if (tripBadgeMarker != null) { map.getOverlays().remove(tripBadgeMarker); tripBadgeMarker = null; }
        if (pickupMarker != null) { map.getOverlays().remove(pickupMarker); pickupMarker = null; }
        if (dropoffMarker != null) { map.getOverlays().remove(dropoffMarker); dropoffMarker = null; }
        map.invalidate();
    }

    private void acceptSelectedJob() {
        if (selectedJob == null) return;
        String id = driverId();
        String tripId = selectedJob.optString("id", "");
        if (id.isEmpty() || tripId.isEmpty()) return;
        // Disabled at once so a second tap cannot send a duplicate accept. Success hands over to
        // loadActiveTrip, which switches to the trip view.
        selectedAcceptBtn.setEnabled(false);
        selectedAcceptBtn.setText("جارِ القبول...");
        try {
            JSONObject body = new JSONObject().put("driver_user_id", id);
            api.post("/api/v1/trips/" + tripId + "/driver-accept", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    stopRequestAlert();
                    hint.setText("تم قبول الرحلة ✓");
                    selectedJob = null;
                    selectedJobPanel.setVisibility(View.GONE);
                    loadActiveTrip();
                }
                @Override public void fail(String detail, int code) {
                    // On failure the button and its fare label are restored. A busy driver reloads
                    // the current trip. A request that is taken, belongs elsewhere or returns HTTP
                    // 409 closes the sheet and refreshes the list.
                    selectedAcceptBtn.setEnabled(true);
                    if (selectedJob != null) {
                        double offer = selectedJob.optDouble("rider_offer_egp", 0);
                        selectedAcceptBtn.setText(String.format(Locale.US, "✓ موافق · %.0f جنيه", offer));
                    }
                    if ("driver_busy".equals(detail)) {
                        hint.setText("عندك رحلة شغالة بالفعل");
                        loadActiveTrip();
                    } else if ("driver_unavailable".equals(detail)) {
                        hint.setText("شغّل حالة السائق وتأكد إن الحساب متفعل");
                    } else if ("trip_not_available".equals(detail) || "wrong_operator".equals(detail) || code == 409) {
                        hint.setText("الطلب أخده سواق تاني أو لم يعد متاحًا");
                        closeJobDetails();
                        loadOpenTrips();
                    } else hint.setText("تعذر قبول الرحلة: " + detail);
                }
            });
        } catch (Exception ignored) { selectedAcceptBtn.setEnabled(true); }
    }

    private void sendOffer(JSONObject trip, double fare) {
        // An offer needs both a driver id and a trip id. Success closes the sheet and reloads the
        // list. The message text is fixed.
        String id = driverId(); String tripId = trip.optString("id", ""); if (id.isEmpty() || tripId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("driver_user_id", id).put("fare_egp", fare).put("message", "متاح الآن");
            api.post("/api/v1/trips/" + tripId + "/offers", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { closeJobDetails(); hint.setText("تم إرسال عرضك " + String.format(Locale.US, "%.0f ج", fare)); loadOpenTrips(); }
                @Override public void fail(String detail, int code) { hint.setText("تعذر إرسال العرض: " + detail); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Called by the poll, realtime events and after actions. No trip clears trip state, but list
     * mode returns only if no request is open, so a poll does not close a request sheet. A trip
     * found closes any request, joins the trip room on each call and shows the trip sheet.
     */
    private void loadActiveTrip() {
        String id = driverId(); if (id.isEmpty()) return;
        api.get("/api/v1/drivers/" + id + "/active-trip", new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONObject trip = data.optJSONObject("trip");
                if (trip == null) {
                    activeTripId = ""; activeTripState = ""; activeBox.setVisibility(View.GONE);
                    if (selectedJob == null) { clearTripRoute(); showListMode(); }
                    return;
                }
                stopRequestAlert();
                selectedJob = null; selectedJobPanel.setVisibility(View.GONE); clearPreviewRoute();
                // The previous id is kept to tell a newly seen trip from a repeat poll of the same
                // one.
                String shownTripId = activeTripId;
                activeTripId = trip.optString("id", "");
                activeTripState = trip.optString("state", "");
                if (realtime != null) realtime.joinTrip(activeTripId);
                showMapSheetMode();
                activeBox.setVisibility(View.VISIBLE);
                adapter.setItems(new ArrayList<>());
                // The sheet is collapsed and the spoken state reset only when the trip is new to
                // the screen, so a poll leaves a sheet the driver opened as it is.
                if (!activeTripId.equals(shownTripId)) {
                    // Resetting the spoken state lets the new trip's first state be announced even
                    // if it equals the last trip's.
                    driverLastSpokenState = "";
                    sheetBehavior.setPeekHeight(dp(360));
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                renderActiveTrip(trip);
                loadDriverMessages();
                // The route is fetched once per trip, when its id differs from mappedTripId.
                if (!activeTripId.equals(mappedTripId)) showActiveTripOnMap(trip);
            }
            @Override public void fail(String detail, int code) { }
        });
    }

    private void showActiveTripOnMap(JSONObject trip) {
        double pickupLat = trip.optDouble("pickup_lat", 0), pickupLng = trip.optDouble("pickup_lng", 0);
        double dropoffLat = trip.optDouble("dropoff_lat", 0), dropoffLng = trip.optDouble("dropoff_lng", 0);
        if ((pickupLat == 0 && pickupLng == 0) || (dropoffLat == 0 && dropoffLng == 0)) return;
        // Set before the route request, so polls during the fetch do not start another.
        mappedTripId = activeTripId;
        GeoPoint pickup = new GeoPoint(pickupLat, pickupLng), dropoff = new GeoPoint(dropoffLat, dropoffLng);
        ArrayList<GeoPoint> waypoints = new ArrayList<>();
        waypoints.add(pickup);
        for (Marker old : tripStopMarkers) map.getOverlays().remove(old);
        tripStopMarkers.clear();
        JSONArray stops = trip.optJSONArray("stops");
        if (stops != null) {
            for (int i = 0; i < stops.length(); i++) {
                JSONObject stop = stops.optJSONObject(i); if (stop == null) continue;
                double lat = stop.optDouble("lat", 0), lng = stop.optDouble("lng", 0);
                if (lat == 0 && lng == 0) continue;
                GeoPoint p = new GeoPoint(lat, lng); waypoints.add(p);
                Marker marker = new Marker(map); marker.setPosition(p); marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                // Stop numbers follow the array index, so a skipped 0,0 stop still uses up its
                // number.
                marker.setTitle("محطة " + (i + 1) + " · " + stop.optString("address", "")); map.getOverlays().add(marker); tripStopMarkers.add(marker);
            }
        }
        waypoints.add(dropoff);
        if (pickupMarker != null) map.getOverlays().remove(pickupMarker);
        if (dropoffMarker != null) map.getOverlays().remove(dropoffMarker);
        pickupMarker = new Marker(map); pickupMarker.setPosition(pickup); pickupMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        pickupMarker.setTitle("الراكب · " + trip.optString("pickup_address", "")); map.getOverlays().add(pickupMarker);
        dropoffMarker = new Marker(map); dropoffMarker.setPosition(dropoff); dropoffMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        dropoffMarker.setTitle("الوجهة · " + trip.optString("dropoff_address", "")); map.getOverlays().add(dropoffMarker);
        StringBuilder coords = new StringBuilder();
        for (int i = 0; i < waypoints.size(); i++) { GeoPoint p = waypoints.get(i); if (i > 0) coords.append(";"); coords.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude())); }
        String url = "https://router.project-osrm.org/route/v1/driving/" + coords + "?overview=full&geometries=geojson";
        api.getAbsolute(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONArray routes = data.optJSONArray("routes"); ArrayList<GeoPoint> points = new ArrayList<>();
                if (routes != null && routes.length() > 0) {
                    JSONObject geo = routes.optJSONObject(0).optJSONObject("geometry"); JSONArray coordinates = geo == null ? null : geo.optJSONArray("coordinates");
                    if (coordinates != null) for (int i=0;i<coordinates.length();i++) { JSONArray pair = coordinates.optJSONArray(i); if (pair != null && pair.length()>=2) points.add(new GeoPoint(pair.optDouble(1), pair.optDouble(0))); }
                }
                // With no geometry, straight lines through the waypoints are drawn instead.
                if (points.isEmpty()) points.addAll(waypoints);
                setDriverTripRoute(points); map.invalidate();
            }
            @Override public void fail(String detail, int code) {
                if (tripRouteLine != null) map.getOverlays().remove(tripRouteLine);
                // On failure a single dark line with no halo is drawn through the waypoints and
                // framed with 80 dp padding.
                tripRouteLine = new Polyline(); tripRouteLine.getOutlinePaint().setColor(getColor(R.color.td_ink)); tripRouteLine.getOutlinePaint().setStrokeWidth(9f);
                ArrayList<GeoPoint> points = new ArrayList<>(waypoints); tripRouteLine.setPoints(points); map.getOverlays().add(tripRouteLine); map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), true, dp(80)); map.invalidate();
            }
        });
    }

    private void setDriverTripRoute(ArrayList<GeoPoint> points) {
        if (tripRouteLine != null) map.getOverlays().remove(tripRouteLine);
        if (tripRouteHaloLine != null) map.getOverlays().remove(tripRouteHaloLine);
        // A white 18-pixel halo is added before the 10-pixel teal line, so the halo draws
        // underneath as an outline. Both are framed with 135 dp padding.
        tripRouteHaloLine = new Polyline(); tripRouteHaloLine.getOutlinePaint().setColor(Color.WHITE); tripRouteHaloLine.getOutlinePaint().setStrokeWidth(18f); tripRouteHaloLine.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND); tripRouteHaloLine.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND); tripRouteHaloLine.setPoints(points);
        tripRouteLine = new Polyline(); tripRouteLine.getOutlinePaint().setColor(Color.rgb(13, 84, 96)); tripRouteLine.getOutlinePaint().setStrokeWidth(10f); tripRouteLine.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND); tripRouteLine.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND); tripRouteLine.setPoints(points);
        map.getOverlays().add(tripRouteHaloLine); map.getOverlays().add(tripRouteLine);
        map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), true, dp(135)); map.invalidate();
    }

    private void clearTripRoute() {
        // Clearing mappedTripId makes the next trip's route draw again.
        mappedTripId = ""; clearPreviewRoute();
        if (pickupMarker != null) { map.getOverlays().remove(pickupMarker); pickupMarker = null; }
        if (dropoffMarker != null) { map.getOverlays().remove(dropoffMarker); dropoffMarker = null; }
        for (Marker marker : tripStopMarkers) map.getOverlays().remove(marker);
        tripStopMarkers.clear();
        if (tripRouteLine != null) { map.getOverlays().remove(tripRouteLine); tripRouteLine = null; }
        if (tripRouteHaloLine != null) { map.getOverlays().remove(tripRouteHaloLine); tripRouteHaloLine = null; }
        map.invalidate();
    }

    private void renderActiveTrip(JSONObject trip) {
        String stateRaw = trip.optString("state", "");
        // Unknown states show the raw state string and a generic "next" action; advanceTrip
        // ignores them.
        String stateLabel = stateRaw; String action = "التالي";
        if ("driver_selected".equals(stateRaw)) { stateLabel = "الراكب اختارك"; action = "أنا في الطريق"; }
        else if ("driver_arriving".equals(stateRaw)) { stateLabel = "في الطريق للراكب"; action = "وصلت"; }
        else if ("driver_arrived".equals(stateRaw)) { stateLabel = "وصلت لنقطة الراكب"; action = "بدء الرحلة"; }
        else if ("in_progress".equals(stateRaw)) { stateLabel = "الرحلة جارية"; action = "إنهاء الرحلة"; }
        activeState.setText(stateLabel);
        activeRiderPhone = trip.optString("rider_phone", "");
        driverCallRiderBtn.setVisibility(activeRiderPhone.isEmpty() ? View.GONE : View.VISIBLE);
        String riderName = trip.optString("rider_name", "");
        JSONArray stops = trip.optJSONArray("stops"); int stopCount = stops == null ? 0 : stops.length();
        // Details show the rider name if known, pickup to dropoff, and a stop count with singular
        // or plural wording. Payment, service details and, for courier or freight jobs, the
        // recipient or dimensions follow.
        StringBuilder details = new StringBuilder((riderName.isEmpty() ? "" : "الراكب: " + riderName + "\n") + trip.optString("pickup_address", "—") + " ← " + trip.optString("dropoff_address", "—") + (stopCount > 0 ? " · " + stopCount + " " + (stopCount == 1 ? "محطة" : "محطات") : ""));
        details.append("\n").append(paymentText(trip));
        String service = JobAdapter.serviceDetailsText(trip); if (!service.isEmpty()) details.append("\n").append(service);
        JSONObject sd = trip.optJSONObject("service_details");
        if ("courier".equals(trip.optString("service_kind","")) && sd != null) {
            String rcpt = sd.optString("recipient_name",""); String rcptPhone = sd.optString("recipient_phone",""); String contents = sd.optString("description","");
            if (!rcpt.isEmpty() || !rcptPhone.isEmpty()) details.append("\nالمستلم: ").append(rcpt).append(rcptPhone.isEmpty()? "" : " · " + rcptPhone);
            if (!contents.isEmpty()) details.append("\n").append(contents);
        } else if ("freight".equals(trip.optString("service_kind","")) && sd != null) {
            String dimensions = sd.optString("dimensions",""); if (!dimensions.isEmpty()) details.append("\nالأبعاد/الحجم: ").append(dimensions);
        }
        activeRoute.setText(details.toString());
        // The agreed fare wins when present and not null; otherwise the rider's offer is shown.
        // Example: agreed 55 with offer 50 shows 55.
        String fareField = trip.has("agreed_fare_egp") && !trip.isNull("agreed_fare_egp") ? "agreed_fare_egp" : "rider_offer_egp";
        activeFare.setText(String.format(Locale.US, "%.0f جنيه", trip.optDouble(fareField)));
        advanceBtn.setText(action);
        // Cancelling is offered only before the ride starts, matching the guard in
        // showDriverCancelReasons.
        cancelDriverTripBtn.setVisibility("in_progress".equals(stateRaw) ? View.GONE : View.VISIBLE);
        // Each state is spoken once per trip, tracked by driverLastSpokenState, so polls do not
        // repeat the guidance.
        if (driverEasyMode() && !stateRaw.equals(driverLastSpokenState)) {
            if ("driver_selected".equals(stateRaw)) speakDriver("الراكب اختارك. اضغط أنا في الطريق لما تتحرك.");
            else if ("driver_arriving".equals(stateRaw)) speakDriver("أنت في الطريق للراكب. لما توصل اضغط وصلت.");
            else if ("driver_arrived".equals(stateRaw)) speakDriver("وصلت للراكب. لما يركب اضغط بدء الرحلة.");
            else if ("in_progress".equals(stateRaw)) speakDriver("الرحلة بدأت. لما توصل اضغط إنهاء الرحلة.");
            // Recorded even when the state has no prompt, so an unknown state is not rechecked on
            // every poll.
            driverLastSpokenState = stateRaw;
        }
    }

    private void dialRider() {
        if (activeRiderPhone == null || activeRiderPhone.trim().isEmpty()) return;
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. Uri.encode keeps characters like + and # intact in the tel: URI.
        try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(activeRiderPhone.trim())))); }
        catch (Exception ignored) { hint.setText("تعذر فتح الاتصال"); }
    }

    private void shareDriverTrip() {
        if (activeTripId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject(); if (session.demo()) body.put("user_id", driverId());
            api.post("/api/v1/trips/" + activeTripId + "/share", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    String url = data.optString("url", ""); if (url.isEmpty()) return;
                    // A relative share path from the server is joined to the API base URL before
                    // sharing.
                    if (!url.startsWith("http")) url = api.baseUrl() + url;
                    Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain"); intent.putExtra(Intent.EXTRA_TEXT, "تابع رحلة التوكتوك: " + url);
                    startActivity(Intent.createChooser(intent, "مشاركة الرحلة"));
                }
                @Override public void fail(String detail, int code) { hint.setText("تعذر إنشاء رابط المشاركة"); }
            });
        } catch (Exception ignored) {}
    }

    private void confirmDriverSos() {
        if (activeTripId.isEmpty()) return;
        // SOS asks for confirmation first, then sends only while a trip is active.
        new AlertDialog.Builder(this).setTitle("تنبيه طوارئ SOS")
                .setMessage("سيتم تسجيل تنبيه أمان مع الرحلة وموقعك الحالي إن كان متاحًا. في الخطر الفوري اتصل بخدمات الطوارئ المحلية.")
                .setPositiveButton("إرسال SOS", (d,w) -> sendDriverSos()).setNegativeButton("إلغاء", null).show();
    }

    private void sendDriverSos() {
        if (activeTripId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("details", new JSONObject().put("source", "driver_android"));
            if (session.demo()) body.put("user_id", driverId());
            // The position is attached only when a fix exists. The alert is still sent without
            // one.
            if (lastLocation != null) { body.put("lat", lastLocation.getLatitude()); body.put("lng", lastLocation.getLongitude()); }
            api.post("/api/v1/trips/" + activeTripId + "/sos", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { hint.setText("تم تسجيل تنبيه الأمان"); }
                @Override public void fail(String detail, int code) { hint.setText("تعذر إرسال تنبيه الأمان"); }
            });
        } catch (Exception ignored) {}
    }

    private void sendDriverChat() {
        if (activeTripId.isEmpty()) return;
        // Blank input is not sent. The box is cleared only after the server accepts the message,
        // so a failed send keeps the text.
        String text = driverChatInput.getText().toString().trim(); if (text.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("message", text); if (session.demo()) body.put("user_id", driverId());
            api.post("/api/v1/trips/" + activeTripId + "/messages", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { driverChatInput.setText(""); loadDriverMessages(); }
                @Override public void fail(String detail, int code) { hint.setText("تعذر إرسال الرسالة"); }
            });
        } catch (Exception ignored) {}
    }

    private void loadDriverMessages() {
        if (activeTripId.isEmpty()) { if (driverChatPreview != null) driverChatPreview.setText(""); return; }
        String path = "/api/v1/trips/" + activeTripId + "/messages"; if (session.demo()) path += "?user_id=" + driverId();
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                JSONArray messages = data.optJSONArray("messages"); if (messages == null || messages.length() == 0) { driverChatPreview.setText(""); return; }
                // Only the last three messages are previewed. Example: seven messages show indices
                // 4, 5 and 6.
                StringBuilder out = new StringBuilder(); int start = Math.max(0, messages.length() - 3);
                for (int i=start; i<messages.length(); i++) { JSONObject msg = messages.optJSONObject(i); if (msg == null) continue; if (out.length()>0) out.append("\n"); out.append(msg.optString("full_name", "")).append(": ").append(msg.optString("message", "")); }
                driverChatPreview.setText(out.toString());
            }
            @Override public void fail(String detail, int code) { }
        });
    }

    private void showDriverCancelReasons() {
        // No cancel reasons are offered once the ride is in progress.
        if (activeTripId.isEmpty() || "in_progress".equals(activeTripState)) return;
        String[] reasons = {"الراكب لم يظهر", "تعذر الوصول لنقطة الالتقاء", "مشكلة في المركبة", "الطلب غير مناسب", "سبب آخر"};
        // The tapped index selects the reason text sent to the server.
        new AlertDialog.Builder(this).setTitle("سبب إلغاء الرحلة").setItems(reasons, (d,w) -> performDriverCancel(reasons[w])).setNegativeButton("رجوع", null).show();
    }

    private void performDriverCancel(String reason) {
        if (activeTripId.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("user_id", driverId()).put("reason", reason);
            cancelDriverTripBtn.setEnabled(false);
            api.post("/api/v1/trips/" + activeTripId + "/cancel", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    // Local trip state clears at once on success instead of waiting for the next
                    // poll. The list reloads if online.
                    cancelDriverTripBtn.setEnabled(true); hint.setText("تم إلغاء الرحلة"); activeTripId = ""; activeTripState = ""; activeBox.setVisibility(View.GONE); clearTripRoute();
                    if (online) loadOpenTrips();
                }
                @Override public void fail(String detail, int code) { cancelDriverTripBtn.setEnabled(true); hint.setText("لا يمكن إلغاء الرحلة الآن"); }
            });
        } catch (Exception ignored) {}
    }

    private void advanceTrip() {
        if (activeTripId.isEmpty()) return;
        final String next;
        // States advance in one fixed order: selected, arriving, arrived, in progress, completed.
        // Any other state does nothing.
        if ("driver_selected".equals(activeTripState)) next = "driver_arriving";
        else if ("driver_arriving".equals(activeTripState)) next = "driver_arrived";
        else if ("driver_arrived".equals(activeTripState)) next = "in_progress";
        else if ("in_progress".equals(activeTripState)) next = "completed";
        else return;
        try {
            JSONObject body = new JSONObject().put("driver_user_id", driverId()).put("state", next);
            advanceBtn.setEnabled(false);
            api.post("/api/v1/trips/" + activeTripId + "/status", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) {
                    advanceBtn.setEnabled(true);
                    if ("completed".equals(next)) {
                        // The id is saved for the rating dialog before activeTripId is cleared, so
                        // the following loadActiveTrip is not blocked by a stale trip.
                        String completedTripId = activeTripId;
                        hint.setText("تم إنهاء الرحلة وتسجيل أرباحك.");
                        activeTripId = "";
                        showRiderRatingDialog(completedTripId);
                    }
                    loadActiveTrip();
                }
                @Override public void fail(String detail, int code) { advanceBtn.setEnabled(true); hint.setText("تعذر تحديث الرحلة"); }
            });
        } catch (Exception ignored) {}
    }

    private void showRiderRatingDialog(String tripId) {
        if (tripId == null || tripId.isEmpty()) return;
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setPadding(dp(18), dp(8), dp(18), 0);
        TextView label = new TextView(this); label.setText("قيّم تجربتك مع الراكب"); label.setTextSize(14); label.setTextColor(getColor(R.color.td_muted)); wrap.addView(label);
        // Defaults to five stars in whole-star steps; the submitted score is clamped to 1–5.
        RatingBar rating = new RatingBar(this, null, android.R.attr.ratingBarStyleSmall); rating.setNumStars(5); rating.setStepSize(1f); rating.setRating(5);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(10); rating.setLayoutParams(lp); wrap.addView(rating);
        EditText comment = new EditText(this); comment.setHint("تعليق اختياري"); comment.setSingleLine(false); comment.setMaxLines(3); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, dp(82)); cp.topMargin = dp(12); comment.setLayoutParams(cp); comment.setBackgroundResource(R.drawable.input_bg); wrap.addView(comment);
        new AlertDialog.Builder(this).setTitle("تقييم الراكب").setView(wrap).setPositiveButton("إرسال", (d,w) -> submitRiderRating(tripId, Math.max(1, Math.min(5, Math.round(rating.getRating()))), comment.getText().toString().trim())).setNegativeButton("تخطي", null).show();
    }

    /**
     * Rating failures only show a notice; there is no retry.
     */
    private void submitRiderRating(String tripId, int score, String comment) {
        try {
            JSONObject body = new JSONObject().put("user_id", driverId()).put("score", score).put("comment", comment == null ? "" : comment);
            api.post("/api/v1/trips/" + tripId + "/rating", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { hint.setText("تم تسجيل تقييم الراكب"); }
                @Override public void fail(String detail, int code) { hint.setText("تعذر تسجيل تقييم الراكب"); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * The same saved filters sent with the query are rechecked on the client. A value of 0 means
     * no limit. Example: fare 60 over 4000 m is 15 per km, so a minimum of 20 rejects it. When a
     * per-km or trip-length limit is set, an unknown route distance is rejected.
     */
    private boolean passesDriverFilters(JSONObject trip) {
        SharedPreferences p = getSharedPreferences("tuktuk_driver_filters", MODE_PRIVATE);
        float minPerKm = p.getFloat("min_per_km", 0);
        float maxArrivalKm = p.getFloat("max_arrival_km", 0);
        float maxTripKm = p.getFloat("max_trip_km", 0);
        float minRider = p.getFloat("min_rating", 0);
        String payment = p.getString("payment", "any");
        double arrivalM = trip.optDouble("driver_to_pickup_m", 0);
        double routeM = trip.optDouble("route_distance_m", 0);
        double fare = trip.optDouble("rider_offer_egp", 0);
        double perKm = routeM > 0 ? fare / (routeM / 1000.0) : 0;
        double riderRating = trip.optDouble("rider_rating", 5);
        String tripPayment = trip.optString("payment_method", "cash");
        if (minPerKm > 0 && (routeM <= 0 || perKm < minPerKm)) return false;
        // A negative approach distance is rejected when an arrival limit is set; a missing one
        // reads as 0 and passes.
        if (maxArrivalKm > 0 && (arrivalM < 0 || arrivalM > maxArrivalKm * 1000.0)) return false;
        if (maxTripKm > 0 && (routeM <= 0 || routeM > maxTripKm * 1000.0)) return false;
        if (minRider > 0 && riderRating < minRider) return false;
        return "any".equals(payment) || payment.equals(tripPayment);
    }

    /**
     * Save clamps negatives to 0 and the rating to 0–5. Reset clears every key, which restores the
     * defaults read elsewhere. Either way the list reloads while online.
     */
    private void showDriverFilters() {
        SharedPreferences p = getSharedPreferences("tuktuk_driver_filters", MODE_PRIVATE);
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setPadding(dp(18), dp(6), dp(18), 0);
        TextView info = new TextView(this); info.setText("الفلترة تعمل على قائمة الطلبات عندك فقط ولا تؤثر على الراكب."); info.setTextColor(getColor(R.color.td_muted)); info.setTextSize(12); wrap.addView(info);
        EditText minPerKm = filterInput("أقل سعر لكل كم", String.format(Locale.US, "%.0f", p.getFloat("min_per_km", 0)));
        EditText maxArrival = filterInput("أقصى مسافة وصول بالكيلومتر (0 = بدون حد)", String.format(Locale.US, "%.0f", p.getFloat("max_arrival_km", 0)));
        EditText maxTrip = filterInput("أقصى مسافة الرحلة بالكيلومتر (0 = بدون حد)", String.format(Locale.US, "%.0f", p.getFloat("max_trip_km", 0)));
        EditText minRating = filterInput("أقل تقييم للراكب (0 إلى 5)", String.format(Locale.US, "%.1f", p.getFloat("min_rating", 0)));
        wrap.addView(minPerKm); wrap.addView(maxArrival); wrap.addView(maxTrip); wrap.addView(minRating);
        TextView paymentLabel = new TextView(this); paymentLabel.setText("طريقة الدفع"); paymentLabel.setTextColor(getColor(R.color.td_muted)); paymentLabel.setPadding(0, dp(10), 0, dp(4)); wrap.addView(paymentLabel);
        Spinner spinner = new Spinner(this); String[] labels = {"أي طريقة دفع", "نقدي", "محفظة", "بطاقة"}; String[] values = {"any", "cash", "wallet", "card"};
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // The spinner starts at the stored payment value, falling back to "any" at index 0 when
        // nothing matches.
        String value = p.getString("payment", "any"); int sel = 0; for (int i=0;i<values.length;i++) if (values[i].equals(value)) sel = i; spinner.setSelection(sel);
        wrap.addView(spinner, new LinearLayout.LayoutParams(-1, dp(52)));
        new AlertDialog.Builder(this).setTitle("فلاتر الطلبات").setView(wrap)
                .setPositiveButton("حفظ", (d,w) -> {
                    float perKm=parseFloat(minPerKm.getText().toString(),0), arrivalKm=parseFloat(maxArrival.getText().toString(),0), tripKm=parseFloat(maxTrip.getText().toString(),0), rating=Math.max(0, Math.min(5, parseFloat(minRating.getText().toString(),0)));
                    p.edit().putFloat("min_per_km", Math.max(0,perKm)).putFloat("max_arrival_km", Math.max(0,arrivalKm)).putFloat("max_trip_km", Math.max(0,tripKm)).putFloat("min_rating", rating).putString("payment", values[spinner.getSelectedItemPosition()]).apply();
                    if (online) loadOpenTrips();
                })
                .setNeutralButton("إعادة الافتراضي", (d,w) -> { p.edit().clear().apply(); if (online) loadOpenTrips(); })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    private EditText filterInput(String hint, String value) {
        // Numeric decimal input, single line, with the full value selected on focus so typing
        // replaces it.
        EditText edit = new EditText(this); edit.setHint(hint); edit.setText(value); edit.setSelectAllOnFocus(true); edit.setSingleLine(true); edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); edit.setBackgroundResource(R.drawable.input_bg); edit.setPadding(dp(12),0,dp(12),0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52)); lp.topMargin = dp(8); edit.setLayoutParams(lp); return edit;
    }

    /**
     * Blank or non-numeric text returns the fallback instead of throwing.
     */
    private float parseFloat(String value, float fallback) { try { return Float.parseFloat(value.trim()); } catch (Exception e) { return fallback; } }

    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("فلاتر الطلبات"); menu.getMenu().add("وضع الراكب"); menu.getMenu().add("حسابي وأرباحي"); menu.getMenu().add("توثيق السائق"); menu.getMenu().add("سياسة الخصوصية"); menu.getMenu().add("شروط الاستخدام");
        // Items are matched by substrings of their titles, tested in this order: privacy, terms,
        // filters, rider mode, verification. The account entry matches none of them and is reached
        // by the final else.
        menu.setOnMenuItemClickListener(item -> {
            String title = String.valueOf(item.getTitle());
            if (title.contains("الخصوصية")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppRemoteConfig.text(this, "support", "privacy_url", "https://app.example/privacy.html"))));
            } else if (title.contains("شروط")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppRemoteConfig.text(this, "support", "terms_url", "https://app.example/terms.html"))));
            } else if (title.contains("فلاتر")) {
                showDriverFilters();
            } else if (title.contains("الراكب")) {
                switchToRiderMode();
            } else if (title.contains("توثيق")) {
                startActivity(new Intent(this, DriverSetupActivity.class));
            } else {
                Intent intent = new Intent(DriverActivity.this, AccountActivity.class);
                intent.putExtra("role", "driver");
                startActivityForResult(intent, REQ_ACCOUNT);
            }
            return true;
        });
        menu.show();
    }

    private void switchToRiderMode() {
        // The local state goes offline and location stops before the rider screen opens. This
        // screen stays in the back stack.
        Runnable open = () -> {
            online = false;
            session.setDriverOnline(false);
            renderOnline();
            stopLocationUpdates();
            stopDriverLocationService();
            startActivity(new Intent(DriverActivity.this, MainActivity.class));
        };
        // The server is told first when online. The switch happens whether that call succeeds or
        // fails.
        if (!online || driverId().isEmpty()) { open.run(); return; }
        try {
            JSONObject body = new JSONObject().put("online", false);
            api.patch("/api/v1/drivers/" + driverId() + "/online", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject data) { open.run(); }
                @Override public void fail(String detail, int code) { open.run(); }
            });
        } catch (Exception ignored) { open.run(); }
    }

    /**
     * Starts the background location service only when both this screen and the session say
     * online, and a location permission is granted: a location foreground service without one
     * is refused (Android 14). onRequestPermissionsResult starts it after the grant.
     */
    private void startDriverLocationService() {
        if (!online || !session.driverOnline()) return;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        ContextCompat.startForegroundService(this, new Intent(this, DriverLocationService.class));
    }

    private void stopDriverLocationService() {
        stopService(new Intent(this, DriverLocationService.class));
    }

    private void requestNotificationPermission() {
        // Notification permission exists from Android 13. Earlier versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
        }
    }

    /** The account screen's switch button answers RESULT_OK: the driver leaves for rider mode. */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ACCOUNT && resultCode == RESULT_OK) switchToRiderMode();
    }

    /**
     * Any location-permission answer while online retries both updates and the service, which
     * recheck the permission themselves.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == REQ_LOCATION && online) { startLocationUpdates(); startDriverLocationService(); } }
    /**
     * Resuming marks the screen visible, which startRequestAlert requires. It then starts the poll
     * at once and resumes location while online.
     */
    @Override protected void onResume() { super.onResume(); isVisible = true; map.onResume(); handler.post(poll); if (online) { startLocationUpdates(); startDriverLocationService(); } }
    // True while this screen is in the foreground.
    public static volatile boolean isVisible = false;

    /**
     * Pausing stops the alert, the poll and this screen's location updates. The background service
     * started earlier is not stopped here.
     */
    @Override protected void onPause() { isVisible=false; stopRequestAlert(); handler.removeCallbacks(poll); map.onPause(); stopLocationUpdates(); super.onPause(); }
    @Override protected void onDestroy() {
        // Tears down the alert, socket, pending label reload, TTS engine and ad banner.
        isVisible=false; stopRequestAlert(); if (realtime != null) realtime.disconnect();
        if (labelReloadTask != null) handler.removeCallbacks(labelReloadTask);
        try { if (driverTts != null) { driverTts.stop(); driverTts.shutdown(); } } catch (Exception ignored) {}
        AdMobBannerHelper.destroy(this, R.id.driverAdBannerContainer); super.onDestroy(); }
    /**
     * Converts dp to pixels, rounded. Example: at density 2.0, dp(56) is 112; at 2.75 it is 154.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
