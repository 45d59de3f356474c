/*
 * Handles the screens shown after a Bluetooth connection to a hub fails, while trying to guess the
 * hub's Wi-Fi network in the background. Each onResume clears the guess, starts the hub manager
 * and scans for Wi-Fi networks matching the Bluetooth name of the "selected_device" extra. When
 * the error fragment calls onNext, the intent extras and any guessed SSID go to the SSID/password
 * fragment, and onSuccess returns RESULT_OK.
 */
package com.ralrotor.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.fragment.ble_error.AbstractBleErrorFragment;
import com.ralrotor.app.ui.fragment.ble_error.BleConnectionErrorFragment;
import com.ralrotor.app.ui.fragment.ble_error.EnterSsidPasswordFragment;
import com.ralrotor.firemarshal.hub.HubManager;

import timber.log.Timber;

public class BleConnectionErrorActivity extends TimedActivity implements AbstractBleErrorFragment.OnFragmentInteractionListener {
    private FragmentManager fm;

    private HubManager hubManager;
    @Nullable private String scannedSsid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        hubManager = HubManager.getSharedInstance(getApplicationContext());

        fm = getSupportFragmentManager();
        // The first fragment is only added on first creation, since after recreation the fragment
        // manager restores it.
        if (savedInstanceState == null) {
            fm.beginTransaction().replace(R.id.fragment_container, new BleConnectionErrorFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared so a guess from an earlier resume is not offered when the new scan finds nothing
        // or fails.
        scannedSsid = null;
        hubManager.start();
        scanHubSsid();
    }

    @Override
    public void onNext() {
        Bundle args = new Bundle();
        // Passes along every extra the activity was started with, including the selected device.
        args.putAll(getIntent().getExtras());
        // "detected-ssid" is only set if the scan already produced a single match when the user
        // pressed next, and otherwise the fragment gets no guess.
        if (!TextUtils.isEmpty(scannedSsid)) {
            args.putString("detected-ssid", scannedSsid);
        }

        Fragment fragment = new EnterSsidPasswordFragment();
        fragment.setArguments(args);

        ViewUtils.animateFragmentTransition(fm, fragment);
    }

    @Override
    public void onSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Missing extras, a missing device or an empty device name each end the scan quietly, leaving
     * scannedSsid null.
     */
    private void scanHubSsid() {
        Bundle data = getIntent().getExtras();
        if (data == null) {
            return;
        }

        HubManager.BleDeviceScan selectedScan = data.getParcelable("selected_device");
        if (selectedScan == null) {
            return;
        }

        String selectedBleName = selectedScan.deviceName;
        if (TextUtils.isEmpty(selectedBleName)) {
            return;
        }

        hubManager.scanWiFiNetworkMatchingBleHostName(selectedBleName)
                .subscribe(scanResults -> {
                    // Only a single match is trusted, so zero matches or two or more leave
                    // scannedSsid null and no guess is offered.
                    if (scanResults.size() == 1) {
                        scannedSsid = scanResults.get(0).SSID;
                        Timber.d("Got candidate WiFi network %s for ble device %s", scannedSsid, selectedBleName);
                    }
                }, throwable ->
                    Timber.e(throwable, "Failed to find WiFi networks matching Bluetooth device %s", selectedBleName));
    }
}
