package com.pribevex.tuktuk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class MainActivity extends AppCompatActivity {
    private EditText easyDestinationInput;
    private TextToSpeech easyTts;
    private boolean easyVoiceLaunchPending = false;
    private View easyDestinationRow;
    private View easyFareStepperCard;
    private MaterialButton easyHomeBtn;
    private MaterialButton easyHospitalBtn;
    private MaterialButton easyMarketBtn;
    private MaterialButton easyRepeatBtn;
    private MaterialButton easyRepeatVoiceBtn;
    private MaterialButton easyRequestBtn;
    private MaterialButton easyStationBtn;
    private TextView easyStatus;
    private MaterialButton easyVoiceBtn;
    private ApiClient api; private GeoPoint pickup; private Location currentLocation;
    private String activeTripId="", activeDriverPhone="";

    private void launchEasyVoiceRecognizer() {
        // Voice destination search is blocked while a trip is active, and activeTripId must stay
        // non-null for this check to work.
        if (!activeTripId.isEmpty()) return;
        // Stop any speech in progress first so the app's own voice is less likely to be picked up
        // as the user's answer.
        try { if (easyTts != null) easyTts.stop(); } catch (Exception ignored) {}
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-EG");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "اتكلم دلوقتي وقول اسم المكان");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // Allow longer pauses before the recognizer stops listening.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 2500L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2200L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
            easyStatus("اتكلم دلوقتي… قول اسم المكان");
            // Any failure to start the recognizer, for example when no speech activity is
            // installed, drops to the catch block, which clears the pending flag and tells the
            // user to pick a place with the buttons.
            startActivityForResult(intent, 5103);
        } catch (Exception e) { easyVoiceLaunchPending = false; easyStatus("الميكروفون مش شغال على الموبايل ده"); speakEasy("الميكروفون مش شغال هنا. اختار المكان من الزرار."); }
    }

    /**
     * Only request code 5103 is handled here, and it must match the code used in
     * launchEasyVoiceRecognizer. A cancelled or failed recognition gets a spoken retry prompt
     * instead of being silently dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 5103) return;
        if (resultCode != RESULT_OK || data == null) {
            easyStatus("ما سمعتش المكان. جرّب تاني");
            speakEasy("ما سمعتش المكان. جرّب تاني.");
            return;
        }
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the top-ranked of the up to five alternatives is used; a null list or an empty list
        // is treated as silence.
        String spoken = matches != null && !matches.isEmpty() ? String.valueOf(matches.get(0)).trim() : "";
        if (spoken.isEmpty()) {
            easyStatus("ما سمعتش اسم المكان. جرّب تاني");
            speakEasy("ما سمعتش اسم المكان. جرّب تاني.");
            return;
        }
        // Reject results that are just the app's own spoken prompts picked up by the microphone.
        String clean = spoken.replace("؟", "").replace(".", "").trim();
        // Only exact whole-phrase matches after stripping "؟" and "." are rejected, so a
        // destination that merely contains a prompt word still goes through.
        if ("قول رايح فين".equals(clean) || "قول المكان اللي رايح له".equals(clean)
                || "اتكلم دلوقتي".equals(clean) || "اتكلم دلوقتي وقول اسم المكان".equals(clean)) {
            easyStatus("سمعت صوت التطبيق مش صوتك. جرّب تاني");
            speakEasy("سمعت صوت التطبيق مش صوتك. دوس الميكروفون وجرب تاني.");
            return;
        }
        if (easyDestinationInput != null) easyDestinationInput.setText(spoken);
        resolveEasyDestination(spoken);
    }

    private void resolveEasyDestination(String text) {
        if (text == null || text.trim().isEmpty() || !activeTripId.isEmpty()) return;
        String spoken = text.trim();
        easyStatus("بندور على: " + spoken);
        speakEasy("تمام. بندور على " + spoken);
        try {
            String url = "/api/v1/geocode?q=" + URLEncoder.encode(spoken, StandardCharsets.UTF_8.name());
            // The current location is passed as a bias only when known, formatted with Locale.US
            // so the decimal separator is always a dot, e.g. 30.044420.
            if (currentLocation != null) url += String.format(Locale.US, "&lat=%.6f&lng=%.6f", currentLocation.getLatitude(), currentLocation.getLongitude());
            api.get(url, new ApiClient.Callback(){ @Override public void ok(JSONObject json){
                JSONArray arr=json.optJSONArray("results");
                if(arr==null || arr.length()==0){ easyStatus("ملقيناش المكان. قول الاسم بشكل أوضح"); speakEasy("ملقيناش المكان. قول الاسم بشكل أوضح."); return; }
                JSONObject p=arr.optJSONObject(0); if(p==null) return; String name=p.optString("name", spoken);
                double lat=p.optDouble("lat", 0), lng=p.optDouble("lng", 0);
                // A result at exactly 0,0 is treated as "not found", because optDouble falls back
                // to 0 when lat or lng is missing.
                if(lat==0 && lng==0){ easyStatus("ملقيناش المكان. جرّب تاني"); speakEasy("ملقيناش المكان. جرّب تاني."); return; }
                GeoPoint point=new GeoPoint(lat,lng);
                if(easyDestinationInput!=null) easyDestinationInput.setText(name);
                // If the pickup is not known yet, locateMe is called instead of routing
                // immediately.
                setDropoff(point,name); rememberEasyDestination(point,name); easyStatus("تم اختيار " + name); speakEasy("تمام، اخترنا " + name + ". وبنحسب المشوار."); if(pickup!=null) buildRoute(); else locateMe();
            }
                @Override public void fail(String e, int status){ easyStatus("تعذر البحث عن المكان. جرّب تاني"); speakEasy("مش قادرين ندور على المكان دلوقتي. جرّب تاني."); }
            });
        } catch (Exception e) { easyStatus("تعذر البحث عن المكان"); }
    }

    /**
     * Coordinates are stored as strings and parsed back in repeatLastEasyTrip. Only the most
     * recent destination is kept, and each call overwrites it.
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
     * An empty lat or lng means nothing was saved. A value that cannot be parsed falls into the
     * catch block and is reported the same way.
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
     * The driver's phone is preferred during an active trip. Otherwise the support number from
     * remote config is used, and if it is blank the user is told it is not set up and no call is
     * made.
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
     * Toggles all destination-planning controls together. The repeat-voice button is always hidden
     * here, whatever the value of visible.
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
}
