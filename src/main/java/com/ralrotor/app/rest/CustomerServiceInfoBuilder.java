/*
 * Assembles a customer-service diagnostic JSON describing the hub, the RSM, the phone and the
 * app's feature settings, and records stream starts in the local stream database. getJson wraps
 * the object from getEventJson with an event name, a hub serial and a timestamp in seconds.
 * getEventJson reads the hub, RSM, phone and feature snapshots as soon as it is called. It then
 * waits for the primary hub from HubManager to look up that hub's last ten streams before
 * combining everything. The hub, RSM and firmware-version builders return null when they find
 * nothing, and the parent then leaves that key out.
 */
package com.ralrotor.app.rest;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ralrotor.app.AppConstants;
import com.ralrotor.app.AppVersion;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.db.DatabaseManager;
import com.ralrotor.app.db.StreamDao;
import com.ralrotor.app.db.VideoStreamInfo;
import com.ralrotor.firemarshal.PermissionManager;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.hub.HubVersion;

import java.util.Date;
import java.util.TimeZone;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class CustomerServiceInfoBuilder {

  /**
   * Selectors for getEventFwVersionJson, which uses them to pick the hub, RSM or app version
   * source.
   */
  private static final String APP = "app";
  private static final String HUB = "hub";
  private static final String RSM = "rsm";

  /**
   * Inserts a record without waiting for it: the StreamDao Observable is subscribed here, and
   * success and failure are only logged on the main thread, so the caller gets no signal of
   * either. The beaconUuid stored here is what getEventJson later uses to read streams back as
   * start_streams.
   */
  public static void addStream(Context context, Long timestamp, Integer code, String beaconUuid) {
    StreamDao sd = DatabaseManager.getStreamDao(context);
    sd.addStream(timestamp, code, beaconUuid)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            result -> Timber.d("EVENT - logged a stream, result: " + result),
            throwable -> Timber.e(throwable, "Failed to add db entry")
        );
  }

  /**
   * Emits one item: the wrapped root, or null when eventName and eventHubSN are both empty and no
   * event data arrived. event_time is always written but does not on its own make the object worth
   * returning, so subscribers must accept a null item.
   */
  public static Observable<JsonObject> getJson(final Context context, String eventName,
      String eventHubSN) {

    return getEventJson(context)
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(eventJson -> {
          boolean shouldReturnJson = false;
          JsonObject root = new JsonObject();

          if (!TextUtils.isEmpty(eventName)) {
            root.add("event_name", new JsonPrimitive(eventName));
            shouldReturnJson = true;
          }

          if (!TextUtils.isEmpty(eventHubSN)) {
            root.add("hub_sn", new JsonPrimitive(eventHubSN));
            shouldReturnJson = true;
          }

          // getEventJson always emits a root carrying at least schema_version, so this branch is
          // taken whenever the inner Observable emits.
          if (eventJson != null) {
            root.add("event_data", eventJson);
            shouldReturnJson = true;
          }

          final Date eventTime = new Date();
          // Dividing milliseconds by 1000.0 keeps the fractional part, e.g. 1234567 ms becomes
          // 1234.567 seconds.
          final Double eventSeconds = eventTime.getTime() / 1000.0;
          root.add("event_time", new JsonPrimitive(eventSeconds));

          Observable<JsonObject> observable;
          if (shouldReturnJson) {
            Timber.d("EVENT - built a json event object: " + root.toString());
            observable = Observable.just(root);
          } else {
            observable = Observable.just(null);
          }
          return observable;
        });
  }

  /**
   * The four snapshot objects and the DAO are fetched when this method is called, not when the
   * result is subscribed, so they reflect that moment. Only the stream list depends on the
   * asynchronous primary-hub lookup.
   */
  private static Observable<JsonObject> getEventJson(Context context) {
    final JsonObject eventHubJson = getEventHubJson(context);
    final JsonObject eventRsmJson = getEventRsmJson(context);
    final JsonObject eventPhoneJson = getEventPhoneJson(context);
    final JsonObject eventFeatureSettingsJson = getEventFeatureSettingsJson(context);
    final StreamDao sd = DatabaseManager.getStreamDao(context);

    // The hub's BLE beacon UUID keys the stream query, matching the beaconUuid stored by
    // addStream. first() keeps only the first list and completes; if no primary hub is emitted,
    // first() fails with NoSuchElementException and no JSON is produced.
    return HubManager.getSharedInstance(context).getPrimaryHub()
        .flatMap(hub -> sd.getLastTenStreams(hub.bleBeaconUuid))
        .observeOn(AndroidSchedulers.mainThread())
        .first()
        .flatMap(lastTenStreams -> {
          JsonArray streamArray = new JsonArray();
          // Each stream is flattened to a positional array [year, month, day, code]; readers
          // depend on that order because the array has no keys.
          for(VideoStreamInfo streamInfo : lastTenStreams) {
            JsonArray numberArray = new JsonArray();
            numberArray.add(streamInfo.getYear());
            numberArray.add(streamInfo.getMonth());
            numberArray.add(streamInfo.getDay());
            numberArray.add(streamInfo.getCode());
            streamArray.add(numberArray);
          }

          PreferencesManager pm = PreferencesManager.getInstance(context);
          JsonArray lastOta = pm.getLastOtaInfo();

          JsonObject root = new JsonObject();
          // schema_version is always written, so this root is never empty; every other section is
          // optional and is left out when its builder returned null or no streams were found.
          root.add("schema_version", new JsonPrimitive(AppConstants.CUSTOMER_SERVICE_INFO_VERSION));
          if (lastOta != null) {
            root.add("last_ota", lastOta);
          }

          if (eventHubJson != null) {
            root.add("hub", eventHubJson);
          }

          if (eventRsmJson != null) {
            root.add("rsm", eventRsmJson);
          }

          if (eventPhoneJson != null) {
            root.add("phone", eventPhoneJson);
          }

          if (eventFeatureSettingsJson != null) {
            root.add("feature_settings", eventFeatureSettingsJson);
          }

          if (streamArray.size() > 0) {
            root.add("start_streams", streamArray);
          }

          return Observable.just(root);
        });
  }

  /**
   * Only a non-empty serial or a firmware version makes the result non-null. vin and obd_state are
   * always written but cannot keep the object alive alone, e.g. a known VIN with an empty serial
   * and no firmware still returns null.
   */
  private static JsonObject getEventHubJson(final Context context) {
    final com.ralrotor.firemarshal.PreferencesManager fpm =
        com.ralrotor.firemarshal.PreferencesManager.getInstance(context);

    final String serial = fpm.getHubSerialNumber();
    final String vin = fpm.getHubVin();
    final String obdState = fpm.getHubObdState();
    final JsonObject fwVersionJson = getEventFwVersionJson(context, HUB);

    boolean shouldReturnJson = false;
    JsonObject root = new JsonObject();

    if (!TextUtils.isEmpty(serial)) {
      root.add("serial", new JsonPrimitive(serial));
      shouldReturnJson = true;
    }

    root.add("vin", new JsonPrimitive(vin));
    root.add("obd_state", new JsonPrimitive(obdState));

    if (fwVersionJson != null) {
      root.add("fw_version", fwVersionJson);
      shouldReturnJson = true;
    }

    if (!shouldReturnJson) {
      root = null;
    }

    return root;
  }

  /**
   * battery is kept when it is zero or above, so 0 is reported while a negative value is dropped;
   * e.g. -1 with an empty serial and no firmware yields null.
   */
  private static JsonObject getEventRsmJson(final Context context) {
    final com.ralrotor.firemarshal.PreferencesManager fpm =
        com.ralrotor.firemarshal.PreferencesManager.getInstance(context);

    final String serial = fpm.getRsmSerialNumber();
    final Integer battery = fpm.getRsmStateOfCharge();
    final JsonObject fwVersionJson = getEventFwVersionJson(context, RSM);

    boolean shouldReturnJson = false;
    JsonObject root = new JsonObject();

    if (!TextUtils.isEmpty(serial)) {
      root.add("serial", new JsonPrimitive(serial));
      shouldReturnJson = true;
    }

    if (battery >= 0) {
      root.add("battery", new JsonPrimitive(battery));
      shouldReturnJson = true;
    }

    if (fwVersionJson != null) {
      root.add("fw_version", fwVersionJson);
      shouldReturnJson = true;
    }

    if (!shouldReturnJson) {
      root = null;
    }

    return root;
  }

  /**
   * Never returns null: make, model, os_version and utc_offset are always present, and os_version
   * is the integer API level turned into a string.
   */
  private static JsonObject getEventPhoneJson(final Context context) {
    final String make = Build.BRAND;
    final String model = Build.MODEL;
    final String osVersion = String.valueOf(Build.VERSION.SDK_INT);
    final JsonObject settingsJson = getEventSettingsJson(context);
    final JsonObject appVersionJson = getEventFwVersionJson(context, APP);

    JsonObject root = new JsonObject();
    root.add("make", new JsonPrimitive(make));
    root.add("model", new JsonPrimitive(model));

    if (settingsJson != null) {
      root.add("settings", settingsJson);
    }

    root.add("os_version", new JsonPrimitive(osVersion));

    if (appVersionJson != null) {
      root.add("app_version", appVersionJson);
    }

    // set UTC offset
    TimeZone currTimeZone = TimeZone.getDefault();
    // The offset is taken at the current instant, so it includes daylight saving when that is in
    // effect. Integer division truncates to whole seconds, e.g. 19800000 ms becomes 19800 and
    // -18000000 ms becomes -18000.
    long offsetMs = currTimeZone.getOffset(System.currentTimeMillis());

    root.add("utc_offset", new JsonPrimitive(offsetMs / 1000));

    return root;
  }

  /**
   * Always returns an object holding all three feature flags.
   */
  private static JsonObject getEventFeatureSettingsJson(final Context context) {
    PreferencesManager pm = PreferencesManager.getInstance(context);
    final Boolean guidelinesEnabled = pm.areGuidelinesEnabled();
    final Boolean smartGuidelinesEnabled = pm.areGuidelinesDynamicDepthEnabled();
    final Boolean autolaunchEnabled = pm.isAutoLaunchEnabled();

    JsonObject root = new JsonObject();
    root.add("guidelines_enabled", new JsonPrimitive(guidelinesEnabled));
    root.add("smart_guidelines_enabled", new JsonPrimitive(smartGuidelinesEnabled));
    root.add("autolaunch_enabled", new JsonPrimitive(autolaunchEnabled));

    return root;
  }

  /**
   * location_services and location_authorization come from PermissionManager, while
   * background_refresh and notification_types are always sent as empty strings, so all four keys
   * are present.
   */
  private static JsonObject getEventSettingsJson(final Context context) {
    final Boolean locationServices = PermissionManager.areLocationServicesEnabled(context);
    final String backgroundRefresh = "";
    final String notificationTypes = "";
    final Integer locationAuthorization = PermissionManager.getLocationServicesAuthorization(
        context);

    JsonObject root = new JsonObject();
    root.add("location_services", new JsonPrimitive(locationServices));
    root.add("background_refresh", new JsonPrimitive(backgroundRefresh));
    root.add("notification_types", new JsonPrimitive(notificationTypes));
    root.add("location_authorization", new JsonPrimitive(locationAuthorization));

    return root;
  }

  /**
   * A branch counts only when it is non-empty and a number only when it is above zero, so the
   * defaults null and -1 count as nothing. For example, branch "" with number 7 gives
   * {"number":7}, and an fwType that matches no case returns null.
   */
  private static JsonObject getEventFwVersionJson(final Context context, String fwType) {
    final com.ralrotor.firemarshal.PreferencesManager fpm =
        com.ralrotor.firemarshal.PreferencesManager.getInstance(context);

    String versionBranch = null;
    int versionNumber = -1;
    // fwType must not be null: a switch on a null String throws NullPointerException.
    switch (fwType) {
      case HUB:
        HubVersion hubVer = fpm.getHubFirmwareVersion();
        versionBranch = hubVer.branch;
        versionNumber = hubVer.number;
        break;
      case RSM:
        HubVersion rsmVer = fpm.getRsmFirmwareVersion();
        versionBranch = rsmVer.branch;
        versionNumber = rsmVer.number;
        break;
      case APP:
        AppVersion appVer = AppVersion.getSharedInstance(context);
        versionBranch = appVer.getBranch();
        versionNumber = appVer.getNumber();
        break;
    }

    boolean shouldReturnJson = false;
    JsonObject root = new JsonObject();

    if (!TextUtils.isEmpty(versionBranch)) {
      root.add("branch", new JsonPrimitive(versionBranch));
      shouldReturnJson = true;
    }

    if (versionNumber > 0) {
      root.add("number", new JsonPrimitive(versionNumber));
      shouldReturnJson = true;
    }

    if (!shouldReturnJson) {
      root = null;
    }

    return root;
  }
}
