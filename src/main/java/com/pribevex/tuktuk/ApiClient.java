package com.pribevex.tuktuk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The app's HTTP client for its backend. Requests run on OkHttp's threads and every callback comes
 * back on the main thread, since callers touch views. The session token, when there is one, goes
 * as a bearer token. Any answer outside 2xx, and any network error, reaches Callback.fail with the
 * server's error code (the "error" field of its JSON body) and the HTTP status (0 without one).
 * A client made by a screen drops the answers that land once that screen is finishing or destroyed.
 */
public final class ApiClient {
    public interface Callback { void ok(JSONObject body); void fail(String code, int httpStatus); }
    public interface BitmapCallback { void ok(Bitmap bitmap); void fail(); }

    private static final String BASE_URL = "https://rides.example";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final SessionManager session;
    private final Activity screen;

    public ApiClient(Context context) {
        this.session = new SessionManager(context);
        this.screen = context instanceof Activity ? (Activity) context : null;
    }

    /** Prefixed to relative links, so it has no trailing slash. */
    public String baseUrl() { return BASE_URL; }

    public void get(String path, Callback callback) { send(request(BASE_URL + path).get(), callback); }
    public void post(String path, JSONObject body, Callback callback) { send(request(BASE_URL + path).post(json(body)), callback); }
    public void patch(String path, JSONObject body, Callback callback) { send(request(BASE_URL + path).patch(json(body)), callback); }
    /** A full URL outside the backend, such as the router. */
    public void getAbsolute(String url, Callback callback) { send(new Request.Builder().url(url).get(), callback); }

    public void getBitmap(String path, BitmapCallback callback) {
        HTTP.newCall(request(BASE_URL + path).get().build()).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) { answer(callback::fail); }
            @Override public void onResponse(Call call, Response response) {
                Bitmap bitmap = null;
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        byte[] bytes = r.body().bytes();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                } catch (Exception ignored) { }
                Bitmap result = bitmap;
                answer(() -> { if (result != null) callback.ok(result); else callback.fail(); });
            }
        });
    }

    /** Posts the JPEG at the Uri as the multipart "file" part, with document_type and user_id fields. */
    public void uploadDocument(Context context, String path, Uri uri, String documentType, String userId, Callback callback) {
        byte[] bytes;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("no stream");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            bytes = out.toByteArray();
        } catch (Exception e) {
            answer(() -> callback.fail("file_unreadable", 0));
            return;
        }
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("document_type", documentType)
                .addFormDataPart("user_id", userId == null ? "" : userId)
                .addFormDataPart("file", documentType + ".jpg", RequestBody.create(MediaType.parse("image/jpeg"), bytes))
                .build();
        send(request(BASE_URL + path).post(body), callback);
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url).header("Accept", "application/json");
        String token = session.token();
        if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        return builder;
    }

    private static RequestBody json(JSONObject body) {
        return RequestBody.create(JSON, (body == null ? new JSONObject() : body).toString());
    }

    /** Hands an answer to the main thread, unless the screen that asked has gone meanwhile. */
    private void answer(Runnable delivery) {
        MAIN.post(() -> {
            if (screen != null && (screen.isFinishing() || screen.isDestroyed())) return;
            delivery.run();
        });
    }

    private void send(Request.Builder request, Callback callback) {
        HTTP.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) { answer(() -> callback.fail("network_error", 0)); }
            @Override public void onResponse(Call call, Response response) {
                int status = response.code();
                JSONObject parsed = null;
                try (Response r = response) {
                    String text = r.body() == null ? "" : r.body().string();
                    parsed = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (Exception ignored) { }
                JSONObject body = parsed;
                if (status >= 200 && status < 300 && body != null) answer(() -> callback.ok(body));
                else {
                    String code = body == null ? "" : body.optString("error", "");
                    String result = code.isEmpty() ? (status >= 200 && status < 300 ? "invalid_response" : "http_" + status) : code;
                    answer(() -> callback.fail(result, status));
                }
            }
        });
    }
}
