package com.pribevex.tuktuk;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.google.android.material.button.MaterialButton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Rider home screen: payment choice, extra stops, passenger count, scheduling and notification
 * routing. Extra-stop state lives in three parallel lists that must stay the same length and
 * order, since index i in one matches index i in the others.
 */
public class MainActivity extends AppCompatActivity {
  private SessionManager session;
  private ApiClient api;
  private RealtimeClient realtime;

  private MapView map;
  private TextView connectionText;
  private TextView easyStatus;

  private MaterialButton paymentBtn;
  private TextView paymentStatus;
  private MaterialButton addStopBtn;
  private MaterialButton clearStopsBtn;
  private MaterialButton passengerBtn;
  private MaterialButton scheduleBtn;
  private TextView stopsSummary;

  private String activeTripId = "";
  private String paymentMethod = "cash";
  private String pendingNotificationTripId = "";
  private String pendingRiderNotificationType = "";
  private String pendingRebookJson = "";
  private GeoPoint pickup;
  private GeoPoint dropoff;
  private boolean addingStopMode = false;
  private int passengerCount = 1;
  private java.util.Calendar scheduledCalendar = null;
  private double walletBalance = 0;
  private boolean cardEnabled = false;
  private final List<GeoPoint> stopPoints = new ArrayList<>();
  private final List<String> stopAddresses = new ArrayList<>();
  private final List<Marker> stopMarkers = new ArrayList<>();

  private void loadPaymentOptions() {
    String currentRiderId = riderId();
    if (currentRiderId == null || currentRiderId.isEmpty()) return;
    // In demo mode there is no token identifying the rider, so the rider id travels in the query
    // string instead.
    String url = session.demo()
        ? "/api/v1/payments/options?user_id=" + currentRiderId
        : "/api/v1/payments/options";
    api.get(url, new ApiClient.Callback() {
      @Override public void ok(JSONObject body) {
        JSONObject methods = body.optJSONObject("methods");
        JSONObject wallet = methods == null ? null : methods.optJSONObject("wallet");
        JSONObject card = methods == null ? null : methods.optJSONObject("card");
        walletBalance = wallet == null ? 0 : wallet.optDouble("balance_egp", 0);
        cardEnabled = card != null && card.optBoolean("enabled", false);
        // A saved choice that the server no longer supports falls back to cash before the UI is
        // redrawn.
        if ("card".equals(paymentMethod) && !cardEnabled) paymentMethod = "cash";
        // Balances at or below 0.009 count as empty, so rounding leftovers under one piaster
        // cannot keep the wallet selected; the same threshold gates the wallet option in
        // choosePaymentMethod.
        if ("wallet".equals(paymentMethod) && walletBalance <= 0.009) paymentMethod = "cash";
        updatePaymentUi();
      }
      @Override public void fail(String message, int code) {
        paymentStatus.setText("تعذر تحميل وسائل الدفع");
      }
    });
  }

  private void updatePaymentUi() {
    if ("wallet".equals(paymentMethod)) {
      paymentBtn.setText("المحفظة");
      paymentStatus.setText("الرصيد: " + fmt(walletBalance) + " ج");
    } else if ("card".equals(paymentMethod)) {
      paymentBtn.setText("بطاقة");
      paymentStatus.setText(cardEnabled ? "الدفع بالبطاقة" : "البطاقة غير متاحة حاليًا");
    } else {
      paymentBtn.setText("نقدي");
      paymentStatus.setText("");
    }
  }

  private void choosePaymentMethod() {
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<String> values = new ArrayList<>();
    labels.add("نقدي"); values.add("cash");
    if (AppRemoteConfig.bool(this, "rider", "show_wallet", false) && walletBalance > 0.009) {
      labels.add("المحفظة — " + fmt(walletBalance) + " ج");
      values.add("wallet");
    }
    if (cardEnabled) {
      labels.add("بطاقة");
      values.add("card");
    }
    new AlertDialog.Builder(this)
      .setTitle("طريقة الدفع")
      .setItems(labels.toArray(new String[0]), (d, which) -> {
        paymentMethod = values.get(which);
        updatePaymentUi();
      })
      .setNegativeButton("إلغاء", null)
      .show();
  }

  private void beginAddStop() {
    if (!activeTripId.isEmpty()) {
      status("لا يمكن تعديل المحطات بعد إرسال الطلب");
      return;
    }
    if (pickup == null || dropoff == null) {
      status("حدد الانطلاق والوجهة أولًا");
      return;
    }
    int max = Math.max(0, AppRemoteConfig.integer(this, "rider", "max_stops", 4));
    if (stopPoints.size() >= max) {
      status("الحد الأقصى " + max + " محطات إضافية");
      return;
    }
    addingStopMode = true;
    addStopBtn.setText("اضغط على الخريطة");
    status("اختار مكان المحطة على الخريطة");
  }

  private void addStopPoint(GeoPoint point) {
    // The limit is checked again here because the remote value may have dropped since
    // beginAddStop; a negative config value becomes 0, which blocks stops entirely.
    int max = Math.max(0, AppRemoteConfig.integer(this, "rider", "max_stops", 4));
    if (stopPoints.size() >= max) {
      addingStopMode = false;
      addStopBtn.setText("+ محطة");
      status("الحد الأقصى " + max + " محطات إضافية");
      return;
    }
    // The index is taken before adding so it matches the position in all three lists, for example
    // the first stop gets index 0 and the label "محطة 1".
    int index = stopPoints.size();
    stopPoints.add(point);
    stopAddresses.add("محطة " + (index + 1));
    Marker m = new Marker(map);
    m.setPosition(point);
    m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
    m.setTitle("محطة " + (index + 1));
    map.getOverlays().add(m);
    stopMarkers.add(m);
    addingStopMode = false;
    addStopBtn.setText("+ محطة");
    // The placeholder name is shown at once and replaced only if reverse geocoding succeeds;
    // failures keep the numbered label.
    reverseStopGeocode(index, point);
    updateStopsSummary();
    buildRoute();
    status("تمت إضافة المحطة");
  }

  private void reverseStopGeocode(final int index, GeoPoint point) {
    // Locale.US keeps the decimal separator a dot; an Arabic locale could print other digits or a
    // comma and break the query.
    String path = String.format(
      Locale.US,
      "/api/v1/reverse?lat=%.6f&lng=%.6f",
      point.getLatitude(),
      point.getLongitude()
    );
    api.get(path, new ApiClient.Callback() {
      @Override public void ok(JSONObject body) {
        // The geocode reply can arrive after clearStops emptied the lists, so a stale index is
        // dropped instead of throwing. If stops were cleared and re-added, the index may now name
        // a different stop.
        if (index >= stopAddresses.size()) return;
        String name = body.optString("name", "محطة " + (index + 1));
        stopAddresses.set(index, name);
        if (index < stopMarkers.size()) {
          stopMarkers.get(index).setTitle(name);
        }
        updateStopsSummary();
        map.invalidate();
      }
      @Override public void fail(String message, int code) {}
    });
  }

  private void updateStopsSummary() {
    if (stopPoints.isEmpty()) {
      stopsSummary.setVisibility(View.GONE);
      clearStopsBtn.setVisibility(View.GONE);
      return;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < stopAddresses.size(); i++) {
      if (i > 0) sb.append("  •  ");
      sb.append(i + 1).append(". ").append(stopAddresses.get(i));
    }
    stopsSummary.setText(sb.toString());
    stopsSummary.setVisibility(View.VISIBLE);
    clearStopsBtn.setVisibility(View.VISIBLE);
  }

  private void clearStops() {
    if (!activeTripId.isEmpty()) {
      status("لا يمكن تعديل المحطات بعد إرسال الطلب");
      return;
    }
    addingStopMode = false;
    addStopBtn.setText("+ محطة");
    // Markers are removed from the map overlays before the lists are cleared, otherwise they would
    // stay drawn with no reference left.
    for (Marker m : stopMarkers) {
      map.getOverlays().remove(m);
    }
    stopMarkers.clear();
    stopPoints.clear();
    stopAddresses.clear();
    updateStopsSummary();
    // The route is rebuilt without stops only when both ends exist; otherwise a redraw is enough
    // to drop the markers.
    if (pickup != null && dropoff != null) {
      buildRoute();
    } else {
      map.invalidate();
    }
  }

  private void cyclePassengers() {
    // Cycles 1 → max → 1; with a default max of 6, a tap at 6 returns to 1. A config value below 1
    // is raised to 1.
    int max = Math.max(1, AppRemoteConfig.integer(this, "rider", "max_passengers", 6));
    passengerCount += 1;
    if (passengerCount > max) passengerCount = 1;
    passengerBtn.setText(passengerCount + (passengerCount == 1 ? " راكب" : " ركاب"));
  }

  private void pickSchedule() {
    // The pickers reopen at the previously scheduled time when there is one, otherwise at the
    // current time.
    Calendar now = scheduledCalendar == null ? Calendar.getInstance() : (Calendar) scheduledCalendar.clone();
    DatePickerDialog dp = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
      Calendar chosen = Calendar.getInstance();
      chosen.set(Calendar.YEAR, year);
      chosen.set(Calendar.MONTH, month);
      chosen.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      TimePickerDialog tp = new TimePickerDialog(this, (tv, hour, minute) -> {
        chosen.set(Calendar.HOUR_OF_DAY, hour);
        chosen.set(Calendar.MINUTE, minute);
        chosen.set(Calendar.SECOND, 0);
        chosen.set(Calendar.MILLISECOND, 0);
        // Require the trip to be at least a minute in the future
        if (chosen.getTimeInMillis() <= System.currentTimeMillis() + 60000) {
          status("اختار موعدًا في المستقبل");
          return;
        }
        scheduledCalendar = chosen;
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM HH:mm", new Locale("ar", "EG"));
        scheduleBtn.setText(fmt.format(chosen.getTime()));
        status("تم تحديد موعد الرحلة");
      }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
      tp.show();
    }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
    // The one-second slack keeps today selectable, since the picker's minimum is compared against
    // a clock that has moved on.
    dp.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
    dp.show();
  }

  private String scheduledIso() {
    // An empty string means "ride now"; XXX writes the device offset, for example +02:00.
    if (scheduledCalendar == null) return "";
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
      .format(scheduledCalendar.getTime());
  }

  private void showMenu(View view) {
    PopupMenu menu = new PopupMenu(this, view);
    menu.getMenu().add("حسابي");
    menu.getMenu().add("وضع السائق");
    menu.getMenu().add("رحلاتي");
    menu.getMenu().add("سياسة الخصوصية");
    menu.getMenu().add("شروط الاستخدام");
    menu.setOnMenuItemClickListener(item -> {
      // Items are matched by substrings of their Arabic titles, so renaming a menu label changes
      // which branch runs; any title not matched opens the account screen.
      String t = String.valueOf(item.getTitle());
      if (t.contains("الخصوصية")) {
        startActivity(new Intent(
          Intent.ACTION_VIEW,
          Uri.parse(AppRemoteConfig.text(this, "support", "privacy_url", "https://rides.example/privacy.html"))
        ));
      } else if (t.contains("شروط")) {
        startActivity(new Intent(
          Intent.ACTION_VIEW,
          Uri.parse(AppRemoteConfig.text(this, "support", "terms_url", "https://rides.example/terms.html"))
        ));
      } else if (t.contains("السائق")) {
        startActivity(new Intent(this, DriverActivity.class));
      } else {
        Intent account = new Intent(this, AccountActivity.class);
        account.putExtra("role", "rider");
        startActivity(account);
      }
      return true;
    });
    menu.show();
  }

  private boolean redirectDriverNotification(Intent intent) {
    // Only taps on app notifications with this action, on a driver account, are forwarded; this
    // activity then finishes so Back does not return to the rider map.
    if (intent == null || !"OPEN_TUKTUK".equals(intent.getAction())) return false;
    if (!"driver".equals(session.accountKind())) return false;
    Intent driver = new Intent(this, DriverActivity.class);
    if (intent.hasExtra("trip_id")) {
      driver.putExtra("trip_id", intent.getStringExtra("trip_id"));
    }
    if (intent.hasExtra("notification_type")) {
      driver.putExtra("notification_type", intent.getStringExtra("notification_type"));
    }
    if (intent.hasExtra("distance_m")) {
      driver.putExtra("distance_m", intent.getStringExtra("distance_m"));
    }
    if (intent.hasExtra("fare_egp")) {
      driver.putExtra("fare_egp", intent.getStringExtra("fare_egp"));
    }
    if (intent.hasExtra("smart_wakeup")) {
      driver.putExtra("smart_wakeup", intent.getStringExtra("smart_wakeup"));
    }
    startActivity(driver);
    finish();
    return true;
  }

  private void captureNotificationIntent(Intent intent) {
    if (intent == null) return;
    String tripId = intent.getStringExtra("trip_id");
    // A blank id leaves any earlier pending trip in place rather than erasing it.
    if (tripId != null && !tripId.trim().isEmpty()) {
      pendingNotificationTripId = tripId.trim();
    }
    String smartType = intent.getStringExtra("notification_type");
    if (smartType != null) pendingRiderNotificationType = smartType.trim();
  }

  private void speakPendingRiderNotification() {
    String type = pendingRiderNotificationType;
    if (type == null || type.isEmpty()) return;
    // Cleared before speaking so the same notification is announced once, even if onNewIntent runs
    // again.
    pendingRiderNotificationType = "";
    if ("driver_available_nearby".equals(type)) {
      easyStatus("في توك توك قريب متاح دلوقتي");
      speakEasy("في توك توك قريب منك متاح دلوقتي. لو محتاج مشوار قول رايح فين.");
    } else if ("rider_waiting".equals(type)) {
      easyStatus("طلبك شغال ولسه بندور لك على سواق");
      speakEasy("طلبك شغال ولسه بندور لك على أقرب سواق. مش محتاج تعمل حاجة.");
    }
  }

  private void openPendingNotificationTrip() {
    // Waits until a rider id exists; bootstrap calls this again after login data loads, so an id
    // captured early is not lost.
    if (pendingNotificationTripId.isEmpty() || riderId().isEmpty()) return;
    activeTripId = pendingNotificationTripId;
    pendingNotificationTripId = "";
    if (realtime != null) realtime.joinTrip(activeTripId);
    refreshTrip();
  }

  private void requestPushPermission() {
    FirebaseBootstrap.ensureNotificationChannel(this);
    if (!FirebaseBootstrap.configured(this) || Build.VERSION.SDK_INT < 33) return;
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(
        this,
        new String[]{Manifest.permission.POST_NOTIFICATIONS},
        5102
      );
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see this notification instead of the launching intent.
    setIntent(intent);
    if (redirectDriverNotification(intent)) return;
    captureNotificationIntent(intent);
    speakPendingRiderNotification();
    String rb = intent == null ? null : intent.getStringExtra("rebook_trip_json");
    if (rb != null && !rb.trim().isEmpty()) pendingRebookJson = rb;
    openPendingNotificationTrip();
    // A rebook is applied only when no trip is active, so it cannot overwrite a trip opened from
    // the notification.
    if (activeTripId.isEmpty()) applyPendingRebook();
  }

  private void bootstrap() {
    connectionText.setText("جارٍ الاتصال…");
    api.get("/api/v1/config", new ApiClient.Callback() {
      @Override public void ok(JSONObject body) {
        boolean demo = body.optBoolean("demo", false);
        session.setDemo(demo);
        if (demo) {
          bootstrapDemo();
        } else {
          connectionText.setText("متصل");
          // Without a token the login screen is opened and none of the account setup runs;
          // realtime, push and trip restore wait for a later start.
          if (session.token().isEmpty()) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
          } else {
            connectRealtime();
            FirebaseBootstrap.ensureNotificationChannel(MainActivity.this);
            FirebaseBootstrap.registerDevice(MainActivity.this, "rider");
            requestPushPermission();
            loadPaymentOptions();
            loadSavedPlaces();
            restoreActiveTrip();
            openPendingNotificationTrip();
          }
        }
      }
      @Override public void fail(String message, int code) {
        connectionText.setText("غير متصل");
        status("تعذر الاتصال بالخادم");
      }
    });
  }

  private void bootstrapDemo() {
    api.post("/api/v1/demo/bootstrap", new JSONObject(), new ApiClient.Callback() {
      @Override public void ok(JSONObject body) {
        // Demo ids must be stored before the calls below, since riderId() and loadPaymentOptions
        // depend on them.
        session.setDemoIds(body.optString("riderId"), body.optString("driverId"));
        connectionText.setText("متصل");
        connectRealtime();
        FirebaseBootstrap.ensureNotificationChannel(MainActivity.this);
        FirebaseBootstrap.registerDevice(MainActivity.this, "rider");
        requestPushPermission();
        loadPaymentOptions();
        loadSavedPlaces();
        restoreActiveTrip();
        openPendingNotificationTrip();
        locateMe();
      }
      @Override public void fail(String message, int code) {
        connectionText.setText("غير متصل");
        status("تعذر تجهيز الحساب التجريبي");
      }
    });
  }

}
