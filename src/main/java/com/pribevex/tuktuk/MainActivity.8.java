package com.pribevex.tuktuk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.material.button.MaterialButton;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends AppCompatActivity {
    private ApiClient api;
    private SessionManager session;
    private RealtimeClient realtime;
    private MapView map;
    private Marker driverMarker;
    private GeoPoint pickup, dropoff;
    private Location currentLocation;
    private TextView sheetTitle, connectionText, easyStatus;
    private MaterialButton requestBtn, scheduleBtn, passengerBtn;
    private EditText fareInput, riderNoteInput;
    private AutoCompleteTextView pickupInput;

    private TextView mapHintText;
    private LocationListener pickupLocationListener;
    private long locateStartedAt = 0;

    private String serviceKind = "city";
    private String rideClass = "economy";
    private String activeTripId = "";
    private String paymentMethod = "cash";
    private String pendingRebookJson = "";

    private boolean easyModeEnabled = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean settingText = false;
    private int passengerCount = 1;
    private Calendar scheduledCalendar = null;
    private long lastRiderPresenceSentAt = 0;
    private long lastDriverNearbyVoiceAt = 0;

    private boolean cardEnabled = false;
    private final Map<String, JSONObject> serviceDetailsByKind = new HashMap<>();
    private final List<Marker> localLabelMarkers = new ArrayList<>();
    private final List<Polyline> localRoadLines = new ArrayList<>();
    private Runnable labelReloadTask;
    private Location lastLabelLocation;
    private long lastLabelLoadAt = 0;
    private double lastLabelZoom = -1;

    private void connectRealtime() {
        // Disconnects the previous client first so old listeners do not keep firing alongside the
        // new ones.
        if (realtime != null) realtime.disconnect();
        realtime = new RealtimeClient(this);
        // Rooms are joined on every reconnect, because a new socket session does not keep earlier
        // memberships.
        realtime.setStateListener(connected -> {
            connectionText.setText(connected ? "مباشر" : "متصل");
            if (connected) {
                realtime.joinUser(riderId());
                if (!activeTripId.isEmpty()) realtime.joinTrip(activeTripId);
            }
        });
        realtime.on("offer:new", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("offer:rejected", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("trip:accepted", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("trip:state", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("trip:cancelled", data -> { if (!activeTripId.isEmpty()) refreshTrip(); });
        realtime.on("message:new", data -> { if (!activeTripId.isEmpty()) loadMessages(); });
        realtime.on("driver:location", data -> {
            if (activeTripId.isEmpty()) return;
            double lat = data.optDouble("lat", 0), lng = data.optDouble("lng", 0);
            // A position of exactly 0,0 is treated as missing, since optDouble defaults to 0 when
            // a field is absent.
            if (lat == 0 && lng == 0) return;
            GeoPoint p = new GeoPoint(lat, lng);
            // The driver marker is created once and then only moved, so repeated location events
            // add no extra overlays.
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
                    // A live trip on the server wins over a pending rebook, which is dropped.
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
            // On failure the map is only recentred when nothing is set yet, so an existing pickup
            // or trip is not overwritten.
            @Override public void fail(String m, int c) {
                if (pickup == null && activeTripId.isEmpty()) locateMe();
            }
        });
    }

    private void applyPendingRebook() {
        // Does nothing while a trip is active, so a rebook can never replace a running trip.
        if (pendingRebookJson == null || pendingRebookJson.trim().isEmpty() || !activeTripId.isEmpty()) return;
        try {
            JSONObject t = new JSONObject(pendingRebookJson);
            // Cleared before parsing the fields, so a bad payload is not retried on the next
            // restore.
            pendingRebookJson = "";

            clearRoute(false);
            clearStops();
            serviceKind = t.optString("service_kind", "city");
            rideClass = t.optString("ride_class", "economy");
            paymentMethod = t.optString("payment_method", "cash");
            // Card payment falls back to cash when cards are off for this rider.
            if ("card".equals(paymentMethod) && !cardEnabled) paymentMethod = "cash";
            // Passenger count is clamped to 1..max, where max comes from remote config (default 6)
            // and is itself at least 1; e.g. 9 with max 6 gives 6, and 0 gives 1.
            passengerCount = Math.max(1, Math.min(Math.max(1, AppRemoteConfig.integer(this, "rider", "max_passengers", 6)), t.optInt("passenger_count", 1)));
            passengerBtn.setText(passengerCount + (passengerCount == 1 ? " راكب" : " ركاب"));
            scheduledCalendar = null;
            scheduleBtn.setText("الآن");
            riderNoteInput.setText(t.optString("rider_note", ""));
            JSONObject details = t.optJSONObject("service_details");
            if (details != null) serviceDetailsByKind.put(serviceKind, details);
            double offer = t.optDouble("rider_offer_egp", 0);
            // The rider's own offer is preferred; the agreed fare is used only when no positive
            // offer was stored.
            if (offer <= 0) offer = t.optDouble("agreed_fare_egp", 0);
            if (offer > 0) fareInput.setText(fmt(offer));
            styleServiceButtons(); styleClassButtons();
            updateServiceDetailsUi(); updatePaymentUi();
            restoreTripGeometry(t);
            // A route is drawn only when both ends were restored.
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


    private String riderId() { return session.demo()? session.riderId() : session.userId(); }

    private void locateMe() {
        // High-precision locate: ask both GPS and network, take the best fresh fix,
        // and keep refining for a short time before settling on the pickup.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},5101);
            return;
        }

        LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
        // Removes any listener left from an earlier call so two listeners never race to set the
        // pickup.
        stopPickupLocationUpdates(lm);
        locateStartedAt = System.currentTimeMillis();

        // The flag stays set only while the placeholder is written, so the input's text handling
        // can tell app-written text from rider typing.
        settingText = true;
        pickupInput.setText("جارٍ تحديد موقعك من GPS…", false);
        settingText = false;
        status("جارٍ تحديد موقعك بدقة…");

        try {
            Location best = betterLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER), lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            // A cached fix is shown at once only if it is under 2 minutes old, so the pin moves
            // before the first live update arrives; it is never final.
            if (best != null && System.currentTimeMillis() - best.getTime() < 120000) applyPickupLocation(best, false);
        } catch (Exception ignored) {}

        pickupLocationListener = loc -> {
            if (loc == null) return;
            // A new fix replaces the current one if it has a smaller reported accuracy radius, or
            // if it is more than 5 s newer, so a stale precise fix cannot pin the pickup forever.
            boolean betterThanCurrent = currentLocation == null || (loc.hasAccuracy() && (!currentLocation.hasAccuracy() || loc.getAccuracy() < currentLocation.getAccuracy())) || loc.getTime() > currentLocation.getTime() + 5000;
            if (betterThanCurrent) applyPickupLocation(loc, false);
            // Updates stop at the first fix within 25 m, or on any fix that arrives after 12 s;
            // either way that fix is applied as final even if it is less precise than the one
            // already shown.
            boolean accurateEnough = loc.hasAccuracy() && loc.getAccuracy() <= 25f;
            boolean timedOut = System.currentTimeMillis() - locateStartedAt >= 12000;
            if (accurateEnough || timedOut) {
                applyPickupLocation(loc, true);
                stopPickupLocationUpdates(lm);
            }
        };

        boolean active = false;
        // Both providers feed the same listener; GPS is polled faster (700 ms) than network (1000
        // ms). A failure on one provider leaves the other active.
        try { if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 700, 0, pickupLocationListener, Looper.getMainLooper()); active = true; } } catch (Exception ignored) {}
        try { if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, pickupLocationListener, Looper.getMainLooper()); active = true; } } catch (Exception ignored) {}

        // With neither provider enabled no listener is registered, and the 13 s fallback is never
        // scheduled.
        if (!active) {
            status("فعّل GPS عشان نحدد مكانك بالظبط");
            settingText = true; pickupInput.setText("فعّل GPS لتحديد موقعك", false); settingText = false;
            return;
        }

        // Fallback for when no callback arrives after the 12 s mark: at 13 s, if the listener is
        // still registered, the best fix so far becomes final; otherwise the rider is told to
        // retry.
        handler.postDelayed(() -> {
            if (pickupLocationListener != null) {
                stopPickupLocationUpdates(lm);
                if (currentLocation != null) applyPickupLocation(currentLocation, true);
                else status("تعذر تحديد الموقع؛ اضغط زر الموقع وحاول تاني");
            }
        }, 13000);
    }

    // Prefers the clearly more accurate fix; otherwise the newer one.
    private Location betterLocation(Location a, Location b) {
        if (a == null) return b;
        if (b == null) return a;
        // Accuracy decides only when both fixes report it and they differ by more than 10 m, e.g.
        // 8 m vs 30 m picks the 8 m fix; 8 m vs 15 m falls through to the newer fix.
        if (a.hasAccuracy() && b.hasAccuracy() && Math.abs(a.getAccuracy() - b.getAccuracy()) > 10) return a.getAccuracy() < b.getAccuracy() ? a : b;
        return a.getTime() >= b.getTime() ? a : b;
    }

    private void applyPickupLocation(Location loc, boolean finalAccuracy) {
        if (loc == null) return;
        currentLocation = loc;
        GeoPoint p = new GeoPoint(loc.getLatitude(), loc.getLongitude());
        // Accuracy is shown rounded to whole metres and never below 1, e.g. 0.4 m shows as 1 m.
        String precision = loc.hasAccuracy() ? ("موقعي الحالي • دقة " + Math.max(1, Math.round(loc.getAccuracy())) + " م") : "موقعي الحالي";
        setPickup(p, precision);
        reverseGeocode(true, p);
        map.getController().animateTo(p);
        map.getController().setZoom(18.2);
        maybeLoadLocalLabels(loc);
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

    private void updateRiderPresence(Location loc) {
        if (loc == null || !activeTripId.isEmpty() || !AppRemoteConfig.bool(this, "dispatch", "rider_presence_enabled", true)) return;
        long now = System.currentTimeMillis();
        // Presence is posted at most once every 30 s; the timestamp is set before the request, so
        // a failed post also waits the full interval.
        if (now - lastRiderPresenceSentAt < 30000) return;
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
                    // The nearby-driver voice prompt plays at most once every 5 minutes, and only
                    // in easy mode with no active trip.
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

    private void scheduleLocalLabelReload() {
        if (map == null || !AppRemoteConfig.bool(this, "map", "local_labels", true)) return;
        // Debounces map movement: each call cancels the pending reload, so only the position 450
        // ms after the last move is loaded.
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

    private void maybeLoadLocalLabels(Location loc) {
        if (loc == null || map == null || !AppRemoteConfig.bool(this, "map", "local_labels", true)) return;
        long now = System.currentTimeMillis();
        double zoom = map.getZoomLevelDouble();
        // Minimum move before reloading shrinks as zoom grows: 180 m from zoom 18, 350 m from 16,
        // 700 m below.
        float minMove = zoom >= 18 ? 180f : (zoom >= 16 ? 350f : 700f);
        // Skips reloading only when all three hold: moved less than the threshold, zoom changed
        // under 0.3, and the last load is under 2 minutes old.
        if (lastLabelLocation != null && lastLabelLocation.distanceTo(loc) < minMove && Math.abs(zoom - lastLabelZoom) < 0.3 && now - lastLabelLoadAt < 120000) return;
        // Copies the location, since the caller's object may later be changed.
        lastLabelLocation = new Location(loc);
        lastLabelZoom = zoom;
        lastLabelLoadAt = now;
        loadLocalRoads(loc, zoom);
        prefetchMapTiles(loc, zoom);
        String url = String.format(Locale.US, "/api/v1/map-labels?lat=%.6f&lng=%.6f&zoom=%.1f", loc.getLatitude(), loc.getLongitude(), zoom);
        api.get(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) {
                // Old labels are removed only when the new response arrives, so a failed request
                // keeps the current labels.
                for (Marker old : localLabelMarkers) map.getOverlays().remove(old);
                localLabelMarkers.clear();
                JSONArray labels = data.optJSONArray("labels");
                if (labels == null) return;
                int max = zoom >= 18 ? 120 : (zoom >= 16 ? 95 : 70);
                int count = Math.min(labels.length(), max);
                for (int i = 0; i < count; i++) {
                    JSONObject it = labels.optJSONObject(i);
                    if (it == null) continue;
                    String name = it.optString("name", "").trim();
                    if (name.isEmpty()) continue;
                    Marker m = new Marker(map);
                    m.setPosition(new GeoPoint(it.optDouble("lat"), it.optDouble("lng")));
                    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    m.setIcon(makeLocalLabel(name, it.optString("kind", "place")));
                    m.setTitle(name);
                    m.setPanToView(false);
                    // Labels go in at index 0 so they are drawn under the route, pickup and driver
                    // markers.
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
        // Below zoom 15 no roads are drawn and existing ones are cleared.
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
                // Road caps scale with zoom: 520 from 19, 420 from 18, 320 from 17, else 220;
                // labels use 120/95/70.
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
                    // A MultiLineString holds several line arrays, each drawn as its own polyline;
                    // any other type is treated as one line.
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
}
