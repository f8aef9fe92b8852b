package com.pribevex.tuktuk;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;

public class MainActivity extends AppCompatActivity {

    private MapView map;
    private CacheManager mapCacheManager;
    private MaterialButton cityBtn, intercityBtn, courierBtn, freightBtn;
    private MaterialButton economyClassBtn, comfortClassBtn, xlClassBtn, petClassBtn;
    private AutoCompleteTextView pickupInput, dropoffInput;
    private EditText fareInput, riderNoteInput;
    private MaterialButton requestBtn, fareMinusBtn, farePlusBtn, updateFareBtn, addStopBtn, clearStopsBtn;
    private View classScroll;
    private MaterialButton passengerBtn, scheduleBtn, serviceDetailsBtn, paymentBtn, homePlaceBtn, workPlaceBtn, savePlaceBtn;
    private MaterialButton shareBtn, callDriverBtn, sosBtn, cancelRideBtn, chatSendBtn, sendRatingBtn;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private TextView mapHintText;
    private String activeDriverPhone = "";
    private View easyModePanel, easyOfferCard, easyTripControls, easySearchCard;
    private TextView easyStatus, easyOfferText, easySearchTitle;
    private MaterialButton easyCallDriverBtn, easyCancelBtn, easyOfferAcceptBtn, easySearchCancelBtn;
    private String serviceKind = "city";
    private String rideClass = "economy";
    private String promoCode = "";
    private String activeTripId = "";
    private String paymentMethod = "cash";
    private GeoPoint pickup;
    private boolean editingPickup = false;
    private boolean easyModeEnabled = true;
    private long easyCancelArmedUntil = 0L;
    private String easyLastSpokenState = "";
    private String easyLastOfferSignature = "";
    private JSONObject easyCurrentOffer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, GeoPoint> dropoffSearch = new HashMap<>();
    private Runnable dropoffSearchTask;
    private boolean settingText = false;
    private boolean addingStopMode = false;
    private Calendar scheduledCalendar = null;

    /**
     * Rebuilds the easy-mode panel from the trip status and offers; does nothing when easy mode is
     * off or the panel was never inflated. Only the first offer in the list is shown.
     */
    private void renderEasyTrip(JSONObject trip, String status, List<JSONObject> offers) {
        if (!easyModeEnabled || easyModePanel == null) return;
        // Planning controls show only when there is no trip or the trip has ended; every active
        // state below hides them again explicitly.
        boolean planningVisible = status == null || status.isEmpty()
                || "completed".equals(status)
                || "cancelled".equals(status)
                || "expired".equals(status);
        setEasyPlanningVisible(planningVisible);
        // Cards and controls are reset to hidden and the current offer cleared on every call, so
        // each branch below only has to turn on what its state needs.
        easyOfferCard.setVisibility(View.GONE);
        easyTripControls.setVisibility(View.GONE);
        if (easySearchCard != null) easySearchCard.setVisibility(View.GONE);
        if (easyStatus != null) easyStatus.setVisibility(View.VISIBLE);
        if (easyCallDriverBtn != null) easyCallDriverBtn.setVisibility(View.VISIBLE);
        if (easyCancelBtn != null) easyCancelBtn.setVisibility(View.VISIBLE);
        easyCurrentOffer = null;

        if ("searching".equals(status)) {
            setEasyPlanningVisible(false);
            if (offers != null && !offers.isEmpty()) {
                JSONObject offer = offers.get(0);
                easyCurrentOffer = offer;
                // The offer's own fare wins; without one it falls back to the rider's offer on the
                // trip, and to 0 when there is no trip.
                double fare = offer.optDouble("fare_egp", trip != null ? trip.optDouble("rider_offer_egp", 0.0) : 0.0);
                String driver = offer.optString("driver_name", "سواق قريب");
                easyOfferText.setText("وصلك سواق\n" + driver + "\n" + fmt(fare) + " جنيه");
                easyOfferAcceptBtn.setText("✓  موافق · " + fmt(fare) + " جنيه");
                easyOfferCard.setVisibility(View.VISIBLE);
                easyStatus("وصلك سواق. اختار موافق أو هات غيره");
                // The offer id plus the formatted fare forms a signature so the offer is spoken
                // aloud only once; re-renders of the same offer stay silent, but a new driver or a
                // changed fare speaks again.
                String sig = offer.optString("id", "") + "|" + fmt(fare);
                if (!sig.equals(easyLastOfferSignature)) {
                    easyLastOfferSignature = sig;
                    speakEasy("وصلك سواق. السعر " + fmt(fare) + " جنيه. اضغط موافق أو اضغط هات غيره.");
                }
            } else {
                // With no offers yet, the search card replaces the plain status line.
                if (easyStatus != null) easyStatus.setVisibility(View.GONE);
                if (easySearchCard != null) easySearchCard.setVisibility(View.VISIBLE);
                // A first cancel tap arms a confirmation until easyCancelArmedUntil.
                boolean armed = SystemClock.elapsedRealtime() <= easyCancelArmedUntil;
                if (easySearchTitle != null) easySearchTitle.setText(armed ? "اضغط إلغاء مرة تانية للتأكيد" : "بندور على أقرب سواق ليك...");
                if (easySearchCancelBtn != null) easySearchCancelBtn.setText(armed ? "✕  اضغط تاني لتأكيد الإلغاء" : "✕  إلغاء الطلب");
                // The searching announcement is spoken once on entering the state, not on every
                // poll while waiting.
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
            // Once the trip is in progress the easy-mode cancel button is hidden, so riding cannot
            // be cancelled from this panel.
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
        // Remembering the last non-empty status keeps each spoken announcement to one per state
        // change; a null or empty status leaves the previous value in place so the next real state
        // still compares correctly.
        if (status != null && !status.isEmpty()) easyLastSpokenState = status;
    }

    private void setupMap() {
        map.setTileSource(new XYTileSource(
                "TukTukEgyptFast",
                0,
                20,
                256,
                ".png",
                new String[]{AppRemoteConfig.text(this, "map", "tile_base_url", "https://tiles.example/maptiles/")},
                "© OpenStreetMap contributors"));
        map.setMultiTouchControls(true);
        // A failing cache manager is tolerated; mapCacheManager then stays null and the map still
        // works without it.
        try { mapCacheManager = new CacheManager(map); } catch (Exception ignore) {}
        map.setMinZoomLevel(AppRemoteConfig.decimal(this, "map", "min_zoom", 8.0));
        map.setMaxZoomLevel(AppRemoteConfig.decimal(this, "map", "max_zoom", 20.0));
        map.getController().setZoom(AppRemoteConfig.decimal(this, "map", "default_zoom", 17.5));
        // The map starts centred at fixed coordinates until a location fix moves it.
        map.getController().setCenter(new GeoPoint(30.0444, 31.2357));
        map.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(0xFFF4EFE4);
        // A fully transparent loading line hides the grid drawn over tiles that have not loaded
        // yet.
        map.getOverlayManager().getTilesOverlay().setLoadingLineColor(0x00000000);
        map.addMapListener(new MapListener() {
            // Both listeners return false so scroll and zoom events still reach other listeners
            // after scheduling the label reload.
            @Override public boolean onScroll(ScrollEvent event) { scheduleLocalLabelReload(); return false; }
            @Override public boolean onZoom(ZoomEvent event) { scheduleLocalLabelReload(); return false; }
        });
        map.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
            // Tap priority: an active trip blocks all edits, then stop placement, then pickup
            // editing, then a missing pickup triggers GPS instead of setting a dropoff. Only after
            // all of these does a tap become the new destination.
            @Override public boolean singleTapConfirmedHelper(GeoPoint point) {
                if (!activeTripId.isEmpty()) { status("الرحلة نشطة بالفعل"); return true; }
                if (addingStopMode) { addStopPoint(point); return true; }
                if (editingPickup) { editingPickup = false; applyManualPickup(point); return true; }
                if (pickup == null) { status("جارٍ تحديد موقعك من GPS…"); locateMe(); return true; }
                // A new destination discards the old route and stops before the route is rebuilt
                // from the current pickup.
                clearRoute(true);
                clearStops();
                setDropoff(point, "الوجهة المختارة");
                reverseGeocode(false, point);
                buildRoute();
                if (mapHintText != null) mapHintText.setVisibility(View.GONE);
                return true;
            }
            @Override public boolean longPressHelper(GeoPoint point) { return false; }
        }));
    }

    /**
     * Service choice is fixed to city; the service buttons get no-op listeners and are only
     * styled.
     */
    private void setupServices() {
        serviceKind = "city";
        cityBtn.setOnClickListener(v -> { });
        intercityBtn.setOnClickListener(v -> { });
        courierBtn.setOnClickListener(v -> { });
        freightBtn.setOnClickListener(v -> { });
        styleServiceButtons();
        updateServiceDetailsUi();
    }

    /**
     * Ride class is fixed to economy; the class buttons get no-op listeners and the class row is
     * hidden.
     */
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
            boolean active = (b == cityBtn && "city".equals(serviceKind))
                    || (b == intercityBtn && "intercity".equals(serviceKind))
                    || (b == courierBtn && "courier".equals(serviceKind))
                    || (b == freightBtn && "freight".equals(serviceKind));
            b.setBackgroundTintList(ColorStateList.valueOf(getColor(active ? R.color.td_lime : R.color.td_white)));
            b.setTextColor(getColor(R.color.td_ink));
        }
        // Styling also resets service, class and payment to their defaults, so calling it after
        // any change reverts those selections.
        serviceKind = "city";
        rideClass = "economy";
        paymentMethod = "cash";
        if (classScroll != null) classScroll.setVisibility(View.GONE);
        if (passengerBtn != null) passengerBtn.setVisibility(View.GONE);
        if (riderNoteInput != null) riderNoteInput.setHint("ملاحظة قصيرة للسائق (اختياري)");
    }

    private void setupSearch() {
        pickupInput.setThreshold(1);
        dropoffInput.setThreshold(1);
        // The pickup field is not editable by typing; tapping it switches the map into pickup-edit
        // mode, and it is ignored while a trip is active.
        pickupInput.setFocusable(false);
        pickupInput.setClickable(true);
        pickupInput.setCursorVisible(false);
        pickupInput.setText("جارٍ تحديد موقعك من GPS…", false);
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
            if (settingText || s.trim().length() < 3) return;
            // Each keystroke cancels the pending search so only the last text within the debounce
            // window is geocoded.
            if (dropoffSearchTask != null) handler.removeCallbacks(dropoffSearchTask);
            dropoffSearchTask = () -> searchAddress(false, s.trim());
            // The configured debounce is clamped to at least 100 ms; with the default of 350 ms a
            // search runs 350 ms after typing stops.
            handler.postDelayed(dropoffSearchTask, Math.max(100L, AppRemoteConfig.longValue(this, "rider", "geocode_debounce_ms", 350L)));
        }));
        dropoffInput.setOnItemClickListener((parent, view, position, id) -> {
            String selected = String.valueOf(parent.getItemAtPosition(position));
            // Suggestions map back to points by their exact display text; an item missing from
            // dropoffSearch is ignored.
            GeoPoint point = dropoffSearch.get(selected);
            if (point != null) {
                setDropoff(point, selected);
                // The route is built only once a pickup exists; otherwise just the dropoff is set.
                if (pickup != null) buildRoute();
                map.getController().animateTo(point);
            }
        });
    }

    private void setupActions() {
        // Locating clears pickup-edit mode so the next map tap is not taken as a new pickup.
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
        // A long press on schedule clears the scheduled time and sets the ride back to "now".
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
        // When the fare field loses focus with a promo code entered, the promo is checked again
        // against the edited fare.
        fareInput.setOnFocusChangeListener((v, focused) -> {
            if (!focused && !promoCode.isEmpty()) checkPromo();
        });
    }

}
