package com.pribevex.tuktuk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends AppCompatActivity {

    private SessionManager session;
    private ApiClient api;
    private RealtimeClient realtime;

    private MapView map;
    private AutoCompleteTextView pickupInput;
    private AutoCompleteTextView dropoffInput;
    private EditText fareInput;
    private TextView statusText;
    private TextView mapHintText;
    private TextView distanceText;
    private TextView durationText;
    private TextView fareHint;
    private MaterialButton requestBtn;
    private MaterialButton updateFareBtn;
    private View activeRideCard;
    private OfferAdapter offerAdapter;

    private TextView sheetTitle;
    private RatingBar driverRatingBar;
    private EditText ratingComment;
    private View ratingPanel;

    private BottomSheetBehavior<View> bottomSheetBehavior;

    private GeoPoint pickup;
    private GeoPoint dropoff;
    private Marker pickupMarker;
    private Marker dropoffMarker;
    private Location currentLocation;

    private double routeDistanceM = 0;
    private double routeDurationS = 0;

    private String pickupAddress = "";
    private String dropoffAddress = "";

    private Polyline routeLine;
    private Polyline routeHaloLine;

    private EditText chatInput;
    private TextView chatPreview;
    private String activeTripId = "";
    private String ratingTripId = "";

    private boolean easyModeEnabled = true;
    private boolean easyCancelInProgress = false;
    private String easyLastSpokenState = "";
    private JSONObject easyCurrentOffer;
    private View easyOfferCard;
    private View easyTripControls;
    private View easySearchCard;
    private TextView easySearchTitle;
    private TextView easyStatus;
    private MaterialButton easySearchCancelBtn;
    private MaterialButton easyCancelBtn;
    private TextToSpeech easyTts;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean settingText = false;

    /**
     * Location is attached only when a fix exists; the alert is still sent without coordinates.
     */
    private void sendSos() {
        if (activeTripId.isEmpty()) return;
        JSONObject body = userBody();
        try {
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
     * The chosen list label is sent to the server as the reason text; backing out sends nothing.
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

    private long easyCancelArmedUntil = 0L;

    /**
     * Both outcomes reset the easy-cancel flags, so a failed request leaves the cancel buttons
     * usable for another try.
     */
    private void performCancelRide(String reason) {
        if (activeTripId.isEmpty()) return;
        JSONObject body = userBody();
        try { body.put("reason", reason); } catch (Exception ignored) {}
        api.post("/api/v1/trips/" + activeTripId + "/cancel", body, new ApiClient.Callback() {
            @Override
            public void ok(JSONObject response) {
                // Clearing the id first makes the SOS, chat and cancel actions no-ops until a new
                // trip starts.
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
                    // Recording the spoken state lets later status updates avoid repeating the
                    // cancellation announcement.
                    easyLastSpokenState = "cancelled";
                    speakEasy("تمام، لغينا المشوار. تقدر تطلب تاني.");
                }

                updateRiderBannerVisibility();
                loadPaymentOptions();
            }

            @Override
            public void fail(String error, int code) {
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
                // The input is cleared only after the server accepts the message, so a failed send
                // keeps the text for retry.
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
        // In demo sessions the rider id goes in the query string.
        if (session.demo()) path += "?user_id=" + riderId();
        api.get(path, new ApiClient.Callback() {
            @Override
            public void ok(JSONObject response) {
                JSONArray messages = response.optJSONArray("messages");
                // A missing or empty list clears the preview, so text from an earlier trip or
                // fetch does not linger.
                if (messages == null || messages.length() == 0) {
                    chatPreview.setText("");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // Shows at most the last three messages, oldest first; with two messages the loop
                // starts at index 0, with ten it starts at index 7.
                for (int i = Math.max(0, messages.length() - 3); i < messages.length(); i++) {
                    JSONObject m = messages.optJSONObject(i);
                    // Entries that are not objects are skipped, and the newline goes in only
                    // between lines that are actually written, so the preview never starts with a
                    // blank line.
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
        // A finished trip keeps its id in ratingTripId after activeTripId is cleared; only when no
        // rating target is pending does the active trip get rated.
        String target = ratingTripId.isEmpty() ? activeTripId : ratingTripId;
        if (target.isEmpty()) return;
        JSONObject body = userBody();
        try {
            // The bar's float rating is rounded and clamped to 1..5, so a zero-star bar still
            // sends 1 and 3.5 sends 4.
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
     * Resets the route, drop-off and trip estimates and returns the bottom sheet to its collapsed
     * planning size.
     */
    private void clearRoute(boolean keepPickup) {
        if (routeLine != null) { map.getOverlays().remove(routeLine); routeLine = null; }
        if (routeHaloLine != null) { map.getOverlays().remove(routeHaloLine); routeHaloLine = null; }
        if (dropoffMarker != null) { map.getOverlays().remove(dropoffMarker); dropoffMarker = null; }

        dropoff = null;
        dropoffAddress = "";
        // The flag is raised around the programmatic text change so that the input's text
        // listeners can tell it apart from typing and not start a new search or route.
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

        // With keepPickup set, only the destination and route are reset; the pickup point, its
        // marker, address and nearby drivers stay.
        if (!keepPickup) {
            if (pickupMarker != null) { map.getOverlays().remove(pickupMarker); pickupMarker = null; }
            pickup = null;
            pickupAddress = "";
            clearNearbyDrivers();
            // Same guard as for the drop-off field: clearing the pickup text must not be handled
            // as user input.
            settingText = true;
            pickupInput.setText("", false);
            settingText = false;
        }
        // Overlays were removed directly from the list, so the map is redrawn once at the end
        // rather than after each removal.
        map.invalidate();
    }

    /**
     * Empty or non-numeric fare text yields 0, so callers must treat 0 as no fare entered.
     */
    private double parseFare() {
        try { return Double.parseDouble(fareInput.getText().toString().trim()); }
        catch (Exception e) { return 0; }
    }

    /**
     * Locale.US keeps ASCII digits in the request and display regardless of the device locale;
     * 12.6 becomes "13".
     */
    private String fmt(double v) { return String.format(Locale.US, "%.0f", v); }

    /**
     * Every status line goes to the main text, to the easy-mode text when that mode is on, and to
     * the speech path.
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
        // Polling starts on every resume and is removed in onPause, so only one poll chain runs
        // while the screen is visible.
        handler.post(tripPoll);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tripPoll);
        // Location updates stop whenever the screen leaves the foreground; any error here is
        // ignored so pausing always completes.
        try { LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); stopPickupLocationUpdates(lm); } catch (Exception ignored) {}
        if (map != null) map.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stopped again here in case the activity is destroyed on a path that skipped the pause
        // cleanup.
        try { LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); stopPickupLocationUpdates(lm); } catch (Exception ignored) {}
        if (realtime != null) realtime.disconnect();
        try {
            if (easyTts != null) {
                // Speech is stopped before shutdown so no queued utterance plays after the screen
                // is gone.
                easyTts.stop();
                easyTts.shutdown();
            }
        } catch (Exception ignored) {}

        // Both banner containers are released, since either could have loaded an ad depending on
        // the mode.
        AdMobBannerHelper.destroy(this, R.id.riderAdBannerContainer);
        AdMobBannerHelper.destroy(this, R.id.easyAdBannerContainer);
        super.onDestroy();
    }
}
