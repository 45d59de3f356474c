/*
 * Shows a Wi-Fi-off error screen with a button that turns Wi-Fi on and a link to settings, and
 * closes as soon as Wi-Fi is enabled. A broadcast receiver, registered from onStart to onStop,
 * follows Wi-Fi state changes: enabled finishes the activity, disabled restores the button, and
 * any other state shows the loading view. onStart also finishes right away when Wi-Fi is already
 * on, which covers changes made while the receiver was unregistered.
 */
package com.ralrotor.app.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrotor.app.R;

public class WifiDisabledActivity extends LockScreenActivity {

    private static final IntentFilter filter = new IntentFilter();
    static { filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); }

    private View turnOnBtn;
    private View turnOnWifiLoading;
    private TextView turnOnWifiText;

    private WifiManager wifiManager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    // Reads the current state from the manager rather than from the intent's
                    // extras.
                    int wifiState = wifiManager.getWifiState();
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            finish();
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            resetViews();
                            break;
                        default:
                            showLoadingView();
                            break;
                    }
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the retry-video error layout and relabels its text for the Wi-Fi case.
        setContentView(R.layout.activity_retry_video_error);
        turnOnWifiText = findViewById(R.id.button_text);
        turnOnWifiText.setText(R.string.turn_on);
        TextView alertText = findViewById(R.id.alert_text_title);
        alertText.setText(R.string.wifi_disabled_error);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        final Context context = getApplicationContext();
        View settingsBtn = findViewById(R.id.settings_btn);
        settingsBtn.setOnClickListener((view) -> {
            startActivity(new Intent(context, SettingsPreferenceActivity.class));
            finish();
        });

        turnOnBtn = findViewById(R.id.video_error_btn);
        turnOnBtn.setOnClickListener((view) -> {
            // Shows the loading view right away; the receiver then either finishes the activity or
            // restores the button once the state settles.
            wifiManager.setWifiEnabled(true);
            showLoadingView();
        });

        turnOnWifiLoading = findViewById(R.id.turn_on_wifi_loading);
    }

    @Override protected void onStart() {
        super.onStart();
        // Registered before the check below, so a change that lands right after the check still
        // reaches the receiver.
        registerReceiver(receiver, filter);
        if (wifiManager.isWifiEnabled()) {
            finish();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    private void resetViews() {
        turnOnWifiText.setVisibility(View.VISIBLE);
        turnOnWifiLoading.setVisibility(View.GONE);
        turnOnBtn.setEnabled(true);
    }

    private void showLoadingView() {
        turnOnWifiText.setVisibility(View.GONE);
        turnOnWifiLoading.setVisibility(View.VISIBLE);
        turnOnBtn.setEnabled(false);
    }
}
