/*
 * Stores what the app knows about a paired hub and its RSM in the private SharedPreferences file
 * "firemarshal_prefs", through one shared instance. The primary hub beacon UUID and the audio
 * alert flag sit under plain keys. Almost every other value goes through the base class's specific
 * get, put and remove helpers together with a beacon UUID, so it is kept per hub. Most accessors
 * pass getPrimaryHubBeaconUuid(), so setPrimaryHubBeaconUuid must run before they touch the
 * intended hub; a few overloads take a beacon UUID to read another hub. updatePrefsWithHubRsmInfo
 * writes hub and RSM details in one call.
 */
package com.ralrotor.firemarshal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.hub.HubVersion;

import java.util.Arrays;
import java.util.Objects;

import timber.log.Timber;

/**
 * The purpose of this class is to deal with the details of how/where we store and retrieve our info...
 * Most of this class uses sharedPrefs as the dB for local view of this information
 *
 * Note we use hub id as the context for all of the other hub/primary hub/rsm info...
 */
public class PreferencesManager extends BasePreferencesManager {
    /**
     * Value the firmware getters return for the dirty flag when none has been stored for the hub.
     */
    private static final boolean FW_DIRTY_DEFAULT = false;

    /**
     * Fallbacks the getters return when nothing is stored for the hub being read.
     */
    private static final String UNKNOWN_STRING = "";
    private static final String OBD_DEFAULT_STATE = "";
    private static final int UNKNOWN_INT = 0;
    private static final boolean DEFAULT_TRUE = true;
    /**
     * Fallback for both adjusted angles; angles are stored as text, so UNKNOWN_ANGLE_STRING holds
     * the same value in Double.toString form, and parsing it gives back 180.0.
     */
    public static final double UNKNOWN_ANGLE = 180;
    private static final String UNKNOWN_ANGLE_STRING = "180.0";

    private static final String SHARED_PREFS_NAME = "firemarshal_prefs";

    /**
     * Kept under a plain key rather than per hub, because its value decides which hub the other
     * accessors read and write.
     */
    private static final String PREF_PRIMARY_HUB_B_UUID = "p_hub_uuid";

    private static final String PREF_HUB_SN = "hub_serial";
    private static final String PREF_HUB_UUID = "hub_uuid";
    private static final String PREF_HUB_OBD_STATE = "hub_obd_state";

    private static final String PREF_HUB_FW_BRANCH = "hub_firmware_branch";
    private static final String PREF_HUB_FW_NUMBER = "hub_firmware_number";
    private static final String PREF_HUB_FW_CONFIGURATION = "hub_firmware_configuration";
    private static final String PREF_HUB_FW_COMMIT = "hub_firmware_commit";
    private static final String PREF_HUB_FW_DIRTY = "hub_firmware_dirty";
    private static final String PREF_HUB_FW_MIN_COMPAT_NUMBER = "hub_firmware_min_compat_number";

    private static final String PREF_HUB_VIN = "hub_vin";
    private static final String PREF_HUB_BSSID = "hub_bssid";

    /**
     * Plain global key read by areAlertsEnabled; it is not passed through the per-hub helpers.
     */
    private static final String PREF_AUDIO_ALERT_STATE = "hub_alert_state";
    private static final String PREF_CROSS_TRAFFIC_ALERT_STATE = "cross_traffic_alert_state";

    private static final String PREF_RSM_SN = "rsm_serial";
    private static final String PREF_RSM_UUID = "rsm_uuid";
    private static final String PREF_RSM_SOC = "rsm_soc";
    private static final String PREF_RSM_BATT_STATUS = "rsm_batt_status";
    private static final String PREF_RSM_FW_BRANCH = "rsm_firmware_branch";
    private static final String PREF_RSM_FW_NUMBER = "rsm_firmware_number";
    private static final String PREF_RSM_FW_CONFIGURATION = "rsm_firmware_configuration";
    private static final String PREF_RSM_FW_COMMIT = "rsm_firmware_commit";
    private static final String PREF_RSM_FW_DIRTY = "rsm_firmware_dirty";
    private static final String PREF_RSM_FW_MIN_COMPAT_NUMBER = "rsm_firmware_min_compat_number";

    private static final String PREF_ADJUSTED_PORTRAIT_ANGLE = "adjusted_portrait_angle";
    private static final String PREF_ADJUSTED_LANDSCAPE_ANGLE = "adjusted_landscape_angle";

    /**
     * The panel name is appended, so a panel named "main" is stored under "panel_main" for the
     * current hub.
     */
    private static final String PREF_SERIALIZED_PANEL_PREFIX = "panel_";

    private static final String PREF_CURR_HUB_OTA_FILE_NUMBER = "current_hub_ota_file_number";

    private static final String PREF_REGISTERED_PHONE_WITH_HUB = "registered_phone_with_hub";

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static PreferencesManager instance;

    /**
     * The first call creates the instance from its context; later calls return that instance and
     * ignore their argument.
     */
    public static PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager(context);
        }
        return instance;
    }

    private PreferencesManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        super(context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE));
        // Hands the base class every key name used with a beacon UUID; the primary-hub key and the
        // alert keys are left out. The panel prefix and the BSSID key are listed in base form,
        // while stored keys carry an appended panel name or SSID.
        hubKeyedPreferences = Arrays.asList(
                PREF_SERIALIZED_PANEL_PREFIX,
                PREF_HUB_SN,
                PREF_HUB_UUID,
                PREF_HUB_OBD_STATE,
                PREF_HUB_FW_BRANCH,
                PREF_HUB_FW_NUMBER,
                PREF_HUB_FW_CONFIGURATION,
                PREF_HUB_FW_COMMIT,
                PREF_HUB_FW_DIRTY,
                PREF_HUB_FW_MIN_COMPAT_NUMBER,
                PREF_HUB_VIN,
                PREF_HUB_BSSID,
                PREF_RSM_SN,
                PREF_RSM_UUID,
                PREF_RSM_FW_BRANCH,
                PREF_RSM_FW_NUMBER,
                PREF_RSM_FW_CONFIGURATION,
                PREF_RSM_FW_COMMIT,
                PREF_RSM_FW_DIRTY,
                PREF_RSM_FW_MIN_COMPAT_NUMBER,
                PREF_RSM_SOC,
                PREF_RSM_BATT_STATUS,
                PREF_ADJUSTED_PORTRAIT_ANGLE,
                PREF_ADJUSTED_LANDSCAPE_ANGLE,
                PREF_CURR_HUB_OTA_FILE_NUMBER,
                PREF_REGISTERED_PHONE_WITH_HUB
        );
    }

    public void clearSerializedPanel(@NonNull String panelName) {
        removeSpecificKey(PREF_SERIALIZED_PANEL_PREFIX + panelName, getPrimaryHubBeaconUuid());
    }

    public void saveSerializedPanel(@NonNull String panelName, @NonNull String serializedPanel) {
        putSpecificString(PREF_SERIALIZED_PANEL_PREFIX + panelName, getPrimaryHubBeaconUuid(), serializedPanel);
    }

    @Nullable
    public String getSerializedPanel(@NonNull String panelName) {
        // Returns null when no panel of that name was saved for the current hub.
        return getSpecificString(PREF_SERIALIZED_PANEL_PREFIX + panelName, getPrimaryHubBeaconUuid(), null);
    }

    public void clearAdjustedPortraitAngle() {
        removeSpecificKey(PREF_ADJUSTED_PORTRAIT_ANGLE, getPrimaryHubBeaconUuid());
    }

    /**
     * Stored as text via Double.toString, so 12.5 is saved as "12.5" and the getter parses it
     * back.
     */
    public void setAdjustedPortraitAngle(double adjustedPortraitAngle) {
        putSpecificString(PREF_ADJUSTED_PORTRAIT_ANGLE, getPrimaryHubBeaconUuid(), Double.toString(adjustedPortraitAngle));
    }

    public double getAdjustedPortraitAngle() {
        // A hub with no stored angle yields 180.0; Double.parseDouble throws NumberFormatException
        // if the stored text is not a number.
        return Double.parseDouble(getSpecificString(PREF_ADJUSTED_PORTRAIT_ANGLE,
                getPrimaryHubBeaconUuid(), UNKNOWN_ANGLE_STRING));
    }

    public void clearAdjustedLandscapeAngle() {
        removeSpecificKey(PREF_ADJUSTED_LANDSCAPE_ANGLE, getPrimaryHubBeaconUuid());
    }

    public void setAdjustedLandscapeAngle(double adjustedLandscapeAngle) {
        putSpecificString(PREF_ADJUSTED_LANDSCAPE_ANGLE, getPrimaryHubBeaconUuid(), Double.toString(adjustedLandscapeAngle));
    }

    public double getAdjustedLandscapeAngle() {
        return Double.parseDouble(getSpecificString(PREF_ADJUSTED_LANDSCAPE_ANGLE,
                getPrimaryHubBeaconUuid(), UNKNOWN_ANGLE_STRING));
    }

    @Nullable
    public String getPrimaryHubBeaconUuid() {
        // Null until a primary hub has been set, or after clearPrimaryHubBeaconUuid.
        return sharedPrefs.getString(PREF_PRIMARY_HUB_B_UUID, null);
    }

    public void setPrimaryHubBeaconUuid(String beaconUuid) {
        // commit() writes synchronously, so the new primary hub is persisted before any later
        // per-hub call uses it.
        editor.putString(PREF_PRIMARY_HUB_B_UUID, beaconUuid).commit();
    }

    public void clearPrimaryHubBeaconUuid() {
        editor.remove(PREF_PRIMARY_HUB_B_UUID).commit();
    }

    public String getHubSerialNumber() {
        return getSpecificString(PREF_HUB_SN, getPrimaryHubBeaconUuid(), UNKNOWN_STRING);
    }

    /**
     * Reads the serial of any hub by its beacon UUID, not only the primary one.
     */
    public String getHubSerialNumber(String beaconUuid) {
        return getSpecificString(PREF_HUB_SN, beaconUuid, UNKNOWN_STRING);
    }

    public void setHubSerialNumber(String hubSerialNumber) {
        putSpecificString(PREF_HUB_SN, getPrimaryHubBeaconUuid(), hubSerialNumber);
    }

    public String getRsmSerialNumber() {
        return getRsmSerialNumber(getPrimaryHubBeaconUuid());
    }

    public String getRsmSerialNumber(String beaconUuid) {
        return getSpecificString(PREF_RSM_SN, beaconUuid, UNKNOWN_STRING);
    }

    public void setRsmSerialNumber(String rsmSerialNumber) {
        putSpecificString(PREF_RSM_SN, getPrimaryHubBeaconUuid(), rsmSerialNumber);
    }

    public String getHubUuid() {
        return getSpecificString(PREF_HUB_UUID, getPrimaryHubBeaconUuid(), UNKNOWN_STRING);
    }

    public void setHubUuid(String hubUuid) {
        putSpecificString(PREF_HUB_UUID, getPrimaryHubBeaconUuid(), hubUuid);
    }

    public void setHubObdState(String obdState) {
        putSpecificString(PREF_HUB_OBD_STATE, getPrimaryHubBeaconUuid(), obdState);
    }

    public String getHubObdState() {
        return getSpecificString(PREF_HUB_OBD_STATE, getPrimaryHubBeaconUuid(), OBD_DEFAULT_STATE);
    }

    public HubVersion getHubFirmwareVersion(){
        return getHubFirmwareVersion(getPrimaryHubBeaconUuid());
    }

    /**
     * Reads the six version fields one by one; fields never stored come back as null strings,
     * number and minimumCompatibleNumber 0, and dirty false.
     */
    public HubVersion getHubFirmwareVersion(String beaconUuid){
        HubVersion version = new HubVersion();
        version.branch = getSpecificString(PREF_HUB_FW_BRANCH,beaconUuid,null);
        version.number = getSpecificInt(PREF_HUB_FW_NUMBER,beaconUuid,UNKNOWN_INT);
        version.configuration = getSpecificString(PREF_HUB_FW_CONFIGURATION,beaconUuid,null);
        version.commit = getSpecificString(PREF_HUB_FW_COMMIT,beaconUuid,null);
        version.dirty = getSpecificBoolean(PREF_HUB_FW_DIRTY,beaconUuid,FW_DIRTY_DEFAULT);
        version.minimumCompatibleNumber = getSpecificInt(PREF_HUB_FW_MIN_COMPAT_NUMBER,beaconUuid,UNKNOWN_INT);
        return version;
    }

    /**
     * Each put looks up the primary beacon UUID again, so the primary hub must not change while
     * this runs or the fields split across two hubs.
     */
    public void setHubFirmwareVersion(HubVersion version){
        putSpecificString(PREF_HUB_FW_BRANCH, getPrimaryHubBeaconUuid(), version.branch);
        putSpecificInt(PREF_HUB_FW_NUMBER, getPrimaryHubBeaconUuid(), version.number);
        putSpecificString(PREF_HUB_FW_CONFIGURATION, getPrimaryHubBeaconUuid(), version.configuration);
        putSpecificString(PREF_HUB_FW_COMMIT, getPrimaryHubBeaconUuid(), version.commit);
        putSpecificBoolean(PREF_HUB_FW_DIRTY, getPrimaryHubBeaconUuid(), version.dirty);
        putSpecificInt(PREF_HUB_FW_MIN_COMPAT_NUMBER, getPrimaryHubBeaconUuid(), version.minimumCompatibleNumber);
    }

    public void setHubBssidForSsid(@NonNull String hubBssid, @NonNull String hubSsid) {
        // Each SSID gets its own entry per hub, so several networks can map to different BSSIDs.
        putSpecificString(buildHubSsidKey(hubSsid), getPrimaryHubBeaconUuid(), hubBssid);
    }

    public String getHubBssidForSsid(@NonNull String hubSsid) {
        return getSpecificString(buildHubSsidKey(hubSsid), getPrimaryHubBeaconUuid(), UNKNOWN_STRING);
    }

    private static String buildHubSsidKey(@NonNull String hubSsid) {
        // For an SSID "Garage" the key is "hub_bssid-Garage".
        return PREF_HUB_BSSID + '-' + hubSsid;
    }

    public void setHubVin(String hubVin) {
        putSpecificString(PREF_HUB_VIN, getPrimaryHubBeaconUuid(), hubVin);
    }

    public String getHubVin() {
        return getSpecificString(PREF_HUB_VIN, getPrimaryHubBeaconUuid(), UNKNOWN_STRING);
    }

    public String getRsmUuid() {
        return getSpecificString(PREF_RSM_UUID, getPrimaryHubBeaconUuid(), UNKNOWN_STRING);
    }

    public int getRsmStateOfCharge() {
        // Returns -1 when no charge was stored, which sets that case apart from a stored charge of
        // 0.
        return getSpecificInt(PREF_RSM_SOC, getPrimaryHubBeaconUuid(), -1);
    }

    public String getRsmBatteryStatus() {
        return getSpecificString(PREF_RSM_BATT_STATUS, getPrimaryHubBeaconUuid(), UNKNOWN_STRING);
    }

    public void setRsmUuid(String rsmUuid) {
        putSpecificString(PREF_RSM_UUID, getPrimaryHubBeaconUuid(), rsmUuid);
    }

    public HubVersion getRsmFirmwareVersion() {
        return getRsmFirmwareVersion(getPrimaryHubBeaconUuid());
    }

    public HubVersion getRsmFirmwareVersion(String beaconUuid) {
        HubVersion version = new HubVersion();
        version.branch = getSpecificString(PREF_RSM_FW_BRANCH,beaconUuid,null);
        version.number = getSpecificInt(PREF_RSM_FW_NUMBER,beaconUuid,UNKNOWN_INT);
        version.configuration = getSpecificString(PREF_RSM_FW_CONFIGURATION,beaconUuid,null);
        version.commit = getSpecificString(PREF_RSM_FW_COMMIT,beaconUuid,null);
        version.dirty = getSpecificBoolean(PREF_RSM_FW_DIRTY,beaconUuid,FW_DIRTY_DEFAULT);
        version.minimumCompatibleNumber = getSpecificInt(PREF_RSM_FW_MIN_COMPAT_NUMBER,beaconUuid,UNKNOWN_INT);
        return version;
    }

    public void setRsmFirmwareVersion(HubVersion version) {
        putSpecificString(PREF_RSM_FW_BRANCH, getPrimaryHubBeaconUuid(), version.branch);
        putSpecificInt(PREF_RSM_FW_NUMBER, getPrimaryHubBeaconUuid(), version.number);
        putSpecificString(PREF_RSM_FW_CONFIGURATION, getPrimaryHubBeaconUuid(), version.configuration);
        putSpecificString(PREF_RSM_FW_COMMIT, getPrimaryHubBeaconUuid(), version.commit);
        putSpecificBoolean(PREF_RSM_FW_DIRTY, getPrimaryHubBeaconUuid(), version.dirty);
        putSpecificInt(PREF_RSM_FW_MIN_COMPAT_NUMBER, getPrimaryHubBeaconUuid(), version.minimumCompatibleNumber);
    }

    public void setRsmStateOfCharge(int soc) {
        putSpecificInt(PREF_RSM_SOC, getPrimaryHubBeaconUuid(), soc);
    }

    public void setRsmBatteryStatus(String batteryStatus) {
        putSpecificString(PREF_RSM_BATT_STATUS, getPrimaryHubBeaconUuid(), batteryStatus);
    }

    public boolean areAlertsEnabled() {
        // Global and on by default until setAlertsEnabled stores false.
        return sharedPrefs.getBoolean(PREF_AUDIO_ALERT_STATE, DEFAULT_TRUE);
    }

    public void setAlertsEnabled(boolean enabled) {
        // apply() writes in the background, unlike the commit() used for the primary hub.
        editor.putBoolean(PREF_AUDIO_ALERT_STATE, enabled).apply();
    }

    /**
     * If the RSM info contained in this object is valid, or this is a new hub, store the hub and RSM info,
     * otherwise store only the hub info and ignore the RSM (discard)
     */
    public void updatePrefsWithHubRsmInfo(HubManager.Hub.HubRsmInfo hubRsmInfo) {
        // Must be computed before updatePrefsWithHubInfo overwrites the stored serial. If "A" is
        // stored and the incoming hub serial is "B", newHub is true; if it is "A" again, newHub is
        // false.
        boolean newHub = !Objects.equals(getHubSerialNumber(), hubRsmInfo.hubInfo.hubSerial);
        updatePrefsWithHubInfo(hubRsmInfo.hubInfo);
        // For a known hub, an empty or null RSM serial keeps the RSM values already stored; for a
        // new hub the incoming RSM values are written even when empty, replacing the previous
        // hub's.
        if (newHub || !TextUtils.isEmpty(hubRsmInfo.rsmSerial)) {
            Timber.d("found valid RSM info or a new hub, updating preferences");
            setRsmSerialNumber(hubRsmInfo.rsmSerial);
            setRsmUuid(hubRsmInfo.rsmUuid);
            setRsmFirmwareVersion(hubRsmInfo.rsmFwVersion);
            setRsmStateOfCharge(hubRsmInfo.rsmBatteryStateOfCharge);
            setRsmBatteryStatus(hubRsmInfo.rsmBatteryStatus);
        } else {
            Timber.d("found invalid RSM info for an existing hub, discarding");
        }
    }

    public void updatePrefsWithHubInfo(HubManager.Hub.HubInfo hubInfo) {
        // Writes serial, UUID, firmware version and OBD state under the current primary hub.
        setHubSerialNumber(hubInfo.hubSerial);
        setHubUuid(hubInfo.hubUuid);
        setHubFirmwareVersion(hubInfo.hubFwVersion);
        setHubObdState(hubInfo.hubObdState);
    }

    public void setCurrHubOtaFileNumber(int fileNum) {
        putSpecificInt(PREF_CURR_HUB_OTA_FILE_NUMBER, getPrimaryHubBeaconUuid(), fileNum);
    }

    public int getCurrHubOtaFileNumber() {
        // Returns 0 when no OTA file number was stored for the hub.
        return getSpecificInt(PREF_CURR_HUB_OTA_FILE_NUMBER, getPrimaryHubBeaconUuid(), 0);
    }

    public void setDidRegisterPhoneWithHub(boolean didRegister) {
        putSpecificBoolean(PREF_REGISTERED_PHONE_WITH_HUB, getPrimaryHubBeaconUuid(), didRegister);
    }

    public boolean didRegisterPhoneWithHub() {
        // Returns false until registration has been recorded for the current primary hub.
        return getSpecificBoolean(PREF_REGISTERED_PHONE_WITH_HUB, getPrimaryHubBeaconUuid(), false);
    }
}
