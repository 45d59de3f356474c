/*
 * Stores developer and debug switches as typed values in one private shared-preferences file, each
 * behind a getter and setter pair that use a fixed key and a per-key default. A single instance is
 * created lazily through getInstance. The constructor hands the preferences to the base class,
 * whose sharedPrefs field serves every read and whose editor field serves every write. Every
 * setter calls apply, so a getter called right after sees the new value while the disk write
 * finishes in the background. Most boolean defaults are false; auto update, app behind lock screen
 * and feedback everywhere default to true.
 */
package com.ralrotor.firemarshal;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class DeveloperPreferenceManager extends BasePreferencesManager {

    /**
     * The file name comes from the class's simple name, "DeveloperPreferenceManager", so renaming
     * the class points the manager at a new, empty file and every stored value falls back to its
     * default.
     */
    private static final String SHARED_PREFS_NAME = DeveloperPreferenceManager
            .class.getSimpleName();

    /**
     * The stored key text differs from the constant name; values are saved under these strings, so
     * editing any key string leaves earlier saved values unread.
     */
    private static final String PREF_HUB_HALT_DAYS = "hub_halt_time";

    private static final String PREF_USE_DEVICE_SPEED_FALLBACK = "device_speed_fallback";
    private static final boolean USE_DEVICE_SPEED_FALLBACK_DEFAULT = false;

    private static final String PREF_SHOW_ALL_APPS_FOR_LAUNCHER = "show_all_apps_for_launcher";

    private static final String PREF_AUDIO_ONLY_MODE = "audio_only_mode";

    /**
     * Pref name. Scheduled auto launch delay.
     */
    private static final String PREF_AUTO_LAUNCH_DELAY = "auto_launch_delay";
    private static final String PREF_APP_BEHIND_LOCK_SCREEN = "app_behind_lock_screen";
    private static final String PREF_AUTO_CONNECT_CLOSEST = "auto_connect_closest";
    private static final String PREF_DO_NOT_FORCE_COMPAT = "do_not_force_compat";
    private static final String PREF_INITIAL_QUICK_MAGNET_SEARCH_TIME = "initial_quick_magnet_search_time";
    private static final String PREF_RECORD_APP_VIDEO = "record_app_video";
    private static final String PREF_SHOW_FEEDBACK_EVERYWHERE = "show_feedback_everywhere";
    private static final String PREF_USE_POWER_CONNECT_AUTOLAUNCH = "power_connect_autolaunch";
    /**
     * This constant is used as the default auto launch delay pref value.
     */
    private static final int AUTO_LAUNCH_DELAY_DEFAULT = 0;

    /**
     * END_OF_VIDEO and DURING_VIDEO are the only values the WhenToPullHubLogs annotation allows,
     * and END_OF_VIDEO is what getWhenToPullHubLogs returns when nothing is stored.
     */
    public static final int END_OF_VIDEO = 0;
    public static final int DURING_VIDEO = 1;
    private static final String PREF_PROXIMITY_AUTO_LAUNCH = "proximity_auto_launch";

    private static final String PREF_FAST_MAGNETOMETER_SCAN = "fast_magnetometer_scan";
    private static final String PREF_FAST_BLE_SCAN = "fast_ble_scan";

    private static final String PREF_PULL_ALL_HUB_LOGS = "pull_all_hub_logs";
    private static final String PREF_WHEN_TO_PULL_HUB_LOGS = "when_to_pull_hub_logs";

    private static final String PREF_ALLOW_CELL_DOWNLOADS = "allow_cell_downloads";

    private static final String PREF_CROSS_TRAFFIC_ALERT_STATE = "cross_traffic_alert_state";

    private static final String PREF_AUTO_UPDATE_ENABLED = "auto_update_enabled";
    private static final boolean USE_POWER_CONNECT_AUTOLAUNCH_DEFAULT = false;

    private static final String PREF_STICKY_WIFI = "sticky_wifi";
    private static final String PREF_STICKY_WIFI_INTERNET = "sticky_wifi_internet";

    private static final String PREF_ALLOW_UNRELEASED_AUTO_UPDATES = "allow_unreleased_auto_updates";
    private static final String PREF_ALLOW_UNLIVABLE_AUTO_UPDATES = "allow_unlivable_auto_updates";

    private static final int AUTO_LAUNCH_DELAY_UNTIL_VIDEO = -1;

    /**
     * Returned by getHubHaltDay until setHubHaltDay writes a value.
     */
    private static final int DEFAULT_HUB_HALT_DAYS = 14;

    private static final String PREF_WAKE_RSM_OVER_BLE = "wake_rsm_over_ble";
    private static final String PREF_DEEP_STALLED_VIDEO_OVERLAY_OPACITY = "pref_deep_stalled_video_overlay_opacity";
    private static final String PREF_STALLED_VIDEO_OVERLAY_OPACITY = "pref_stalled_video_overlay_opacity";

    /**
     * Returned by the opacity getters when nothing is stored, and also exposed through the public
     * default getters: stalled is 0.8, deep stalled is fully opaque at 1.0.
     */
    private static final float STALLED_VIDEO_OVERLAY_OPACITY_DEFAULT = 0.8f;
    private static final float DEEP_STALLED_VIDEO_OVERLAY_OPACITY_DEFAULT = 1.0f;

    private static final String PREF_LEAK_CANARY = "leak_canary";
    private static final boolean LEAK_CANARY_DEFAULT = false;
    /**
     * Held in a static field, so it is set by the first getInstance call and then reused for as
     * long as the class stays loaded.
     */
    private static DeveloperPreferenceManager instance;

    /**
     * The first call builds the instance from its context; later calls return that same instance,
     * so the context they pass has no effect.
     */
    public static DeveloperPreferenceManager getInstance(@NonNull final Context context) {
        if (instance == null) {
            instance = new DeveloperPreferenceManager(context);
        }

        return instance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private DeveloperPreferenceManager(@NonNull final Context context) {
        super(context.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE));

        // Arrays.asList with no arguments yields an empty, fixed-size list, so add() on it throws
        // UnsupportedOperationException.
        hubKeyedPreferences = Arrays.asList(
                // No Hub keyed prefs yet.
        );
    }

    public void setAllowCellDownloads(boolean allowCellDownloads) {
        editor.putBoolean(PREF_ALLOW_CELL_DOWNLOADS, allowCellDownloads).apply();
    }

    public boolean isCellDownloadsAllowed() {
        // Reads as false, meaning not allowed, until the setter stores true.
        return sharedPrefs.getBoolean(PREF_ALLOW_CELL_DOWNLOADS, false);
    }

    /**
     * Writes only the unlivable key. It is separate from the
     * unreleased flag below.
     */
    public void setAllowUnlivableAutoUpdates(boolean allowUnlivableAutoUpdates) {
        editor.putBoolean(PREF_ALLOW_UNLIVABLE_AUTO_UPDATES, allowUnlivableAutoUpdates).apply();
    }

    public boolean areUnlivableAutoUpdatesAllowed() {
        return sharedPrefs.getBoolean(PREF_ALLOW_UNLIVABLE_AUTO_UPDATES, false);
    }

    public void setAllowUnreleasedAutoUpdates(boolean allowUnreleasedAutoUpdates) {
        editor.putBoolean(PREF_ALLOW_UNRELEASED_AUTO_UPDATES, allowUnreleasedAutoUpdates).apply();
    }

    public boolean areUnreleasedAutoUpdatesAllowed() {
        // Read independently of the unlivable flag; both default to false.
        return sharedPrefs.getBoolean(PREF_ALLOW_UNRELEASED_AUTO_UPDATES, false);
    }

    public void setAutoUpdateEnabled(boolean autoUpdateEnabled) {
        editor.putBoolean(PREF_AUTO_UPDATE_ENABLED, autoUpdateEnabled).apply();
    }

    public boolean isAutoUpdateEnabled() {
        // Unlike its neighbours this reads as true when the key was never written, so only an
        // explicit setAutoUpdateEnabled(false) turns it off.
        return sharedPrefs.getBoolean(PREF_AUTO_UPDATE_ENABLED, true);
    }

    public boolean areCrossTrafficAlertsEnabled() {
        return sharedPrefs.getBoolean(PREF_CROSS_TRAFFIC_ALERT_STATE, false);
    }

    public void setCrossTrafficAlertsEnabled(boolean alertsEnabled) {
        editor.putBoolean(PREF_CROSS_TRAFFIC_ALERT_STATE, alertsEnabled).apply();
    }

    public void setStickToHubWifi(boolean stickToHubWifi) {
        editor.putBoolean(PREF_STICKY_WIFI, stickToHubWifi).apply();
    }

    public boolean getStickToHubWifi() {
        return sharedPrefs.getBoolean(PREF_STICKY_WIFI, false);
    }

    public void setStickToWifiWhenInternet(boolean stickToWifiWhenInternet) {
        editor.putBoolean(PREF_STICKY_WIFI_INTERNET, stickToWifiWhenInternet).apply();
    }

    public boolean getStickToWifiWhenInternet() {
        return sharedPrefs.getBoolean(PREF_STICKY_WIFI_INTERNET, false);
    }

    public void setProximityAutoLaunch(boolean proximityAutoLaunch) {
        editor.putBoolean(PREF_PROXIMITY_AUTO_LAUNCH, proximityAutoLaunch)
                .apply();
    }

    public boolean isProximityAutoLaunchSet() {
        return sharedPrefs.getBoolean(PREF_PROXIMITY_AUTO_LAUNCH, false);
    }

    public void setFastMagnetometerScan(boolean fastMagnetometerScan) {
        editor.putBoolean(PREF_FAST_MAGNETOMETER_SCAN, fastMagnetometerScan).apply();
    }

    public boolean getFastMagnetometerScan() {
        return sharedPrefs.getBoolean(PREF_FAST_MAGNETOMETER_SCAN, false);
    }

    public void setFastBleScan(boolean fastBleScan) {
        editor.putBoolean(PREF_FAST_BLE_SCAN, fastBleScan).apply();
    }

    public boolean getFastBleScan() {
        return sharedPrefs.getBoolean(PREF_FAST_BLE_SCAN, false);
    }

    public void setPullAllHubLogs(boolean enable) {
        editor.putBoolean(PREF_PULL_ALL_HUB_LOGS, enable).apply();
    }

    public boolean shouldPullAllHubLogs() {
        return sharedPrefs.getBoolean(PREF_PULL_ALL_HUB_LOGS, false);
    }

    public void setWhenToPullHubLogs(@WhenToPullHubLogs int whenToPullHubLogs) {
        editor.putInt(PREF_WHEN_TO_PULL_HUB_LOGS, whenToPullHubLogs).apply();
    }

    public @WhenToPullHubLogs
    int getWhenToPullHubLogs() {
        // The annotated local lets lint check the returned value against WhenToPullHubLogs; at
        // runtime any int stored under the key comes back unchanged.
        @WhenToPullHubLogs int whenToPullHubLogs = sharedPrefs.getInt(PREF_WHEN_TO_PULL_HUB_LOGS, END_OF_VIDEO);
        return whenToPullHubLogs;
    }

    /**
     * Set opacity of stalled video loading indicator in range [0.0, 1.0].
     */
    public void setStalledVideoOverlayOpacity(float opacity) {
        // The value is stored as passed; nothing here clamps it, so callers keep it in [0.0, 1.0].
        editor.putFloat(PREF_STALLED_VIDEO_OVERLAY_OPACITY, opacity).apply();
    }

    public float getStalledVideoOverlayOpacity() {
        // The default comes from getStalledVideoOverlayOpacityDefault, so this returns 0.8 until a
        // value is set.
        return sharedPrefs.getFloat(
                PREF_STALLED_VIDEO_OVERLAY_OPACITY, getStalledVideoOverlayOpacityDefault());
    }

    /**
     * Set opacity of deep stalled video loading indicator in range [0.0, 1.0].
     */
    public void setDeepStalledVideoOverlayOpacity(float opacity) {
        editor.putFloat(PREF_DEEP_STALLED_VIDEO_OVERLAY_OPACITY, opacity).apply();
    }

    public float getDeepStalledVideoOverlayOpacity() {
        // The default comes from getDeepStalledVideoOverlayOpacityDefault, so this returns 1.0
        // until a value is set.
        return sharedPrefs.getFloat(
                PREF_DEEP_STALLED_VIDEO_OVERLAY_OPACITY, getDeepStalledVideoOverlayOpacityDefault());
    }

    public float getStalledVideoOverlayOpacityDefault() {
        return STALLED_VIDEO_OVERLAY_OPACITY_DEFAULT;
    }

    public float getDeepStalledVideoOverlayOpacityDefault() {
        return DEEP_STALLED_VIDEO_OVERLAY_OPACITY_DEFAULT;
    }

    public boolean getLeakCanary() {
        return sharedPrefs.getBoolean(PREF_LEAK_CANARY, LEAK_CANARY_DEFAULT);
    }

    public void setLeakCanary(boolean lc) {
        editor.putBoolean(PREF_LEAK_CANARY, lc).apply();
    }

    public void setShowAllAppsForLauncher(boolean showAllAppsForLauncher) {
        editor.putBoolean(PREF_SHOW_ALL_APPS_FOR_LAUNCHER, showAllAppsForLauncher).apply();
    }

    public boolean getShowAllAppsForLauncher() {
        return sharedPrefs.getBoolean(PREF_SHOW_ALL_APPS_FOR_LAUNCHER, false);
    }

    public void setDeviceSpeedFallbackEnabled(boolean enabled) {
        editor.putBoolean(PREF_USE_DEVICE_SPEED_FALLBACK, enabled).apply();
    }

    public boolean getDeviceSpeedFallbackEnabled() {
        return sharedPrefs.getBoolean(
                PREF_USE_DEVICE_SPEED_FALLBACK, USE_DEVICE_SPEED_FALLBACK_DEFAULT);
    }

    public void setRecordAppVideoEnabled(boolean enabled) {
        editor.putBoolean(PREF_RECORD_APP_VIDEO, enabled).apply();
    }

    public boolean getRecordAppVideoEnabled(boolean isDebugBuild) {
        // The default is the caller's flag: with nothing stored, a call passing true reads
        // recording as on and one passing false reads it as off; once the setter has written, the
        // stored value wins whatever is passed.
        return sharedPrefs.getBoolean(PREF_RECORD_APP_VIDEO, isDebugBuild);
    }

    public boolean getAppBehindLockScreen() {
        // Reads as true until setAppBehindLockScreen(false) is stored.
        return sharedPrefs.getBoolean(PREF_APP_BEHIND_LOCK_SCREEN, true);
    }

    public void setAppBehindLockScreen(boolean appBehindLockScreen) {
        editor.putBoolean(PREF_APP_BEHIND_LOCK_SCREEN, appBehindLockScreen).apply();
    }

    public boolean getAutoConnectClosest() {
        return sharedPrefs.getBoolean(PREF_AUTO_CONNECT_CLOSEST, false);
    }

    public void setAutoConnectClosest(boolean autoConnectClosest) {
        editor.putBoolean(PREF_AUTO_CONNECT_CLOSEST, autoConnectClosest).apply();
    }

    public void setPowerConnectAutoLaunchEnabled(boolean enabled) {
        editor.putBoolean(PREF_USE_POWER_CONNECT_AUTOLAUNCH, enabled).apply();
    }

    public boolean getPowerConnectAutoLaunchEnabled() {
        return sharedPrefs.getBoolean(PREF_USE_POWER_CONNECT_AUTOLAUNCH, USE_POWER_CONNECT_AUTOLAUNCH_DEFAULT);
    }

    public void setWakeRsmOverBle(boolean wakeRsmOverBle) {
        editor.putBoolean(PREF_WAKE_RSM_OVER_BLE, wakeRsmOverBle).apply();
    }

    public boolean getWakeRsmOverBle() {
        return sharedPrefs.getBoolean(PREF_WAKE_RSM_OVER_BLE, false);
    }

    public boolean getShowFeedbackEverywhere() {
        // Reads as true until setShowFeedbackEverywhere(false) is stored.
        return sharedPrefs.getBoolean(PREF_SHOW_FEEDBACK_EVERYWHERE, true);
    }

    public void setShowFeedbackEverywhere(boolean showFeedbackEverywhere) {
        editor.putBoolean(PREF_SHOW_FEEDBACK_EVERYWHERE, showFeedbackEverywhere).apply();
    }

    /**
     * Set auto launch delay in milliseconds.
     */
    public void setAutoLaunchDelay(int delayMs) {
        editor.putInt(PREF_AUTO_LAUNCH_DELAY, delayMs).apply();
    }

    /**
     * @return auto-launch delay, in milliseconds. Defaults to 0.
     */
    public int getAutoLaunchDelayMs() {
        return sharedPrefs.getInt(PREF_AUTO_LAUNCH_DELAY, AUTO_LAUNCH_DELAY_DEFAULT);
    }

    public boolean getIsAudioOnlyMode() {
        return sharedPrefs.getBoolean(PREF_AUDIO_ONLY_MODE, false);
    }

    public void setIsAudioOnlyMode(boolean isAudioOnlyMode) {
        editor.putBoolean(PREF_AUDIO_ONLY_MODE, isAudioOnlyMode).apply();
    }

    public int getHubHaltDay() {
        // Reads the day count under the "hub_halt_time" key, giving 14 when unset.
        return sharedPrefs.getInt(PREF_HUB_HALT_DAYS, DEFAULT_HUB_HALT_DAYS);
    }

    public void setHubHaltDay(int hubHaltDays) {
        editor.putInt(PREF_HUB_HALT_DAYS, hubHaltDays).apply();
    }

    public void setDoNotForceCompat(boolean doNotForceCompat) {
        editor.putBoolean(PREF_DO_NOT_FORCE_COMPAT, doNotForceCompat).apply();
    }

    public boolean getDoNotForceCompat() {
        return sharedPrefs.getBoolean(PREF_DO_NOT_FORCE_COMPAT, false);
    }

    /**
     * SOURCE retention means only lint checks this at compile time; the stored int is never
     * validated at runtime, so setWhenToPullHubLogs can persist any int a caller passes around the
     * check.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({END_OF_VIDEO, DURING_VIDEO})
    public @interface WhenToPullHubLogs {
    }

    public void setInitialQuickMagnetSearchTime(int magnetSearchTimeS) {
        editor.putInt(PREF_INITIAL_QUICK_MAGNET_SEARCH_TIME, magnetSearchTimeS).apply();
    }

    public int getInitialQuickMagnetSearchTimeS() {
        // Returns 0 when unset, so callers see a zero search time until
        // setInitialQuickMagnetSearchTime writes a value.
        return sharedPrefs.getInt(PREF_INITIAL_QUICK_MAGNET_SEARCH_TIME, 0);
    }
}
