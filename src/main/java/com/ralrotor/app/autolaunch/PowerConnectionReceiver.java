/*
 * Handles power connect and disconnect broadcasts by switching the BLE and magnetometer scan
 * speeds. When power is connected, auto-launch and power-connect auto-launch are both enabled and
 * no activity is resumed, it scans for the primary hub Wi-Fi and starts MagnetManager if the hub
 * is present. Disconnecting sets both speeds to slow and cancels that scan. The subscription is
 * held in an instance field, so disconnect cancels only a scan that this same receiver object
 * started. Static helpers read the plug type and charge status from the sticky battery broadcast,
 * and power-saver mode from PowerManager.
 */
package com.ralrotor.app.autolaunch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.ui.activity.TimedActivity;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.Subscription;

import timber.log.Timber;

public class PowerConnectionReceiver extends BroadcastReceiver {
    private Subscription wifiScanSub;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        boolean connected = false;

        DeveloperPreferenceManager dpm = DeveloperPreferenceManager.getInstance(context.getApplicationContext());

        // Actions other than power connected and disconnected change nothing and only reach the
        // log line.
        switch (intent.getAction()) {
            case Intent.ACTION_POWER_CONNECTED:
                connected = true;

                // Fast speeds are applied only when each developer preference allows it, while
                // disconnect always sets both back to slow.
                if (dpm.getFastBleScan()) {
                    BleMonitorNotifier.getInstance(appContext).updateBleScanSpeed("fastBleScan");
                }
                if (dpm.getFastMagnetometerScan()) {
                    MagnetManager.getSharedInstance(appContext).updateAutoLaunchMagnetDetectSpeed(MagnetManager.FAST_MAGNET_SCAN);
                }

                PreferencesManager pm = PreferencesManager.getInstance(context.getApplicationContext());

                boolean autoLaunchEnabled = pm.isAutoLaunchEnabled();
                boolean powerConnectAutoLaunchEnabled = dpm.getPowerConnectAutoLaunchEnabled();
                boolean appInForeground = TimedActivity.areActivitiesResumed();

                // All three must hold; a resumed activity means the app is already in front, so no
                // monitoring starts.
                if (autoLaunchEnabled && powerConnectAutoLaunchEnabled && !appInForeground) {
                    startPoweredAutoLaunchMonitoring(appContext);
                }

                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                connected = false;

                BleMonitorNotifier.getInstance(appContext).updateBleScanSpeed("slowBleScan");
                MagnetManager.getSharedInstance(appContext).updateAutoLaunchMagnetDetectSpeed(MagnetManager.SLOW_MAGNET_SCAN);

                // Only the pending hub scan is cancelled; a MagnetManager that was already started
                // keeps running.
                stopPoweredAutoLaunchMonitoring();
                break;
        }

        Timber.d("Power %s", (connected ? "connected" : "disconnected"));
    }

    public static boolean isConnected(Context context) {
        boolean connected = false;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // the receiver is null, but the sticky Intent is still returned
        Intent intent = context.registerReceiver(null, filter);
        if (intent != null) {
            // A missing extra gives -1, which matches no plug type and counts as not connected, as
            // does 0 for running on battery.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            connected = plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                    plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                    plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
        return connected;
    }

    private void startPoweredAutoLaunchMonitoring(@NonNull Context context) {
        HubManager hubManager = HubManager.getSharedInstance(context.getApplicationContext());
        // Each present result calls MagnetManager.start(), which ignores calls while it is already
        // running.
        wifiScanSub = hubManager.scanPrimaryHubWiFi()
                .subscribe(present -> {
                            if (present) {
                                Timber.d("Primary Hub WiFi is present. Starting MagnetManager...");
                                MagnetManager magnetManager = MagnetManager.getSharedInstance(context.getApplicationContext());
                                magnetManager.start();
                            } else {
                                Timber.d("Primary Hub WiFi is not present.");
                            }
                        },
                        throwable -> {
                            Timber.e(throwable, "Failed to scan Hub Wifi for Powered AutoLaunch");
                        });
    }

    private void stopPoweredAutoLaunchMonitoring() {
        wifiScanSub = RxUtil.safeUnSubscribe(wifiScanSub);
    }

    public static int getDevicePowerState(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the sticky intent without registering anything.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        // Are we charging / charged?
        // A BatteryManager.BATTERY_STATUS_* value, or -1 when the extra is absent.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }

    public static boolean isDevicePowerSaverModeOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isPowerSaveMode();
    }
}
