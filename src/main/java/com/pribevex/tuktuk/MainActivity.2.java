package com.pribevex.tuktuk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Rider screen that drives trip requests, offers and cancellation. It runs in two UIs at once, the
 * regular sheet and an "easy" mode with large buttons and spoken prompts.
 */
public class MainActivity extends AppCompatActivity {

    private MapView map;
    private EditText promoInput;
    private TextView promoStatus;
    private EditText riderNoteInput;
    private TextView paymentStatus;
    private TextView serviceDetailsSummary;
    private EditText chatInput;
    private TextView chatPreview;
    private TextView mapHintText;
    private MaterialButton scheduleBtn;
    private MaterialButton passengerBtn;
    private MaterialButton serviceDetailsBtn;
    private MaterialButton addStopBtn;
    private MaterialButton clearStopsBtn;
    private TextView stopsSummary;
    private MaterialButton paymentBtn;
    private MaterialButton requestBtn;
    private MaterialButton sosBtn;
    private MaterialButton shareBtn;
    private MaterialButton savePlaceBtn;
    private MaterialButton chatSendBtn;
    private MaterialButton homePlaceBtn;
    private MaterialButton workPlaceBtn;
    private TextView sheetTitle;
    private MaterialButton riderVoiceBtn;
    private MaterialButton riderVoiceServiceBtn;

    private MaterialButton easyCallDriverBtn;
    private MaterialButton easyCancelBtn;
    private JSONObject easyCurrentOffer;
    private EditText easyDestinationInput;
    private MaterialButton easyFareMinusBtn;
    private MaterialButton easyFarePlusBtn;
    private MaterialButton easyHelpBtn;
    private MaterialButton easyHomeBtn;
    private MaterialButton easyHospitalBtn;
    private MaterialButton easyMarketBtn;
    private MaterialButton easyMenuBtn;
    private MaterialButton easyOfferAcceptBtn;
    private MaterialButton easyOfferRejectBtn;
    private MaterialButton easyRepeatBtn;
    private MaterialButton easyRepeatVoiceBtn;
    private MaterialButton easyRequestBtn;
    private MaterialButton easySearchCancelBtn;
    private TextView easySearchTitle;
    private MaterialButton easyStationBtn;
    private TextView easyStatus;
    private MaterialButton easyVoiceBtn;
    private MaterialButton easyVoiceServiceBtn;

    private GeoPoint pickup;
    private GeoPoint dropoff;

    private double routeDistanceM = 0.0;
    private String activeDriverPhone = "";
    private String activeTripId = "";

    private TextToSpeech easyTts;
    private boolean easyTtsReady = false;
    private boolean easyModeEnabled = true;
    private boolean easyVoiceLaunchPending = false;
    private boolean easyCancelInProgress = false;
    /**
     * Uptime in milliseconds (SystemClock.elapsedRealtime) until which a second cancel press
     * confirms. 0 means not armed.
     */
    private long easyCancelArmedUntil = 0L;
    private String easyLastVoiceText = "";

    /**
     * Bound to the main looper so that callbacks from the text-to-speech thread can post UI work
     * safely.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, JSONObject> savedPlacesByKind = new HashMap<>();

    /**
     * Applies the remote flags to the UI. Views that have a separate status or summary line get
     * only hidden here when their flag is off. A true flag leaves them as they are, so other code
     * decides when they appear.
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

        if (requestBtn != null) {
            // The text section wins. The rider section's default is the fallback, and the literal
            // is the last fallback.
            requestBtn.setText(AppRemoteConfig.text(this, "text", "rider_request_button",
                    AppRemoteConfig.text(this, "rider", "default_request_button", "اطلب توكتوك")));
        }
        // The title is only replaced when no trip is active, so a refresh during a trip keeps the
        // trip's title.
        if (sheetTitle != null && activeTripId.isEmpty()) {
            sheetTitle.setText(AppRemoteConfig.text(this, "text", "rider_home_title",
                    AppRemoteConfig.text(this, "rider", "default_sheet_title", "رايح فين؟")));
        }
        if (map != null) {
            // Zoom bounds fall back to 8 and 20 when the config has no values.
            map.setMinZoomLevel(AppRemoteConfig.decimal(this, "map", "min_zoom", 8.0));
            map.setMaxZoomLevel(AppRemoteConfig.decimal(this, "map", "max_zoom", 20.0));
        }
        // Per-view overrides run last, so they take precedence over every visibility and text set
        // above.
        applyEasyModeConfig();
        AppRemoteConfig.applyViewOverrides(this, "rider");
    }

    /**
     * Creates the text-to-speech engine and wires every easy-mode button. It must run after the
     * easy views are bound, because several of them are dereferenced without null checks.
     */
    private void setupEasyMode() {
        easyTts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                // Voice, rate and pitch are set before easyTtsReady becomes true, so nothing is
                // spoken with default settings.
                configureEgyptianEasyVoice();
                easyTts.setSpeechRate(0.94f);
                easyTts.setPitch(1.0f);
                easyTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) {}
                    // Utterance callbacks arrive off the main thread. The recognizer launch is
                    // therefore posted to the main-thread handler.
                    @Override public void onDone(String utteranceId) {
                        if ("easy_listen_prompt".equals(utteranceId) && easyVoiceLaunchPending) {
                            handler.postDelayed(() -> {
                                // The flag is checked again when the post runs, so a cancel that
                                // arrives during the delay still wins. Clearing it before the
                                // launch means that if both onDone and onError fire, the
                                // recognizer starts only once.
                                if (!easyVoiceLaunchPending) return;
                                easyVoiceLaunchPending = false;
                                launchEasyVoiceRecognizer();
                            }, 450);
                        }
                    }
                    // If the prompt fails to play, the listen step still goes ahead, after a
                    // shorter delay.
                    @Override public void onError(String utteranceId) {
                        if ("easy_listen_prompt".equals(utteranceId) && easyVoiceLaunchPending) {
                            handler.postDelayed(() -> {
                                if (!easyVoiceLaunchPending) return;
                                easyVoiceLaunchPending = false;
                                launchEasyVoiceRecognizer();
                            }, 250);
                        }
                    }
                });
                easyTtsReady = true;
                // The greeting waits 900 ms and checks its conditions when it runs, not when it is
                // scheduled. A trip that starts in between, or easy mode being turned off,
                // suppresses it.
                handler.postDelayed(() -> {
                    if (easyModeEnabled && activeTripId.isEmpty()) {
                        speakEasy("أهلاً بيك. إحنا بنحدد مكانك لوحدنا. اكتب المكان اللي رايح له أو اضغط الميكروفون واتكلم.");
                    }
                }, 900);
            }
        });

        easyVoiceBtn.setOnClickListener(v -> startEasyVoiceDestination());
        if (riderVoiceBtn != null) riderVoiceBtn.setOnClickListener(v -> startEasyVoiceDestination());
        if (easyVoiceServiceBtn != null) easyVoiceServiceBtn.setOnClickListener(v -> setVoiceServiceEnabled(!voiceServiceEnabled()));
        if (riderVoiceServiceBtn != null) riderVoiceServiceBtn.setOnClickListener(v -> setVoiceServiceEnabled(!voiceServiceEnabled()));
        if (easyDestinationInput != null) {
            // Search and Done are consumed even when the text is blank, so an empty entry does
            // nothing instead of falling through to default handling.
            easyDestinationInput.setOnEditorActionListener((v, actionId, event) -> {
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
        easyMarketBtn.setOnClickListener(v -> resolveEasyDestination("السوق"));
        easyHospitalBtn.setOnClickListener(v -> resolveEasyDestination("مستشفى"));
        easyStationBtn.setOnClickListener(v -> resolveEasyDestination("الموقف"));
        easyHomeBtn.setOnClickListener(v -> {
            // The home shortcut works only when a "home" entry exists in savedPlacesByKind.
            // Otherwise it prompts and moves focus to the destination field.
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
            // easyLastVoiceText may be null or blank. In that case the generic instruction is
            // spoken instead.
            if (easyLastVoiceText != null && !easyLastVoiceText.trim().isEmpty()) {
                speakEasy(easyLastVoiceText);
            } else {
                speakEasy("اكتب المكان اللي رايح له أو اضغط الميكروفون واتكلم.");
            }
        });
        easyFareMinusBtn.setOnClickListener(v -> adjustRiderFare(-1));
        easyFarePlusBtn.setOnClickListener(v -> adjustRiderFare(1));
        // Each press advances one step and then returns: an existing trip, then the destination,
        // then GPS pickup, then the route. Only when all are present is a ride requested, so the
        // rider may need to press again after each async step.
        easyRequestBtn.setOnClickListener(v -> {
            if (!activeTripId.isEmpty()) {
                speakEasy("عندك طلب شغال بالفعل");
                return;
            }
            if (dropoff == null) {
                // A typed but unresolved destination is resolved instead of being ignored.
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
            // A zero or negative distance means no route has been computed yet.
            if (routeDistanceM <= 0) {
                easyStatus("بنحسب الطريق");
                buildRoute();
                return;
            }
            requestRide();
        });
        easyOfferAcceptBtn.setOnClickListener(v -> {
            if (easyCurrentOffer != null) acceptOffer(easyCurrentOffer);
        });
        easyOfferRejectBtn.setOnClickListener(v -> {
            if (easyCurrentOffer != null) rejectOffer(easyCurrentOffer);
        });
        easyCallDriverBtn.setOnClickListener(v -> {
            // With no driver phone known, this button falls back to help.
            if (!activeDriverPhone.isEmpty()) dialPhone(activeDriverPhone);
            else easyHelp();
        });
        easyCancelBtn.setOnClickListener(v -> confirmEasyCancel());
        easySearchCancelBtn.setOnClickListener(v -> confirmEasyCancel());
        easyHelpBtn.setOnClickListener(v -> easyHelp());
    }

    // The first press arms the cancellation; a second press within 4.5 seconds performs it.
    private void confirmEasyCancel() {
        // The time comes from elapsedRealtime, so the window is not affected by changes to the
        // wall clock.
        long now = SystemClock.elapsedRealtime();
        if (easyCancelInProgress) return;
        if (now <= easyCancelArmedUntil) {
            // Disarming before the cancel is sent means a later press cannot match the same window
            // again.
            easyCancelArmedUntil = 0L;
            // The flag is set before the buttons are disabled and the request goes out, so a rapid
            // third press returns at the guard above.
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
        // The first press, or a press after the window has expired, arms the cancel for 4500 ms
        // from now.
        easyCancelArmedUntil = now + 4500L;
        easyStatus("لو عاوز تلغي بجد اضغط إلغاء مرة تانية");
        if (easySearchTitle != null) easySearchTitle.setText("اضغط إلغاء مرة تانية للتأكيد");
        if (easySearchCancelBtn != null) easySearchCancelBtn.setText("✕  اضغط تاني لتأكيد الإلغاء");
        speakEasy("لو عاوز تلغي بجد اضغط إلغاء مرة تانية");
    }

    private boolean voiceServiceEnabled() {
        return VoicePrefs.enabled(this);
    }

}
