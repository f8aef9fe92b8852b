/*
 * Keeps a JSON runtime configuration from the app-config endpoint, cached both in memory and in
 * shared preferences, and offers typed lookups into its named sections. get loads the stored copy
 * once, while refresh and refreshIfStale replace it from the server and pass the result to a
 * Listener. applyViewOverrides uses the "ui" section to restyle a screen's views by resource id
 * name, fetching remote images on a two-thread pool with a small in-memory cache.
 * enforceAvailability reads the "general" section to show a blocking update or maintenance dialog.
 * All state is static and shared by every caller.
 */
package com.pribevex.tuktuk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cached client-side runtime config. */
public final class AppRemoteConfig {
    private static final String PREF = "tuktuk_remote_config";
    private static final String KEY_JSON = "json";
    /**
     * Parsed config shared by the whole process; it stays null until the first get or successful
     * refresh, and once set get never reads preferences again.
     */
    private static volatile JSONObject memory;
    private static volatile ApiClient apiClient;
    /**
     * Time of the last refresh start or finish; zero means no refresh has run in this process.
     */
    private static volatile long lastRefreshAt;
    /**
     * Set while a refresh request is outstanding so refreshIfStale does not start a second one.
     */
    private static volatile boolean refreshInFlight;
    private static final java.util.concurrent.ExecutorService imageExecutor = java.util.concurrent.Executors.newFixedThreadPool(2);
    /**
     * Decoded bitmaps keyed by their exact URL string, shared by every screen that uses image_url
     * overrides.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, Bitmap> imageCache = new java.util.concurrent.ConcurrentHashMap<>();

    private AppRemoteConfig() {}

    /**
     * Lazily creates one ApiClient under the class lock. It is given the application context so
     * the shared client does not keep an Activity alive.
     */
    private static ApiClient client(Context context) {
        if (apiClient != null) return apiClient;
        synchronized (AppRemoteConfig.class) {
            if (apiClient == null) apiClient = new ApiClient(context.getApplicationContext());
            return apiClient;
        }
    }

    /**
     * Double-checked load of the persisted JSON. A missing preference gives an empty string, and
     * that or unparsable text becomes an empty object. That object is then kept in memory, so a
     * corrupt value is not reparsed on later calls.
     */
    public static JSONObject get(Context context) {
        if (memory != null) return memory;
        synchronized (AppRemoteConfig.class) {
            if (memory != null) return memory;
            String raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_JSON, "");
            try {
                memory = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            } catch (Exception e) {
                memory = new JSONObject();
            }
            return memory;
        }
    }

    /**
     * Marks a refresh as started, then requests the config. On success the payload replaces both
     * the stored and the in-memory copy. On failure the listener still fires, with whatever config
     * get already holds, so callers always receive a usable object.
     */
    public static void refresh(Context context, Listener listener) {
        lastRefreshAt = System.currentTimeMillis();
        refreshInFlight = true;
        client(context).get("/api/v1/app-config", new ApiClient.Callback() {
            @Override public void ok(JSONObject payload) {
                try {
                    // The payload is serialised and parsed again so memory holds its own object.
                    // If that parse throws, the payload itself is kept instead.
                    String raw = payload.toString();
                    // apply() writes asynchronously, but memory is set on the next line, so later
                    // lookups see the new values at once.
                    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_JSON, raw).apply();
                    memory = new JSONObject(raw);
                } catch (Exception e) {
                    memory = payload;
                }
                lastRefreshAt = System.currentTimeMillis();
                refreshInFlight = false;
                if (listener != null) listener.updated(memory);
            }
            @Override public void fail(String message, int status) {
                lastRefreshAt = System.currentTimeMillis();
                refreshInFlight = false;
                if (listener != null) listener.updated(get(context));
            }
        });
    }

    /** Refreshes remote controls only when cache is older than maxAgeMs, then notifies the UI. */
    public static void refreshIfStale(Context context, long maxAgeMs, Listener listener) {
        long now = System.currentTimeMillis();
        // A request already running suppresses this call; its listener is not queued.
        if (refreshInFlight) return;
        // The age limit is at least five seconds. For example, maxAgeMs 1000 becomes 5000, so a
        // refresh finished three seconds ago is skipped. A zero lastRefreshAt always triggers a
        // fetch.
        if (lastRefreshAt <= 0 || now - lastRefreshAt >= Math.max(5_000L, maxAgeMs)) {
            refresh(context, listener);
        }
    }

    private static JSONObject section(Context context, String name) {
        return get(context).optJSONObject(name);
    }

    /**
     * Each typed getter returns fallback when the section is absent or not an object. It also does
     * so when the key is missing or cannot be coerced to the requested type.
     */
    public static boolean bool(Context context, String section, String key, boolean fallback) {
        JSONObject s = section(context, section);
        return s == null ? fallback : s.optBoolean(key, fallback);
    }

    public static int integer(Context context, String section, String key, int fallback) {
        JSONObject s = section(context, section);
        return s == null ? fallback : s.optInt(key, fallback);
    }

    public static long longValue(Context context, String section, String key, long fallback) {
        JSONObject s = section(context, section);
        return s == null ? fallback : s.optLong(key, fallback);
    }

    public static double decimal(Context context, String section, String key, double fallback) {
        JSONObject s = section(context, section);
        return s == null ? fallback : s.optDouble(key, fallback);
    }

    public static String text(Context context, String section, String key, String fallback) {
        JSONObject s = section(context, section);
        if (s == null) return fallback;
        String out = s.optString(key, fallback);
        // Blank or whitespace-only values count as missing, so "  " yields fallback.
        return out == null || out.trim().isEmpty() ? fallback : out;
    }

    /**
     * Keeps only strictly positive entries, in their original order. Non-numeric items read as -1
     * and are dropped, as are zero and negatives. For example, [3, 0, "x", 7] fills out with 3 and
     * 7, count is 2, and the compacted array {3, 7} is returned.
     */
    public static int[] intArray(Context context, String section, String key, int[] fallback) {
        JSONObject s = section(context, section);
        JSONArray array = s == null ? null : s.optJSONArray(key);
        if (array == null || array.length() == 0) return fallback;
        int[] out = new int[array.length()];
        int count = 0;
        for (int i = 0; i < array.length(); i++) {
            int value = array.optInt(i, -1);
            if (value > 0) out[count++] = value;
        }
        // An array with no positive entries, like a missing or empty one, returns the caller's
        // fallback array itself.
        if (count == 0) return fallback;
        if (count == out.length) return out;
        int[] compact = new int[count];
        System.arraycopy(out, 0, compact, 0, count);
        return compact;
    }

    /** Applies view overrides from the "ui" section of the remote config for the given screen. */
    public static void applyViewOverrides(Activity activity, String screenName) {
        // One catch wraps the whole loop, so an exception on any view stops the overrides for the
        // rest of the screen without reporting it.
        try {
            JSONObject ui = get(activity).optJSONObject("ui");
            JSONObject screen = ui == null ? null : ui.optJSONObject(screenName);
            if (screen == null) return;
            java.util.Iterator<String> keys = screen.keys();
            while (keys.hasNext()) {
                String idName = keys.next();
                JSONObject data = screen.optJSONObject(idName);
                if (data == null) continue;
                // Each key in the screen object is treated as a view id resource name. Keys with
                // no matching id, or with no such view in the current layout, are skipped.
                int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
                if (id == 0) continue;
                View v = activity.findViewById(id);
                if (v == null) continue;
                if (data.has("visible")) v.setVisibility(data.optBoolean("visible", true) ? View.VISIBLE : View.GONE);
                if (data.has("enabled")) v.setEnabled(data.optBoolean("enabled", true));
                // Alpha is clamped to 0..1, so 1.5 becomes fully opaque and -0.2 fully
                // transparent.
                if (data.has("alpha")) v.setAlpha((float) Math.max(0d, Math.min(1d, data.optDouble("alpha", 1))));
                if (data.has("background_color")) {
                    // The colour is applied as a background tint rather than a new background. A
                    // string Color.parseColor rejects is ignored.
                    try { v.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(data.optString("background_color")))); } catch (Exception ignored) {}
                }
                if (data.has("clickable")) v.setClickable(data.optBoolean("clickable", true));
                if (data.has("translation_x_dp")) v.setTranslationX(dp(activity, data.optDouble("translation_x_dp", 0)));
                if (data.has("translation_y_dp")) v.setTranslationY(dp(activity, data.optDouble("translation_y_dp", 0)));
                // Scale is clamped to 0.1..5 so a view cannot collapse to nothing or grow without
                // bound.
                if (data.has("scale_x")) v.setScaleX((float) Math.max(0.1d, Math.min(5d, data.optDouble("scale_x", 1))));
                if (data.has("scale_y")) v.setScaleY((float) Math.max(0.1d, Math.min(5d, data.optDouble("scale_y", 1))));
                ViewGroup.LayoutParams params = v.getLayoutParams();
                if (params != null) {
                    boolean layoutChanged = false;
                    // width_dp and height_dp pass through sizeDp. Here -1 means match parent, -2
                    // wrap content, and other negatives keep the current size.
                    if (data.has("width_dp")) { params.width = sizeDp(activity, data.optDouble("width_dp", -1), params.width); layoutChanged = true; }
                    if (data.has("height_dp")) { params.height = sizeDp(activity, data.optDouble("height_dp", -1), params.height); layoutChanged = true; }
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                        // Absent margin keys keep their current values, so setting only
                        // margin_top_dp leaves the other three margins unchanged.
                        int start = data.has("margin_start_dp") ? dp(activity, data.optDouble("margin_start_dp", 0)) : margins.getMarginStart();
                        int end = data.has("margin_end_dp") ? dp(activity, data.optDouble("margin_end_dp", 0)) : margins.getMarginEnd();
                        int top = data.has("margin_top_dp") ? dp(activity, data.optDouble("margin_top_dp", 0)) : margins.topMargin;
                        int bottom = data.has("margin_bottom_dp") ? dp(activity, data.optDouble("margin_bottom_dp", 0)) : margins.bottomMargin;
                        if (data.has("margin_start_dp") || data.has("margin_end_dp") || data.has("margin_top_dp") || data.has("margin_bottom_dp")) {
                            margins.setMarginStart(start); margins.setMarginEnd(end); margins.topMargin = top; margins.bottomMargin = bottom;
                            layoutChanged = true;
                        }
                    }
                    // Params are reassigned only when something changed, since setting them
                    // triggers a new layout pass.
                    if (layoutChanged) v.setLayoutParams(params);
                }
                if (data.has("padding_dp") || data.has("padding_start_dp") || data.has("padding_top_dp") || data.has("padding_end_dp") || data.has("padding_bottom_dp")) {
                    // padAll uses -1 as its marker for absent, so padding_dp also falls through to
                    // side values or current padding when it converts to a negative. With
                    // padding_dp 8 and padding_top_dp 4 at density 2, start, end and bottom become
                    // 16 px and top becomes 8 px.
                    int padAll = data.has("padding_dp") ? dp(activity, data.optDouble("padding_dp", 0)) : -1;
                    int start = data.has("padding_start_dp") ? dp(activity, data.optDouble("padding_start_dp", 0)) : padAll >= 0 ? padAll : v.getPaddingStart();
                    int top = data.has("padding_top_dp") ? dp(activity, data.optDouble("padding_top_dp", 0)) : padAll >= 0 ? padAll : v.getPaddingTop();
                    int end = data.has("padding_end_dp") ? dp(activity, data.optDouble("padding_end_dp", 0)) : padAll >= 0 ? padAll : v.getPaddingEnd();
                    int bottom = data.has("padding_bottom_dp") ? dp(activity, data.optDouble("padding_bottom_dp", 0)) : padAll >= 0 ? padAll : v.getPaddingBottom();
                    v.setPaddingRelative(start, top, end, bottom);
                }
                if (data.has("content_description")) v.setContentDescription(data.optString("content_description", ""));
                if (v instanceof com.google.android.material.button.MaterialButton && data.has("icon_tint")) {
                    try { ((com.google.android.material.button.MaterialButton) v).setIconTint(ColorStateList.valueOf(Color.parseColor(data.optString("icon_tint")))); } catch (Exception ignored) {}
                }
                if (v instanceof android.widget.ImageView && data.has("image_url")) {
                    String imageUrl = data.optString("image_url", "").trim();
                    if (imageUrl.startsWith("https://")) loadRemoteImage(activity, (android.widget.ImageView) v, imageUrl);
                }
                if (v instanceof TextView) {
                    TextView t = (TextView) v;
                    if (data.has("text")) t.setText(data.optString("text", ""));
                    if (data.has("hint")) t.setHint(data.optString("hint", ""));
                    // Sizes are accepted only in (0, 80]. The single-argument setTextSize reads
                    // them as sp.
                    if (data.has("text_size_sp")) { double size = data.optDouble("text_size_sp", t.getTextSize()); if (size > 0 && size <= 80) t.setTextSize((float) size); }
                    if (data.has("text_color")) { try { t.setTextColor(Color.parseColor(data.optString("text_color"))); } catch (Exception ignored) {} }
                    // Bold toggles the style while keeping the view's current typeface family.
                    if (data.has("bold")) t.setTypeface(t.getTypeface(), data.optBoolean("bold", false) ? Typeface.BOLD : Typeface.NORMAL);
                    // max_lines is clamped to 1..20.
                    if (data.has("max_lines")) t.setMaxLines(Math.max(1, Math.min(20, data.optInt("max_lines", 1))));
                }
            }
        } catch (Exception ignored) {}
    }


    /**
     * A cached, unrecycled bitmap is set at once on the calling thread. Otherwise the download
     * runs on the image pool, and the result is posted back to the UI thread.
     */
    private static void loadRemoteImage(Activity activity, android.widget.ImageView view, String url) {
        Bitmap cached = imageCache.get(url);
        if (cached != null && !cached.isRecycled()) { view.setImageBitmap(cached); return; }
        imageExecutor.execute(() -> {
            HttpsURLConnection c = null;
            try {
                java.net.URL u = new java.net.URL(url);
                c = (HttpsURLConnection) u.openConnection();
                c.setConnectTimeout(7000);
                c.setReadTimeout(10000);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", "TukTukRemoteConfig/1");
                int status = c.getResponseCode();
                // Responses outside 2xx are dropped silently, leaving the view's existing image.
                if (status < 200 || status >= 300) return;
                long len = c.getContentLength();
                // Declared bodies larger than 6 MiB are refused. An unknown length of -1 passes
                // this check.
                if (len > 6L * 1024L * 1024L) return;
                Bitmap bmp = android.graphics.BitmapFactory.decodeStream(c.getInputStream());
                if (bmp == null) return;
                // On reaching 16 entries the whole cache is emptied before the new bitmap is
                // added, rather than evicting one entry.
                if (imageCache.size() >= 16) imageCache.clear();
                imageCache.put(url, bmp);
                // The bitmap is not applied if the activity has begun finishing or been destroyed
                // while the download ran.
                activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) view.setImageBitmap(bmp); });
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); }
        });
    }

    private static int dp(Context context, double value) {
        // Rounds dp times display density to whole pixels. For example, 10.3 dp at density 2.625
        // is 27.04, which gives 27 px.
        return (int) Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Maps the layout sentinels -1 and -2 to MATCH_PARENT and WRAP_CONTENT. Any other negative
     * keeps current, and non-negative values convert from dp.
     */
    private static int sizeDp(Context context, double value, int current) {
        if (value == -1) return ViewGroup.LayoutParams.MATCH_PARENT;
        if (value == -2) return ViewGroup.LayoutParams.WRAP_CONTENT;
        if (value < 0) return current;
        return dp(context, value);
    }

    /** Enforces maintenance and optional forced-update messages from remote config. */
    public static void enforceAvailability(Activity activity) {
        // A forced update needs both the force_update flag and a version code below
        // min_supported_version_code. When both hold, it takes priority, and the maintenance check
        // is never reached.
        boolean enabled = bool(activity, "general", "app_enabled", true);
        boolean maintenance = bool(activity, "general", "maintenance_mode", false);
        int minVersion = integer(activity, "general", "min_supported_version_code", 1);
        boolean forceUpdate = bool(activity, "general", "force_update", false) && BuildConfig.VERSION_CODE < minVersion;
        if (forceUpdate) {
            String message = text(activity, "general", "force_update_message", "يوجد إصدار جديد من تطبيق توك توك.");
            String url = text(activity, "general", "play_store_url", "");
            // The dialog cannot be cancelled. Its button opens play_store_url only when one is
            // configured, and any launch failure is ignored.
            new AlertDialog.Builder(activity).setTitle("تحديث مطلوب").setMessage(message).setCancelable(false)
                .setPositiveButton("تحديث", (d, w) -> { if (!url.isEmpty()) { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {} } }).show();
            return;
        }
        if (!enabled || maintenance) {
            String title = text(activity, "general", "maintenance_title", "تحديث مؤقت");
            String message = text(activity, "general", "maintenance_message", "الخدمة تحت الصيانة دقائق بسيطة. حاول مرة تانية.");
            // The retry button refreshes the config and then runs enforceAvailability again with
            // the result. The dialog therefore reappears while the app stays disabled or in
            // maintenance, even when the refresh fails.
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("إعادة المحاولة", (d, w) -> refresh(activity, c -> enforceAvailability(activity))).show();
        }
    }

    /**
     * Receives the config after refresh finishes, either the new payload or the cached copy when
     * the request failed.
     */
    public interface Listener { void updated(JSONObject payload); }
}
