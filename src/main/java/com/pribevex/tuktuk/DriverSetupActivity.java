/*
 * Runs the driver onboarding screen, where the driver takes a selfie and a national ID photo with
 * the camera app, uploads both and submits the account for approval. onCreate works out the driver
 * id through resolveDriver, and load then fetches the current verification state and any documents
 * already on the server. Each capture writes to a cache file through a FileProvider URI;
 * onActivityResult records it in selected, keyed by document type. saveAndSubmit uploads those
 * entries one at a time and then calls submitReview. pendingCaptureUri, pendingType and selected
 * survive recreation through onSaveInstanceState and the restore block in onCreate.
 */
package com.pribevex.tuktuk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverSetupActivity extends AppCompatActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult accepts only these two.
     */
    private static final int CAPTURE_PROFILE = 701;
    private static final int CAPTURE_ID = 702;

    private ApiClient api;
    private SessionManager session;
    private TextView state, status, nameView, phoneView;
    private ImageView profilePreview, idPreview;
    private MaterialButton profileBtn, idBtn, submitBtn;
    /**
     * Empty until resolveDriver fills it; load, uploads and submitReview use it only in demo mode.
     */
    private String driverId = "";
    private Uri pendingCaptureUri;
    private String pendingType = "";
    /**
     * Photos captured locally but not yet accepted by submitReview, keyed by document type.
     * Retaking a type replaces its URI but keeps its original position in iteration order.
     */
    private final Map<String, Uri> selected = new LinkedHashMap<>();
    /**
     * These become true after a local capture or when load finds the document on the server, so
     * either source satisfies the checks in saveAndSubmit.
     */
    private boolean haveProfile = false;
    private boolean haveId = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_setup);
        UiInsets.apply(this);
        AdMobBannerHelper.ensureLoaded(this, R.id.setupAdBannerContainer);
        api = new ApiClient(this);
        session = new SessionManager(this);
        state = findViewById(R.id.verificationState);
        status = findViewById(R.id.setupStatus);
        nameView = findViewById(R.id.setupName);
        phoneView = findViewById(R.id.setupPhone);
        profilePreview = findViewById(R.id.profilePreview);
        idPreview = findViewById(R.id.idPreview);
        profileBtn = findViewById(R.id.docProfile);
        idBtn = findViewById(R.id.docId);
        submitBtn = findViewById(R.id.submitVerification);
        // A recreation while the camera app is in front keeps the capture under way and the
        // photos already taken.
        if (savedInstanceState != null) {
            pendingCaptureUri = savedInstanceState.getParcelable("pending_capture_uri");
            pendingType = savedInstanceState.getString("pending_type", "");
            ArrayList<String> types = savedInstanceState.getStringArrayList("selected_types");
            ArrayList<Uri> uris = savedInstanceState.getParcelableArrayList("selected_uris");
            // Types and URIs are saved in the same map iteration order, so index i pairs them back
            // up.
            for (int i = 0; types != null && uris != null && i < types.size(); i++) selected.put(types.get(i), uris.get(i));
            Uri profile = selected.get("profile_photo"), id = selected.get("national_id_front");
            if (profile != null) { haveProfile = true; profilePreview.setImageURI(profile); profileBtn.setText("✓ صورتك جاهزة — اضغط لإعادة التصوير"); }
            if (id != null) { haveId = true; idPreview.setImageURI(id); idBtn.setText("✓ البطاقة جاهزة — اضغط لإعادة التصوير"); }
        }

        findViewById(R.id.setupBack).setOnClickListener(v -> finish());
        profileBtn.setOnClickListener(v -> capture("profile_photo", true, CAPTURE_PROFILE));
        idBtn.setOnClickListener(v -> capture("national_id_front", false, CAPTURE_ID));
        submitBtn.setOnClickListener(v -> saveAndSubmit());
        applyApprovalModeText();
        AppRemoteConfig.applyViewOverrides(this, "driver_setup");
        AppRemoteConfig.enforceAvailability(this);
        // The refresh result is ignored; the approval text, view overrides and availability check
        // are reapplied either way.
        AppRemoteConfig.refresh(this, ok -> {
            applyApprovalModeText();
            AppRemoteConfig.applyViewOverrides(this, "driver_setup");
            AppRemoteConfig.enforceAvailability(this);
        });
        resolveDriver();
    }

    /**
     * With the manual_approval_required flag off (default false), the button reads as activation;
     * with it on, it reads as sending for review.
     */
    private void applyApprovalModeText() {
        boolean manual = AppRemoteConfig.bool(this, "driver", "manual_approval_required", false);
        if (submitBtn != null) submitBtn.setText(manual ? "إرسال للمراجعة" : "تفعيل حساب السائق");
    }

    private void resolveDriver() {
        // In demo mode without a stored driver id, the bootstrap call creates the ids and saves
        // them through setDemoIds before load runs. Outside demo mode, an empty user id closes the
        // screen.
        if (session.demo()) {
            driverId = session.driverId();
            if (driverId.isEmpty()) {
                api.post("/api/v1/demo/bootstrap", new JSONObject(), new ApiClient.Callback() {
                    @Override public void ok(JSONObject body) {
                        driverId = body.optString("driverId");
                        session.setDemoIds(body.optString("riderId"), driverId);
                        load();
                    }
                    @Override public void fail(String message, int code) {
                        status.setText("تعذر تحميل حساب السائق");
                    }
                });
            } else load();
        } else {
            driverId = session.userId();
            if (driverId.isEmpty()) { finish(); return; }
            load();
        }
    }

    private void capture(String type, boolean front, int requestCode) {
        try {
            File dir = new File(getCacheDir(), "driver-camera");
            if (!dir.exists()) dir.mkdirs();
            // The millisecond timestamp gives each retake its own file, for example
            // profile_photo_1700000000000.jpg.
            File file = new File(dir, type + "_" + System.currentTimeMillis() + ".jpg");
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths; the catch below turns that into a status message.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // These extras only request a camera facing; the output handling below does not depend
            // on them.
            if (front) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
            } else {
                intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
            }
            // pendingCaptureUri and pendingType are set only after a camera app is found. A failed
            // launch therefore leaves the previous pending capture as it was.
            if (intent.resolveActivity(getPackageManager()) == null) { status.setText("الكاميرا غير متاحة على الجهاز"); return; }
            pendingCaptureUri = uri;
            pendingType = type;
            startActivityForResult(intent, requestCode);
        } catch (Exception ignored) { status.setText("تعذر فتح الكاميرا"); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture changes nothing. The screen keeps any earlier photo for
        // that type.
        if ((requestCode == CAPTURE_PROFILE || requestCode == CAPTURE_ID) && resultCode == RESULT_OK) {
            if (pendingCaptureUri != null) {
                // Some camera apps return only a thumbnail instead of writing to the output file.
                long length = 0;
                // length stays 0 if the descriptor cannot be opened or reports no length.
                try (android.content.res.AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(pendingCaptureUri, "r")) {
                    length = afd == null ? 0 : afd.getLength();
                } catch (Exception ignored) { }
                // An empty, unreadable or missing output file means the camera kept the full
                // image. In that case the small "data" bitmap is written into the same URI so the
                // upload still has content.
                if (length <= 0 && data != null && data.getExtras() != null) {
                    Object bitmap = data.getExtras().get("data");
                    // length = 1 only marks success so the check below keeps the URI.
                    if (bitmap instanceof android.graphics.Bitmap && saveFallback((android.graphics.Bitmap) bitmap, pendingCaptureUri)) length = 1;
                }
                // With neither the file nor a thumbnail there is no photo to select.
                if (length <= 0) pendingCaptureUri = null;
            }
            // This also covers a pending URI that was already null when the result arrived.
            if (pendingCaptureUri == null) { status.setText("الصورة لم تُحفظ، جرّب مرة تانية"); return; }
            // pendingType decides the slot, so any type other than profile_photo updates the ID
            // preview.
            selected.put(pendingType, pendingCaptureUri);
            if ("profile_photo".equals(pendingType)) {
                haveProfile = true;
                profilePreview.setImageURI(pendingCaptureUri);
                profileBtn.setText("✓ صورتك جاهزة — اضغط لإعادة التصوير");
                status.setText("تمام، دلوقتي صوّر البطاقة");
            } else {
                haveId = true;
                idPreview.setImageURI(pendingCaptureUri);
                idBtn.setText("✓ البطاقة جاهزة — اضغط لإعادة التصوير");
                status.setText("تمام، تقدر تبعت للمراجعة");
            }
        }
    }

    /**
     * Recompresses at JPEG quality 92 into the shared cache file, replacing any partial content.
     * Failures are silent; the result tells the caller whether the photo was written.
     */
    private boolean saveFallback(android.graphics.Bitmap bitmap, Uri uri) {
        try (java.io.OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
            return out != null && bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, out);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Only demo sessions name the user in the query string; other sessions send no user_id.
     */
    private String query() { return session.demo() ? "?user_id=" + Uri.encode(driverId) : ""; }

    private void load() {
        api.get("/api/v1/driver/onboarding" + query(), new ApiClient.Callback() {
            @Override public void ok(JSONObject body) {
                JSONObject user = body.optJSONObject("user");
                JSONObject profile = body.optJSONObject("profile");
                if (user != null) {
                    nameView.setText(user.optString("full_name", "السائق"));
                    phoneView.setText(user.optString("phone_e164", ""));
                }
                if (profile != null) {
                    String verification = profile.optString("verification_state", "not_submitted");
                    // States other than approved, pending or rejected, including the not_submitted
                    // default, show the starting prompt.
                    state.setText("approved".equals(verification) ? "حسابك معتمد ✓" : "pending".equals(verification) ? "بياناتك تحت المراجعة" : "rejected".equals(verification) ? "راجع الصور وأعد الإرسال" : "خطوتين بس وابدأ");
                }
                JSONArray documents = body.optJSONArray("documents");
                if (documents != null) for (int i = 0; i < documents.length(); i++) {
                    JSONObject document = documents.optJSONObject(i);
                    if (document == null) continue;
                    String type = document.optString("document_type");
                    // Server documents update the flags and button labels but not the previews or
                    // selected, so they are not re-uploaded.
                    if ("profile_photo".equals(type)) { haveProfile = true; profileBtn.setText("✓ صورتك مرفوعة — اضغط لإعادة التصوير"); }
                    else if ("national_id_front".equals(type)) { haveId = true; idBtn.setText("✓ البطاقة مرفوعة — اضغط لإعادة التصوير"); }
                }
            }
            @Override public void fail(String message, int code) { status.setText("تعذر تحميل حالة الحساب"); }
        });
    }

    private void saveAndSubmit() {
        if (!haveProfile) { status.setText("صوّر نفسك الأول"); return; }
        if (!haveId) { status.setText("صوّر البطاقة الأول"); return; }
        status.setText("جارٍ رفع الصور…");
        // The entries are copied into a list so the chain works on a fixed order. If both photos
        // are already on the server and nothing new was captured, the list is empty and
        // submitReview runs at once.
        uploadSelected(new ArrayList<>(selected.entrySet()), 0);
    }

    /**
     * Uploads run one after another: each success calls this method again with index + 1. With two
     * entries, index 0 and 1 upload, and index 2 submits. A failure stops the chain and keeps
     * selected, so the next submit uploads every entry again.
     */
    private void uploadSelected(ArrayList<Map.Entry<String, Uri>> entries, int index) {
        if (index >= entries.size()) { submitReview(); return; }
        Map.Entry<String, Uri> entry = entries.get(index);
        status.setText("جارٍ رفع " + label(entry.getKey()) + "…");
        // In non-demo sessions the user id argument is an empty string.
        api.uploadDocument(this, "/api/v1/driver/documents", entry.getValue(), entry.getKey(), session.demo() ? driverId : "", new ApiClient.Callback() {
            @Override public void ok(JSONObject body) { uploadSelected(entries, index + 1); }
            @Override public void fail(String message, int code) { status.setText("تعذر رفع " + label(entry.getKey()) + "، جرّب مرة تانية"); }
        });
    }

    private void submitReview() {
        JSONObject body = new JSONObject();
        try { if (session.demo()) body.put("user_id", driverId); } catch (Exception ignored) { }
        boolean manual = AppRemoteConfig.bool(this, "driver", "manual_approval_required", false);
        status.setText(manual ? "جارٍ إرسال الحساب للمراجعة…" : "جارٍ تفعيل حساب السائق…");
        api.post("/api/v1/driver/submit", body, new ApiClient.Callback() {
            @Override public void ok(JSONObject response) {
                selected.clear();
                // If the response has no state, the expected one is assumed: pending under manual
                // approval, otherwise approved.
                String verification = response.optString("state", manual ? "pending" : "approved");
                state.setText("approved".equals(verification) ? "حسابك معتمد ✓" : "بياناتك تحت المراجعة");
                status.setText("approved".equals(verification) ? "تم تفعيل حساب السائق ✓" : "تم الإرسال بنجاح ✓");
                // On approval, DriverActivity opens after 450 ms so the success message can be
                // seen. The lambda returns early if this activity is already finishing or
                // destroyed. Any other state reloads the onboarding data instead.
                if ("approved".equals(verification)) status.postDelayed(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    Intent intent = new Intent(DriverSetupActivity.this, DriverActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }, 450L);
                else load();
            }
            @Override public void fail(String message, int code) { status.setText("تأكد إن صورتك وصورة البطاقة مرفوعين"); }
        });
    }

    /**
     * Both lists are built from the same LinkedHashMap, so their orders match for the restore loop
     * in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pending_capture_uri", pendingCaptureUri);
        outState.putString("pending_type", pendingType);
        outState.putStringArrayList("selected_types", new ArrayList<>(selected.keySet()));
        outState.putParcelableArrayList("selected_uris", new ArrayList<>(selected.values()));
    }

    /**
     * Any type other than profile_photo gets the ID card label.
     */
    private String label(String type) { return "profile_photo".equals(type) ? "صورتك" : "البطاقة"; }

    /**
     * The banner is released before super.onDestroy while the container view still exists.
     */
    @Override protected void onDestroy() { AdMobBannerHelper.destroy(this, R.id.setupAdBannerContainer); super.onDestroy(); }
}
