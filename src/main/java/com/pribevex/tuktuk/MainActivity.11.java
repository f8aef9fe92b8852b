package com.pribevex.tuktuk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends AppCompatActivity {
    private ApiClient api;
    private SessionManager session;

    private MapView map;
    private GeoPoint pickup, dropoff;
    private double routeDistanceM = 0, routeDurationS = 0;
    private Polyline routeLine;
    private Marker driverMarker;

    private TextView sheetTitle, fareHint, waitTimerText, distanceText, durationText;
    private EditText fareInput;
    private OfferAdapter offerAdapter;
    private View activeRideCard;
    private View ratingPanel;
    private ImageView activeDriverAvatar;
    private TextView activeDriverName, activeDriverMeta, activePayable;
    private MaterialButton callDriverBtn, requestBtn, updateFareBtn;
    private String activeDriverPhone = "";
    private String serviceKind = "city";
    private String rideClass = "economy";
    private String activeTripId = "";
    private String ratingTripId = "";
    private String paymentMethod = "cash";
    private final Map<String, JSONObject> serviceDetailsByKind = new HashMap<>();
    private final List<GeoPoint> stopPoints = new ArrayList<>();
    private final List<String> stopAddresses = new ArrayList<>();
    private final List<Marker> stopMarkers = new ArrayList<>();

    private void renderTrip(JSONObject trip, JSONArray offers) {
        String state = trip.optString("state", "");
        // Missing fields keep the current selection instead of resetting it to a default.
        serviceKind = trip.optString("service_kind", serviceKind);
        rideClass = trip.optString("ride_class", rideClass);
        paymentMethod = trip.optString("payment_method", paymentMethod);
        JSONObject details = trip.optJSONObject("service_details");
        // Details are cached under the service kind before the UI updates below read them.
        if (details != null) serviceDetailsByKind.put(serviceKind, details);
        styleServiceButtons(); styleClassButtons(); updateServiceDetailsUi(); updatePaymentUi();
        updateFareBtn.setVisibility("searching".equals(state) ? View.VISIBLE : View.GONE);
        // The fare field is not overwritten while the rider is typing in it. A zero or missing
        // offer leaves the field as it is.
        if (!fareInput.hasFocus()) {
            double offer = trip.optDouble("rider_offer_egp", 0);
            if (offer > 0) fareInput.setText(fmt(offer));
        }
        List<JSONObject> pendingOffers = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.optJSONObject(i);
            // An offer with no state counts as pending. Null entries are skipped.
            if (offer != null && "pending".equals(offer.optString("state", "pending"))) pendingOffers.add(offer);
        }
        offerAdapter.setItems(pendingOffers);
        restoreTripGeometry(trip);
        renderActiveRideDetails(trip, state);
        switch (state) {
            case "searching":
                sheetTitle.setText(pendingOffers.isEmpty() ? "جاري الاتصال بالسائقين" : "اختار السائق");
                status(pendingOffers.isEmpty() ? "جاري الاتصال بالسائقين القريبين… بنوسع البحث تلقائيًا" : "وصلك رد من " + pendingOffers.size() + (pendingOffers.size() == 1 ? " سائق" : " سواقين"));
                requestBtn.setVisibility(View.GONE); break;
            case "driver_selected":
                // Offers are cleared once a driver is chosen, even if the server still returns
                // some.
                sheetTitle.setText("السائق جاي لك"); status("تم اختيار السائق · في انتظار التحرك"); offerAdapter.setItems(new ArrayList<>()); requestBtn.setVisibility(View.GONE); break;
            case "driver_arriving":
                sheetTitle.setText("السائق في الطريق"); status("تابع وصول السائق على الخريطة"); break;
            case "driver_arrived":
                sheetTitle.setText("السائق وصل"); status("السائق عند نقطة الانطلاق"); break;
            case "in_progress":
                sheetTitle.setText("الرحلة جارية"); status("نتمنى لك رحلة آمنة"); break;
            case "completed":
                // The trip id is saved for rating before activeTripId is cleared, falling back to
                // the active id if the trip has none.
                sheetTitle.setText("وصلت بالسلامة"); status("اكتملت الرحلة"); ratingTripId = trip.optString("id", activeTripId); ratingPanel.setVisibility(View.VISIBLE); activeTripId = ""; requestBtn.setVisibility(View.VISIBLE); requestBtn.setText("اطلب رحلة جديدة"); break;
            case "cancelled":
            case "expired":
                sheetTitle.setText("رايح فين؟"); status("انتهى الطلب"); activeTripId = ""; activeRideCard.setVisibility(View.GONE); ratingPanel.setVisibility(View.GONE); requestBtn.setVisibility(View.VISIBLE); break;
        }
        updateRiderBannerVisibility();
        renderEasyTrip(trip, state, pendingOffers);
        // Price precedence is rider_payable_egp, then agreed_fare_egp, then rider_offer_egp. A key
        // that is present but null falls through to the next one.
        double payable = trip.has("rider_payable_egp") && !trip.isNull("rider_payable_egp") ? trip.optDouble("rider_payable_egp") : trip.has("agreed_fare_egp") && !trip.isNull("agreed_fare_egp") ? trip.optDouble("agreed_fare_egp") : trip.optDouble("rider_offer_egp");
        // While searching, the hint is left for the rider's own offer input.
        if (!"searching".equals(state)) fareHint.setText("السعر الحالي: " + fmt(payable) + " ج");
    }

    private void restoreTripGeometry(JSONObject trip) {
        if (trip == null) return;
        double pickupLat = trip.optDouble("pickup_lat", 0), pickupLng = trip.optDouble("pickup_lng", 0),
                dropoffLat = trip.optDouble("dropoff_lat", 0), dropoffLng = trip.optDouble("dropoff_lng", 0);
        // A coordinate pair of exactly 0,0 is treated as absent, so a trip missing either pickup
        // or dropoff leaves the map and route untouched.
        if ((pickupLat == 0 && pickupLng == 0) || (dropoffLat == 0 && dropoffLng == 0)) return;
        // The server's pickup and dropoff are applied only when one of them is unset, so points
        // the rider has already chosen are not overwritten on each poll.
        if (pickup == null || dropoff == null) {
            setPickup(new GeoPoint(pickupLat, pickupLng), trip.optString("pickup_address", "نقطة الانطلاق"));
            setDropoff(new GeoPoint(dropoffLat, dropoffLng), trip.optString("dropoff_address", "الوجهة"));
        }
        JSONArray stops = trip.optJSONArray("stops");
        // Stops are loaded only while the local list is empty, so repeated refreshes do not add
        // duplicate markers. At most 4 stops are read, and entries with no position are skipped.
        if (stops != null && stopPoints.isEmpty()) {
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
        // Missing route values keep the previous numbers.
        routeDistanceM = trip.optDouble("route_distance_m", routeDistanceM);
        routeDurationS = trip.optDouble("route_duration_s", routeDurationS);
        // Metres are shown as kilometres with one decimal, e.g. 2350 m gives "2.4".
        if (routeDistanceM > 0) distanceText.setText(String.format(Locale.US, "%.1f كم", routeDistanceM / 1000));
        // Rounded to whole minutes with a minimum of 1, e.g. 20 s shows 1 and 150 s shows 3.
        if (routeDurationS > 0) durationText.setText(Math.max(1, Math.round(routeDurationS / 60.0)) + " دقيقة");
        // The stored route is requested only while no route line exists, so later refreshes of the
        // same trip do not refetch it.
        if (routeLine == null) drawStoredTripRoute();
    }

    private void drawStoredTripRoute() {
        if (pickup == null || dropoff == null) return;
        // Coordinates are written as longitude,latitude and joined by semicolons, in the order
        // pickup, stops, dropoff, as the OSRM route URL expects. Locale.US keeps the decimal
        // separator a dot, e.g. "31.235700,30.044400".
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
            // A failed route request still calls drawRoute, with null instead of a geometry.
            @Override public void fail(String error, int code) { drawRoute(null); }
        });
    }

    private void renderActiveRideDetails(JSONObject trip, String state) {
        String driverId = trip.optString("driver_user_id", "");
        if (driverId.isEmpty() || "searching".equals(state)) {
            activeRideCard.setVisibility(View.GONE); return;
        }
        activeRideCard.setVisibility(View.VISIBLE);
        activeDriverAvatar.setImageResource(R.drawable.ic_person); activeDriverAvatar.setPadding(dp(7), dp(7), dp(7), dp(7));
        // The driver id is tagged on the view before the photo request, so the callback can
        // discard a photo for a driver who is no longer shown.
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
        activeDriverMeta.setText("★ " + String.format(Locale.US, "%.1f", trip.optDouble("driver_rating", 0)) + " · " + trip.optInt("driver_completed_trips", 0) + " رحلة");
        // Uses the same payable precedence as renderTrip, so the ride card and the fare hint show
        // the same amount.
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
        loadMessages();
    }

    private void renderWaitTimer(JSONObject trip, String state) {
        if (!"driver_arrived".equals(state) || trip.isNull("arrived_at")) { waitTimerText.setVisibility(View.GONE); return; }
        long started = parseServerTime(trip.optString("arrived_at", ""));
        // An unparseable arrival time hides the timer instead of showing a wrong count.
        if (started <= 0) { waitTimerText.setVisibility(View.GONE); return; }
        // Elapsed time is clamped at 0, so a device clock behind the server never shows more free
        // time than configured.
        long elapsed = Math.max(0, (System.currentTimeMillis() - started) / 1000);
        // A negative config value is treated as 0. With the default of 5 minutes, freeSeconds is
        // 300. After 420 s, displaySeconds is -120 and the timer reads "02:00" as overtime.
        long freeSeconds = Math.max(0, AppRemoteConfig.integer(this, "rider", "free_wait_minutes", 5)) * 60L;
        // Positive while free waiting time remains, negative once it has run out
        long displaySeconds = freeSeconds - elapsed;
        long absSeconds = Math.abs(displaySeconds);
        String clock = String.format(Locale.US, "%02d:%02d", absSeconds / 60, absSeconds % 60);
        waitTimerText.setVisibility(View.VISIBLE);
        if (displaySeconds >= 0) waitTimerText.setText("السائق وصل · انتظار مجاني " + clock);
        else waitTimerText.setText("انتهى الانتظار المجاني منذ " + clock);
    }

    private long parseServerTime(String value) {
        if (value == null || value.isEmpty()) return 0;
        // Patterns are tried in order, with and without milliseconds. X accepts "Z" or "+02" and
        // XXX accepts "+02:00". If none matches, 0 is returned, and callers treat that as no time.
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
        for (String pattern : formats) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsed = parser.parse(value);
                if (parsed != null) return parsed.getTime();
            } catch (Exception ignored) {}
        }
        return 0;
    }

    private void rejectOffer(JSONObject offer) {
        // Offers can only be rejected while a trip is active and the offer has an id.
        if (activeTripId.isEmpty()) return;
        String id = offer.optString("id", "");
        if (id.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("rider_user_id", riderId());
            api.post("/api/v1/offers/" + id + "/reject", body, new ApiClient.Callback() {
                // The trip is refreshed on both success and failure, so the offer list matches the
                // server either way.
                @Override public void ok(JSONObject object) { status("تم تخطي العرض"); refreshTrip(); }
                @Override public void fail(String error, int code) { status("العرض لم يعد متاحًا"); refreshTrip(); }
            });
        } catch (Exception ignored) {}
    }

    private void acceptOffer(JSONObject offer) {
        // Offers can only be accepted while a trip is active and the offer has an id.
        if (activeTripId.isEmpty()) return;
        String id = offer.optString("id", "");
        if (id.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("rider_user_id", riderId());
            api.post("/api/v1/offers/" + id + "/accept", body, new ApiClient.Callback() {
                // Payment options are reloaded after a successful acceptance as well as on a
                // wallet balance error.
                @Override public void ok(JSONObject object) { status("تم اختيار السائق"); loadPaymentOptions(); refreshTrip(); }
                @Override public void fail(String error, int code) {
                    if ("insufficient_wallet_balance".equals(error)) { status("رصيد المحفظة غير كافٍ لقبول العرض"); loadPaymentOptions(); }
                    else if ("payment_gateway_not_configured".equals(error)) status("الدفع بالبطاقة غير متاح حاليًا");
                    else status("العرض لم يعد متاحًا");
                }
            });
        } catch (Exception ignored) {}
    }

    private JSONObject userBody() {
        JSONObject body = new JSONObject();
        // user_id is sent only in demo sessions. Otherwise the body is empty.
        try { if (session.demo()) body.put("user_id", riderId()); } catch (Exception ignored) {}
        return body;
    }

    private void dialPhone(String phone) {
        if (phone == null || phone.trim().isEmpty()) return;
        // Uri.encode keeps characters such as + and # in the number. ACTION_DIAL opens the dialer
        // instead of placing the call.
        try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim())))); }
        catch (Exception e) { status("تعذر فتح الاتصال"); }
    }

    private void shareTrip() {
        if (activeTripId.isEmpty()) return;
        JSONObject body = userBody();
        api.post("/api/v1/trips/" + activeTripId + "/share", body, new ApiClient.Callback() {
            @Override public void ok(JSONObject object) {
                // An empty URL in a successful response does nothing.
                String url = object.optString("url", ""); if (url.isEmpty()) return;
                // A relative share path is prefixed with the API base URL so it can be opened
                // outside the app.
                if (url.startsWith("/")) url = api.baseUrl() + url;
                Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "تابع رحلتي على تطبيق توك توك: " + url);
                startActivity(Intent.createChooser(intent, "مشاركة الرحلة"));
            }
            @Override public void fail(String error, int code) { status("تعذر إنشاء رابط المشاركة"); }
        });
    }

}
