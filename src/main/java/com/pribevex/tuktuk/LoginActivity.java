/*
 * Signs a user in or registers them as a rider or driver, by password or by SMS code, and then
 * opens the screen for that role. Each button handler first checks the inputs locally. It then
 * posts a JSON body through ApiClient, and on success it hands the response to finishAuth, which
 * stores the token and user in SessionManager. The SMS button's visibility follows the server's
 * config. Remote config may override this screen's views and availability, both at start and after
 * a refresh. The ad banner loaded in onCreate is released in onDestroy.
 */
package com.pribevex.tuktuk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private ApiClient api; private SessionManager session; private EditText nameInput,phoneInput,passwordInput,codeInput; private TextView status; private View otpBox; private CheckBox termsCheck;
    @Override protected void onCreate(Bundle b){
        // The layout must be set before insets, the banner and any findViewById call can work on
        // its views.
        super.onCreate(b); setContentView(R.layout.activity_login); UiInsets.apply(this); AdMobBannerHelper.ensureLoaded(this, R.id.loginAdBannerContainer); api=new ApiClient(this); session=new SessionManager(this);
        nameInput=findViewById(R.id.nameInput); phoneInput=findViewById(R.id.phoneInput); passwordInput=findViewById(R.id.passwordInput); codeInput=findViewById(R.id.codeInput); status=findViewById(R.id.loginStatus); otpBox=findViewById(R.id.otpBox); termsCheck=findViewById(R.id.termsCheck);
        findViewById(R.id.loginPasswordBtn).setOnClickListener(v->loginPassword());
        findViewById(R.id.registerPasswordBtn).setOnClickListener(v->registerPassword());
        View sms=findViewById(R.id.sendOtpBtn); sms.setOnClickListener(v->sendOtp());
        findViewById(R.id.verifyBtn).setOnClickListener(v->verifyOtp());
        // The SMS button is shown only when the server enables OTP login
        api.get("/api/v1/config", new ApiClient.Callback(){
            // If the features object is missing or smsOtp is absent or false, the button is
            // hidden; a failed request hides it too, so once a response arrives the button is
            // visible only when the flag is true.
            @Override public void ok(JSONObject r){ JSONObject f=r.optJSONObject("features"); sms.setVisibility(f!=null&&f.optBoolean("smsOtp",false)?View.VISIBLE:View.GONE);}
            @Override public void fail(String e,int c){sms.setVisibility(View.GONE);}
        });
        // If remote config supplies no value, the link opens the fallback URL given here.
        findViewById(R.id.termsLink).setOnClickListener(v->openUrl(AppRemoteConfig.text(this,"support","terms_url","https://app.example/terms.html")));
        findViewById(R.id.privacyLink).setOnClickListener(v->openUrl(AppRemoteConfig.text(this,"support","privacy_url","https://app.example/privacy.html")));
        // Overrides and the availability check run once now and again when refresh delivers
        // config, so newer values take effect on the open screen.
        AppRemoteConfig.applyViewOverrides(this,"login"); AppRemoteConfig.enforceAvailability(this); AppRemoteConfig.refresh(this,c->{AppRemoteConfig.applyViewOverrides(this,"login");AppRemoteConfig.enforceAvailability(this);});
    }
    /**
     * The role is read when called, so response callbacks use whichever radio is checked when the
     * response arrives; anything but the driver radio counts as rider.
     */
    private String role(){return ((RadioButton)findViewById(R.id.driverRadio)).isChecked()?"driver":"rider";}
    /**
     * The number needs a plus and 8 to 15 digits, the first not zero: "+201012345678" passes,
     * while "01012345678" fails for lacking the plus.
     */
    private boolean validPhone(String p){return p.matches("^\\+[1-9][0-9]{7,14}$");}
    /**
     * The password is not trimmed and needs at least 8 characters. Every login failure shows the
     * same message, whatever error the server returns.
     */
    private void loginPassword(){String phone=phoneInput.getText().toString().trim(); String pass=passwordInput.getText().toString(); if(!validPhone(phone)||pass.length()<8){status.setText("اكتب رقم الهاتف بصيغة دولية وكلمة المرور."); return;}
        try{JSONObject b=new JSONObject().put("phone_e164",phone).put("password",pass); status.setText("جارٍ تسجيل الدخول…"); api.post("/api/auth/login-password",b,new ApiClient.Callback(){public void ok(JSONObject r){finishAuth(r,role());}public void fail(String e,int c){status.setText("رقم الهاتف أو كلمة المرور غير صحيحة.");}});}catch(Exception e){status.setText("تعذر تسجيل الدخول.");}}
    /**
     * The name, phone and password checks run before the terms check, so the terms message appears
     * only once those inputs pass.
     */
    private void registerPassword(){String name=nameInput.getText().toString().trim(), phone=phoneInput.getText().toString().trim(), pass=passwordInput.getText().toString(); if(name.length()<2||!validPhone(phone)||pass.length()<8){status.setText("اكتب الاسم ورقم هاتف صحيح وكلمة مرور 8 أحرف على الأقل."); return;} if(!termsCheck.isChecked()){status.setText("وافق على شروط الاستخدام وسياسة الخصوصية لإنشاء الحساب."); return;}
        try{JSONObject b=new JSONObject().put("full_name",name).put("phone_e164",phone).put("password",pass).put("account_kind",role()); status.setText("جارٍ إنشاء الحساب…"); api.post("/api/auth/register-password",b,new ApiClient.Callback(){public void ok(JSONObject r){finishAuth(r,role());}public void fail(String e,int c){status.setText("account_exists".equals(e)?"الرقم مسجل بالفعل. استخدم تسجيل الدخول.":"تعذر إنشاء الحساب. راجع البيانات وحاول مرة أخرى.");}});}catch(Exception e){status.setText("تعذر إنشاء الحساب.");}}
    private void sendOtp(){String p=phoneInput.getText().toString().trim(); if(!validPhone(p)){status.setText("اكتب رقم الهاتف بالصيغة الدولية مثل +2010..."); return;}
        // On success the code box appears; if the response carries a demo_code, it is shown in the
        // status line and pre-filled into the code field.
        try{JSONObject b=new JSONObject().put("phone_e164",p); status.setText("جارٍ إرسال الكود…"); api.post("/api/auth/request-otp",b,new ApiClient.Callback(){public void ok(JSONObject r){otpBox.setVisibility(View.VISIBLE); String code=r.optString("demo_code",""); status.setText(code.isEmpty()?"تم إرسال كود SMS.":"كود التطوير: "+code); if(!code.isEmpty()) codeInput.setText(code);}public void fail(String e,int c){status.setText("sms_provider_not_configured".equals(e)?"خدمة SMS غير مفعلة حاليًا. استخدم كلمة المرور.":"تعذر إرسال الكود الآن.");}});}catch(Exception e){status.setText("تعذر تجهيز طلب SMS.");}}
    /**
     * Verifying also registers: it sends the name and role, requires a trimmed code of exactly 6
     * characters, and requires that the terms box is checked.
     */
    private void verifyOtp(){String name=nameInput.getText().toString().trim(), p=phoneInput.getText().toString().trim(), code=codeInput.getText().toString().trim(); if(name.length()<2||!validPhone(p)||code.length()!=6){status.setText("اكتب الاسم ورقم الهاتف وكود التحقق."); return;} if(!termsCheck.isChecked()){status.setText("وافق على شروط الاستخدام وسياسة الخصوصية."); return;}
        try{JSONObject b=new JSONObject().put("full_name",name).put("phone_e164",p).put("code",code).put("account_kind",role()); status.setText("جارٍ التحقق…"); api.post("/api/auth/verify-otp",b,new ApiClient.Callback(){public void ok(JSONObject r){finishAuth(r,role());}public void fail(String e,int c){status.setText("الكود غير صحيح أو انتهت صلاحيته.");}});}catch(Exception e){status.setText("تعذر تسجيل الدخول.");}}
    /**
     * The token defaults to an empty string when absent, and user fields are saved only if a user
     * object is present. The next screen follows the selected radio, not the returned
     * account_kind. NEW_TASK with CLEAR_TASK removes this screen and everything beneath it, so
     * Back does not return to login.
     */
    private void finishAuth(JSONObject r,String role){session.setDemo(false);session.setToken(r.optString("token",""));JSONObject u=r.optJSONObject("user");if(u!=null){session.setUser(u.optString("id"),u.optString("full_name"),u.optString("account_kind"));}Intent i=new Intent(this,"driver".equals(role)?DriverActivity.class:MainActivity.class);i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);startActivity(i);finish();}
    /**
     * Any failure to open the link, such as no app being able to handle the URL, is swallowed.
     */
    private void openUrl(String url){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception ignored){}}

    @Override
    protected void onDestroy() {
        // The banner is released before super.onDestroy, while the activity's views can still be
        // found.
        AdMobBannerHelper.destroy(this, R.id.loginAdBannerContainer);
        super.onDestroy();
    }
}
