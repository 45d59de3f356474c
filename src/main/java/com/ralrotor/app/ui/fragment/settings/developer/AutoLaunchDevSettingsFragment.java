/*
 * Developer settings screen that shows and edits the auto-launch options stored in the developer
 * preference manager. onCreateView inflates the layout, and onViewCreated finds each switch and
 * spinner, attaches listeners that write every change straight back to the manager, and then loads
 * the stored values into the widgets. The launch-delay spinner and the quick magnet search spinner
 * map positions to and from stored values through helper methods and an enum. Turning the
 * proximity switch on is gated: it needs the device requirements met and auto-launch enabled, and
 * otherwise a dialog explains what is missing.
 */
package com.ralrotor.app.ui.fragment.settings.developer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.autolaunch.AutoLaunchRequirementsManager;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.PermissionManager;

public class AutoLaunchDevSettingsFragment extends AbstractSettingsFragment {
    private Spinner launchDelaySpinner;
    private SwitchCompat proximitySwitch;
    private SwitchCompat fastMagnetometerScanSwitch;
    private SwitchCompat fastBleScanSwitch;
    private SwitchCompat powerConnectAutoLaunchSwitch;
    private Spinner initialQuickMagnetSearchTime;

    /**
     * Assigned in onViewCreated and used by every listener and helper afterwards, so none of them
     * may run before the view is created.
     */
    private DeveloperPreferenceManager devPreferenceManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.autolaunch_settings_dev_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The singleton is obtained with the application context rather than the fragment's
        // context.
        devPreferenceManager = DeveloperPreferenceManager.getInstance(getContext().getApplicationContext());

        proximitySwitch = view.findViewById(R.id.auto_launch_prox_switch);
        fastMagnetometerScanSwitch = view.findViewById(R.id.fast_magnet_scan_switch);
        fastBleScanSwitch = view.findViewById(R.id.fast_ble_scan_switch);
        powerConnectAutoLaunchSwitch = view.findViewById(R.id.power_connect_autolaunch_switch);
        launchDelaySpinner = view.findViewById(R.id.auto_launch_delay_spinner);
        initialQuickMagnetSearchTime = view.findViewById(R.id.speed_up_initial_mag_spinner);

        // Position 0 stands for the stored sentinel -1, and each later position is one second, so
        // index and delay convert arithmetically with no lookup.
        ArrayAdapter<String> launchDelayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new String[]{
                "With Video", "0s", "1s", "2s", "3s", "4s", "5s", "6s", "7s"
        });
        launchDelaySpinner.setAdapter(launchDelayAdapter);
        launchDelaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                devPreferenceManager.setAutoLaunchDelay(autoLaunchSpinnerPosToDelayMs(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The enum's toString returns its short label, so the adapter shows "10s" or "1 min" while
        // the items stay typed values.
        ArrayAdapter<InitialQuickMagScanTime> initialQuickMagScanAdapter = new ArrayAdapter<>(getContext(),  android.R.layout.simple_list_item_1, InitialQuickMagScanTime.values());
        initialQuickMagnetSearchTime.setAdapter(initialQuickMagScanAdapter);
        initialQuickMagnetSearchTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                InitialQuickMagScanTime selectedItem = initialQuickMagScanAdapter.getItem(position);
                // getItem is null-checked, so nothing is written unless the adapter returns an
                // item for the position.
                if( selectedItem != null )
                devPreferenceManager.setInitialQuickMagnetSearchTime(selectedItem.timeInS);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Clicking anywhere on a row flips its switch and then saves the switch's new state; the
        // proximity row goes through toggleProximity because turning it on has preconditions.
        view.findViewById(R.id.auto_launch_prox).setOnClickListener(v -> toggleProximity());
        view.findViewById(R.id.fast_magnet_scan).setOnClickListener(v -> {
            fastMagnetometerScanSwitch.toggle();
            devPreferenceManager.setFastMagnetometerScan(fastMagnetometerScanSwitch.isChecked());
        });

        view.findViewById(R.id.fast_ble_scan).setOnClickListener(v -> {
            fastBleScanSwitch.toggle();
            devPreferenceManager.setFastBleScan(fastBleScanSwitch.isChecked());
        });

        view.findViewById(R.id.power_connect_autolaunch).setOnClickListener(v -> {
            powerConnectAutoLaunchSwitch.toggle();
            devPreferenceManager.setPowerConnectAutoLaunchEnabled(powerConnectAutoLaunchSwitch.isChecked());
        });

        // setChecked does not trigger the row click listeners, so loading stored values here
        // writes nothing back.
        proximitySwitch.setChecked(shouldCheckProximityToggle());
        fastMagnetometerScanSwitch.setChecked(devPreferenceManager.getFastMagnetometerScan());
        fastBleScanSwitch.setChecked(devPreferenceManager.getFastBleScan());
        powerConnectAutoLaunchSwitch.setChecked(devPreferenceManager.getPowerConnectAutoLaunchEnabled());

        int autoLaunchDelayMs = devPreferenceManager.getAutoLaunchDelayMs();
        // Integer division truncates, so a stored 2500 ms selects position 3, the "2s" entry.
        launchDelaySpinner.setSelection(autoLaunchDelayMsToSpinnerPos(autoLaunchDelayMs));
        initialQuickMagnetSearchTime.setSelection(getPositionQuickMagByTime(initialQuickMagScanAdapter));
    }

    /**
     * Example: 3000 ms gives 3000 / 1000 + 1 = 4, the "3s" entry, and -1 gives 0, "With Video".
     */
    private int autoLaunchDelayMsToSpinnerPos(int delayMs) {
        int selectedPos;
        if (delayMs == -1) {
            selectedPos = 0;
        } else {
            // 1000 ms is 1 second, +1 to offset because of "With Video"
            selectedPos = (delayMs / 1000) + 1;
        }
        return selectedPos;
    }

    /**
     * Inverse of autoLaunchDelayMsToSpinnerPos: position 4 gives (4 - 1) * 1000 = 3000 ms, and
     * position 0 stores the sentinel -1.
     */
    private int autoLaunchSpinnerPosToDelayMs(int spinnerPos) {
        int delayMs;
        if (spinnerPos == 0) {
            delayMs = -1;
        } else {
            // -1 to offset because 0 is "with video"
            // 1 second is 1000 ms
            delayMs = (spinnerPos - 1) * 1000;
        }
        return delayMs;
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.auto_launch_settings);
    }

    /**
     * The switch shows as on only when the stored proximity flag, the global auto-launch setting
     * and the device requirements all hold, so a flag left true after a requirement lapses still
     * shows as off.
     */
    private boolean shouldCheckProximityToggle() {
        Context context = getContext().getApplicationContext();
        PreferencesManager pm = PreferencesManager.getInstance(context);
        DeveloperPreferenceManager dpm = DeveloperPreferenceManager.getInstance(context);
        boolean proximityReqs, autoLaunchEnabled, isProxEnabled;
        proximityReqs = AutoLaunchRequirementsManager.areProximityRequirementsSatisfied(context);
        autoLaunchEnabled = pm.isAutoLaunchEnabled();
        isProxEnabled = dpm.isProximityAutoLaunchSet();

        return proximityReqs && autoLaunchEnabled && isProxEnabled;
    }

    /**
     * Turning off is always allowed. Turning on checks the requirements first, so their dialog
     * takes precedence over the auto-launch-disabled dialog, and in either dialog case the switch
     * and the stored flag stay unchanged.
     */
    private void toggleProximity() {
        Context context = getContext().getApplicationContext();
        PreferencesManager pm = PreferencesManager.getInstance(context);
        boolean shouldToggleOff = proximitySwitch.isChecked();

        if (shouldToggleOff) {
            proximitySwitch.toggle();
            devPreferenceManager.setProximityAutoLaunch(proximitySwitch.isChecked());
        } else {
            boolean requirementsSatisfied = AutoLaunchRequirementsManager.areProximityRequirementsSatisfied(context);
            if (!requirementsSatisfied) {
                showRequirementsNotSatisfiedDialog();
            } else if (!pm.isAutoLaunchEnabled()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Auto Launch Disabled")
                        .setMessage("Proximity detected Auto Launch requires you to have Auto Launch enabled")
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else {
                proximitySwitch.toggle();
                devPreferenceManager.setProximityAutoLaunch(proximitySwitch.isChecked());
            }
        }
    }

    /**
     * Each missing requirement adds a phrase, with " and " between it and an earlier missing one.
     * Example: Bluetooth off, location permission missing, location services on gives "Proximity
     * detected Auto Launch requires you to enable Bluetooth and grant Location Permission." The
     * final period is always appended.
     */
    private void showRequirementsNotSatisfiedDialog() {
        Context context = getContext().getApplicationContext();

        StringBuilder message = new StringBuilder("Proximity detected Auto Launch requires you to ");

        boolean btEnabled = AutoLaunchRequirementsManager.isBluetoothEnabled();
        boolean hasLocPerm = PermissionManager.hasLocationPermission(context);
        boolean hasLocServices = AutoLaunchRequirementsManager.isLocationServiceEnabled(context);
        boolean hasMagnetometer = AutoLaunchRequirementsManager.hasMagnetometer(context);
        boolean hasProximitySensor = AutoLaunchRequirementsManager.hasProximitySensor(context);

        if (!btEnabled) {
            message.append("enable Bluetooth");
        }

        if (!hasLocPerm) {
            // Location permission chooses between " and " and ", " by whether location services
            // are on; the later checks only use " and ".
            if (!btEnabled && hasLocServices) {
                message.append(" and ");
            } else if (!btEnabled) {
                message.append(", ");
            }

            message.append("grant Location Permission");
        }

        if (!hasLocServices) {
            if (!btEnabled || !hasLocPerm) {
                message.append(" and ");
            }

            message.append("enable Location");
        }

        if (!hasMagnetometer) {
            if (!btEnabled || !hasLocPerm || !hasLocServices) {
                message.append(" and ");
            }

            message.append("have a magnetometer");
        }

        if (!hasProximitySensor) {
            if (!btEnabled || !hasLocPerm || !hasLocServices || !hasMagnetometer) {
                message.append(" and ");
            }

            message.append(" have a proximity sensor");
        }

        message.append('.');

        // This dialog uses the framework AlertDialog builder, while the auto-launch-disabled
        // dialog in toggleProximity uses the support library one.
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Settings Changes Required")
                .setMessage(message.toString())
                .setPositiveButton(R.string.ok, null)
                .show();

    }

    /**
     * Linear search for the enum entry whose seconds equal the stored value. A stored 120 matches
     * TWO_MIN at index 5, and a value matching no entry falls back to index 0, the "0s" entry.
     */
    public int getPositionQuickMagByTime(ArrayAdapter<InitialQuickMagScanTime> initialQuickMagScanTimeAdapter) {
        int initialTime = devPreferenceManager.getInitialQuickMagnetSearchTimeS();
        for (int i = 0; i < initialQuickMagScanTimeAdapter.getCount(); i++) {
            InitialQuickMagScanTime initialQuickMagScanTime = initialQuickMagScanTimeAdapter.getItem(i);
            if (initialQuickMagScanTime != null && initialQuickMagScanTime.timeInS == initialTime)
                return i;
        }
        return 0;
    }

    /**
     * Declaration order sets the spinner positions, and timeInS is the value saved to preferences.
     */
    private enum InitialQuickMagScanTime {
        ZERO("0s", 0),
        TEN("10s", 10),
        TWENTY("20s", 20),
        THIRTY("30s", 30),
        ONE_MIN("1 min", 60),
        TWO_MIN("2 min", 2* 60),
        THREE_MIN("3 min", 3* 60),
        FOUR_MIN("4 min", 4* 60);

        final String simpleName;
        final int timeInS;

        InitialQuickMagScanTime(String simpleName, int timeInS) {
            this.simpleName = simpleName;
            this.timeInS = timeInS;
        }

        /**
         * The adapter's default item view uses toString, so this label is what the spinner shows
         * for each entry.
         */
        @Override
        public String toString() {
            return this.simpleName;
        }
    }

}
