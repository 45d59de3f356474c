/*
 * Keeps app settings in one private SharedPreferences file named after the class, and getInstance
 * hands out a single shared instance. Most accessors read or write a global key through the
 * inherited sharedPrefs and editor, and each write is applied asynchronously with apply().
 * Hub-tied settings go through the inherited get/putSpecific helpers instead, passing a key prefix
 * together with the UUID that getHubUuid fetches. These include guideline geometry, wide-angle
 * flags, last OTA and stream results, error count and charge time. Because that UUID is fetched on
 * every call, those values follow whichever hub is primary at that moment.
 */
package com.ralrotor.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ralrotor.app.rest.UrlListInfo;
import com.ralrotor.firemarshal.BasePreferencesManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Wrapper class to manage preferences for the RalroTor app
 */
public class PreferencesManager extends BasePreferencesManager {

  /**
   * Equal to the fallback string getAuthToken returns when no token is stored, so callers can
   * compare against it to detect a missing token.
   */
  public static final String TOKEN_NOT_FOUND = "token not found";
  /**
   * A getGuidelinesDate result equal to this means either no date was stored for the current hub
   * or 0 was stored; the two cannot be told apart.
   */
  public static final long GUIDELINES_DATE_DEFAULT = 0L;
  /**
   * An unset horizontal offset reads as 0.
   */
  public static final float GUIDELINES_HORIZ_OFFSET_DEFAULT = 0f;

  /**
   * Stays null until the first getInstance call creates it.
   */
  @Nullable
  private static PreferencesManager instance;
  /**
   * Taken from the class's simple name, so renaming the class would make the app open a different,
   * empty preferences file.
   */
  private static final String SHARED_PREFS_NAME = PreferencesManager.class.getSimpleName();

  /**
   * Preference keys
   */
  private static final String PREF_COMPLETED_ONBOARDING = "completed_onboarding";
  private static final String PREF_COMPLETED_REGISTRATION = "completed_registration";
  private static final String PREF_COMPLETED_LOGIN = "completed_login";
  private static final String PREF_SCHEDULED_URL_SYNC_TASK = "sched_url_sync";
  private static final String NIGHT_MODE = "night_mode";
  private static final String ACCEPTED_TOS_VERSION = "accepted_tos_version";
  private static final String ACCEPTED_PRIVACY_VERSION = "accepted_privacy_version";
  private static final String CURRENT_PREFERENCES_VERSION = "current_preferences_version";
  private static final String APP_LAUNCHER_ITEMS = "app_launcher_items";
  private static final String SCHEDULED_UPDATE = "sched_update";
  private static final String SCHEDULE_AUTO_OTA = "sched_auto_ota";
  private static final String SCHEDULED_LOG_CLEANUP = "sched_log_cleanup";
  private static final String DEV_SETTINGS_UNLOCKED = "dev_settings_unlocked";

  private static final String USER_EMAIL = "user_email";
  private static final String AUTH_TOKEN = "auth_token";
  private static final String AUTO_NIGHT_MODE = "auto_night_mode";
  private static final String MAX_BRIGHTNESS = "max_brightness";
  private static final String LAST_OTA_INFO = "last_ota_info";
  private static final String LAST_STREAM_INFO = "last_stream_info";
  private static final String PREF_PORTRAIT_WIDE = "portrait_wide";
  private static final String PREF_LANDSCAPE_WIDE = "landscape_wide";
  private static final String PREF_AUTO_LAUNCH_ENABLED = "auto_launch_enabled";
  private static final String PREF_LAST_MAGNETIC_STATE = "last_magnetic_state";
  private static final String PREF_GUIDELINES_ENABLED = "pref_guidelines_enabled";
  private static final String PREF_GUIDELINES_DYNAMIC_DEPTH_ENABLED = "pref_guidelines_depth_enabled";
  private static final String PREF_GUIDELINES_HEIGHT = "pref_guidelines_height";
  private static final String PREF_GUIDELINES_TILT = "pref_guidelines_tilt";
  private static final String PREF_GUIDELINES_WIDTH = "pref_guidelines_width";
  private static final String PREF_GUIDELINES_THICKNESS = "pref_guidelines_thickness";
  private static final String PREF_GUIDELINES_PADDING = "pref_guidelines_padding";
  private static final String PREF_GUIDELINES_HORIZ_OFFSET = "pref_guidelines_h_offset";
  private static final String PREF_GUIDELINES_DEPTH = "pref_guidelines_depth";
  /**
   * Visible outside the class, unlike the other keys.
   */
  public static final String PREF_CACHED_URLS = "cached_urls";
  private static final String PREF_ERROR_COUNT = "generic_error_count";
  private static final String PREF_GUIDELINES_DATE = "pref_guidelines_date";
  /**
   * Uses the same trailing-comma CSV form that setChosenAppLaunchers writes; split drops the final
   * empty field, so this default yields four ids.
   */
  private static final String DEFAULT_APP_LAUNCHER_ITEMS = "google_maps,waze,play_music,spotify,";
  private static final String PREF_LAST_MAGNETIC_STATE_CHANGE_TIME = "last_magnetic_state_change_time";
  /**
   * Only a prefix: every use pairs it with a hub UUID through the Specific helpers.
   */
  private static final String TIME_OF_CHARGE_PREFIX = "time_of_charge_";
  private static final String AUTO_OFF = "auto_off";
  private static final String ALLOW_ACCESS_TO_CAR_DATA = "allow_access_to_car_data";

  // Defaults
  private static final boolean GUIDELINES_ENABLED_DEFAULT = false;
  private static final boolean GUIDELINES_DYNAMIC_DEPTH_ENABLED_DEFAULT = false;
  private static final float GUIDELINES_HEIGHT_DEFAULT = 3f;
  private static final float GUIDELINES_TILT_DEFAULT = 12f;
  private static final float GUIDELINES_WIDTH_DEFAULT = 7f;
  private static final float GUIDELINES_DEPTH_DEFAULT = 9f;
  private static final float GUIDELINES_THICKNESS_DEFAULT = .16666667f;
  private static final float GUIDELINES_PADDING_DEFAULT = 1f;
  private static final boolean DEV_SETTINGS_UNLOCKED_DEFAULT = false;

  /**
   * Values for setLastStreamInfo, whose parameter carries the StreamInfo marker.
   */
  public static final String STREAM_FAILED = "stream_failed";
  public static final String STREAM_ENDED = "stream_ended";
  public static final String STREAM_STALL = "stream_stall";
  /**
   * One shared Gson with default settings, used both to write and to parse the cached UrlListInfo.
   */
  private static final Gson GSON = new GsonBuilder().create();

  /**
   * The Context given on the first call is the one kept in the static instance; contexts passed on
   * later calls are ignored.
   */
  public static PreferencesManager getInstance(Context context) {
    if (instance == null) {
      instance = new PreferencesManager(context);
    }
    return instance;
  }

  /**
   * Source-only marker with no members: it documents which strings setLastStreamInfo takes, but it
   * is discarded at compile time and checks nothing.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface StreamInfo {}

  /**
   * Needed by getHubUuid and isAutoNightMode, which pass it on to other components.
   */
  private Context context;

  private PreferencesManager(Context context) {
    // MODE_PRIVATE limits the file to this app.
    super(context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE));
    this.context = context;
    // Fills the inherited hubKeyedPreferences field with the keys and prefixes this class groups
    // as hub-specific.
    hubKeyedPreferences = Arrays.asList(
        PREF_COMPLETED_REGISTRATION,
        TIME_OF_CHARGE_PREFIX,
        LAST_OTA_INFO,
        LAST_STREAM_INFO,
        PREF_PORTRAIT_WIDE,
        PREF_LANDSCAPE_WIDE,
        PREF_GUIDELINES_ENABLED,
        PREF_GUIDELINES_DYNAMIC_DEPTH_ENABLED,
        PREF_GUIDELINES_HEIGHT,
        PREF_GUIDELINES_TILT,
        PREF_GUIDELINES_WIDTH,
        PREF_GUIDELINES_DEPTH,
        PREF_GUIDELINES_THICKNESS,
        PREF_GUIDELINES_PADDING,
        PREF_GUIDELINES_HORIZ_OFFSET,
        PREF_GUIDELINES_DATE
    );
  }

  public boolean didCompleteOnboarding() {
    return sharedPrefs.getBoolean(PREF_COMPLETED_ONBOARDING, false);
  }

  public void setDidCompleteOnboarding(boolean didComplete) {
    editor.putBoolean(PREF_COMPLETED_ONBOARDING, didComplete).apply();
  }

  public boolean didCompleteRegistration() {
    return sharedPrefs.getBoolean(PREF_COMPLETED_REGISTRATION, false);
  }

  public void setDidCompleteRegistration(boolean didComplete) {
    editor.putBoolean(PREF_COMPLETED_REGISTRATION, didComplete).apply();
  }

  public boolean didScheduleUpdate() {
    return sharedPrefs.getBoolean(SCHEDULED_UPDATE, false);
  }

  public void setDidScheduleUpdate(boolean didScheduleUpdate) {
    editor.putBoolean(SCHEDULED_UPDATE, didScheduleUpdate).apply();
  }

  public boolean didScheduleAutoOta() {
    return sharedPrefs.getBoolean(SCHEDULE_AUTO_OTA, false);
  }

  public void setDidScheduleAutoOta(boolean didScheduleAutoOta) {
    editor.putBoolean(SCHEDULE_AUTO_OTA, didScheduleAutoOta).apply();
  }

  /**
   * Always writes under the current primary hub, while getTimeOfCharge reads for whichever hub
   * UUID the caller names.
   */
  public void setTimeOfCharge(long timeOfCharge) {
    putSpecificLong(TIME_OF_CHARGE_PREFIX, getHubUuid(), timeOfCharge);
  }

  public long getTimeOfCharge(String hubBeaconUuid) {
    // With no stored value for the given hub, this returns the current time.
    return getSpecificLong(TIME_OF_CHARGE_PREFIX, hubBeaconUuid, System.currentTimeMillis());
  }

  public boolean getNightMode() {
    return sharedPrefs.getBoolean(NIGHT_MODE, false);
  }

  public void setNightMode(boolean nightMode) {
    editor.putBoolean(NIGHT_MODE, nightMode).apply();
  }

  public int getAcceptedTosVersion() {
    return sharedPrefs.getInt(ACCEPTED_TOS_VERSION, 0);
  }

  public void setAcceptedTosVersion(int version) {
    editor.putInt(ACCEPTED_TOS_VERSION, version).apply();
  }

  /**
   * Checks presence rather than value, so a stored 0 still counts as set; getAcceptedTosVersion
   * alone cannot tell 0 from absent.
   */
  public boolean isAcceptedTosVersionSet() {
    return sharedPrefs.contains(ACCEPTED_TOS_VERSION);
  }

  public int getAcceptedPrivacyVersion() {
    return sharedPrefs.getInt(ACCEPTED_PRIVACY_VERSION, 0);
  }

  public void setAcceptedPrivacyVersion(int version) {
    editor.putInt(ACCEPTED_PRIVACY_VERSION, version).apply();
  }

  /**
   * Presence check for the same reason as isAcceptedTosVersionSet.
   */
  public boolean isAcceptedPrivacyVersionSet() {
    return sharedPrefs.contains(ACCEPTED_PRIVACY_VERSION);
  }

  public int getCurrentPreferencesVersion() {
    return sharedPrefs.getInt(CURRENT_PREFERENCES_VERSION, 0);
  }

  public void setCurrentPreferencesVersion(int version) {
    editor.putInt(CURRENT_PREFERENCES_VERSION, version).apply();
  }

  /**
   * Presence check, so a stored version 0 is distinguishable from never having stored one.
   */
  public boolean isCurrentPreferencesVersionSet() {
    return sharedPrefs.contains(CURRENT_PREFERENCES_VERSION);
  }

  /**
   * Each id is followed by a comma, e.g. [a, b] is stored as "a,b,". An id that itself contains a
   * comma would come back as two ids.
   */
  public void setChosenAppLaunchers(List<String> appLauncherIds) {
    String csvString = "";
    for (String appLauncherId : appLauncherIds) {
      csvString += appLauncherId + ",";
    }
    // Uses a fresh editor from sharedPrefs.edit() rather than the inherited editor, and applies
    // only this string.
    sharedPrefs.edit().putString(APP_LAUNCHER_ITEMS, csvString).apply();
  }

  public ArrayList<String> getChosenAppLaunchers() {
    // Falls back to DEFAULT_APP_LAUNCHER_ITEMS only when the key was never written.
    String csvString = sharedPrefs.getString(APP_LAUNCHER_ITEMS, DEFAULT_APP_LAUNCHER_ITEMS);
    // split drops trailing empty strings, so "a,b," yields [a, b], but an empty stored string from
    // an empty list yields one element holding "". Copying into a new ArrayList lets callers
    // change the list.
    return new ArrayList<>(Arrays.asList(csvString.split(",")));
  }

  public ArrayList<String> getDefaultAppLaunchers() {
    // Builds a new list on every call, so callers may edit it without touching the default.
    return new ArrayList<>(Arrays.asList(DEFAULT_APP_LAUNCHER_ITEMS.split(",")));
  }

  public void setAutoOffTime(int time) {
    sharedPrefs.edit().putInt(AUTO_OFF, time).apply();
  }

  public int getAutoOffTime() {
    // Unset reads as 60.
    return sharedPrefs.getInt(AUTO_OFF, 60);
  }

  public String getUserEmail() {
    // Returns a placeholder string instead of null when unset.
    return sharedPrefs.getString(USER_EMAIL, "email not found");
  }

  public void setUserEmail(String userEmail) {
    editor.putString(USER_EMAIL, userEmail).apply();
  }

  public String getAuthToken() {
    return sharedPrefs.getString(AUTH_TOKEN, "token not found");
  }

  public void setAuthToken(String authToken) {
    editor.putString(AUTH_TOKEN, authToken).apply();
  }

  public void setAuthTokenAndLogin(String authToken, boolean didLogin) {
    // A null token removes the stored token and forces the login flag to false, whatever didLogin
    // says.
    if (authToken == null) {
      editor.remove(AUTH_TOKEN);
      editor.putBoolean(PREF_COMPLETED_LOGIN, false);
    } else {
      editor.putString(AUTH_TOKEN, authToken);
      editor.putBoolean(PREF_COMPLETED_LOGIN, didLogin);
    }
    // A single apply covers both edits, so the token and the login flag are written together.
    editor.apply();
  }

  public boolean isAutoNightMode() {
    // Evaluated and logged on every call, so the result can change without any preference write.
    final boolean isPlayServicesUpdated = Util.isPlayServicesUpdated(context);
    Timber.d("Play Services is %sup to date", isPlayServicesUpdated ? "" : "not ");
    // Outdated Play Services forces false; otherwise the stored flag decides, and it reads as true
    // when unset.
    return isPlayServicesUpdated && sharedPrefs.getBoolean(AUTO_NIGHT_MODE, true);
  }

  public void setAutoNightMode(boolean autoNightMode) {
    editor.putBoolean(AUTO_NIGHT_MODE, autoNightMode).apply();
  }

  public boolean isMaxBrightness() {
    // Unset reads as true.
    return sharedPrefs.getBoolean(MAX_BRIGHTNESS, true);
  }

  public void setMaxBrightness(boolean maxBrightness) {
    editor.putBoolean(MAX_BRIGHTNESS, maxBrightness).apply();
  }

  /**
   * @return If exists, a JsonArray with the following items in order: branch, version, errorCode,
   * elapsedTimeSeconds
   */
  @Nullable
  public JsonArray getLastOtaInfo() {
    // An empty string marks nothing stored for the current hub, which leads to a null return.
    String lastOtaString = getSpecificString(LAST_OTA_INFO, getHubUuid(), "");
    JsonArray array = null;
    if (!TextUtils.isEmpty(lastOtaString)) {
      JsonParser jsonParser = new JsonParser();
      // The cast expects the array text setLastOtaInfo writes; stored text that is not a JSON
      // array fails in the parse or the cast instead of returning null.
      array = (JsonArray) jsonParser.parse(lastOtaString);
    }
    return array;
  }

  public void setLastOtaInfo(@NonNull String branch,
                             int version,
                             int errorCode,
                             long elapsedTimeMs) {
    JsonArray jsonArray = new JsonArray();
    jsonArray.add(branch);
    jsonArray.add(version);
    jsonArray.add(errorCode);
    // Integer division truncates to whole seconds, e.g. 2999 ms is stored as 2.
    jsonArray.add(elapsedTimeMs / 1000);
    // Stored as the array's JSON text under the current primary hub.
    putSpecificString(LAST_OTA_INFO, getHubUuid(), jsonArray.toString());
  }

  public String getLastStreamInfo() {
    // Empty string when nothing is stored for the current hub.
    return getSpecificString(LAST_STREAM_INFO, getHubUuid(), "");
  }

  public void setLastStreamInfo(@StreamInfo String streamInfo) {
    putSpecificString(LAST_STREAM_INFO, getHubUuid(), streamInfo);
  }

  public void clearLastStreamInfo() {
    // Removes the entry for the current hub only, so getLastStreamInfo then returns the empty
    // fallback.
    removeSpecificKey(LAST_STREAM_INFO, getHubUuid());
  }

  public void setPortraitWideAngle(boolean isWide) {
    putSpecificBoolean(PREF_PORTRAIT_WIDE, getHubUuid(), isWide);
  }

  public boolean isPortraitWideAngle() {
    return getSpecificBoolean(PREF_PORTRAIT_WIDE, getHubUuid(), false);
  }

  public void setLandscapeWideAngle(boolean isWide) {
    putSpecificBoolean(PREF_LANDSCAPE_WIDE, getHubUuid(), isWide);
  }

  public boolean isLandscapeWideAngle() {
    return getSpecificBoolean(PREF_LANDSCAPE_WIDE, getHubUuid(), false);
  }

  public void setAutoLaunchEnabled(boolean enabled) {
    editor.putBoolean(PREF_AUTO_LAUNCH_ENABLED, enabled).apply();
  }

  public boolean isAutoLaunchEnabled() {
    return sharedPrefs.getBoolean(PREF_AUTO_LAUNCH_ENABLED, false);
  }

  /**
   * Stores the last seen mode of the device: existing in the magnetic charger mount vs out of it.
   */
  public void setLastSeenMagneticState(boolean onMagnet) {
    // Global rather than per hub, unlike the wide-angle and guideline settings.
    editor.putBoolean(PREF_LAST_MAGNETIC_STATE, onMagnet).apply();
  }

  public boolean wasLastOnMagnet() {
    return sharedPrefs.getBoolean(PREF_LAST_MAGNETIC_STATE, false);
  }

  public void setGuidelinesEnabled(boolean enabled) {
    // Each guideline setter writes only for the current primary hub, so other hubs keep their own
    // values.
    putSpecificBoolean(PREF_GUIDELINES_ENABLED, getHubUuid(), enabled);
  }

  public void setGuidelinesDynamicDepthEnabled(boolean enabled) {
    putSpecificBoolean(PREF_GUIDELINES_DYNAMIC_DEPTH_ENABLED, getHubUuid(), enabled);
  }

  public void setGuidelinesHeight(float height) {
    putSpecificFloat(PREF_GUIDELINES_HEIGHT, getHubUuid(), height);
  }

  public void setGuidelinesTilt(float tilt) {
    putSpecificFloat(PREF_GUIDELINES_TILT, getHubUuid(), tilt);
  }

  public void setGuidelinesWidth(float width) {
    putSpecificFloat(PREF_GUIDELINES_WIDTH, getHubUuid(), width);
  }

  public void setGuidelinesDepth(float depth) {
    putSpecificFloat(PREF_GUIDELINES_DEPTH, getHubUuid(), depth);
  }

  public void setGuidelinesThickness(float thickness) {
    putSpecificFloat(PREF_GUIDELINES_THICKNESS, getHubUuid(), thickness);
  }

  public void setGuidelinesPadding(float padding) {
    putSpecificFloat(PREF_GUIDELINES_PADDING, getHubUuid(), padding);
  }

  public void setGuidelinesHorizontalOffset(float horizontalOffset) {
    putSpecificFloat(PREF_GUIDELINES_HORIZ_OFFSET, getHubUuid(), horizontalOffset);
  }

  public boolean areGuidelinesEnabled() {
    // Each guideline getter falls back to its *_DEFAULT constant when the current hub has no
    // stored value.
    return getSpecificBoolean(PREF_GUIDELINES_ENABLED, getHubUuid(), GUIDELINES_ENABLED_DEFAULT);
  }

  public boolean areGuidelinesDynamicDepthEnabled() {
    return getSpecificBoolean(PREF_GUIDELINES_DYNAMIC_DEPTH_ENABLED, getHubUuid(), GUIDELINES_DYNAMIC_DEPTH_ENABLED_DEFAULT);
  }

  public float getGuidelinesHeight() {
    return getSpecificFloat(PREF_GUIDELINES_HEIGHT, getHubUuid(), GUIDELINES_HEIGHT_DEFAULT);
  }

  public float getGuidelinesTilt() {
    return getSpecificFloat(PREF_GUIDELINES_TILT, getHubUuid(), GUIDELINES_TILT_DEFAULT);
  }

  public float getGuidelinesWidth() {
    return getSpecificFloat(PREF_GUIDELINES_WIDTH, getHubUuid(), GUIDELINES_WIDTH_DEFAULT);
  }

  public float getGuidelinesDepth() {
    return getSpecificFloat(PREF_GUIDELINES_DEPTH, getHubUuid(), GUIDELINES_DEPTH_DEFAULT);
  }

  public float getGuidelinesThickness() {
    return getSpecificFloat(PREF_GUIDELINES_THICKNESS, getHubUuid(), GUIDELINES_THICKNESS_DEFAULT);
  }

  public float getGuidelinesPadding() {
    return getSpecificFloat(PREF_GUIDELINES_PADDING, getHubUuid(), GUIDELINES_PADDING_DEFAULT);
  }

  public float getGuidelinesHorizontalOffset() {
    return getSpecificFloat(PREF_GUIDELINES_HORIZ_OFFSET, getHubUuid(), GUIDELINES_HORIZ_OFFSET_DEFAULT);
  }

  public long getGuidelinesDate() {
    return getSpecificLong(PREF_GUIDELINES_DATE, getHubUuid(), GUIDELINES_DATE_DEFAULT);
  }

  public void setGuidelinesDate(long date) {
    putSpecificLong(PREF_GUIDELINES_DATE, getHubUuid(), date);
  }

  /**
   * Sets the time storing the last time we changed the magnet state
   */
  public void setLastMagneticStateChangeTime(long time) {
    editor.putLong(PREF_LAST_MAGNETIC_STATE_CHANGE_TIME, time).apply();
  }

  /**
   * Gets the time of the last magnet state change
   */
  public long getLastMagnetStateChangeTime() {
    // When never set, this returns the current time, so an elapsed time computed from it comes out
    // near zero.
    return sharedPrefs.getLong(PREF_LAST_MAGNETIC_STATE_CHANGE_TIME, System.currentTimeMillis());
  }

  /**
   * Gets the primary hub beacon UUID stored in the firemarshal preferences.
   */
  private String getHubUuid() {
    // Fetched anew on each call from the firemarshal PreferencesManager, so changing the primary
    // hub there redirects every hub-specific read and write here.
    return com.ralrotor.firemarshal.PreferencesManager.getInstance(context).getPrimaryHubBeaconUuid();
  }

  public boolean didScheduleLogCleanupTask() {
    // Only presence matters: the stored value is never read, and this class never removes the key,
    // so once set this stays true.
    return sharedPrefs.contains(SCHEDULED_LOG_CLEANUP);
  }

  public void setDidScheduleLogCleanupTask() {
    editor.putBoolean(SCHEDULED_LOG_CLEANUP, true).apply();
  }

  @Nullable
  public UrlListInfo getCachedUrls() {
    // A null default separates no cache from a stored value.
    String cachedUrlString = sharedPrefs.getString(PREF_CACHED_URLS, null);
    UrlListInfo urlListInfo = null;
    if (cachedUrlString != null) {
      try {
        // Malformed JSON is logged and treated as no cache, so the method returns null.
        urlListInfo = GSON.fromJson(cachedUrlString, UrlListInfo.class);
      } catch (JsonSyntaxException e) {
        Timber.w("Failed to parse cached urls into %s", UrlListInfo.class.getSimpleName());
      }
    }
    return urlListInfo;
  }

  public void setCachedUrls(UrlListInfo urlListInfo) {
    // Written with the shared Gson so getCachedUrls can parse it back into the same type.
    editor.putString(PREF_CACHED_URLS, GSON.toJson(urlListInfo)).apply();
  }

  public boolean didScheduleUrlSyncTask() {
    // Presence-only flag like the log-cleanup one, with only setDidScheduleUrlSyncTask writing it.
    return sharedPrefs.contains(PREF_SCHEDULED_URL_SYNC_TASK);
  }

  public void setDidScheduleUrlSyncTask() {
    editor.putBoolean(PREF_SCHEDULED_URL_SYNC_TASK, true).apply();
  }

  public void incrementErrorCount() {
    // Reads the current hub's count, which is 0 when unset, and stores that count plus one.
    int i = getSpecificInt(PREF_ERROR_COUNT, getHubUuid(), 0);
    putSpecificInt(PREF_ERROR_COUNT, getHubUuid(), i + 1);
  }

  public void resetErrorCount() {
    putSpecificInt(PREF_ERROR_COUNT, getHubUuid(), 0);
  }

  public int getErrorCount() {
    return getSpecificInt(PREF_ERROR_COUNT, getHubUuid(), 0);
  }

  public void setDevSettingsUnlocked(boolean val) {
    editor.putBoolean(DEV_SETTINGS_UNLOCKED, val).apply();
  }

  public boolean getDevSettingsUnlocked() {
    return sharedPrefs.getBoolean(DEV_SETTINGS_UNLOCKED, DEV_SETTINGS_UNLOCKED_DEFAULT);
  }

  public void setAllowAccessToCarData(boolean val) {
    editor.putBoolean(ALLOW_ACCESS_TO_CAR_DATA, val).apply();
  }

  public boolean getAllowAccessToCarData() {
    // Unset reads as true.
    return sharedPrefs.getBoolean(ALLOW_ACCESS_TO_CAR_DATA, true);
  }
}
