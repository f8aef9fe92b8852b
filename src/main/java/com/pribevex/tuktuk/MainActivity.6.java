package com.pribevex.tuktuk;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class MainActivity extends AppCompatActivity {
    private static final String SVC_CITY = "city";
    private static final String SVC_INTERCITY = "intercity";
    private static final String SVC_COURIER = "courier";
    private static final String SVC_FREIGHT = "freight";

    private TextView serviceDetailsSummary;
    private MaterialButton serviceDetailsBtn;

    private MaterialButton homePlaceBtn;
    private MaterialButton workPlaceBtn;

    private GeoPoint pickup;
    private GeoPoint dropoff;
    private String pickupAddress = "";
    private String dropoffAddress = "";

    private String serviceKind = SVC_CITY;
    private String activeTripId = "";

    private ApiClient api;
    private SessionManager session;

    /**
     * Keyed by service kind, so details entered for one service survive switching to another and
     * back.
     */
    private final Map<String, JSONObject> serviceDetailsByKind = new HashMap<>();
    private final Map<String, JSONObject> savedPlacesByKind = new HashMap<>();

    /**
     * Returns a fresh empty object when nothing is stored, so callers can read defaults with opt*
     * without null checks; writing to it does not store anything.
     */
    private JSONObject currentServiceDetails() {
        JSONObject details = serviceDetailsByKind.get(serviceKind);
        return details == null ? new JSONObject() : details;
    }

    private void updateServiceDetailsUi() {
        // Safe to call before the views are bound; only the button is checked, so the summary view
        // is assumed bound whenever the button is.
        if (serviceDetailsBtn == null) return;
        String label = SVC_INTERCITY.equals(serviceKind) ? "تفاصيل السفر" :
                SVC_COURIER.equals(serviceKind) ? "بيانات المستلم" :
                        SVC_FREIGHT.equals(serviceKind) ? "تفاصيل الحمولة" : "⚙ خيارات الرحلة";
        serviceDetailsBtn.setText(label);
        String summary = serviceDetailsSummary(currentServiceDetails());
        if (summary.isEmpty()) {
            serviceDetailsSummary.setVisibility(View.GONE);
            serviceDetailsSummary.setText("");
        } else {
            serviceDetailsSummary.setText(summary);
            serviceDetailsSummary.setVisibility(View.VISIBLE);
        }
    }

    private String serviceDetailsSummary(JSONObject d) {
        // No saved details means no summary line, for every kind, even intercity which otherwise
        // always shows a luggage count.
        if (d == null || d.length() == 0) return "";
        if (SVC_CITY.equals(serviceKind)) {
            int luggage = d.optInt("luggage_count", 0);
            boolean child = d.optBoolean("child_seat", false);
            // City details with no luggage and no child seat count as empty and hide the summary.
            if (luggage == 0 && !child) return "";
            // Separator appears only when both parts are present, e.g. 2 bags and a child seat
            // give "2 شنط · كرسي طفل".
            return (luggage > 0 ? luggage + " شنط" : "") + (luggage > 0 && child ? " · " : "") + (child ? "كرسي طفل" : "");
        }
        if (SVC_INTERCITY.equals(serviceKind)) {
            int luggage = d.optInt("luggage_count", 0);
            boolean rt = d.optBoolean("round_trip", false);
            return luggage + " شنط" + (rt ? " · ذهاب وعودة" : " · ذهاب فقط");
        }
        if (SVC_COURIER.equals(serviceKind)) {
            String recipient = d.optString("recipient_name", "");
            String pkg = packageTypeAr(d.optString("package_type", "small"));
            double w = d.optDouble("weight_kg", 1);
            // Locale.US keeps the decimal point as "." regardless of device locale; weight 2.25
            // shows as "2.3 كجم" (rounding follows String.format).
            return (recipient.isEmpty() ? "" : "المستلم: " + recipient + " · ") + pkg + " · " + String.format(Locale.US, "%.1f كجم", w);
        }
        if (SVC_FREIGHT.equals(serviceKind)) {
            String cargo = d.optString("cargo_type", "");
            String vehicle = freightVehicleAr(d.optString("vehicle_type", "pickup"));
            // Freight weight is stored as an integer, unlike the courier weight which is a double.
            int weight = d.optInt("weight_kg", 100);
            int helpers = d.optInt("helpers", 0);
            return (cargo.isEmpty() ? "" : cargo + " · ") + vehicle + " · " + weight + " كجم" + (helpers > 0 ? " · " + helpers + " عمال" : "");
        }
        return "";
    }

    private EditText detailField(String hint, String value, boolean number) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value == null ? "" : value);
        e.setBackgroundResource(R.drawable.input_bg);
        e.setPadding(dp(12), 0, dp(12), 0);
        e.setSingleLine(true);
        // The decimal flag lets users type fractional values even into fields later parsed as
        // integers by parseIntSafe.
        if (number) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
        lp.bottomMargin = dp(8);
        e.setLayoutParams(lp);
        return e;
    }

    private Spinner detailSpinner(String[] labels, int selected) {
        Spinner s = new Spinner(this);
        s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // Out-of-range selections are ignored, leaving the spinner on its first item.
        if (selected >= 0 && selected < labels.length) s.setSelection(selected);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
        lp.bottomMargin = dp(8);
        s.setLayoutParams(lp);
        return s;
    }

    private void showServiceDetailsDialog() {
        JSONObject current = currentServiceDetails();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(6), dp(18), 0);

        if (SVC_CITY.equals(serviceKind)) {
            EditText luggage = detailField("عدد الشنط", String.valueOf(current.optInt("luggage_count", 0)), true);
            CheckBox child = new CheckBox(this);
            child.setText("محتاج كرسي طفل");
            child.setChecked(current.optBoolean("child_seat", false));
            box.addView(luggage); box.addView(child);
            new AlertDialog.Builder(this).setTitle("خيارات رحلة المدينة").setView(box)
                    .setPositiveButton("حفظ", (d, w) -> { try {
                        JSONObject obj = new JSONObject().put("luggage_count", parseIntSafe(luggage.getText().toString(), 0)).put("child_seat", child.isChecked());
                        serviceDetailsByKind.put(serviceKind, obj); updateServiceDetailsUi();
                    } catch (Exception ignored) {} }).setNegativeButton("إلغاء", null).show();
            return;
        }
        if (SVC_INTERCITY.equals(serviceKind)) {
            EditText luggage = detailField("عدد الشنط", String.valueOf(current.optInt("luggage_count", 0)), true);
            CheckBox rt = new CheckBox(this); rt.setText("رحلة ذهاب وعودة"); rt.setChecked(current.optBoolean("round_trip", false));
            box.addView(luggage); box.addView(rt);
            new AlertDialog.Builder(this).setTitle("تفاصيل السفر").setView(box)
                    .setPositiveButton("حفظ", (d, w) -> { try {
                        JSONObject obj = new JSONObject().put("luggage_count", parseIntSafe(luggage.getText().toString(), 0)).put("round_trip", rt.isChecked());
                        serviceDetailsByKind.put(serviceKind, obj); updateServiceDetailsUi();
                    } catch (Exception ignored) {} }).setNegativeButton("إلغاء", null).show();
            return;
        }
        if (SVC_COURIER.equals(serviceKind)) {
            EditText name = detailField("اسم المستلم", current.optString("recipient_name", ""), false);
            EditText phone = detailField("رقم المستلم +20...", current.optString("recipient_phone", ""), false);
            String[] labels = {"مستندات", "طعام", "طرد صغير", "طرد متوسط", "قابل للكسر"};
            String[] values = {"documents", "food", "small", "medium", "fragile"};
            Spinner pkg = detailSpinner(labels, indexOf(values, current.optString("package_type", "small")));
            EditText weight = detailField("الوزن بالكيلو", String.valueOf(current.optDouble("weight_kg", 1)), true);
            EditText desc = detailField("وصف الطرد", current.optString("description", ""), false);
            box.addView(name); box.addView(phone); box.addView(pkg); box.addView(weight); box.addView(desc);
            new AlertDialog.Builder(this).setTitle("بيانات المستلم والطرد").setView(box)
                    .setPositiveButton("حفظ", (d, w) -> { try {
                        JSONObject obj = new JSONObject()
                                .put("recipient_name", name.getText().toString().trim())
                                .put("recipient_phone", phone.getText().toString().trim())
                                .put("package_type", values[pkg.getSelectedItemPosition()])
                                .put("weight_kg", parseDoubleSafe(weight.getText().toString(), 1))
                                .put("description", desc.getText().toString().trim());
                        serviceDetailsByKind.put(serviceKind, obj); updateServiceDetailsUi();
                    } catch (Exception ignored) {} }).setNegativeButton("إلغاء", null).show();
            return;
        }
        // Any other service kind gets the freight dialog.
        String[] labels = {"بيك أب", "فان", "صندوق", "نقل صغير", "نقل كبير"};
        // Must stay parallel to labels above; the selected position is used as the index into this
        // array.
        String[] values = {"pickup", "van", "box", "small_truck", "large_truck"};
        EditText cargo = detailField("نوع الحمولة", current.optString("cargo_type", ""), false);
        EditText weight = detailField("الوزن التقريبي بالكيلو", String.valueOf(current.optInt("weight_kg", 100)), true);
        Spinner vehicle = detailSpinner(labels, indexOf(values, current.optString("vehicle_type", "pickup")));
        // The hint says 0-4, but the value is saved as parsed with no range check.
        EditText helpers = detailField("عدد عمال التحميل (0-4)", String.valueOf(current.optInt("helpers", 0)), true);
        EditText dims = detailField("الأبعاد أو ملاحظات الحجم", current.optString("dimensions", ""), false);
        box.addView(cargo); box.addView(weight); box.addView(vehicle); box.addView(helpers); box.addView(dims);
        new AlertDialog.Builder(this).setTitle("تفاصيل الشحن").setView(box)
                .setPositiveButton("حفظ", (d, w) -> { try {
                    JSONObject obj = new JSONObject()
                            .put("cargo_type", cargo.getText().toString().trim())
                            .put("weight_kg", parseIntSafe(weight.getText().toString(), 100))
                            .put("vehicle_type", values[vehicle.getSelectedItemPosition()])
                            .put("helpers", parseIntSafe(helpers.getText().toString(), 0))
                            .put("dimensions", dims.getText().toString().trim());
                    serviceDetailsByKind.put(serviceKind, obj); updateServiceDetailsUi();
                } catch (Exception ignored) {} }).setNegativeButton("إلغاء", null).show();
    }

    /**
     * Rounds rather than truncates, so decimal input from the number fields is accepted: "2.6"
     * becomes 3 and "2.4" becomes 2. Empty or non-numeric text, or a null string, returns the
     * fallback.
     */
    private int parseIntSafe(String s, int fallback) { try { return Math.round(Float.parseFloat(s.trim())); } catch (Exception e) { return fallback; } }
    private double parseDoubleSafe(String s, double fallback) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return fallback; } }
    /**
     * Unknown or missing values map to index 0, so the spinner preselects the first entry rather
     * than failing; index 0 matches each caller's default ("documents" is not the courier default
     * "small").
     */
    private int indexOf(String[] values, String v) { for (int i = 0; i < values.length; i++) if (values[i].equals(v)) return i; return 0; }
    private String packageTypeAr(String v) { return "documents".equals(v) ? "مستندات" : "food".equals(v) ? "طعام" : "medium".equals(v) ? "طرد متوسط" : "fragile".equals(v) ? "قابل للكسر" : "طرد صغير"; }
    private String freightVehicleAr(String v) { return "van".equals(v) ? "فان" : "box".equals(v) ? "صندوق" : "small_truck".equals(v) ? "نقل صغير" : "large_truck".equals(v) ? "نقل كبير" : "بيك أب"; }

    private void loadSavedPlaces() {
        String uid = riderId();
        if (uid == null || uid.isEmpty()) return;
        // In demo sessions the rider is named by query parameter; otherwise the session identifies
        // the user and no id is sent.
        String path = session.demo() ? "/api/v1/account/saved-places?user_id=" + uid : "/api/v1/account/saved-places";
        api.get(path, new ApiClient.Callback() {
            @Override public void ok(JSONObject j) {
                // Cleared before refilling so a place deleted on the server no longer shows as
                // saved; a failed request leaves the previous map and button labels untouched.
                savedPlacesByKind.clear();
                JSONArray places = j.optJSONArray("places");
                if (places != null) {
                    for (int i = 0; i < places.length(); i++) {
                        JSONObject p = places.optJSONObject(i);
                        if (p == null) continue;
                        String kind = p.optString("place_kind", "custom");
                        // Only the first place of each kind is kept, so a duplicate "home" or
                        // "work" later in the response never replaces the earlier one.
                        if (!savedPlacesByKind.containsKey(kind)) savedPlacesByKind.put(kind, p);
                    }
                }
                homePlaceBtn.setText(savedPlacesByKind.containsKey("home") ? "البيت ✓" : "البيت");
                workPlaceBtn.setText(savedPlacesByKind.containsKey("work") ? "الشغل ✓" : "الشغل");
            }
            @Override public void fail(String msg, int code) { }
        });
    }

    private void useSavedPlace(String kind) {
        // Destination changes are refused while a trip id is set; an empty id means no active
        // trip.
        if (!activeTripId.isEmpty()) { status("الطلب نشط · لا يمكن تغيير الوجهة الآن"); return; }
        JSONObject place = savedPlacesByKind.get(kind);
        // A missing place opens the save dialog for that kind, which saves the current dropoff or
        // pickup directly for home and work.
        if (place == null) { status("احفظ " + ("home".equals(kind) ? "البيت" : "الشغل") + " الأول"); showSavePlaceDialog(kind); return; }
        // A place without coordinates yields NaN from optDouble, not zero.
        GeoPoint gp = new GeoPoint(place.optDouble("lat"), place.optDouble("lng"));
        setDropoff(gp, place.optString("address", place.optString("label", "")));
        // A route is built only when both ends exist; otherwise the rider is prompted for a
        // pickup.
        if (pickup != null) buildRoute(); else status("حدد نقطة الانطلاق");
    }

    private void showSavePlaceDialog() {
        String[] labels = {"البيت", "الشغل", "مكان مفضل"};
        // Dialog item positions map to kinds by order: 0 home, 1 work, anything else custom.
        new AlertDialog.Builder(this).setTitle("حفظ المكان").setItems(labels, (d, w) -> { if (w == 0) showSavePlaceDialog("home"); else if (w == 1) showSavePlaceDialog("work"); else showSavePlaceDialog("custom"); })
                .setNegativeButton("إلغاء", null).show();
    }

    private void showSavePlaceDialog(String kind) {
        if (!activeTripId.isEmpty()) { status("لا يمكن حفظ مسار جديد أثناء رحلة نشطة"); return; }
        // Prefers the dropoff with its own address and falls back to the pickup, so the point and
        // address always come from the same stop.
        GeoPoint gp = dropoff != null ? dropoff : pickup;
        String addr = dropoff != null ? dropoffAddress : pickupAddress;
        if (gp == null) { status("حدد مكانًا على الخريطة أولًا"); return; }
        // A blank address is replaced so the saved place always carries readable text.
        if (addr == null || addr.trim().isEmpty()) addr = "مكان محفوظ";
        if ("custom".equals(kind)) {
            EditText input = new EditText(this);
            input.setHint("اسم المكان: النادي، الجامعة...");
            input.setBackgroundResource(R.drawable.input_bg);
            input.setSingleLine(true);
            input.setPadding(dp(14), 0, dp(14), 0);
            LinearLayout ll = new LinearLayout(this);
            ll.setPadding(dp(18), dp(8), dp(18), 0);
            ll.addView(input, new LinearLayout.LayoutParams(-1, dp(54)));
            // Copied into an effectively final local because addr is reassigned above and the
            // lambda cannot capture it.
            String finalAddr = addr;
            new AlertDialog.Builder(this).setTitle("اسم المكان المفضل").setView(ll)
                    .setPositiveButton("حفظ", (dlg, w) -> { String label = input.getText().toString().trim(); savePlace("custom", label.isEmpty() ? "مكان مفضل" : label, finalAddr, gp); })
                    .setNegativeButton("إلغاء", null).show();
        } else {
            savePlace(kind, "home".equals(kind) ? "البيت" : "الشغل", addr, gp);
        }
    }

    private void savePlace(String kind, String label, String address, GeoPoint gp) {
        try {
            JSONObject body = new JSONObject().put("place_kind", kind).put("label", label).put("address", address).put("lat", gp.getLatitude()).put("lng", gp.getLongitude());
            // Mirrors loadSavedPlaces: only demo sessions send the user id in the body.
            if (session.demo()) body.put("user_id", riderId());
            api.post("/api/v1/account/saved-places", body, new ApiClient.Callback() {
                // Reloads after saving so the home and work buttons pick up their check marks from
                // the server's list.
                @Override public void ok(JSONObject j) { status("تم حفظ " + label); loadSavedPlaces(); }
                @Override public void fail(String msg, int code) { status("تعذر حفظ المكان"); }
            });
        } catch (Exception ignored) {}
    }
}
