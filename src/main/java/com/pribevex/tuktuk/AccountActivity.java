package com.pribevex.tuktuk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account of the rider or the driver: profile, wallet or earnings, recent trips, wallet
 * movements and notifications, plus the account actions. A rider's tap on a past trip opens the
 * rider screen with that trip to book again.
 */
public class AccountActivity extends AppCompatActivity {
    private ApiClient api;
    private SessionManager session;
    private String role = "rider";
    private TextView nameView, phoneView, typeView, moneyLabel, moneyView, tripsView, notificationsView, unreadView, ledgerView;
    private LinearLayout tripsList;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        UiInsets.apply(this);
        AdMobBannerHelper.ensureLoaded(this, R.id.accountAdBannerContainer);
        api = new ApiClient(this);
        session = new SessionManager(this);
        // The extra names the role; without it the session's account kind decides.
        String extra = getIntent().getStringExtra("role");
        role = "rider".equals(extra) || "driver".equals(extra) ? extra : "driver".equals(session.accountKind()) ? "driver" : "rider";
        nameView = findViewById(R.id.accountName);
        phoneView = findViewById(R.id.accountPhone);
        typeView = findViewById(R.id.accountType);
        moneyLabel = findViewById(R.id.accountMoneyLabel);
        moneyView = findViewById(R.id.accountMoney);
        tripsView = findViewById(R.id.accountTrips);
        tripsList = findViewById(R.id.accountTripsList);
        notificationsView = findViewById(R.id.accountNotifications);
        unreadView = findViewById(R.id.accountUnread);
        ledgerView = findViewById(R.id.accountWalletLedger);
        MaterialButton switchBtn = findViewById(R.id.switchModeBtn);

        moneyLabel.setText("driver".equals(role) ? "أرباحك" : "رصيد المحفظة");
        switchBtn.setText("driver".equals(role) ? "التبديل لوضع الراكب" : "التبديل لوضع السائق");
        findViewById(R.id.accountBackBtn).setOnClickListener(v -> finish());
        findViewById(R.id.walletTopupBtn).setOnClickListener(v -> askTopup());
        findViewById(R.id.emergencyContactsBtn).setOnClickListener(v -> askEmergencyContact());
        findViewById(R.id.supportBtn).setOnClickListener(v -> dialSupport());
        findViewById(R.id.termsBtn).setOnClickListener(v -> openUrl(AppRemoteConfig.text(this, "support", "terms_url", "https://app.example/terms.html")));
        findViewById(R.id.privacyBtn).setOnClickListener(v -> openUrl(AppRemoteConfig.text(this, "support", "privacy_url", "https://app.example/privacy.html")));
        findViewById(R.id.setPasswordBtn).setOnClickListener(v -> askPassword());
        // The driver screen that opened a driver's account switches on RESULT_OK, going offline first.
        switchBtn.setOnClickListener(v -> { if ("driver".equals(role)) setResult(RESULT_OK); else startActivity(new Intent(this, DriverActivity.class)); finish(); });
        findViewById(R.id.logoutBtn).setOnClickListener(v -> signOut());
        findViewById(R.id.deleteAccountBtn).setOnClickListener(v -> confirmDelete());
        load();
    }

    /**
     * Demo sessions name the rider or driver demo id, as the rider and driver screens pick them.
     */
    private String demoUserId() { return "driver".equals(role) ? session.driverId() : session.riderId(); }

    /**
     * The request body with the demo user id, or empty outside demo sessions.
     */
    private JSONObject body() {
        JSONObject body = new JSONObject();
        try { if (session.demo()) body.put("user_id", demoUserId()); } catch (Exception ignored) { }
        return body;
    }

    private void load() {
        nameView.setText("جارٍ تحميل الحساب…");
        String path = "/api/v1/account?role=" + role + (session.demo() ? "&user_id=" + Uri.encode(demoUserId()) : "");
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject body) { render(body); }
            @Override public void fail(String message, int code) { nameView.setText("تعذر تحميل الحساب"); }
        });
    }

    private void render(JSONObject body) {
        JSONObject user = body.optJSONObject("user");
        if (user == null) user = new JSONObject();
        nameView.setText(user.optString("full_name", session.name()));
        phoneView.setText(user.optString("phone_e164", ""));
        typeView.setText("driver".equals(user.optString("account_kind", role)) ? "حساب سائق" : "حساب راكب");
        JSONObject money = body.optJSONObject("driver".equals(role) ? "earnings" : "wallet");
        double amount = money == null ? 0 : money.optDouble("driver".equals(role) ? "total_egp" : "balance_egp", 0);
        moneyView.setText(String.format(Locale.US, "%.2f جنيه", amount));
        tripsView.setText("عدد الرحلات: " + body.optInt("trips_count", 0));

        tripsList.removeAllViews();
        JSONArray trips = body.optJSONArray("trips");
        if (trips == null || trips.length() == 0) tripsList.addView(line("لا توجد رحلات بعد"));
        else for (int i = 0; i < trips.length(); i++) {
            JSONObject trip = trips.optJSONObject(i);
            if (trip == null) continue;
            TextView row = line(tripText(trip));
            // A rider books a past trip again from the rider screen, which reads it as a rebook.
            if ("rider".equals(role)) row.setOnClickListener(v -> rebook(trip));
            tripsList.addView(row);
        }

        StringBuilder ledger = new StringBuilder();
        JSONArray entries = body.optJSONArray("ledger");
        if (entries != null) for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            if (ledger.length() > 0) ledger.append('\n');
            ledger.append(String.format(Locale.US, "%+.2f جنيه · ", entry.optDouble("amount_egp", 0))).append(kindLabel(entry.optString("kind", "")));
            String note = entry.optString("note", "");
            if (!note.isEmpty()) ledger.append(" · ").append(note);
        }
        ledgerView.setText(ledger.length() == 0 ? "لا توجد حركات في المحفظة" : ledger);

        StringBuilder notes = new StringBuilder();
        JSONArray notifications = body.optJSONArray("notifications");
        if (notifications != null) for (int i = 0; i < notifications.length(); i++) {
            JSONObject n = notifications.optJSONObject(i);
            if (n == null) continue;
            if (notes.length() > 0) notes.append("\n\n");
            // Unread ones are marked with a dot.
            notes.append(n.optBoolean("read", true) ? "" : "● ").append(n.optString("title", "")).append('\n').append(n.optString("body", ""));
        }
        notificationsView.setText(notes.length() == 0 ? "لا توجد إشعارات" : notes);
        int unread = body.optInt("unread_count", 0);
        unreadView.setText(unread > 0 ? unread + " إشعار جديد" : "لا إشعارات جديدة");
    }

    /**
     * Addresses, fare and state of a past trip; the agreed fare wins over the rider's offer.
     */
    private String tripText(JSONObject trip) {
        double fare = trip.has("agreed_fare_egp") && !trip.isNull("agreed_fare_egp") ? trip.optDouble("agreed_fare_egp", 0) : trip.optDouble("rider_offer_egp", 0);
        String state = trip.optString("state", "");
        String stateText = "completed".equals(state) ? "مكتملة" : "cancelled".equals(state) ? "ملغاة" : "expired".equals(state) ? "منتهية" : "جارية";
        return trip.optString("pickup_address", "نقطة الانطلاق") + " ← " + trip.optString("dropoff_address", "الوجهة")
                + String.format(Locale.US, "\n%.0f جنيه · ", fare) + stateText;
    }

    private String kindLabel(String kind) {
        switch (kind) {
            case "trip_payment": return "دفع رحلة";
            case "trip_earning": return "ربح رحلة";
            case "topup": return "شحن المحفظة";
            case "credit": return "رصيد مضاف";
            default: return kind;
        }
    }

    private TextView line(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP hands the trip to the rider screen already open below, through
     * onNewIntent; otherwise a new rider screen reads it in onCreate.
     */
    private void rebook(JSONObject trip) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("rebook_trip_json", trip.toString());
        startActivity(intent);
        finish();
    }

    private EditText input(String hint, int type) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(type);
        edit.setSingleLine(true);
        return edit;
    }

    private LinearLayout box(EditText... fields) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(8), dp(18), 0);
        for (EditText field : fields) box.addView(field);
        return box;
    }

    /**
     * Card payments are not served here: the server answers payment_gateway_not_configured.
     */
    private void askTopup() {
        EditText amount = input("المبلغ بالجنيه", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(this).setTitle("شحن المحفظة").setView(box(amount)).setNegativeButton("إلغاء", null)
                .setPositiveButton("شحن", (d, w) -> {
                    double value;
                    try { value = Double.parseDouble(amount.getText().toString().trim()); } catch (Exception e) { say("اكتب مبلغ صحيح"); return; }
                    JSONObject body = body();
                    try { body.put("amount_egp", value); } catch (Exception ignored) { }
                    api.post("/api/v1/account/wallet/topup", body, new ApiClient.Callback() {
                        @Override public void ok(JSONObject r) { say("تم شحن المحفظة ✓"); load(); }
                        @Override public void fail(String message, int code) {
                            say("payment_gateway_not_configured".equals(message) ? "الدفع الإلكتروني غير مفعل حاليًا" : "invalid_amount".equals(message) ? "اكتب مبلغ صحيح" : "تعذر شحن المحفظة");
                        }
                    });
                }).show();
    }

    private void askEmergencyContact() {
        EditText name = input("الاسم", InputType.TYPE_CLASS_TEXT);
        EditText phone = input("رقم الهاتف مثل +2010...", InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this).setTitle("جهة اتصال للطوارئ").setView(box(name, phone)).setNegativeButton("إلغاء", null)
                .setPositiveButton("حفظ", (d, w) -> {
                    JSONObject body = body();
                    try { body.put("name", name.getText().toString().trim()).put("phone_e164", phone.getText().toString().trim()); } catch (Exception ignored) { }
                    api.post("/api/v1/account/emergency-contacts", body, new ApiClient.Callback() {
                        @Override public void ok(JSONObject r) { say("تم حفظ جهة الطوارئ ✓"); }
                        @Override public void fail(String message, int code) {
                            say("invalid_contact".equals(message) ? "اكتب الاسم ورقم الهاتف بالصيغة الدولية" : "تعذر حفظ جهة الطوارئ");
                        }
                    });
                }).show();
    }

    /**
     * The password is not trimmed and needs 8 characters at least, as at sign-up.
     */
    private void askPassword() {
        EditText password = input("كلمة المرور الجديدة", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle("تعيين كلمة المرور").setView(box(password)).setNegativeButton("إلغاء", null)
                .setPositiveButton("حفظ", (d, w) -> {
                    String value = password.getText().toString();
                    if (value.length() < 8) { say("كلمة المرور 8 أحرف على الأقل"); return; }
                    JSONObject body = body();
                    try { body.put("password", value); } catch (Exception ignored) { }
                    api.post("/api/auth/set-password", body, new ApiClient.Callback() {
                        @Override public void ok(JSONObject r) { say("تم حفظ كلمة المرور ✓"); }
                        @Override public void fail(String message, int code) { say("تعذر حفظ كلمة المرور"); }
                    });
                }).show();
    }

    private void dialSupport() {
        String phone = AppRemoteConfig.text(this, "support", "phone", "");
        if (phone.trim().isEmpty()) { say("رقم الدعم غير متاح حاليًا"); return; }
        try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim())))); }
        catch (Exception e) { say("تعذر فتح الاتصال"); }
    }

    /**
     * Opening a URL fails silently when no app can handle it.
     */
    private void openUrl(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) { } }

    private void confirmDelete() {
        new AlertDialog.Builder(this).setTitle("حذف الحساب").setMessage("هيتم حذف حسابك وكل بياناتك نهائيًا. متأكد؟")
                .setNegativeButton("إلغاء", null)
                .setPositiveButton("احذف", (d, w) -> api.post("/api/v1/account/delete", body(), new ApiClient.Callback() {
                    @Override public void ok(JSONObject r) { signOut(); }
                    @Override public void fail(String message, int code) { say("تعذر حذف الحساب"); }
                })).show();
    }

    /**
     * Clears the session and starts over at login in a new task, so Back cannot return here.
     */
    private void signOut() {
        session.clear();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void say(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override protected void onDestroy() { AdMobBannerHelper.destroy(this, R.id.accountAdBannerContainer); super.onDestroy(); }
}
