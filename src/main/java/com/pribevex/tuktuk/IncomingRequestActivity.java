/*
 * Shows an incoming trip request to a driver full screen, with the UI built in code from the JSON
 * trip passed in the launching intent under "trip_json", and lets the driver reject it, send a
 * counter fare or accept it. onCreate reads remote config, parses the trip, builds the views, may
 * start a spoken announcement, and starts a one-second countdown on a main-thread handler that
 * closes the screen when it runs out. Reject and ring-stop requests go to DriverLocationService as
 * intent actions, while accept and offers are posted to the server through ApiClient. onDestroy
 * cancels the pending countdown tick and shuts down the speech engine.
 */
package com.pribevex.tuktuk;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class IncomingRequestActivity extends AppCompatActivity {
    private ApiClient api;
    private SessionManager session;
    /**
     * Set once in onCreate, which finishes if parsing fails, so every builder and action after
     * that treats it as non-null.
     */
    private JSONObject trip;
    private TextView countdown;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech incomingTts;
    /**
     * Becomes true only in the engine init callback, after the voice has been configured.
     */
    private boolean incomingTtsReady = false;

    /**
     * Seconds left on the countdown; onCreate replaces the default with the configured value,
     * floored at 5.
     */
    private int seconds = 20;
    /**
     * Each tick shows the current value, decrements it and reschedules itself one second later.
     * With 20 the text runs from 20 down to 1, and the next tick sees 0, stops the ring and
     * finishes, about 20 seconds after the first tick.
     */
    private final Runnable timer = new Runnable() { @Override public void run() {
        if (seconds <= 0) { stopRing(); finish(); return; }
        if (countdown != null) countdown.setText("الطلب متاح لمدة " + seconds + " ثانية");
        seconds--; handler.postDelayed(this, 1000);
    }};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // From API 27 the activity methods show it over the lock screen and wake the display, and
        // older versions use the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keep-screen-on is added on every version, because the API 27 branch only covers the lock
        // screen and waking the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        api = new ApiClient(this); session = new SessionManager(this);
        // The floor keeps a countdown visible when config gives a smaller value; for example 3 or
        // 0 becomes 5.
        seconds = Math.max(5, AppRemoteConfig.integer(this, "driver", "request_ring_seconds", 20));
        AppRemoteConfig.enforceAvailability(this);
        // The incoming-screen overrides are applied again when refresh calls back, and the
        // callback's result flag is ignored.
        AppRemoteConfig.refresh(this, ok -> AppRemoteConfig.applyViewOverrides(this, "incoming"));
        // A missing extra or unparsable text throws here, so the screen finishes before any views
        // or countdown exist.
        try { trip = new JSONObject(getIntent().getStringExtra("trip_json")); }
        catch (Exception e) { finish(); return; }
        buildUi(); setupIncomingVoice();
        // The negotiation dialog opens by itself only when the intent asks for it and easy mode is
        // off, 250 ms after the views are built.
        if (getIntent().getBooleanExtra("start_negotiate", false) && !AppRemoteConfig.bool(this, "driver", "easy_mode", true)) handler.postDelayed(this::showNegotiation, 250);
        // The first tick runs straight away and sets the countdown text.
        handler.post(timer);
    }

    /**
     * Builds the dark root column with logo, title and countdown line, then a white rounded card.
     * The card has zero height and weight 1, so it takes whatever height is left above the action
     * row. Easy mode makes the row and its buttons taller.
     */
    private void buildUi() {
        boolean easyMode = AppRemoteConfig.bool(this, "driver", "easy_mode", true);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL); root.setPadding(dp(22),dp(28),dp(22),dp(24)); root.setBackgroundColor(Color.rgb(7,24,39));
        ImageView icon=new ImageView(this); icon.setId(R.id.incomingIcon); icon.setImageResource(R.drawable.app_logo); icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE); root.addView(icon,lp(ViewGroup.LayoutParams.MATCH_PARENT,dp(84)));
        TextView title=text(AppRemoteConfig.text(this, "text", "incoming_title", "طلب توك توك جديد"),25,Color.WHITE,true); title.setId(R.id.incomingTitle); root.addView(title,lp(-1,dp(48)));
        countdown=text("",14,Color.rgb(166,183,198),false); countdown.setId(R.id.incomingCountdown); root.addView(countdown,lp(-1,dp(34)));
        LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(20),dp(20),dp(20),dp(18)); GradientDrawable gd=new GradientDrawable(); gd.setColor(Color.WHITE); gd.setCornerRadius(dp(24)); card.setBackground(gd); LinearLayout.LayoutParams cp=lp(-1,0); cp.weight=1f; cp.setMargins(0,dp(10),0,dp(18)); root.addView(card,cp);
        // The fare is shown rounded to whole pounds, and shows 0 when the key is absent.
        TextView fare=text(String.format(Locale.US,"%.0f جنيه", trip.optDouble("rider_offer_egp",0)),42,Color.rgb(7,24,39),true); fare.setId(R.id.incomingFare); card.addView(fare,lp(-1,dp(74)));
        // Distances arrive in metres and are shown in kilometres to one decimal; for example 1250
        // m shows as 1.3.
        double pk=trip.optDouble("driver_to_pickup_m",0)/1000.0; double rk=trip.optDouble("route_distance_m",0)/1000.0;
        TextView stats=text(String.format(Locale.US,"%.1f كم للوصول   •   %.1f كم الرحلة",pk,rk),17,Color.rgb(70,86,98),true); stats.setId(R.id.incomingStats); card.addView(stats,lp(-1,dp(48)));
        TextView from=text("● من: "+trip.optString("pickup_address","نقطة الانطلاق"),17,Color.rgb(25,38,47),true); from.setId(R.id.incomingFrom); from.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); card.addView(from,lp(-1,dp(66)));
        TextView arrow=text("↓",25,Color.rgb(130,140,148),true); card.addView(arrow,lp(-1,dp(34)));
        TextView to=text("● إلى: "+trip.optString("dropoff_address","الوجهة"),17,Color.rgb(25,38,47),true); to.setId(R.id.incomingTo); to.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); card.addView(to,lp(-1,dp(66)));
        TextView pay=text(DriverActivity.paymentText(trip),15,Color.rgb(86,98,108),false); pay.setId(R.id.incomingPay); pay.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); card.addView(pay,lp(-1,dp(48)));

        LinearLayout actions=new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER); root.addView(actions,lp(-1,dp(easyMode?86:62)));
        MaterialButton reject=button(AppRemoteConfig.text(this, "text", "incoming_reject", "رفض"),Color.rgb(211,47,47),Color.WHITE); MaterialButton negotiate=button(AppRemoteConfig.text(this, "text", "incoming_negotiate", "تفاوض"),Color.rgb(255,159,10),Color.WHITE); MaterialButton accept=button(AppRemoteConfig.text(this, "text", "incoming_accept", "موافق"),Color.rgb(0,195,92),Color.WHITE);
        reject.setId(R.id.incomingRejectBtn); negotiate.setId(R.id.incomingNegotiateBtn); accept.setId(R.id.incomingAcceptBtn);
        // GONE removes the negotiate button from the layout, so reject and accept then share the
        // row equally.
        negotiate.setVisibility(AppRemoteConfig.bool(this,"driver","show_custom_negotiate",true)?View.VISIBLE:View.GONE);
        // In easy mode these fixed labels replace the texts read from config just above.
        if(easyMode){reject.setText("✕  رفض");negotiate.setText("💰 تفاوض");accept.setText("✓  موافق");reject.setTextSize(21);negotiate.setTextSize(20);accept.setTextSize(21);}
        // Each button gets its own params with zero width and weight 1, so the visible buttons
        // split the row width equally.
        LinearLayout.LayoutParams ap=lp(0,dp(easyMode?80:58));ap.weight=1;ap.setMargins(dp(4),0,dp(4),0); actions.addView(reject,ap); LinearLayout.LayoutParams np=lp(0,dp(easyMode?80:58));np.weight=1;np.setMargins(dp(4),0,dp(4),0); actions.addView(negotiate,np); LinearLayout.LayoutParams cc=lp(0,dp(easyMode?80:58));cc.weight=1;cc.setMargins(dp(4),0,dp(4),0); actions.addView(accept,cc);
        reject.setOnClickListener(v->rejectRequest()); negotiate.setOnClickListener(v->showNegotiation()); accept.setOnClickListener(v->acceptTripDirect());
        // Overrides run after setContentView, once the ids assigned above are part of the
        // activity's hierarchy.
        setContentView(root); AppRemoteConfig.applyViewOverrides(this,"incoming");
    }

    /**
     * Requests Arabic for Egypt, then scans the installed voices with that locale. It keeps the
     * first one found and replaces it only with one that works offline when the current pick needs
     * a network. If the first setLanguage result reports missing data or no support, it falls back
     * to plain Arabic. The speech rate is set slightly below normal.
     */
    private void configureEgyptianIncomingVoice() {
        if (incomingTts == null) return;
        Locale arEg = new Locale("ar", "EG");
        int result = incomingTts.setLanguage(arEg);
        try {
            Voice best = null;
            Set<Voice> voices = incomingTts.getVoices();
            if (voices != null) {
                for (Voice v : voices) {
                    if (v == null || v.getLocale() == null) continue;
                    Locale loc = v.getLocale();
                    if ("ar".equalsIgnoreCase(loc.getLanguage()) && "EG".equalsIgnoreCase(loc.getCountry())) {
                        // A later voice replaces the current pick only when the pick needs a
                        // network and the new one does not, so the order among equal voices is
                        // kept.
                        if (best == null || (best.isNetworkConnectionRequired() && !v.isNetworkConnectionRequired())) best = v;
                    }
                }
            }
            if (best != null) incomingTts.setVoice(best);
        } catch (Exception ignored) {}
        // This checks the result of the first setLanguage call, made before any voice was chosen.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) incomingTts.setLanguage(new Locale("ar"));
        incomingTts.setSpeechRate(0.94f);
        incomingTts.setPitch(1.0f);
    }

    /**
     * When voice prefs or the remote flag are off, incomingTts stays null and onDestroy skips it.
     * Otherwise the announcement is spoken once, as soon as the engine reports successful
     * initialisation.
     */
    private void setupIncomingVoice() {
        if (!VoicePrefs.enabled(this) || !AppRemoteConfig.bool(this,"driver","easy_voice_guidance",true)) return;
        incomingTts = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS) return;
            configureEgyptianIncomingVoice();
            incomingTtsReady = true;
            double fare = trip.optDouble("rider_offer_egp", 0);
            double pickupM = trip.optDouble("driver_to_pickup_m", 0);
            // Under a kilometre the distance is spoken in metres
            String distance = pickupM < 1000.0 ? Math.max(1L, Math.round(pickupM)) + " متر" : String.format(Locale.US, "%.1f كيلو", pickupM / 1000.0);
            // A missing dropoff address falls back to a generic word so the sentence stays
            // complete.
            String drop = trip.optString("dropoff_address", "المكان");
            // QUEUE_FLUSH drops anything already queued on this engine before the announcement
            // starts.
            incomingTts.speak("في طلب جديد. الراكب على بعد " + distance + ". رايح " + drop + ". السعر " + String.format(Locale.US, "%.0f", fare) + " جنيه. دوس الأخضر لو موافق، الأصفر لو هتتفاوض، والأحمر لو هترفض.", TextToSpeech.QUEUE_FLUSH, null, "incoming_request");
        });
    }

    /**
     * Rejection is handed to DriverLocationService with the full trip JSON instead of calling the
     * server from here, and the screen closes at once without calling stopRing.
     */
    private void rejectRequest() { Intent i=new Intent(this,DriverLocationService.class); i.setAction("com.pribevex.tuktuk.REJECT_REQUEST"); i.putExtra("trip_json", trip.toString()); startService(i); finish(); }

    /**
     * The field is prefilled with the rider offer plus 5; an offer of 40 shows 45. The positive
     * button parses the trimmed text, and non-numeric, zero or negative input closes the dialog
     * without sending anything.
     */
    private void showNegotiation() {
        double base = trip.optDouble("rider_offer_egp",0);
        boolean easy = AppRemoteConfig.bool(this,"driver","easy_mode",true);
        EditText e=new EditText(this); e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); e.setText(String.format(Locale.US,"%.0f",base+5)); e.setSelectAllOnFocus(true); e.setGravity(Gravity.CENTER); e.setTextSize(easy?27:22);
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(18),dp(10),dp(18),0);
        if(easy){TextView hint=text("اختار الزيادة أو اكتب السعر",18,Color.rgb(25,38,47),true);box.addView(hint,lp(-1,dp(48)));LinearLayout quick=new LinearLayout(this);quick.setOrientation(LinearLayout.HORIZONTAL);quick.setGravity(Gravity.CENTER);
        // Each quick button sets the field to the original offer plus its own increment, replacing
        // what is there, so pressing +10 twice still gives offer plus 10.
        int[] add=new int[]{5,10,20};for(int inc:add){MaterialButton b=button("+"+inc,Color.rgb(255,159,10),Color.WHITE);b.setTextSize(22);LinearLayout.LayoutParams p=lp(0,dp(66));p.weight=1;p.setMargins(dp(4),0,dp(4),dp(10));quick.addView(b,p);b.setOnClickListener(v->e.setText(String.format(Locale.US,"%.0f",base+inc)));}
        box.addView(quick,lp(-1,ViewGroup.LayoutParams.WRAP_CONTENT));}
        box.addView(e,lp(-1,dp(easy?68:56)));
        // The countdown keeps running while the dialog is open, so the timer can still close the
        // screen.
        new AlertDialog.Builder(this).setTitle(easy?"💰 تفاوض على السعر":"اكتب السعر اللي يناسبك").setView(box).setNegativeButton("رجوع",null).setPositiveButton("إرسال السعر",(d,w)->{try{double o=Double.parseDouble(e.getText().toString().trim());if(o<=0)return;sendOffer(o);}catch(Exception ignored){}}).show();
    }
    private void acceptTripDirect() {
        // Demo sessions use driverId() and all others use userId(), and sendOffer repeats the same
        // choice.
        String driverId = session.demo() ? session.driverId() : session.userId();
        String tripId = trip.optString("id", "");
        // With either id missing it returns quietly, so the ring and countdown carry on.
        if (driverId == null || driverId.isEmpty() || tripId.isEmpty()) return;

        // Stop the ringtone before asking the server to assign the trip.
        stopRing();

        try {
            JSONObject b = new JSONObject().put("driver_user_id", driverId);
            // The countdown is not stopped here, so a slow reply may arrive after the timer has
            // finished the activity. On success, CLEAR_TOP with SINGLE_TOP brings an existing
            // DriverActivity in the task forward with the accepted trip id instead of stacking a
            // new one.
            api.post("/api/v1/trips/" + tripId + "/driver-accept", b, new ApiClient.Callback() {
                @Override public void ok(JSONObject r) {
                    Toast.makeText(IncomingRequestActivity.this, "تم قبول الرحلة ✓", Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(IncomingRequestActivity.this, DriverActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("accepted_trip_id", tripId);
                    startActivity(i);
                    finish();
                }
                @Override public void fail(String m, int c) {
                    // Only "driver_busy" and "driver_unavailable" get their own messages. Any
                    // other failure text is reported as the trip being taken or no longer
                    // available.
                    String msg = "driver_busy".equals(m)
                            ? "عندك رحلة شغالة بالفعل"
                            : ("driver_unavailable".equals(m)
                            ? "شغّل حالة السائق وتأكد إن الحساب متفعل"
                            : "الطلب أخده سواق تاني أو لم يعد متاحًا");
                    Toast.makeText(IncomingRequestActivity.this, msg, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } catch (Exception e) {
            // A failure while building the body or posting closes the screen, and the ring has
            // already been stopped.
            finish();
        }
    }

    /**
     * Sends the fare with a message picked by exact equality to the rider offer. With an offer of
     * 40, sending 40 gives the agree-on-price message and 45 gives the negotiation message. The id
     * checks match acceptTripDirect, and any server failure shows the no-longer-available toast
     * and closes.
     */
    private void sendOffer(double fare) { String driverId=session.demo()?session.driverId():session.userId(); String tripId=trip.optString("id",""); if(driverId==null||driverId.isEmpty()||tripId.isEmpty())return; stopRing(); try{JSONObject b=new JSONObject().put("driver_user_id",driverId).put("fare_egp",fare).put("message",(fare==trip.optDouble("rider_offer_egp",0))?"موافق على السعر":"تفاوض على السعر"); api.post("/api/v1/trips/"+tripId+"/offers",b,new ApiClient.Callback(){public void ok(JSONObject r){Toast.makeText(IncomingRequestActivity.this,"تم إرسال ردك للراكب",Toast.LENGTH_SHORT).show(); finish();}public void fail(String m,int c){Toast.makeText(IncomingRequestActivity.this,"الطلب لم يعد متاحًا",Toast.LENGTH_SHORT).show(); finish();}});}catch(Exception e){finish();}}
    /**
     * The ring belongs to the service; this only sends it the STOP_REQUEST_RING action. It is
     * called on timer expiry, accept and offer.
     */
    private void stopRing(){Intent i=new Intent(this,DriverLocationService.class);i.setAction("com.pribevex.tuktuk.STOP_REQUEST_RING");startService(i);}
    private TextView text(String v,int sp,int color,boolean bold){TextView t=new TextView(this);t.setText(v);t.setTextSize(sp);t.setTextColor(color);t.setGravity(Gravity.CENTER);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    private MaterialButton button(String text,int bg,int fg){MaterialButton b=new MaterialButton(this);b.setText(text);b.setTextSize(17);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setTextColor(fg);b.setBackgroundTintList(ColorStateList.valueOf(bg));b.setCornerRadius(dp(16));return b;}
    private LinearLayout.LayoutParams lp(int w,int h){return new LinearLayout.LayoutParams(w,h);}
    /**
     * Converts dp to pixels with rounding; at density 2.75, 24 dp becomes 66 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Removing the callback stops a pending tick from calling stopRing or finish after
     * destruction. Errors from stopping or shutting down the engine are ignored so super.onDestroy
     * always runs.
     */
    @Override protected void onDestroy(){handler.removeCallbacks(timer);try{if(incomingTts!=null){incomingTts.stop();incomingTts.shutdown();}}catch(Exception ignored){}super.onDestroy();}
}
