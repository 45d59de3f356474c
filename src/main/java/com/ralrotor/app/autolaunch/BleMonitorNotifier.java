/*
 * Runs BLE region monitoring for auto launch as one shared instance. start() picks a scan speed
 * and arms a wakeup alarm. If Bluetooth is on and either auto launch is allowed or closest-hub
 * switching is on, it registers a region for the primary hub, plus a region covering every hub
 * when there are several, then enables the bootstrap. Region callbacks start or stop the magnet
 * manager for the primary hub and collect signal readings for the multi-hub region. A 2-second
 * timer turns those readings into a new primary hub. stop() tears all of this down and clears
 * isStarted so start() can run again.
 */
package com.ralrotor.app.autolaunch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.ralrotor.app.Analytics;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.ble_bootstrap.MonitorNotifier;
import com.ralrotor.app.ble_bootstrap.MonitoringStatus.MatchedRegionInfo;
import com.ralrotor.app.ble_bootstrap.Region;
import com.ralrotor.app.ble_bootstrap.RegionBootstrap;
import com.ralrotor.app.ui.activity.TimedActivity;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.ble.scanner.IBeacon;
import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

import static android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
import static android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;

/**
 * Singleton that starts BLE scanning for the primary hub.
 *
 * {@link BleMonitorNotifier#didEnterRegion} is called when a region matches. A match of the
 * primary hub starts the magnet manager; a match in the proximity region is saved so the
 * closest hub can be chosen as primary hub.
 */
public class BleMonitorNotifier implements MonitorNotifier {

    private static final int WAKEUP_TIME_MS = 300000; // wake up alarm fires after 5 minutes

    /**
     * Created once and reused, so setting the alarm and cancelling it always refer to the same
     * PendingIntent.
     */
    private PendingIntent wakeupOperation = null;

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SLOW_BLE_SCAN, FAST_BLE_SCAN})
    private @interface BleScanSpeed {}

    static final String SLOW_BLE_SCAN = "slowBleScan";
    static final String FAST_BLE_SCAN = "fastBleScan";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({BEACON_FOUND, BEACON_LOST, BEACON_NOT_FOUND, BLUETOOTH_DISABLED, AUTO_LAUNCH_DISABLED})
    private @interface BeaconState {}

    private static final String BEACON_FOUND = "beaconFound";
    private static final String BEACON_LOST = "beaconLost";
    private static final String BEACON_NOT_FOUND = "beaconNotFound";
    private static final String BLUETOOTH_DISABLED = "bluetoothDisabled";
    private static final String AUTO_LAUNCH_DISABLED = "autoLaunchDisabled";

    /**
     * Last known beacon state. didEnterRegion compares against it so that analytics record a found
     * transition only once.
     */
    @BeaconState private String currRegion = BEACON_NOT_FOUND;
    @BleScanSpeed private String bleScanSpeed = SLOW_BLE_SCAN;

    private Context context;
    private PreferencesManager prefsManager;
    private RegionBootstrap regionBootstrap;
    private MagnetManager magnetManager;
    private Analytics.AutoLaunchAnalytics autoLaunchAnalytics;
    private Subscription startMonitoringSub;
    private Subscription monitorClosestHubSub;
    private Region primaryHubForAutoLaunch;
    private Region hubsForProximity;
    /**
     * Latest match per BLE address for the multi-hub region; checkRssiVals picks the strongest
     * entry from here.
     */
    private HashMap<String, MatchedRegionInfo> foundHubsMap = new HashMap<>();
    /**
     * Maps a BLE address to its hub, so the closest address found by checkRssiVals can be turned
     * back into a hub to make primary.
     */
    private HashMap<String, HubManager.Hub> allHubs = new HashMap<>();
    /**
     * Address of the current primary hub; checkRssiVals compares against it so the same hub is not
     * selected again.
     */
    private String primaryHubBleMac;
    /**
     * compareAndSet in start() lets only one caller proceed until stop() resets the flag.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);

    private static BleMonitorNotifier instance;

    public static BleMonitorNotifier getInstance(Context context) {
        // Only the application context is kept, so the long-lived instance does not hold on to an
        // activity.
        context = context.getApplicationContext();
        if (instance == null) {
            instance = new BleMonitorNotifier(context);
        }
        return instance;
    }

    private BleMonitorNotifier(Context context) {
        this.context = context;
        autoLaunchAnalytics = Analytics.AutoLaunchAnalytics.getSharedInstance();
        prefsManager = PreferencesManager.getInstance(context);
        magnetManager = MagnetManager.getSharedInstance(context);
        regionBootstrap = new RegionBootstrap(this);
    }

    public void start() {
        // start() does nothing while a timed activity is resumed or while monitoring is already
        // running.
        if (!TimedActivity.areActivitiesResumed() && isStarted.compareAndSet(false, true)) {
            final DeveloperPreferenceManager dpm = DeveloperPreferenceManager.getInstance(context);
            // Fast scanning needs both external power and the developer option; otherwise scanning
            // is slow.
            if (PowerConnectionReceiver.isConnected(context) && dpm.getFastBleScan()) {
                bleScanSpeed = FAST_BLE_SCAN;
            } else {
                bleScanSpeed = SLOW_BLE_SCAN;
            }
            // The alarm is armed before the scan decision; if scanning is skipped, stop() below
            // cancels it again.
            setWakeUpAlarm();
            autoLaunchAnalytics.startTimeline();
            if (shouldStartBleScan()) {
                Timber.d("starting ble monitor");
                // When scanning goes ahead, the state is reset to not found, replacing any
                // auto-launch-disabled value that shouldStartBleScan just set.
                currRegion = BEACON_NOT_FOUND;
                // The previous chain is dropped first so that two chains cannot both enable the
                // bootstrap.
                startMonitoringSub = RxUtil.safeUnSubscribe(startMonitoringSub);
                // The primary region is set up first, then the hub list, then the bootstrap is
                // enabled on the main thread. The booleans from both steps are ignored, so
                // scanning is enabled even if neither region was added.
                startMonitoringSub = refreshPrimaryBeacon()
                        .flatMap(unused -> refreshAllHubsList())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(unused -> regionBootstrap.enable(getScanPowerModeFromScanSpeed()));
            } else {
                // stop() cancels the alarm just armed and clears isStarted, so a later start() can
                // try again.
                stop();
            }

            // Records the state this start ended in: not found, Bluetooth disabled, or auto launch
            // disabled.
            autoLaunchAnalytics.addBeaconState(currRegion);
        }
    }

    public void stop() {
        Timber.d("stopping ble monitor");
        startMonitoringSub = RxUtil.safeUnSubscribe(startMonitoringSub);
        monitorClosestHubSub = RxUtil.safeUnSubscribe(monitorClosestHubSub);
        foundHubsMap.clear();
        regionBootstrap.disable();
        magnetManager.stop();
        autoLaunchAnalytics.clearData();
        cancelWakeUpAlarm();
        isStarted.set(false);
    }

    /**
     * Runs for each primary hub emitted. The old primary region is removed before a new one is
     * added, so at most one primary region is registered. When auto launch is not allowed, the
     * field is nulled and false is emitted.
     */
    private Observable<Boolean> refreshPrimaryBeacon() {
        return HubManager.getSharedInstance(context).getPrimaryHub()
                .map(hub -> {
                    Timber.d("setting region bootstrap for %s", hub.btleMac);
                    primaryHubBleMac = hub.btleMac;
                    regionBootstrap.removeRegion(primaryHubForAutoLaunch);
                    if (!isAutoLaunchAllowed()) {
                        primaryHubForAutoLaunch = null;
                        return false;
                    } else {
                        primaryHubForAutoLaunch = new Region("com.ralrotor.app", true, hub.btleMac);
                        regionBootstrap.addRegion(primaryHubForAutoLaunch);
                        return true;
                    }
                });
    }

    private Observable<Boolean> refreshAllHubsList() {
        // The old proximity region is removed up front, so when the option is off or there are too
        // few hubs, no proximity region remains.
        regionBootstrap.removeRegion(hubsForProximity);
        hubsForProximity = null;
        if (!DeveloperPreferenceManager.getInstance(context).getAutoConnectClosest()) {
            return Observable.just(false);
        }
        return HubManager.getSharedInstance(context).getAllHubs()
                .map(hubList -> {
                    // A list of one hub returns false; with two hubs, both addresses go into a
                    // single region.
                    if (hubList == null || hubList.size() <= 1) {
                        Timber.d("0 or 1 hubs are connected. Will not start looking for closest hub");
                        return false;
                    } else {
                        Timber.d("setting region bootstrap for multiple hubs %s", hubList);
                        for (HubManager.Hub hub : hubList) {
                            allHubs.put(hub.btleMac, hub);
                        }
                        List<String> bluetoothAddressList = new ArrayList<>();
                        for (HubManager.Hub hub : hubList) {
                            bluetoothAddressList.add(hub.btleMac);
                        }
                        hubsForProximity = new Region("com.ralrotor.app", false, bluetoothAddressList);
                        regionBootstrap.addRegion(hubsForProximity);
                        return true;
                    }
                });
    }

    @Override
    public void didEnterRegion(Region region, MatchedRegionInfo matchedRegionInfo) {
        if (region.equals(primaryHubForAutoLaunch)) {
            final String prevRegion = currRegion;
            currRegion = BEACON_FOUND;
            // The magnet manager is started on every enter callback. Logging and analytics happen
            // only on a state change: not found to found logs, while found to found does not.
            magnetManager.start();
            if (!prevRegion.equals(currRegion)) {
                logBeaconState(true, matchedRegionInfo);
                Analytics.AutoLaunchAnalytics.getSharedInstance().addBeaconState(currRegion);
            }
        } else if (region.equals(hubsForProximity)){
            final String address = matchedRegionInfo.getBleAddress();
            // A newer reading for the same address replaces the older one, so the map holds one
            // entry per hub.
            foundHubsMap.put(address, matchedRegionInfo);
            // The timer is created only while the subscription field is null, so repeated enters
            // do not stack timers.
            startMonitoringHubsRange();
        }
    }

    @Override
    public void didExitRegion(Region region, @Nullable MatchedRegionInfo matchedRegionInfo) {
        if (region.equals(primaryHubForAutoLaunch)) {
            currRegion = BEACON_LOST;
            // Magnetic readings are added to the timeline before the magnet manager is stopped.
            autoLaunchAnalytics.addMagneticReadingsToTimeline();
            magnetManager.stop();
            logBeaconState(false, matchedRegionInfo);
            Analytics.AutoLaunchAnalytics.getSharedInstance().addBeaconState(currRegion);
        } else if (region.equals(hubsForProximity)) {
            Timber.d("No hubs around. Stop checking for rssi values");
            // foundHubsMap is cleared here, so no earlier readings stay in it.
            monitorClosestHubSub = RxUtil.safeUnSubscribe(monitorClosestHubSub);
            foundHubsMap.clear();
        }
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    /**
     * Without match info, only the state is logged; otherwise signal strength and distance are
     * sent too.
     */
    private void logBeaconState(boolean foundBeacon, @Nullable MatchedRegionInfo matchedRegionInfo) {
        if (matchedRegionInfo == null) {
            Timber.d("%s beacon", foundBeacon ? "found" : "lost");
            Analytics.logBeaconState(currRegion);
        } else {
            final IBeacon iBeacon = matchedRegionInfo.getiBeacon();
            final String address = matchedRegionInfo.getBleAddress();
            final int rssi = matchedRegionInfo.getRssi();
            // Formatting with Locale.US forces a dot as the decimal separator so that
            // Double.valueOf can parse the result; for example, 1.23456 m becomes 1.23.
            final double distance = Double.valueOf(String.format(Locale.US, "%.2f",
                    matchedRegionInfo.getDistanceInM()));
            final StringBuilder stringBuilder = new StringBuilder()
                    .append(foundBeacon ? "found" : "lost") // found / lost
                    .append(" ble device with address ")
                    .append(address)
                    .append(" and rssi ")
                    .append(rssi)
                    .append(" distance ")
                    .append(distance);
            if (iBeacon != null) {
                stringBuilder.append("\nBeacon: ").append(iBeacon);
            }
            Analytics.logBeaconState(currRegion, rssi, distance);
            Timber.d(stringBuilder.toString());
        }
    }

    public void updateBleScanSpeed(@BleScanSpeed String bleScanSpeed) {
        this.bleScanSpeed = bleScanSpeed;
        // The new mode is pushed to the bootstrap straight away, so it also affects a scan that is
        // already running.
        regionBootstrap.updateScanPowerMode(getScanPowerModeFromScanSpeed());
    }

    @SuppressWarnings("ResourceType")
    @RegionBootstrap.ScanPowerMode
    private int getScanPowerModeFromScanSpeed() {
        // Any speed value outside the two constants leaves the mode at 0.
        @RegionBootstrap.ScanPowerMode int scanPowerMode = 0;
        switch (bleScanSpeed) {
            case FAST_BLE_SCAN:
                scanPowerMode = SCAN_MODE_LOW_LATENCY;
                break;
            case SLOW_BLE_SCAN:
                scanPowerMode = SCAN_MODE_LOW_POWER;
                break;
        }
        return scanPowerMode;
    }

    private void startMonitoringHubsRange() {
        if (monitorClosestHubSub == null) {
            // Observable.interval first emits after one period, so the first check comes 2 seconds
            // after the first hub is seen, then every 2 seconds.
            monitorClosestHubSub = Observable.interval(CHECK_RSSI_TIME_INTERVAL_S, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(tick -> checkRssiVals());
        }
    }

    private static final int CHECK_RSSI_TIME_INTERVAL_S = 2;
    private void checkRssiVals() {
        String closestHubBleMac = null;
        // A strict greater-than comparison means a tie keeps whichever entry HashMap iteration
        // reaches first. For example, readings of -70 and -55 select the -55 hub.
        int highestRssi = Integer.MIN_VALUE + 1;
        for (MatchedRegionInfo matchedRegionInfo : foundHubsMap.values()) {
            if (matchedRegionInfo.getRssi() > highestRssi) {
                 highestRssi = matchedRegionInfo.getRssi();
                 closestHubBleMac = matchedRegionInfo.getBleAddress();
            }
        }
        // Nothing changes when no hub has been seen or when the strongest hub is already primary.
        if (closestHubBleMac != null && !Objects.equals(primaryHubBleMac, closestHubBleMac)) {
            HubManager hubManager = HubManager.getSharedInstance(context);
            HubManager.Hub closestHub = allHubs.get(closestHubBleMac);
            Timber.d("Found new closest hub. Setting primary hub to %s", closestHub.wifiSsid);
            hubManager.setPrimaryHub(closestHub);
            // After the primary hub is stored, the primary region is rebuilt, and primaryHubBleMac
            // is updated from the emitted hub.
            refreshPrimaryBeacon().subscribe();
        }
    }

    /**
     * Returns true when Bluetooth is on and either auto launch is allowed or closest-hub switching
     * is on. As a side effect, it records Bluetooth disabled or auto launch disabled in
     * currRegion.
     */
    private boolean shouldStartBleScan() {
        boolean shouldStart = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            currRegion = BLUETOOTH_DISABLED;
            Timber.d("bluetooth is disabled.");
        } else {
            final boolean autoLaunchAllowed = isAutoLaunchAllowed();
            final boolean autoSwitchToClosestHub = DeveloperPreferenceManager.getInstance(context).getAutoConnectClosest();
            if (!autoLaunchAllowed) {
                currRegion = AUTO_LAUNCH_DISABLED;
            }
            if (autoLaunchAllowed || autoSwitchToClosestHub) {
                shouldStart = true;
            }
        }
        return shouldStart;
    }

    /*
        Auto launch requires two things:
        1) The user has opted in for it
        2) The device meets the magnet requirements
         */
    private boolean isAutoLaunchAllowed() {
        boolean autoLaunchEnabled = prefsManager.isAutoLaunchEnabled();
        boolean autoLaunchRequirementsSatisfied = AutoLaunchRequirementsManager.areMagnetRequirementsSatisfied(context);
        return  autoLaunchEnabled && autoLaunchRequirementsSatisfied;
    }

    private void setWakeUpAlarm() {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Schedules a device-waking broadcast five minutes from now in elapsed realtime. Setting
        // the same PendingIntent again replaces the earlier alarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + WAKEUP_TIME_MS,
                getWakeUpOperation());
        Timber.d("Set a wakeup alarm to go off in %s ms", WAKEUP_TIME_MS);
    }

    private PendingIntent getWakeUpOperation() {
        if (wakeupOperation == null) {
            final Intent wakeupIntent = new Intent("com.ralrotor.firemarshal.action.wakeup");
            wakeupOperation = PendingIntent.getBroadcast(context, 0, wakeupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return wakeupOperation;
    }

    private void cancelWakeUpAlarm() {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Instead of calling cancel, the same operation is rescheduled at Long.MAX_VALUE elapsed
        // time, so in practice it never fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, Long.MAX_VALUE, getWakeUpOperation());
        Timber.d("cancel wakeup alarm");
    }
}
