/*
 * Drives the onboarding screen that turns on Bluetooth and Wi-Fi, obtains coarse location
 * permission and, on API 23 and up, location services, then hands off to hub discovery. Pressing
 * next enables both radios and enters the permission dispatcher, which calls back into
 * promptForLocationPermission once the permission is held. That either starts the hub search
 * directly or first asks Play Services to resolve location settings, resuming through
 * onActivityResult. Starting the search schedules a delayed move to the next display and asks the
 * host activity, if it is a BleScanController, to begin scanning. The pending move lives in
 * timerSubscription, which onStop cancels.
 */
package com.ralrotor.app.ui.fragment.intro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.WiFiUtil;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.RxUtil;

import java.util.concurrent.TimeUnit;

import permissions.dispatcher.PermissionRequest;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class WifiBtInfoFragment extends AbstractIntroFragment {

    /**
     * Delay between advance() scheduling the move and goToNextDisplay running, so the BLE scan
     * started just after it gets five seconds before the next display.
     */
    private static final int BLE_SCAN_TIME_LEEWAY_S = 5;
    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    private static final int CHECK_LOCATION_REQUEST_CODE = 1000;

    private NextButtonView nextButtonView;

    /**
     * Pending delayed move to the next display; non-null means one is scheduled, which stops
     * advance() from scheduling a second.
     */
    private Subscription timerSubscription;

    // Set once the poor network avoidance dialog has been shown, so it is shown at most once per process.
    private static boolean didShowPoorNetworkAvoidanceWarning;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location-settings resolution is handled; on cancel or any other result nothing
        // happens, so the user stays here and can press next again.
        switch (requestCode) {
            case CHECK_LOCATION_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        startFindingHubs();
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        break;
                    default:
                        break;
                }
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_fragment_wifi_btle, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nextButtonView = (NextButtonView) view.findViewById(R.id.btn_next);
        nextButtonView.setOk();
        // Each press enables the radios and re-runs the whole permission check, so a user who
        // denied earlier is asked again.
        nextButtonView.setOnClickListener(v -> {
            turnOnBluetoothAndWifi();
            WifiBtInfoFragmentPermissionsDispatcher.promptForLocationPermissionWithCheck(this);
        });

        // For API 23 (Marshmallow) and above, append the additional intro text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TextView content = (TextView) view.findViewById(R.id.content);
            CharSequence text = TextUtils.concat(getText(R.string.intro_content_03), getText(R.string.intro_content_03a));
            content.setText(text);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears a loading state left by advance() if the fragment was stopped before the move
        // happened.
        nextButtonView.setLoading(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels a pending move so goToNextDisplay does not fire on a stopped fragment; the
        // returned value replaces the field that advance() checks for null.
        timerSubscription = RxUtil.safeUnSubscribe(timerSubscription);
    }

    @Nullable
    @Override
    public String getMovieAsset() {
        return null;
    }

    @Override
    public int getDisplayState() {
        return STATE_WIFI_BT_INFO;
    }

    /**
     * Failures are only logged, so onboarding continues even if either radio stays off.
     */
    private void turnOnBluetoothAndWifi() {

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // enable() is called only when an adapter exists and is off; an adapter that is
            // already on is left alone.
            bluetoothAdapter.enable();
        } else if (bluetoothAdapter == null) {
            Timber.e("BluetoothAdapter is unavailable during onboarding");
        }

        final WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.setWifiEnabled(true)) {
            Timber.e("Unable to turn on wifi during onboarding");
        }
    }

    /**
     * Reached once coarse location permission is held. Starts the hub search right away when
     * location services are on or not needed; otherwise asks for them to be turned on first.
     */
    void promptForLocationPermission() {
        if (isLocationEnabledIfNeeded()) {
            startFindingHubs();
        } else {
            promptForLocation();
        }
    }

    /**
     * Allow requests the permission again; Deny cancels the request and closes every activity in
     * the task via finishAffinity, ending onboarding.
     */
    void onLocationRationaleRequested(final PermissionRequest request) {
        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.location_permission_required))
            .setMessage(getString(R.string.location_permission_rationale))
            .setPositiveButton(R.string.button_allow, (dialog, button) -> request.proceed())
            .setNegativeButton(R.string.button_deny, (dialog, button) -> {
                request.cancel();
                activity.finishAffinity();
            })
            .show();
    }

    /**
     * Shown when the permission was denied and the system no longer shows its prompt, so the only
     * way forward is the app details page in system settings.
     */
    void onNeverAskAgain() {
        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.location_permission_required))
            .setMessage(getString(R.string.location_permission_rationale))
            .setPositiveButton(R.string.go_to_settings, (dialog, button) -> {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                getContext().startActivity(intent);
            })
            .setNegativeButton(R.string.button_deny, (dialog, button) -> activity.finishAffinity())
            .show();
    }

    void onLocationPermissionDenied() {
        // Starts the check again from the top, so a denial leads back to the rationale dialog or
        // the system prompt rather than past this screen.
        WifiBtInfoFragmentPermissionsDispatcher.promptForLocationPermissionWithCheck(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the dispatcher can route it to promptForLocationPermission,
        // onNeverAskAgain or onLocationPermissionDenied.
        WifiBtInfoFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private boolean isLocationEnabledIfNeeded() {
        // we only need this check if we're running API 23+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // device is version < 23 no manual check required
        }
        try {
            // A LOCATION_MODE of 0 is LOCATION_MODE_OFF, so any other mode counts as enabled.
            int locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != 0;
        } catch (Settings.SettingNotFoundException e) {
            Timber.e(e, "Failed to retrieve location mode. Allow user to advance");
        }
        // When the setting cannot be read, the user is let through rather than blocked.
        return true;
    }

    private void promptForLocation() {
        // When this returns true, the settings check is skipped and the flow stops here until next
        // is pressed again.
        if (Util.shouldUpdatePlayServicesIfNeeded(getActivity())) {
            return;
        }

        LocationRequest locationRequest = new LocationRequest()
            .setPriority(LocationRequest.PRIORITY_LOW_POWER);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest);

        ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(getContext());

        locationProvider.checkLocationSettings(builder.build())
            .subscribe(locationSettingsResult -> {
                final Status status = locationSettingsResult.getStatus();
                // Only RESOLUTION_REQUIRED is acted on; any other status code leaves the flow
                // where it is, and an error from the check is only logged.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                            status.startResolutionForResult(getActivity(), CHECK_LOCATION_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException e) {
                            Timber.d(e, "Couldn't resolve location settings request error. Allow user to advance");
                            // If the resolution dialog cannot be shown, the search starts anyway.
                            startFindingHubs();
                        }
                        break;
                }
            }, throwable -> Timber.e(throwable, "Failed to request for location"));
    }

    private void startFindingHubs() {
        // Runs before the scan request, so the delayed move is already scheduled, or the warning
        // dialog is up, when the activity begins scanning.
        checkPoorNetworkAvoidance();
        if (activity instanceof BleScanController) {
            ((BleScanController) activity).startFindingHubs();
        }
    }

    private void checkPoorNetworkAvoidance() {

        // The flag turns true only if a dialog was actually shown; then advance() runs from the
        // dialog callback instead of here, and later calls go straight to advance().
        if (!didShowPoorNetworkAvoidanceWarning) {
            didShowPoorNetworkAvoidanceWarning =
                WiFiUtil.showPoorNetworkAvoidanceDialogIfNecessary(getContext(), dialog -> advance());

            if (!didShowPoorNetworkAvoidanceWarning) {
                advance();
            }

        } else {
            advance();
        }
    }

    private void advance() {
        // Prevents a second timer when startFindingHubs runs again, for example from a repeated
        // next press, before the first timer fires.
        if (timerSubscription == null) {
            nextButtonView.setLoading(true); // keep loading until we advance
            timerSubscription = Observable.timer(BLE_SCAN_TIME_LEEWAY_S, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timer -> {
                    // observeOn delivers this on the main thread, where the display change is
                    // made.
                    if (activity instanceof OnFragmentInteractionListener) {
                        ((OnFragmentInteractionListener) activity).goToNextDisplay();
                    }
                    // Cleared after the move so a later advance() on this fragment can schedule
                    // again.
                    timerSubscription = null;
                }, throwable -> {
                    // A timer error still moves on, so a timer failure does not hold onboarding on
                    // the loading button.
                    Timber.e(throwable, "Failed to create timer");
                    if (activity instanceof OnFragmentInteractionListener) {
                        ((OnFragmentInteractionListener) activity).goToNextDisplay();
                    }
                    timerSubscription = null;
                });
        }
    }

    /**
     * Implemented by the host activity to begin the BLE hub search; startFindingHubs calls it only
     * when the activity implements it.
     */
    public interface BleScanController {
        void startFindingHubs();
    }
}
