/*
 * Robolectric tests that drive the login, driver-setup and account screens, the push service and
 * the remote config the way a user would, against the in-process backend reached through Backend.
 * Each test first calls Backend.reset, then either signs in through the server and writes the
 * session with SessionManager, or lets a screen do it. It then opens activities with open(), acts
 * on them with the click, type and answer helpers, and checks the views, toasts and started
 * intents. Where the work is asynchronous it waits with Backend.await, and it confirms server-side
 * effects with Backend.call or StubServer state. Backend.settings() is edited in place between
 * screens, and a screen opened after an edit is expected to see the new server answer.
 */
package com.pribevex.tuktuk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.pribevex.tuktuk.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, driver verification, the account screen, push and remote config, each used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * SessionManager and AppRemoteConfig are built on this application, so whatever a screen
     * stores in the session can be read back here through a new SessionManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The cast requires the id to name a TextView (an EditText or Button also qualifies); any
     * other view type throws ClassCastException.
     */
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * performClick runs the view's click listener at once on the test thread, so any synchronous
     * validation has finished when this returns.
     */
    private static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /**
     * setText replaces the field's whole content in one step, and any TextWatcher attached to the
     * field still runs.
     */
    private static void type(Activity a, int id, String value) { ((EditText) a.findViewById(id)).setText(value); }

    /** Presses a login button and reads the status line. */
    private static String tap(Activity login, int button) {
        // The status line is read right after the click, so this only sees messages set
        // synchronously, such as validation failures; replies from the server need awaitText.
        click(login, button);
        return text(login, R.id.loginStatus);
    }

    private static void awaitText(Activity a, int id, String value) {
        // The expected value doubles as the description passed to Backend.await.
        Backend.await(() -> value.equals(text(a, id)), value);
    }

    private static void awaitToast(String value) {
        // Only the most recent toast is compared, so a message repeated from an earlier toast
        // would match at once.
        Backend.await(() -> value.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), value);
    }

    /** What the activity started next: a screen of the app (by class) or, with null, any intent. */
    private static Intent opened(Activity a, Class<?> screen) {
        // Each call removes one intent from the activity's queue of started activities, so
        // opened() calls must follow the order in which the screen started them.
        Intent next = shadowOf(a).getNextStartedActivity();
        // A plain null check here would let a missing start surface later as a
        // NullPointerException; the assertion fails with a clear message instead.
        assertNotNull("nothing started", next);
        if (screen != null) assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() carries the activity through create, start and resume and makes it visible; a
        // null intent leaves Robolectric to build a default one for the class.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Signs a driver up through the server and keeps the session as LoginActivity does; returns the user id. */
    private String signInDriver(String phone) throws Exception {
        // This registers with a fixed password and account_kind driver; the JSON reply carries
        // both the token and the new user object.
        JSONObject auth = Backend.call("POST", "/api/auth/register-password", new JSONObject().put("full_name", "سائق التجربة")
                .put("phone_e164", phone).put("password", "password1").put("account_kind", "driver"), null);
        SessionManager session = new SessionManager(app);
        // Storing the token and user here makes any screen opened afterwards see a signed-in
        // driver without going through LoginActivity.
        session.setToken(auth.getString("token"));
        session.setUser(auth.getJSONObject("user").getString("id"), "سائق التجربة", "driver");
        return auth.getJSONObject("user").getString("id");
    }

    @Test public void loginSignsUpSignsInAndVerifiesBySms() throws Exception {
        Backend.reset(false, true, false);
        LoginActivity login = open(LoginActivity.class, null);
        // The test waits until the fetched remote config holds a support entry, so the steps that
        // follow run after the config has loaded.
        Backend.await(() -> AppRemoteConfig.get(app).has("support"), "app config");
        click(login, R.id.termsLink);
        // Passing null accepts any intent, here a view intent whose data is the terms URL.
        assertEquals("https://rides.example/terms.html", opened(login, null).getDataString());
        click(login, R.id.privacyLink);
        assertEquals("https://rides.example/privacy.html", opened(login, null).getDataString());

        // A one-letter name fails validation even though the phone and the eight-character
        // password are valid.
        type(login, R.id.nameInput, "م");
        type(login, R.id.phoneInput, "+201011112222");
        type(login, R.id.passwordInput, "password1");
        assertEquals("اكتب الاسم ورقم هاتف صحيح وكلمة مرور 8 أحرف على الأقل.", tap(login, R.id.registerPasswordBtn));
        type(login, R.id.nameInput, "منى");
        // Once the name is valid, the next refusal concerns the unchecked terms box, so the fields
        // are checked before the terms.
        assertEquals("وافق على شروط الاستخدام وسياسة الخصوصية لإنشاء الحساب.", tap(login, R.id.registerPasswordBtn));
        click(login, R.id.termsCheck);
        click(login, R.id.registerPasswordBtn);
        // Sign-up goes through the server asynchronously; the login screen finishes only after it
        // succeeds and has started MainActivity.
        Backend.await(login::isFinishing, "sign-up");
        Intent main = opened(login, MainActivity.class);
        // Masking with the two flags compares only NEW_TASK and CLEAR_TASK, so other flags on the
        // intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        SessionManager session = new SessionManager(app);
        JSONObject account = Backend.call("GET", "/api/v1/account?role=rider", null, session.userId()).getJSONObject("user");
        assertEquals("منى", account.getString("full_name"));
        // No driver radio was clicked, so the new account is kept as a rider.
        assertEquals("rider", session.accountKind());
        assertFalse(session.token().isEmpty());

        // A second login screen with the same phone: registering again is refused, a wrong
        // password is refused, and the right password then signs in.
        LoginActivity again = open(LoginActivity.class, null);
        type(again, R.id.nameInput, "منى");
        type(again, R.id.phoneInput, "+201011112222");
        type(again, R.id.passwordInput, "password2");
        click(again, R.id.termsCheck);
        click(again, R.id.registerPasswordBtn);
        awaitText(again, R.id.loginStatus, "الرقم مسجل بالفعل. استخدم تسجيل الدخول.");
        click(again, R.id.loginPasswordBtn);
        awaitText(again, R.id.loginStatus, "رقم الهاتف أو كلمة المرور غير صحيحة.");
        type(again, R.id.passwordInput, "password1");
        click(again, R.id.loginPasswordBtn);
        Backend.await(again::isFinishing, "sign-in");
        opened(again, MainActivity.class);

        LoginActivity sms = open(LoginActivity.class, null);
        type(sms, R.id.phoneInput, "01099998888");
        // A local-format number is refused before any request; the code-sending button needs a
        // number beginning with +.
        assertEquals("اكتب رقم الهاتف بالصيغة الدولية مثل +2010...", tap(sms, R.id.sendOtpBtn));
        type(sms, R.id.phoneInput, "+201099998888");
        click(sms, R.id.sendOtpBtn);
        // The OTP box turns visible once the server has answered that a code was sent.
        Backend.await(() -> sms.findViewById(R.id.otpBox).getVisibility() == View.VISIBLE, "code sent");
        // Against this backend the screen fills in the code itself and shows it on the status line
        // as a development code, so the test can read it from the field.
        String code = text(sms, R.id.codeInput);
        assertEquals(6, code.length());
        assertEquals("كود التطوير: " + code, text(sms, R.id.loginStatus));
        assertEquals("اكتب الاسم ورقم الهاتف وكود التحقق.", tap(sms, R.id.verifyBtn));
        type(sms, R.id.nameInput, "كريم");
        assertEquals("وافق على شروط الاستخدام وسياسة الخصوصية.", tap(sms, R.id.verifyBtn));
        click(sms, R.id.termsCheck);
        // Choosing driver makes verification open DriverActivity and store the account kind as
        // driver.
        click(sms, R.id.driverRadio);
        click(sms, R.id.verifyBtn);
        Backend.await(sms::isFinishing, "code verified");
        opened(sms, DriverActivity.class);
        assertEquals("driver", session.accountKind());
        assertEquals("+201099998888", Backend.call("GET", "/api/v1/account?role=driver", null, session.userId()).getJSONObject("user").getString("phone_e164"));

        // Backend.settings() is live server state; turning features.smsOtp off makes the next
        // login screen hide the SMS button once its config has loaded.
        Backend.settings().getJSONObject("features").put("smsOtp", false);
        LoginActivity noSms = open(LoginActivity.class, null);
        Backend.await(() -> noSms.findViewById(R.id.sendOtpBtn).getVisibility() == View.GONE, "SMS button hidden");
    }

    /** Takes a photo as the camera app would: writes a JPEG to the capture's output Uri and answers RESULT_OK. */
    private static void photo(Activity setup, int button) throws Exception {
        // The click must start an image capture for a result; the capture's output Uri is where
        // the screen later reads the photo.
        click(setup, button);
        ShadowActivity.IntentForResult capture = shadowOf(setup).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity, and removing it here keeps
        // later opened() and assertNull checks from seeing it.
        shadowOf(setup).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri comes from the app's FileProvider and lies under its driver_camera path.
        assertEquals(setup.getPackageName() + ".fileprovider", out.getAuthority());
        assertTrue(out.getPath(), out.getPath().startsWith("/driver_camera/"));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Robolectric runs on the host JVM, so java.awt ImageIO can encode a real 8x8 JPEG to
        // stand in for the camera's picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        try (OutputStream file = setup.getContentResolver().openOutputStream(out)) { file.write(jpeg.toByteArray()); }
        // The result carries no data intent, so the screen must take the photo from the file at
        // EXTRA_OUTPUT.
        shadowOf(setup).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /**
     * Native graphics give real Bitmap pixels, which the thumbnail result and the photo upload
     * rely on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void driverVerificationUploadsBothPhotosAndSubmits() throws Exception {
        Backend.reset(false, false, true);
        String id = signInDriver("+201000000002");
        // FileProvider keeps each authority's roots in a static map, which would still hold an earlier test's cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it has to be made accessible before the shared map can be
        // cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Registering a camera activity with an IMAGE_CAPTURE filter lets the implicit capture
        // intent resolve. CATEGORY_DEFAULT is needed because implicit starts only match filters
        // that declare it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);

        // The controller is kept so the same screen can be recreated later in the test.
        ActivityController<DriverSetupActivity> screen = Robolectric.buildActivity(DriverSetupActivity.class).setup();
        DriverSetupActivity setup = screen.get();
        // The phone and the button label arrive from the server, so the test waits for them before
        // acting.
        awaitText(setup, R.id.setupPhone, "+201000000002");
        awaitText(setup, R.id.submitVerification, "إرسال للمراجعة");
        click(setup, R.id.submitVerification);
        // Submitting with no photos is refused, and the profile photo is asked for first.
        assertEquals("صوّر نفسك الأول", text(setup, R.id.setupStatus));
        photo(setup, R.id.docProfile);
        assertEquals("✓ صورتك جاهزة — اضغط لإعادة التصوير", text(setup, R.id.docProfile));
        click(setup, R.id.submitVerification);
        // With the profile photo taken, the next submit is refused for want of the ID photo.
        assertEquals("صوّر البطاقة الأول", text(setup, R.id.setupStatus));
        // The screen is recreated while the camera app is in front, and the camera answers with only a thumbnail.
        click(setup, R.id.docId);
        // Both queued starts for the ID capture are removed before recreating, as in photo().
        ShadowActivity.IntentForResult idPhoto = shadowOf(setup).getNextStartedActivityForResult();
        shadowOf(setup).getNextStartedActivity();
        // The result is delivered to the new instance, so a pending capture and an earlier photo
        // must survive recreation; the check on docProfile confirms the second.
        DriverSetupActivity recreated = screen.recreate().get();
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(recreated).receiveResult(idPhoto.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertEquals("تمام، تقدر تبعت للمراجعة", text(recreated, R.id.setupStatus));
        assertEquals("✓ صورتك جاهزة — اضغط لإعادة التصوير", text(recreated, R.id.docProfile));
        click(recreated, R.id.submitVerification);
        // The upload runs asynchronously; the success status and the uploaded label on docId mark
        // its end.
        awaitText(recreated, R.id.setupStatus, "تم الإرسال بنجاح ✓");
        awaitText(recreated, R.id.docId, "✓ البطاقة مرفوعة — اضغط لإعادة التصوير");
        assertEquals("بياناتك تحت المراجعة", text(recreated, R.id.verificationState));
        // While manual approval is required, submitting starts no other screen.
        assertNull(shadowOf(recreated).getNextStartedActivity());
        // The server side holds the state pending, two documents, and a profile photo stored as
        // image/jpeg.
        JSONObject onboarding = Backend.call("GET", "/api/v1/driver/onboarding", null, id);
        assertEquals("pending", onboarding.getJSONObject("profile").getString("verification_state"));
        assertEquals(2, onboarding.getJSONArray("documents").length());
        assertEquals("image/jpeg", Backend.call("GET", "/api/v1/drivers/" + id + "/profile-photo", null, id).getString("content_type"));

        // With manual approval switched off, a freshly opened setup screen offers activation in
        // place of review.
        Backend.settings().getJSONObject("app_config").getJSONObject("driver").put("manual_approval_required", false);
        DriverSetupActivity again = open(DriverSetupActivity.class, null);
        awaitText(again, R.id.verificationState, "بياناتك تحت المراجعة");
        // The photo label now reads uploaded, taken from the server, not the local ready label.
        assertEquals("✓ صورتك مرفوعة — اضغط لإعادة التصوير", text(again, R.id.docProfile));
        awaitText(again, R.id.submitVerification, "تفعيل حساب السائق");
        click(again, R.id.submitVerification);
        awaitText(again, R.id.setupStatus, "تم تفعيل حساب السائق ✓");
        assertEquals("حسابك معتمد ✓", text(again, R.id.verificationState));
        // Advancing the main looper clock 450 ms lets a start that was posted with a delay run
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        opened(again, DriverActivity.class);
        assertTrue(again.isFinishing());
    }

    /** Fills the dialog's fields in order and presses its positive button. */
    private static void answer(String... values) {
        // This acts on the most recent dialog, which the click just before must have opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        // Fields are filled in view-tree order; passing more values than the dialog has fields
        // throws IndexOutOfBoundsException, and passing none only presses the button.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The walk is depth-first in child order. An EditText is not a ViewGroup, so the two checks
     * never both apply to one view.
     */
    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private AccountActivity account(String role) {
        // The role extra chooses which account the screen loads.
        AccountActivity screen = open(AccountActivity.class, new Intent(app, AccountActivity.class).putExtra("role", role));
        // The phone field stays empty until the account has loaded from the server.
        Backend.await(() -> !text(screen, R.id.accountPhone).isEmpty(), "the account");
        return screen;
    }

    @Test public void accountShowsRiderAndDriverAndRunsItsActions() throws Exception {
        // This reset enables demo mode, under which the demo bootstrap below returns a rider id
        // and a driver id.
        Backend.reset(true, false, false);
        // The support phone is changed before the config refresh, so the dial intent later carries
        // this number.
        Backend.settings().getJSONObject("app_config").getJSONObject("support").put("phone", "+20233334444");
        JSONObject ids = Backend.call("POST", "/api/v1/demo/bootstrap", new JSONObject(), null);
        String rider = ids.getString("riderId"), driver = ids.getString("driverId");
        Backend.call("PATCH", "/api/v1/drivers/" + driver + "/online", new JSONObject().put("online", true), driver);
        // A wallet trip with a rider offer of 40 EGP, from the pickup to the dropoff shown later
        // in the trip row.
        String trip = Backend.call("POST", "/api/v1/trips", new JSONObject().put("rider_user_id", rider).put("rider_offer_egp", 40).put("payment_method", "wallet")
                .put("pickup", new JSONObject().put("lat", 30.0444).put("lng", 31.2357).put("address", "ميدان التحرير"))
                .put("dropoff", new JSONObject().put("lat", 29.96).put("lng", 31.25).put("address", "المعادي")), rider).getString("id");
        Backend.call("POST", "/api/v1/trips/" + trip + "/driver-accept", new JSONObject().put("driver_user_id", driver), driver);
        // Each status is sent in turn, leaving the trip completed with the driver.
        for (String state : new String[] {"driver_arriving", "driver_arrived", "in_progress", "completed"}) {
            Backend.call("POST", "/api/v1/trips/" + trip + "/status", new JSONObject().put("driver_user_id", driver).put("state", state), driver);
        }
        SessionManager session = new SessionManager(app);
        // Demo mode with both ids makes the account screen load these demo users.
        session.setDemo(true);
        session.setDemoIds(rider, driver);
        AppRemoteConfig.refresh(app, null);
        Backend.await(() -> AppRemoteConfig.get(app).has("support"), "app config");
        // The rider's phone is taken from the trip so the account screen can be compared with it.
        String riderPhone = Backend.call("GET", "/api/v1/trips/" + trip, null, null).getJSONObject("trip").getString("rider_phone");

        AccountActivity screen = account("rider");
        assertEquals("راكب تجريبي", text(screen, R.id.accountName));
        assertEquals(riderPhone, text(screen, R.id.accountPhone));
        assertEquals("حساب راكب", text(screen, R.id.accountType));
        assertEquals("رصيد المحفظة", text(screen, R.id.accountMoneyLabel));
        // 150.00 welcome credit minus the 40.00 trip payment gives 110.00; the ledger at the check
        // below lists the same two entries, newest first.
        assertEquals("110.00 جنيه", text(screen, R.id.accountMoney));
        assertEquals("عدد الرحلات: 1", text(screen, R.id.accountTrips));
        TextView row = (TextView) ((ViewGroup) screen.findViewById(R.id.accountTripsList)).getChildAt(0);
        // The trip row is pickup ← dropoff on its first line, then fare and state on the second.
        assertEquals("ميدان التحرير ← المعادي\n40 جنيه · مكتملة", row.getText().toString());
        assertEquals("-40.00 جنيه · دفع رحلة · رحلة " + trip + "\n+150.00 جنيه · رصيد مضاف · رصيد ترحيبي", text(screen, R.id.accountWalletLedger));
        // Notifications are listed newest first; startsWith is used because more entries follow
        // these two.
        assertTrue(text(screen, R.id.accountNotifications), text(screen, R.id.accountNotifications).startsWith("● وصلت بالسلامة\nالمعادي\n\n● بدأت الرحلة"));
        assertEquals("5 إشعار جديد", text(screen, R.id.accountUnread));

        click(screen, R.id.walletTopupBtn);
        // Answering the top-up dialog with 50 only produces the toast saying that electronic
        // payment is off.
        answer("50");
        awaitToast("الدفع الإلكتروني غير مفعل حاليًا");
        click(screen, R.id.emergencyContactsBtn);
        // A contact phone in local form is refused with a toast; the international form at the
        // next answer is saved.
        answer("أم منى", "0100");
        awaitToast("اكتب الاسم ورقم الهاتف بالصيغة الدولية");
        click(screen, R.id.emergencyContactsBtn);
        answer("أم منى", "+201222333444");
        awaitToast("تم حفظ جهة الطوارئ ✓");
        click(screen, R.id.setPasswordBtn);
        answer("newpass123");
        awaitToast("تم حفظ كلمة المرور ✓");
        // Logging in through the server with the new password proves that the screen stored it for
        // this rider.
        JSONObject login = Backend.call("POST", "/api/auth/login-password", new JSONObject().put("phone_e164", riderPhone).put("password", "newpass123"), null);
        assertEquals(rider, login.getJSONObject("user").getString("id"));
        click(screen, R.id.supportBtn);
        Intent dial = opened(screen, null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent's tel: Uri carries the support phone that was set in the config.
        assertEquals("+20233334444", dial.getData().getSchemeSpecificPart());
        click(screen, R.id.termsBtn);
        assertEquals("https://rides.example/terms.html", opened(screen, null).getDataString());
        click(screen, R.id.privacyBtn);
        assertEquals("https://rides.example/privacy.html", opened(screen, null).getDataString());
        // Tapping a completed rider trip opens MainActivity with the trip as JSON for rebooking
        // and finishes the account screen.
        row.performClick();
        assertEquals(trip, new JSONObject(opened(screen, MainActivity.class).getStringExtra("rebook_trip_json")).getString("id"));
        assertTrue(screen.isFinishing());

        AccountActivity driverScreen = account("driver");
        assertEquals("سائق تجريبي", text(driverScreen, R.id.accountName));
        assertEquals("حساب سائق", text(driverScreen, R.id.accountType));
        assertEquals("أرباحك", text(driverScreen, R.id.accountMoneyLabel));
        // Driver earnings of 40.00 equal the single trip credit shown in the ledger.
        assertEquals("40.00 جنيه", text(driverScreen, R.id.accountMoney));
        assertEquals("+40.00 جنيه · ربح رحلة · رحلة " + trip, text(driverScreen, R.id.accountWalletLedger));
        assertEquals("● رحلة جديدة ليك\nالراكب راكب تجريبي في انتظارك", text(driverScreen, R.id.accountNotifications));
        assertEquals("1 إشعار جديد", text(driverScreen, R.id.accountUnread));
        ((ViewGroup) driverScreen.findViewById(R.id.accountTripsList)).getChildAt(0).performClick();
        // Tapping a driver's trip row starts nothing.
        assertNull(shadowOf(driverScreen).getNextStartedActivity());
        assertEquals("التبديل لوضع الراكب", text(driverScreen, R.id.switchModeBtn));

        AccountActivity out = account("driver");
        // Logging out clears demo mode and the stored driver id, and it opens login with the
        // task-clearing flags.
        click(out, R.id.logoutBtn);
        Intent loginScreen = opened(out, LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, loginScreen.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(session.demo());
        assertTrue(session.driverId().isEmpty());

        // Demo mode and the ids are set again because the logout cleared them.
        session.setDemo(true);
        session.setDemoIds(rider, driver);
        AccountActivity gone = account("rider");
        click(gone, R.id.deleteAccountBtn);
        // The confirmation dialog has no fields, so answer() only presses its positive button.
        answer();
        Backend.await(gone::isFinishing, "account deleted");
        opened(gone, LoginActivity.class);
        // Afterwards the server no longer knows the rider, and the session's rider id is cleared.
        assertEquals("user_not_found", Backend.call("GET", "/api/v1/account?role=rider&user_id=" + rider, null, null).getString("error"));
        assertTrue(session.riderId().isEmpty());
    }

    @Test public void pushPostsNotificationsThatOpenTheirScreenAndRegistersTheToken() throws Exception {
        Backend.reset(false, false, false);
        String id = signInDriver("+201000000003");
        // Building the service through create() runs its onCreate before messages are handed to
        // it.
        ToDriveMessagingService service = Robolectric.buildService(ToDriveMessagingService.class).create().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The gcm.notification keys form the message's notification part; the other entries become
        // its data.
        Bundle push = new Bundle();
        push.putString("gcm.notification.title", "طلب جديد قريب منك");
        push.putString("gcm.notification.body", "على بعد 300 متر");
        for (String[] kv : new String[][] {{"trip_id", "t42"}, {"type", "new_trip"}, {"distance_m", "300"}, {"fare_egp", "45"}, {"smart_wakeup", "true"}}) {
            push.putString(kv[0], kv[1]);
        }
        service.onMessageReceived(new RemoteMessage(push));
        // Posting the first message creates the tuktuk_alerts channel, and the notification is
        // posted on it.
        assertNotNull(notifications.getNotificationChannel("tuktuk_alerts"));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("tuktuk_alerts", posted.getChannelId());
        assertEquals("طلب جديد قريب منك", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("على بعد 300 متر", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(DriverActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("OPEN_TUKTUK", open.getAction());
        // Each data entry is copied to the content intent as a string extra, with type renamed to
        // notification_type.
        for (String[] kv : new String[][] {{"trip_id", "t42"}, {"notification_type", "new_trip"}, {"distance_m", "300"}, {"fare_egp", "45"}, {"smart_wakeup", "true"}}) {
            assertEquals(kv[0], kv[1], open.getStringExtra(kv[0]));
        }

        Bundle nearby = new Bundle();
        nearby.putString("gcm.notification.title", "سائق قريب منك");
        nearby.putString("type", "driver_available_nearby");
        service.onMessageReceived(new RemoteMessage(nearby));
        Notification rider = null;
        // The notification is found by its title rather than by its position in the list.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("سائق قريب منك".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) rider = n;
        }
        assertNotNull(rider);
        Intent main = shadowOf(rider.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("driver_available_nearby", main.getStringExtra("notification_type"));
        // This message has no trip_id, so the MainActivity intent carries none.
        assertFalse(main.hasExtra("trip_id"));

        service.onNewToken("fcm-token-0123456789abcdef");
        // onNewToken registers the device with the server asynchronously; the checked exception is
        // rethrown as AssertionError so the lambda can be passed to Backend.await.
        Backend.await(() -> {
            try { return StubServer.state().devices(id).length() == 1; } catch (Exception e) { throw new AssertionError(e); }
        }, "push device");
        JSONObject device = StubServer.state().devices(id).getJSONObject(0);
        assertEquals("fcm-token-0123456789abcdef", device.getString("token"));
        assertEquals("android", device.getString("platform"));
        // The device is registered with platform android and the app version.
        assertEquals("1.27.0", device.getString("app_version"));
    }

    @Test public void remoteConfigStylesViewsKeepsItsCacheAndGuardsAvailability() throws Exception {
        Backend.reset(false, false, false);
        JSONObject config = Backend.settings().getJSONObject("app_config");
        // Keys under ui.login name the screen's views; noSuchView matches none, and the screen
        // still loads and styles the views it does have.
        config.getJSONObject("ui").put("login", new JSONObject()
                .put("loginPasswordBtn", new JSONObject().put("text", "ادخل").put("text_color", "#FF0000").put("background_color", "#00FF00")
                        .put("text_size_sp", 22).put("width_dp", 200))
                .put("registerPasswordBtn", new JSONObject().put("visible", false))
                .put("noSuchView", new JSONObject().put("text", "x")));
        LoginActivity login = open(LoginActivity.class, null);
        awaitText(login, R.id.loginPasswordBtn, "ادخل");
        Button button = login.findViewById(R.id.loginPasswordBtn);
        // Sizes are scaled by the display density: at density 2, text_size_sp 22 gives a 44 px
        // text size and width_dp 200 gives 400 px.
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(Color.RED, button.getCurrentTextColor());
        assertEquals(Color.GREEN, button.getBackgroundTintList().getDefaultColor());
        assertEquals(22 * density, button.getTextSize(), 0.01);
        assertEquals(Math.round(200 * density), button.getLayoutParams().width);
        assertEquals(View.GONE, login.findViewById(R.id.registerPasswordBtn).getVisibility());

        Backend.reset(false, false, false);
        // With app_config removed from the server, a new screen still shows the styling from the
        // earlier fetch, so the last config is kept on the device.
        Backend.settings().remove("app_config");
        LoginActivity cached = open(LoginActivity.class, null);
        assertEquals("ادخل", text(cached, R.id.loginPasswordBtn));
        assertEquals(View.GONE, cached.findViewById(R.id.registerPasswordBtn).getVisibility());
        JSONObject[] after = {null};
        // The refresh callback receives the config that is still cached while the server sends
        // none, and the view keeps its text.
        AppRemoteConfig.refresh(cached, payload -> after[0] = payload);
        Backend.await(() -> after[0] != null, "refresh answered");
        assertEquals("ادخل", after[0].getJSONObject("ui").getJSONObject("login").getJSONObject("loginPasswordBtn").getString("text"));
        assertEquals("ادخل", text(cached, R.id.loginPasswordBtn));

        Backend.reset(false, false, false);
        JSONObject general = Backend.settings().getJSONObject("app_config").getJSONObject("general");
        // Switching on force_update with these values makes the next login screen show the update
        // dialog.
        general.put("force_update", true).put("min_supported_version_code", 30).put("play_store_url", "https://play.example/tuktuk");
        LoginActivity old = open(LoginActivity.class, null);
        Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "update dialog");
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تحديث مطلوب", shadowOf(update).getTitle().toString());
        assertEquals("يوجد إصدار جديد من تطبيق توك توك.", shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button press, which starts the store
        // link.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.example/tuktuk", opened(old, null).getDataString());

        general.put("force_update", false).put("maintenance_mode", true).put("maintenance_message", "صيانة لمدة ساعة");
        LoginActivity closed = open(LoginActivity.class, null);
        // The dialog is found by its message because the previous update dialog may still be the
        // latest one.
        Backend.await(() -> "صيانة لمدة ساعة".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), "maintenance dialog");
        AlertDialog maintenance = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تحديث مؤقت", shadowOf(maintenance).getTitle().toString());
        general.put("maintenance_message", "رجعنا بعد دقيقة");
        maintenance.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry fetches the config again, and the new maintenance message shows in a fresh dialog.
        Backend.await(() -> "رجعنا بعد دقيقة".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), "dialog after retry");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        general.put("maintenance_mode", false);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The default true makes this wait pass only after a fetch has returned maintenance_mode
        // as false.
        Backend.await(() -> !AppRemoteConfig.bool(closed, "general", "maintenance_mode", true), "service back");
        // No new dialog was shown once the service was back, and the last one is dismissed.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(again.isShowing());
    }
}
