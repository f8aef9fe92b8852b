package com.pribevex.tuktuk;
import android.content.Context;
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
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends AppCompatActivity {
    private MapView map;
    private CacheManager mapCacheManager;
    private ApiClient api;

    private AutoCompleteTextView pickupInput;
    private AutoCompleteTextView dropoffInput;
    private EditText easyDestinationInput;
    private TextView mapHintText;
    private TextView sheetTitle;
    private TextView distanceText;
    private TextView durationText;
    private BottomSheetBehavior<View> bottomSheetBehavior;

    private Location currentLocation;
    private Location lastPrefetchLocation;
    private LocationListener pickupLocationListener;
    private GeoPoint pickup;
    private GeoPoint dropoff;
    private Marker pickupMarker;
    private Marker dropoffMarker;
    private final List<Polyline> localRoadLines = new ArrayList<>();
    private double lastPrefetchZoom = -1;
    private Polyline routeHaloLine;
    private Polyline routeLine;

    private double routeDistanceM = 0;
    private double routeDurationS = 0;
    private String pickupAddress = "";
    private String dropoffAddress = "";
    private String activeTripId = "";

    private boolean editingPickup = false;
    private final Map<String, GeoPoint> pickupSearch = new HashMap<>();
    private final Map<String, GeoPoint> dropoffSearch = new HashMap<>();

    private boolean settingText = false;
    private final List<Marker> nearbyDriverMarkers = new ArrayList<>();
    private final List<GeoPoint> stopPoints = new ArrayList<>();

    private void addLocalRoadLine(JSONArray coords, String type, double zoom) {
        if (coords == null || coords.length() < 2) return;

        ArrayList<GeoPoint> points = new ArrayList<>();
        for (int i = 0; i < coords.length(); i++) {
            JSONArray pair = coords.optJSONArray(i);
            if (pair == null || pair.length() < 2) continue;
            // Coordinate pairs arrive as [longitude, latitude], the GeoJSON order, so index 1 is
            // latitude and index 0 is longitude for GeoPoint.
            points.add(new GeoPoint(pair.optDouble(1), pair.optDouble(0)));
        }
        // Entries that are null or too short are skipped, so a line may still end up with fewer
        // than two points and would draw nothing.
        if (points.size() < 2) return;

        Polyline line = new Polyline();
        line.setPoints(points);
        Paint p = line.getOutlinePaint();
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
        // Inserting at index 0 puts road lines under every other overlay, so markers and the route
        // stay drawn on top of them.
        map.getOverlays().add(0, line);
        // Kept in a separate list so these lines can be found and removed later without touching
        // markers or the route.
        localRoadLines.add(line);
    }

    private void prefetchMapTiles(Location loc, double zoom) {
        if (loc == null || mapCacheManager == null) return;
        if (lastPrefetchLocation != null) {
            float moved = lastPrefetchLocation.distanceTo(loc);
            // Skips a repeat prefetch when the view moved under 280 m and the zoom changed by less
            // than 0.75 levels, so small pans do not start new downloads.
            if (moved < 280 && Math.abs(lastPrefetchZoom - zoom) < 0.75) return;
        }
        // More than one pending job means downloads are already queued, so this one is dropped
        // rather than stacked on top.
        if (mapCacheManager.getPendingJobs() > 1) return;

        // A copy is stored so later changes to the caller's Location object do not shift the
        // reference point.
        lastPrefetchLocation = new Location(loc);
        lastPrefetchZoom = zoom;
        // The box shrinks as zoom grows, keeping the tile count roughly bounded. At zoom 17.2 the
        // half-width is 0.0075 degrees, a box about 0.015 degrees on each side.
        double latDelta = zoom >= 18 ? 0.0045 : (zoom >= 17 ? 0.0075 : (zoom >= 16 ? 0.012 : 0.020));
        // The longitude span equals the latitude span in degrees, so the box is narrower in metres
        // east to west away from the equator.
        double lonDelta = latDelta;
        BoundingBox box = new BoundingBox(
                loc.getLatitude() + latDelta,
                loc.getLongitude() + lonDelta,
                loc.getLatitude() - latDelta,
                loc.getLongitude() - lonDelta
        );
        // The rounded zoom is clamped to 8–20. Zoom 16.6 gives min 17, zoom 3 gives 8, and zoom 22
        // gives 20.
        int min = (int) Math.max(8, Math.min(20, Math.round(zoom)));
        // Only from level 17 up is one deeper level fetched as well, capped at 20. For min 17 that
        // makes max 18, and for min 16 max stays 16.
        int max = Math.min(20, min + (min >= 17 ? 1 : 0));
        try {
            mapCacheManager.downloadAreaAsyncNoUI(this, box, min, max, null);
        } catch (Exception ignored) {
        }
    }

    private BitmapDrawable makeLocalLabel(String text, String kind) {
        TextView label = new TextView(this);
        boolean place = "place".equals(kind);
        // Text is cut to 34 characters so a long name cannot produce a very wide bitmap.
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
        // Measuring with UNSPECIFIED lets the label take its natural size, because it is never
        // attached to a layout.
        label.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // layout() must run before draw(), otherwise the view has zero bounds and paints nothing
        // into the bitmap.
        label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
        Bitmap bmp = Bitmap.createBitmap(label.getMeasuredWidth(), label.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        label.draw(new Canvas(bmp));
        return new BitmapDrawable(getResources(), bmp);
    }

    private void stopPickupLocationUpdates(LocationManager lm) {
        // Returns early when no listener is registered, so this is safe to call repeatedly.
        if (pickupLocationListener == null) return;
        try { lm.removeUpdates(pickupLocationListener); } catch (Exception ignored) {}
        // Cleared even if removeUpdates threw, so the next call sees no listener.
        pickupLocationListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for request 5101 retries locating, whether or not permission was granted.
        if (requestCode == 5101) locateMe();
    }

    private void searchAddress(boolean pickup, String query) {
        try {
            String path = "/api/v1/geocode?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8.name());
            // Only destination searches send the current position along with the query. Pickup
            // searches send the query alone.
            if (!pickup && currentLocation != null) {
                path += String.format(Locale.US, "&lat=%.6f&lng=%.6f", currentLocation.getLatitude(), currentLocation.getLongitude());
            }
            api.get(path, new ApiClient.Callback() {
                @Override public void ok(JSONObject o) {
                    JSONArray results = o.optJSONArray("results");
                    ArrayList<String> names = new ArrayList<>();
                    Map<String, GeoPoint> target = pickup ? pickupSearch : dropoffSearch;
                    // The name-to-point map is rebuilt on each response. Results with the same
                    // name overwrite each other, so the last one wins.
                    target.clear();
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject item = results.optJSONObject(i);
                            if (item == null) continue;
                            String name = item.optString("name", "");
                            // Results without a name are left out, since the name is both the
                            // dropdown entry and the map key.
                            if (name.isEmpty()) continue;
                            names.add(name);
                            target.put(name, new GeoPoint(item.optDouble("lat"), item.optDouble("lng")));
                        }
                    }
                    AutoCompleteTextView input = pickup ? pickupInput : dropoffInput;
                    input.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_dropdown_item_1line, names));
                    if (!names.isEmpty()) input.showDropDown();
                }
                @Override public void fail(String error, int code) { }
            });
        } catch (Exception ignored) { }
    }

    private void reverseGeocode(boolean pickup, GeoPoint point) {
        String path = String.format(Locale.US, "/api/v1/reverse?lat=%.6f&lng=%.6f", point.getLatitude(), point.getLongitude());
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject o) {
                // If the response has no name, a generic pickup or destination label is used.
                String name = o.optString("name", pickup ? "نقطة الانطلاق" : "الوجهة");
                // settingText stays true while the program fills the field, so text-change
                // handling can tell these updates from user typing. The flag must be reset after
                // every set.
                settingText = true;
                if (pickup) {
                    pickupAddress = name;
                    // The false argument stops AutoCompleteTextView from filtering and opening its
                    // dropdown for this programmatic text.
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
        // Live updates are stopped first so a later location fix cannot move a pickup the user has
        // set by hand.
        stopPickupLocationUpdates(lm);
        if (routeLine != null) {
            map.getOverlays().remove(routeLine);
            routeLine = null;
        }
        if (routeHaloLine != null) {
            map.getOverlays().remove(routeHaloLine);
            routeHaloLine = null;
        }
        // The old route's figures are reset so they are not shown against the new pickup while
        // buildRoute is pending or when there is no destination.
        routeDurationS = 0;
        routeDistanceM = 0;
        setPickup(point, "نقطة البداية المختارة");
        reverseGeocode(true, point);
        map.getController().animateTo(point);
        // The map zooms in to 18 only when it is below 17.5, so a closer zoom the user already
        // chose is kept.
        if (map.getZoomLevelDouble() < 17.5) map.getController().setZoom(18.0);
        if (mapHintText != null) {
            mapHintText.setVisibility(View.VISIBLE);
            mapHintText.setText(dropoff == null ? "اضغط على الخريطة لتحديد وجهتك" : "تم تغيير البداية");
        }
        status("تم تغيير نقطة البداية يدويًا");
        if (dropoff != null) buildRoute();
    }

    private void setPickup(GeoPoint point, String name) {
        pickup = point;
        pickupAddress = name;
        // The old marker is removed before a new one is added, so only one pickup marker is ever
        // on the map.
        if (pickupMarker != null) map.getOverlays().remove(pickupMarker);
        pickupMarker = new Marker(map);
        pickupMarker.setPosition(point);
        pickupMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        pickupMarker.setIcon(getDrawable(R.drawable.ic_pickup_pin));
        pickupMarker.setTitle("نقطة البداية");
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
                // mid-trip.
                if (!activeTripId.isEmpty()) return;
                editingPickup = false;
                applyManualPickup(marker.getPosition());
            }
        });
        map.getOverlays().add(pickupMarker);
        settingText = true;
        pickupInput.setText(name, false);
        settingText = false;
        map.invalidate();

        // Show drivers near the new pickup.
        loadNearbyDrivers();
    }

    private void loadNearbyDrivers() {
        // Drivers are not shown during an active trip or before a pickup exists.
        if (pickup == null || !activeTripId.isEmpty()) return;
        String path = String.format(Locale.US,
                "/api/v1/nearby-drivers?lat=%.6f&lng=%.6f&radius=8000",
                pickup.getLatitude(), pickup.getLongitude());
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject o) {
                // Old markers are cleared only when a response arrives, so on failure the previous
                // drivers stay visible.
                clearNearbyDrivers();
                JSONArray drivers = o.optJSONArray("drivers");
                if (drivers == null) return;
                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject d = drivers.optJSONObject(i);
                    if (d == null) continue;
                    double lat = d.optDouble("lat", 0.0);
                    double lng = d.optDouble("lng", 0.0);
                    // A position of exactly (0, 0) is what missing lat/lng fields fall back to, so
                    // such entries are skipped.
                    if (lat == 0 && lng == 0) continue;
                    Marker m = new Marker(map);
                    m.setPosition(new GeoPoint(lat, lng));
                    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    int dist = d.optInt("distance_m", 0);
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

    private void clearNearbyDrivers() {
        for (Marker m : nearbyDriverMarkers) map.getOverlays().remove(m);
        nearbyDriverMarkers.clear();
        map.invalidate();
    }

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
        settingText = true;
        dropoffInput.setText(name, false);
        settingText = false;
        // Keep the easy destination field in sync with the main field.
        if (easyDestinationInput != null) easyDestinationInput.setText(name == null ? "" : name);
        rememberEasyDestination(point, name);
        map.invalidate();
    }

    private void buildRoute() {
        if (pickup == null || dropoff == null) return;
        status("جارٍ حساب الطريق…");
        StringBuilder coords = new StringBuilder();
        // OSRM takes points as longitude,latitude joined by ";". The order is pickup, stops in
        // list order, then destination.
        coords.append(String.format(Locale.US, "%.6f,%.6f", pickup.getLongitude(), pickup.getLatitude()));
        for (GeoPoint stop : stopPoints) {
            coords.append(";").append(String.format(Locale.US, "%.6f,%.6f", stop.getLongitude(), stop.getLatitude()));
        }
        coords.append(";")
                .append(String.format(Locale.US, "%.6f,%.6f", dropoff.getLongitude(), dropoff.getLatitude()));
        String url = "https://router.project-osrm.org/route/v1/driving/" + coords + "?overview=full&geometries=geojson";

        api.getAbsolute(url, new ApiClient.Callback() {
            @Override public void ok(JSONObject o) {
                JSONArray routes = o.optJSONArray("routes");
                if (routes == null || routes.length() == 0) {
                    // An empty route list is handled like a failed request, using the
                    // straight-line estimate.
                    fallbackRoute();
                    return;
                }
                JSONObject route = routes.optJSONObject(0);
                routeDistanceM = route.optDouble("distance", 0);
                routeDurationS = route.optDouble("duration", 0);
                distanceText.setText(String.format(Locale.US, "%.1f كم", routeDistanceM / 1000.0));
                // Duration is shown as whole minutes and never below 1. For example, 45 s rounds
                // to 1 minute and 150 s to 3 minutes.
                durationText.setText(Math.max(1, Math.round(routeDurationS / 60.0)) + " دقيقة");
                drawRoute(route.optJSONObject("geometry"));
                updateFareEstimate();
                sheetTitle.setText("راجع المشوار والسعر");
                if (bottomSheetBehavior != null) bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                status("المسار جاهز");
            }
            @Override public void fail(String error, int code) { fallbackRoute(); }
        });
    }

    /**
     * Estimate used when routing fails. It relies on pickup and dropoff being non-null, which only
     * the buildRoute path checks.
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
        // The straight-line total is padded by 25% to allow for road detours. For example, 4000 m
        // becomes 5000 m.
        routeDistanceM = total * 1.25;
        // Assumes an average speed of 28 km/h. For example, 5000 m gives 5 / 28 h, about 643 s, or
        // 11 minutes.
        routeDurationS = (routeDistanceM / 1000.0 / 28.0) * 3600.0;
        distanceText.setText(String.format(Locale.US, "%.1f كم", routeDistanceM / 1000.0));
        durationText.setText(Math.max(1, Math.round(routeDurationS / 60.0)) + " دقيقة");
        drawRoute(null);
        updateFareEstimate();
        sheetTitle.setText("راجع المشوار والسعر");
        if (bottomSheetBehavior != null) bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

}
