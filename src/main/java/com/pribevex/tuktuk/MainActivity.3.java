package com.pribevex.tuktuk;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import java.util.Locale;
import java.util.Set;
import org.osmdroid.util.GeoPoint;

public class MainActivity extends AppCompatActivity {

    private MaterialButton riderVoiceServiceBtn;

    // UI
    private TextView mapHintText;
    private MaterialButton easyVoiceServiceBtn, easyRepeatVoiceBtn;
    private TextView easyStatus, easyHint;
    private View easyModePanel;

    private TextToSpeech easyTts;
    private boolean easyTtsReady = false;

    private GeoPoint pickup;
    private GeoPoint dropoff;

    private View ratingPanel;

    private String activeTripId = "";
    private boolean easyModeEnabled = true;
    private boolean easyVoiceLaunchPending = false;
    private String easyLastVoiceText = "";
    private String easyLastStatusVoice = "";
    private final Handler handler = new Handler(Looper.getMainLooper());

    private void setVoiceServiceEnabled(boolean enabled) {
        // تشغيل/إيقاف الخدمة الصوتية
        VoicePrefs.setEnabled(this, enabled);

        // مسح آخر رسالة حالة اتقالت عشان تتقال تاني بعد التفعيل
        easyLastStatusVoice = "";
        updateVoiceServiceUi();

        if (!enabled) {
            easyVoiceLaunchPending = false;
            try {
                // stop() may throw on an engine that is shutting down, and disabling must still
                // finish.
                if (easyTts != null) easyTts.stop();
            } catch (Exception ignored) {}
            return;
        }

        // لو اشتغل الصوت، نطمئن المستخدم
        speakEasy("تمام، الخدمة الصوتية اشتغلت. هقولك كل خطوة بالمصري.");
    }

    private void updateVoiceServiceUi() {
        boolean enabled = voiceServiceEnabled();
        String label = enabled ? "🔊  الخدمة الصوتية شغالة" : "🔇  الخدمة الصوتية مقفولة";

        if (easyVoiceServiceBtn != null) {
            easyVoiceServiceBtn.setText(label);
        }
        if (riderVoiceServiceBtn != null) {
            riderVoiceServiceBtn.setText(label);
        }
        if (easyRepeatVoiceBtn != null) {
            // زر "سمع تاني" دايماً مخفي
            easyRepeatVoiceBtn.setVisibility(View.GONE);
        }

        if (easyHint != null) {
            easyHint.setText(enabled
                    ? "الخدمة الصوتية شغالة وهتقولك كل خطوة"
                    : "اكتب المكان أو اضغط المايك");
        }
    }

    private void updateRiderBannerVisibility() {
        // Banners are hidden while a trip is active or the rating panel is showing.
        boolean hideDuringCurrentTask = !activeTripId.isEmpty()
                || (ratingPanel != null && ratingPanel.getVisibility() == View.VISIBLE);

        boolean showRiderAds = !hideDuringCurrentTask;

        // Only one banner container is visible at a time, matching the current mode.
        if (easyModeEnabled) {
            AdMobBannerHelper.setVisible(this, R.id.riderAdBannerContainer, false);
            AdMobBannerHelper.setVisible(this, R.id.easyAdBannerContainer, showRiderAds);
        } else {
            AdMobBannerHelper.setVisible(this, R.id.easyAdBannerContainer, false);
            AdMobBannerHelper.setVisible(this, R.id.riderAdBannerContainer, showRiderAds);
        }
    }

    private void applyEasyModeConfig() {
        // Easy mode is on unless remote config turns it off.
        easyModeEnabled = AppRemoteConfig.bool(this, "rider", "easy_mode", true);

        if (easyModePanel != null) {
            easyModePanel.setVisibility(easyModeEnabled ? View.VISIBLE : View.GONE);
        }

        View bottomSheet = findViewById(R.id.bottomSheet);
        if (bottomSheet != null) {
            // The regular bottom sheet and the easy panel are shown as alternatives.
            bottomSheet.setVisibility(easyModeEnabled ? View.GONE : View.VISIBLE);
        }

        if (easyModeEnabled && mapHintText != null) {
            mapHintText.setVisibility(View.GONE);
        }

        if (easyModeEnabled) {
            if (easyHint != null) {
                easyHint.setText(AppRemoteConfig.text(this, "rider", "easy_hint",
                        "اكتب المكان أو اضغط المايك"));
            }
            // The idle hint is set only when there is no trip and no destination, so it doesn't
            // overwrite trip status.
            if (activeTripId.isEmpty() && easyStatus != null && dropoff == null) {
                easyStatus.setText(pickup == null
                        ? "مكانك بيتحدد لوحده"
                        : "اكتب المكان أو اضغط المايك");
            }
        }

        updateVoiceServiceUi();

        updateRiderBannerVisibility();
    }

    private void easyStatus(String message) {
        if (easyStatus != null) easyStatus.setText(message);
    }

    private void configureEgyptianEasyVoice() {
        if (easyTts == null) return;
        Locale arabicEgypt = new Locale("ar", "EG");
        int langResult = easyTts.setLanguage(arabicEgypt);
        // Reading or setting voices can throw on some engines. A failure here only leaves the
        // language set above in place.
        try {
            Set<Voice> voices = easyTts.getVoices();
            Voice best = null;
            if (voices != null) {
                // نفضّل صوت مصري مش محتاج إنترنت
                for (Voice voice : easyTts.getVoices()) {
                    if (voice == null || voice.getLocale() == null) continue;
                    Locale loc = voice.getLocale();
                    if ("ar".equalsIgnoreCase(loc.getLanguage()) && "EG".equalsIgnoreCase(loc.getCountry())) {
                        // Keeps the first ar-EG voice unless it needs the network and a later one
                        // doesn't. Among offline voices, the first one found wins.
                        if (best == null) best = voice;
                        else if (best.isNetworkConnectionRequired() && !voice.isNetworkConnectionRequired()) best = voice;
                    }
                }
            }
            if (best != null) {
                easyTts.setVoice(best);
            }
        } catch (Exception ignored) {
            // تجاهل فشل قراءة أو اختيار الأصوات
        }
        // Runs after voice selection. If the engine lacks ar-EG data, it falls back to plain
        // Arabic.
        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            easyTts.setLanguage(new Locale("ar"));
        }
    }

    private void speakEasy(String text) {
        if (!voiceServiceEnabled()) return;
        // Voice guidance needs both the user setting and the remote config flag, which defaults to
        // on.
        if (!AppRemoteConfig.bool(this, "rider", "easy_voice_guidance", true)) return;
        if (text == null || text.trim().isEmpty()) return;

        String clean = text.trim();
        // Recorded before the readiness check, so the last requested text is kept even when the
        // engine isn't ready and nothing is spoken.
        easyLastVoiceText = clean;
        if (!easyTtsReady || easyTts == null) {
            return;
        }
        // QUEUE_FLUSH cuts off whatever is still playing, so only the newest guidance is heard.
        // The nanoTime suffix gives each utterance its own id.
        easyTts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "easy_" + System.nanoTime());
    }

    private String easyVoiceForStatus(String rawStatus) {
        // An empty result tells speakEasyStatus to stay silent.
        if (rawStatus == null) return "";
        String s = rawStatus.trim();
        if (s.isEmpty()) return "";

        // Checks are made in order and the first match wins. Both spellings of the Arabic progress
        // word are accepted.
        if (s.contains("جارٍ تحديد موقعك") || s.contains("جاري تحديد موقعك")) {
            return "بنحدد مكانك دلوقتي.";
        }
        if (s.contains("فعّل GPS")) {
            return "شغّل تحديد الموقع عشان نعرف مكانك.";
        }
        if (s.contains("تعذر تحديد الموقع")) {
            return "مش قادرين نحدد مكانك. اضغط زر الموقع وحاول تاني.";
        }
        if (s.contains("جارٍ حساب الطريق") || s.contains("جاري حساب الطريق")) {
            return "بنحسب الطريق والسعر.";
        }
        // This is an exact match, unlike the substring checks around it.
        if (s.equals("المسار جاهز")) {
            return "الطريق جاهز.";
        }
        if (s.contains("بنبحث عن سائقين") || s.contains("جاري الاتصال بالسائقين")) {
            return "طلبك اتبعت. بندور على أقرب سواق.";
        }
        if (s.contains("تم إرسال الطلب")) {
            return "طلبك اتبعت. استنى عروض السواقين.";
        }
        // The driver reply keeps its own text, with only the word for driver swapped to the
        // Egyptian form.
        if (s.startsWith("وصلك رد من")) {
            return s.replace("سائق", "سواق");
        }
        if (s.contains("تم تخطي العرض")) {
            return "تمام. هنشوف سواق غيره.";
        }
        if (s.contains("تم اختيار السائق")) {
            return "تمام، اخترنا السواق.";
        }
        if (s.contains("تابع وصول السائق")) {
            return "السواق في الطريق ليك.";
        }
        if (s.contains("السائق عند نقطة الانطلاق")) {
            return "السواق وصل عندك.";
        }
        if (s.contains("نتمنى لك رحلة آمنة")) {
            return "المشوار بدأ. ربنا يوصلك بالسلامة.";
        }
        if (s.contains("اكتملت الرحلة")) {
            return "وصلت بالسلامة. المشوار خلص.";
        }
        if (s.contains("انتهى الطلب")) {
            return "الطلب انتهى. تقدر تطلب تاني.";
        }
        if (s.contains("تم تحديث السعر")) {
            return "غيرنا السعر وبعتناه للسواقين.";
        }
        if (s.contains("السعر أقل من الحد الأدنى")) {
            return "السعر قليل عن الحد الأدنى للمشوار.";
        }
        if (s.contains("تم إلغاء الرحلة")) {
            return "تمام، لغينا المشوار. تقدر تطلب تاني.";
        }
        if (s.contains("لا يمكن إلغاء الرحلة")) {
            return "مش قادرين نلغي الرحلة دلوقتي.";
        }
        if (s.contains("رصيد المحفظة غير كاف")) {
            return "رصيد المحفظة مش كفاية.";
        }
        if (s.contains("الدفع بالبطاقة غير متاح")) {
            return "الدفع بالبطاقة مش متاح دلوقتي.";
        }
        if (s.contains("العرض لم يعد متاح")) {
            return "العرض خلص. استنى عرض تاني.";
        }
        if (s.contains("تم إرسال تنبيه SOS")) {
            return "بعتنا استغاثة للإدارة.";
        }
        if (s.contains("تعذر إرسال SOS")) {
            return "ماقدرناش نبعت الاستغاثة. جرّب تاني.";
        }
        if (s.contains("شكرًا على تقييمك")) {
            return "شكراً على تقييمك.";
        }
        if (s.contains("تعذر الاتصال بالخادم")) {
            return "في مشكلة في الاتصال. جرّب تاني.";
        }
        // Unknown statuses are spoken as-is, with only the word for driver swapped.
        return s.replace("السائق", "السواق");
    }

    private void speakEasyStatus(String rawStatus) {
        if (!voiceServiceEnabled()) return;
        String voiceText = easyVoiceForStatus(rawStatus);
        if (voiceText.isEmpty()) return;
        // Skips a status line identical to the last one spoken, so repeated status updates don't
        // repeat speech. Clearing easyLastStatusVoice lets the same line be spoken again.
        if (voiceText.equals(easyLastStatusVoice)) return;
        easyLastStatusVoice = voiceText;
        speakEasy(voiceText);
    }

    private void startEasyVoiceDestination() {
        // No new destination can be spoken while a trip is active.
        if (!activeTripId.isEmpty()) {
            speakEasy("عندك مشوار شغال. استنى لما يخلص.");
            return;
        }
        if (easyVoiceLaunchPending) return;

        easyStatus(voiceServiceEnabled() ? "اسمع الجملة، وبعدها اتكلم" : "اتكلم دلوقتي وقول اسم المكان");

        if (!voiceServiceEnabled() || !easyTtsReady || easyTts == null
                || !AppRemoteConfig.bool(this, "rider", "easy_voice_guidance", true)) {
            // Without spoken guidance, the recognizer opens after a short delay and no prompt
            // plays first.
            handler.postDelayed(this::launchEasyVoiceRecognizer, 200);
            return;
        }

        // Blocks a second launch while the prompt is playing. This method clears the flag only
        // when speak returns ERROR, and setVoiceServiceEnabled(false) also clears it.
        easyVoiceLaunchPending = true;
        easyLastVoiceText = "قول المكان اللي رايح له.";
        // Stops any current speech first so the prompt is not mixed with older guidance.
        try { easyTts.stop(); } catch (Exception ignored) {}
        int speakResult = easyTts.speak("قول المكان اللي رايح له.", TextToSpeech.QUEUE_FLUSH, null, "easy_listen_prompt");
        if (speakResult == TextToSpeech.ERROR) {
            easyVoiceLaunchPending = false;
            // The prompt failed to start, so the recognizer is opened directly instead of waiting
            // for it.
            handler.postDelayed(this::launchEasyVoiceRecognizer, 250);
        }
    }

}
