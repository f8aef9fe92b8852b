/*
 * Shows the splash layout and starts the ad flow once. That happens either when the remote config
 * refresh returns or after 1800 ms, whichever comes first. When the ad helper calls back,
 * MainActivity opens 120 ms later with this intent's extras and data, and the splash finishes. Two
 * flags keep the ad flow and the navigation from running twice.
 */
package com.pribevex.tuktuk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by whichever trigger reaches startAdFlow first, so the other trigger returns early.
     */
    private boolean adFlowStarted = false;
    private boolean appOpened = false;

    private final Runnable openApp = () -> {
        // Guards against a second run and against navigating once the activity is finishing or
        // destroyed.
        if (appOpened || isFinishing() || isDestroyed()) return;
        appOpened = true;
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent() != null) {
            // Forwarding extras and data lets notification extras and links that launched the
            // splash reach MainActivity.
            if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
            if (getIntent().getData() != null) intent.setData(getIntent().getData());
        }
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    };

    private void startAdFlow() {
        if (adFlowStarted || appOpened || isFinishing() || isDestroyed()) return;
        adFlowStarted = true;
        // The callback only schedules openApp, so onDestroy can still cancel it.
        AppOpenAdHelper.showIfDue(this, () -> handler.postDelayed(openApp, 120));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AppRemoteConfig.applyViewOverrides(this, "splash");

        // Start the ad flow after a delay even if the remote config refresh has not returned.
        handler.postDelayed(this::startAdFlow, 1800);

        AppRemoteConfig.refresh(this, config -> {
            if (isFinishing() || isDestroyed()) return;
            // Overrides are applied again so values from the refreshed config replace those
            // applied in onCreate.
            AppRemoteConfig.applyViewOverrides(this, "splash");
            startAdFlow();
        });
    }

    @Override protected void onDestroy() {
        // Cancels the pending 1800 ms fallback and any scheduled openApp, so neither runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
