package com.pribevex.tuktuk;

import android.graphics.Color;
import android.graphics.Paint;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends AppCompatActivity {

    private GeoPoint pickup;
    private GeoPoint dropoff;
    private MapView map;
    private TextView sheetTitle;
    private TextView fareTotalText;
    private TextView easyFareTotalText;
    private TextView easyStatus;
    private TextView farePerKmValue;
    private TextView easyFarePerKmValue;
    private TextView fareHint;
    private MaterialButton requestBtn;
    private MaterialButton updateFareBtn;
    private EditText fareInput;
    private EditText promoInput;
    private EditText riderNoteInput;
    private TextView promoStatus;
    private Polyline routeLine;
    private Polyline routeHaloLine;
    private OfferAdapter offerAdapter;
    private ApiClient api;
    private RealtimeClient realtime;
    private double routeDistanceM;
    private double routeDurationS;
    private String pickupAddress = "";
    private String dropoffAddress = "";
    private String serviceKind = "city";
    private String rideClass = "economy";
    private String promoCode = "";
    private String activeTripId = "";
    private String paymentMethod = "cash";
    private boolean easyModeEnabled = true;
    private int passengerCount = 1;
    private double minimumFareEgp = 20.0;
    private final List<GeoPoint> stopPoints = new ArrayList<>();
    private final List<String> stopAddresses = new ArrayList<>();

    private void drawRoute(JSONObject geometry) {
        // Old lines are removed before new ones are made, so redrawing never stacks overlays on
        // the map.
        if (routeLine != null) map.getOverlays().remove(routeLine);
        if (routeHaloLine != null) map.getOverlays().remove(routeHaloLine);

        // هالة بيضاء أعرض تحت خط المسار
        routeHaloLine = new Polyline();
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
        JSONArray coordinates = geometry == null ? null : geometry.optJSONArray("coordinates");
        if (coordinates != null) {
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray point = coordinates.optJSONArray(i);
                if (point != null && point.length() >= 2) {
                    // GeoJSON coordinates are [lng, lat], so index 1 is latitude and index 0 is
                    // longitude; pairs shorter than two are skipped.
                    points.add(new GeoPoint(point.optDouble(1), point.optDouble(0)));
                }
            }
        }
        // With no usable geometry the route falls back to straight segments pickup → stops in
        // order → dropoff, so something is always drawn and the bounding box is never built from
        // an empty list.
        if (points.isEmpty()) {
            points.add(pickup);
            points.addAll(stopPoints);
            points.add(dropoff);
        }
        routeHaloLine.setPoints(points);
        routeLine.setPoints(points);
        // The halo is added first so it sits underneath; adding the route line first would hide it
        // under the wider white stroke.
        map.getOverlays().add(routeHaloLine);
        map.getOverlays().add(routeLine);
        BoundingBox box = BoundingBox.fromGeoPoints(points);
        // The padding keeps the route clear of the bottom sheet and edges; zoom runs after both
        // lines are added so the whole path is in view.
        map.zoomToBoundingBox(box, true, dp(145));
        map.invalidate();
    }

    private void adjustRiderFare(int sign) {
        // Without a route there is no fare to adjust, so the buttons do nothing until a distance
        // is known.
        if (routeDistanceM <= 0) return;
        double current = parseFare();
        // An empty or invalid fare field starts from the minimum, e.g. minimum 20 and sign +1
        // gives 25.
        if (current <= 0) current = minimumFareEgp;
        double next = current + (sign * 5.0);
        // لا يقل السعر عن الحد الأدنى
        if (next < minimumFareEgp) next = minimumFareEgp;
        // At the floor, pressing minus again changes nothing, so no redraw or voice line is
        // triggered.
        if (Math.abs(next - current) < 0.01) return;
        applyRiderTotalFare(next, true);
    }

    private void applyRiderTotalFare(double total, boolean speak) {
        // Totals are rounded up to whole pounds and never go below the minimum, e.g. 23.2 with
        // minimum 20 shows 24, and 15 shows 20.
        double safe = Math.max(minimumFareEgp, Math.ceil(total));
        if (fareInput != null) fareInput.setText(fmt(safe));
        String price = fmt(safe) + " جنيه";
        if (farePerKmValue != null) farePerKmValue.setText(price);
        if (easyFarePerKmValue != null) easyFarePerKmValue.setText(price);
        // The per-km fields now show the total price, so the separate total and hint lines are
        // cleared to avoid showing two different figures.
        if (fareTotalText != null) fareTotalText.setText("");
        if (easyFareTotalText != null) easyFareTotalText.setText("");
        if (fareHint != null) fareHint.setText("");
        if (speak && voiceServiceEnabled()) speakEasy("سعر المشوار بقى " + fmt(safe) + " جنيه.");
        // A promo already applied is checked again because its discount depends on the new fare.
        if (!promoCode.isEmpty()) checkPromo();
    }

    private void updateFareEstimate() {
        if (routeDistanceM <= 0) return;
        // The distance is sent as whole meters, e.g. 3456.7 m becomes 3457.
        String path = "/api/v1/fare-estimate?service=" + serviceKind + "&distance_m=" + Math.round(routeDistanceM);
        if (pickup != null && dropoff != null) {
            // Locale.US keeps a dot as the decimal separator; an Arabic or comma locale would
            // produce coordinates the query cannot parse.
            path += String.format(Locale.US, "&pickup_lat=%.6f&pickup_lng=%.6f&dropoff_lat=%.6f&dropoff_lng=%.6f",
                pickup.getLatitude(), pickup.getLongitude(), dropoff.getLatitude(), dropoff.getLongitude());
        }
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject response) {
                double suggested = response.optDouble("suggested_fare_egp", 0);
                // الحد الأدنى من الـ API، وإلا السعر المقترح
                minimumFareEgp = Math.max(0, response.optDouble("minimum_fare_egp", suggested));
                applyRiderTotalFare(Math.max(minimumFareEgp, suggested), false);
                requestBtn.setEnabled(true);
                if (easyModeEnabled && suggested > 0) {
                    easyStatus("المشوار جاهز. راجع السعر وبعدين اضغط اطلب توك توك");
                    speakEasy("المشوار جاهز. راجع السعر وبعدين اضغط اطلب توك توك.");
                }
            }
            @Override public void fail(String code, int httpStatus) {
                // The request button is enabled on failure too, so the rider can still type a fare
                // and order without an estimate.
                requestBtn.setEnabled(true);
            }
        });
    }

    private void checkPromo() {
        // Codes are matched in upper case with the root locale, so the Turkish dotted i and
        // similar cases do not change the letters.
        String code = promoInput.getText().toString().trim().toUpperCase(Locale.ROOT);
        double currentFare = parseFare();
        // Clearing the field drops the promo, so requestRide stops sending promo_code.
        if (code.isEmpty()) {
            promoCode = "";
            promoStatus.setText("");
            return;
        }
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
                // The code the server returns replaces what was typed; on failure it is cleared so
                // an invalid code is never sent with the trip.
                promoCode = response.optString("code", "");
                promoInput.setText(promoCode);
                promoStatus.setText("خصم " + fmt(response.optDouble("discount_egp")) + " ج · هتدفع تقريبًا " + fmt(response.optDouble("final_fare_egp")) + " ج");
            }
            @Override public void fail(String code, int httpStatus) {
                promoCode = "";
                promoStatus.setText("الكود غير صالح أو منتهي");
            }
        });
    }

    /**
     * Only runs while a trip is active; it changes the offered fare for drivers who are still
     * bidding.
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
            // The button stays disabled until the reply comes back, so repeated taps cannot send
            // overlapping updates.
            updateFareBtn.setEnabled(false);
            api.patch("/api/v1/trips/" + activeTripId + "/fare", payload, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) {
                    updateFareBtn.setEnabled(true);
                    status("تم تحديث السعر للسائقين");
                    if (response.has("final_fare_egp")) {
                        promoStatus.setText("بعد الخصم: " + fmt(response.optDouble("final_fare_egp")) + " ج");
                    }
                    // The trip is reloaded on success and on failure so the screen shows whatever
                    // fare the server actually holds.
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

    private String validateServiceDetails() {
        JSONObject details = currentServiceDetails();
        if ("courier".equals(serviceKind)) {
            String recipientName = details.optString("recipient_name", "").trim();
            // Spaces, brackets and dashes are removed before matching, so "+20 (10) 123-45678" is
            // accepted as +201012345678.
            String recipientPhone = details.optString("recipient_phone", "").replaceAll("[\\s()-]", "");
            if (recipientName.isEmpty()) return "اكتب اسم المستلم من بيانات التوصيل";
            // The number must be international: a plus, a non-zero first digit, then 8 to 15
            // digits in total.
            if (!recipientPhone.matches("^\\+[1-9][0-9]{7,14}$")) {
                return "اكتب رقم المستلم بالصيغة الدولية مثل +2010...";
            }
        }
        if ("freight".equals(serviceKind) && details.optString("cargo_type", "").trim().isEmpty()) {
            return "اكتب نوع الحمولة من تفاصيل الشحن";
        }
        // An empty string means the details are valid; any other value is the message to show.
        return "";
    }

    private void requestRide() {
        // Only one trip at a time; the server also refuses with active_trip_exists, handled below.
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
            // Ride class only applies to city rides; other services are always sent as economy.
            payload.put("ride_class", "city".equals(serviceKind) ? rideClass : "economy");
            payload.put("payment_method", paymentMethod);
            payload.put("service_details", currentServiceDetails());
            payload.put("rider_offer_egp", fare);
            payload.put("route_distance_m", Math.round(routeDistanceM));
            payload.put("route_duration_s", Math.round(routeDurationS));
            JSONArray stopsPayload = new JSONArray();
            for (int i = 0; i < stopPoints.size(); i++) {
                GeoPoint p = stopPoints.get(i);
                // A stop without a matching address gets a numbered label starting at 1, so the
                // two lists may differ in length.
                String addr = i < stopAddresses.size() ? stopAddresses.get(i) : ("محطة " + (i + 1));
                stopsPayload.put(new JSONObject()
                    .put("lat", p.getLatitude())
                    .put("lng", p.getLongitude())
                    .put("address", addr));
            }
            payload.put("stops", stopsPayload);
            payload.put("passenger_count", passengerCount);
            payload.put("rider_note", riderNoteInput.getText().toString().trim());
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
            // Disabled before sending so a second tap cannot create a duplicate trip; each
            // callback enables it again.
            requestBtn.setEnabled(false);
            status("بنبحث عن سائقين قريبين…");
            api.post("/api/v1/trips", payload, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) {
                    // A reply without an id leaves activeTripId empty, so the app behaves as if no
                    // trip is active.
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
                    if ("active_trip_exists".equals(code)) {
                        // When the server already has a trip for this rider, that trip is loaded
                        // instead of showing an error.
                        restoreActiveTrip();
                    } else if ("payment_gateway_not_configured".equals(code)) {
                        status("الدفع بالبطاقة غير متاح حاليًا");
                    } else if ("invalid_service_details".equals(code)) {
                        status("راجع تفاصيل الخدمة المطلوبة");
                    } else if ("invalid_schedule".equals(code)) {
                        // This text matches the window the server enforces for scheduled rides: 5
                        // minutes to 30 days ahead.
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

    private void refreshTrip() {
        if (activeTripId.isEmpty()) return;
        api.get("/api/v1/trips/" + activeTripId, new ApiClient.Callback() {
            @Override public void ok(JSONObject response) {
                JSONObject trip = response.optJSONObject("trip");
                JSONArray offers = response.optJSONArray("offers");
                if (trip != null) renderTrip(trip, offers == null ? new JSONArray() : offers);
            }
            @Override public void fail(String code, int httpStatus) {
                // Only a 404 ends the trip locally; other failures keep the id so a later refresh
                // can try again.
                if (httpStatus == 404) {
                    activeTripId = "";
                    offerAdapter.setItems(new ArrayList<>());
                    updateRiderBannerVisibility();
                }
            }
        });
    }

}
