/*
 * Builds the developer settings screen by inflating a layout and filling its container with rows,
 * in call order. The first group of rows each open another developer fragment. After one empty
 * view, the rest are switches tied to DeveloperPreferenceManager: each switch starts from the
 * stored value and writes the new checked state back whenever it changes. Two switches do more
 * than store their value: one restarts the app, and the other refreshes launcher data on a
 * background worker.
 */
package com.ralrotor.app.ui.fragment.settings.developer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.db.LauncherData;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.rx.Schedulers;

public class DeveloperPreferenceFragment extends AbstractDevPreferenceFragment {

    /**
     * Assigned in onViewCreated, so it is null until the view exists; every toggle lambda reads
     * it.
     */
    private DeveloperPreferenceManager devPreferenceManager;
    private ViewGroup devPrefLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the returned view to the fragment
        // framework.
        return inflater.inflate(R.layout.fragment_developer_preference, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        devPreferenceManager = DeveloperPreferenceManager.getInstance(getContext().getApplicationContext());
        // The container is assigned before any row is added, and getParentView returns it, so the
        // base class can find this container once rows are created.
        devPrefLayout = view.findViewById(R.id.dev_pref_layout);

        // The lambdas below run later, when a switch is changed, so they capture this application
        // context rather than calling getContext again at that time.
        Context appContext = getContext().getApplicationContext();

        // A new instance of each target fragment is created every time the view is created, and
        // the rows appear in the order of these calls.
        addViewWithTextToNextFragment(R.string.ota_settings, new OtaDevSettingsFragment());
        addViewWithTextToNextFragment(R.string.guidelines, new GuidelinePreferenceFragment());
        addViewWithTextToNextFragment(R.string.video_stall_settings, new VideoStallPreferenceFragment());
        addViewWithTextToNextFragment(R.string.app_logs, new AppLogListFragment());
        addViewWithTextToNextFragment(R.string.ble_advertising_test, new BleAdvertisingTestFragment());
        addViewWithTextToNextFragment(R.string.select_car, new SelectCarDeveloperFragment());
        addViewWithTextToNextFragment(R.string.auto_launch_settings, new AutoLaunchDevSettingsFragment());
        addViewWithTextToNextFragment(R.string.pending_feedback, new PendingFeedbackFragment());
        addViewWithTextToNextFragment(R.string.urls_list, new UrlListDevSettingsFragment());
        addViewWithTextToNextFragment(R.string.sticky_wifi, new WifiStickinessDevSettingsFragment());
        addViewWithTextToNextFragment(R.string.hub_halt_test, new HubHaltSelectionDevFragment());

        // Placed between the navigation rows above and the toggle rows below.
        addEmptyView();

        // Each toggle follows the same pattern: the getter gives the initial checked state, and
        // the listener stores compoundButton.isChecked() on each change.
        addViewWithToggle(R.string.cross_traffic,
                devPreferenceManager.areCrossTrafficAlertsEnabled(),
                compoundButton -> devPreferenceManager.setCrossTrafficAlertsEnabled(compoundButton.isChecked()));

        addViewWithToggle(R.string.leak_canary_string,
                devPreferenceManager.getLeakCanary(),
                compoundButton -> {
                    // The new value is stored before the restart call, so it is already set when
                    // the app restarts.
                    devPreferenceManager.setLeakCanary(compoundButton.isChecked());
                    Util.restartApp(appContext);
                });

        addViewWithToggle(R.string.use_device_speed_fallback,
                devPreferenceManager.getDeviceSpeedFallbackEnabled(),
                compoundButton -> devPreferenceManager.setDeviceSpeedFallbackEnabled(compoundButton.isChecked()));

        addViewWithToggle(R.string.record_app_video,
                devPreferenceManager.getRecordAppVideoEnabled(false),
                compoundButton -> devPreferenceManager.setRecordAppVideoEnabled(compoundButton.isChecked()));

        addViewWithToggle(R.string.app_behind_lock_screen,
                devPreferenceManager.getAppBehindLockScreen(),
                compoundButton -> devPreferenceManager.setAppBehindLockScreen(compoundButton.isChecked()));

        addViewWithToggle(R.string.wake_rsm_ble,
                devPreferenceManager.getWakeRsmOverBle(),
                compoundButton -> devPreferenceManager.setWakeRsmOverBle(compoundButton.isChecked()));

        addViewWithToggle(R.string.show_feedback_everywhere,
                devPreferenceManager.getShowFeedbackEverywhere(),
                compoundButton -> devPreferenceManager.setShowFeedbackEverywhere(compoundButton.isChecked()));

        addViewWithToggle(R.string.audio_only_mode,
                devPreferenceManager.getIsAudioOnlyMode(),
                compoundButton -> devPreferenceManager.setIsAudioOnlyMode(compoundButton.isChecked()));

        addViewWithToggle(R.string.do_not_force_compat,
                devPreferenceManager.getDoNotForceCompat(),
                compoundButton -> devPreferenceManager.setDoNotForceCompat(compoundButton.isChecked()));

        addViewWithToggle(R.string.show_all_apps_for_launcher,
                devPreferenceManager.getShowAllAppsForLauncher(),
                compoundButton -> {
                    devPreferenceManager.setShowAllAppsForLauncher(compoundButton.isChecked());
                    // The launcher data refresh runs on a background scheduler worker, not in the
                    // listener itself, and it starts only after the new setting has been stored.
                    Schedulers.background.createWorker().schedule(() -> LauncherData.refreshLauncherData(appContext));
                });

    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.developer);
    }

    @Nullable
    @Override
    public ViewGroup getParentView() {
        // Returns null if called before onViewCreated has run.
        return devPrefLayout;
    }
}
