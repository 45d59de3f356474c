/*
 * Collects app analytics and sends each event to one or both of two places: Flurry through
 * FlurryAgent, and a local log table through EscargotLogsDao. The table gets one row per event,
 * with a priority, a message and flattened JSON parameters. Sessions are reference-counted across
 * startSession and stopSession. The shared startData records when a session began, and
 * setSessionDestination turns it into a single AppLaunch event. When the last stop arrives, the
 * session is saved as a row against the primary hub, and the since-charge statistics are computed
 * from those rows. init must run before any event is logged, because the database logger is
 * created there.
 */
package com.ralrotor.app;

import android.app.Activity;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.ralrotor.app.autolaunch.PowerConnectionReceiver;
import com.ralrotor.app.db.LauncherData;
import com.ralrotor.app.db.Session;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.InstallationIdentifier;
import com.ralrotor.firemarshal.PermissionManager;
import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.db.EscargotLogsDao;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.hub.HubVersion;
import com.ralrotor.firemarshal.thrift.generated.escargot.Priority;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

import timber.log.Timber;

/**
 * Holds static methods and state only, shared by every caller in the process; nothing here is
 * per-instance except the nested AutoLaunchAnalytics singleton.
 */
public class Analytics {

    /**
     * Time after the session starts during which Flurry events are held back; logEvent delays them
     * by this full amount, not by what is left of it.
     */
    private static final long FLURRY_INIT_WAIT_MS = 1000;
    /**
     * Formats the AppLaunch "time" parameter; for example, a start of 0 ms formats as "1970-01-01
     * 00:00:00" because the zone is fixed to UTC below.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        // Set once at class load so every formatted timestamp is in UTC, whatever the device zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Current session's start record; null between sessions, created by the first startSession and
     * cleared after stopSession saves the session row.
     */
    private static SessionStartData startData;
    /**
     * Assigned only in init; logAnalyticsToDb dereferences it, so events logged before init cannot
     * reach the table.
     */
    private static EscargotLogsDao escargotLogsDao;
    /**
     * Number of startSession calls not yet matched by stopSession; the session row is written only
     * when this drops back to zero.
     */
    private static int sessionActivities = 0;
    /**
     * Last stream layout event started as a timed event, so the next logStreamType call can end it
     * before starting another.
     */
    private static Event mLastStreamType;

    /**
     * Launch details gathered between startSession and setSessionDestination; startTime and reason
     * are fixed at creation, and the rest is filled in once a destination is known.
     */
    private static class SessionStartData {

        final long startTime;
        final LaunchReason reason;
        LaunchDestination destination;
        boolean hubPresent;
        /**
         * Set after the AppLaunch event is sent, so later destinations in the same session are
         * ignored.
         */
        boolean logged;
        long destinationArrivalTime;

        SessionStartData(long startTime, @NonNull LaunchReason reason) {
            this.startTime = startTime;
            this.reason = reason;
        }
    }

    /**
     * Configures FlurryAgent (INFO-level logging, app version, uncaught exception capture) before
     * starting it, then fetches the DAO that every database write depends on.
     */
    public static synchronized void init(@NonNull Context context, @NonNull String appVersion) {
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(Log.INFO);
        FlurryAgent.setVersionName(appVersion);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.init(context, "FLURRY_API_KEY_PLACEHOLDER");

        escargotLogsDao = DatabaseManager.getEscargotLogsDao(context);
    }

    /**
     * The counter goes up on every call, but only the first call of a session records the start
     * time and reason. For example, two activities starting in turn leave the counter at 2 and
     * keep the first activity's reason.
     */
    public static void startSession(@NonNull LaunchReason reason) {

        sessionActivities++;
        if (startData == null) {
            startData = new SessionStartData(System.currentTimeMillis(), reason);
        } else {
            Timber.w("startSession called, but session already started");
        }
    }

    /**
     * Sends AppLaunch at most once per session. The destination, hub flag and arrival time are
     * stored first because logAppLaunch reads them from startData, and logged is set only
     * afterwards.
     */
    public static void setSessionDestination(@NonNull LaunchDestination destination, boolean hubPresent) {
        if (startData != null && !startData.logged) {
            startData.destination = destination;
            startData.hubPresent = hubPresent;
            startData.destinationArrivalTime = System.currentTimeMillis();
            logAppLaunch();
            startData.logged = true;
        } else if (startData == null) {
            Timber.w("No session StartData available to set destination");
        } else {
            Timber.w("This session's destination has already been logged as %s", startData.destination);
        }
    }

    /**
     * Decrements the counter; only the call that brings it to exactly zero saves the session. A
     * count of 1 going to 0 writes the row, and a count of 2 going to 1 does nothing.
     */
    public static void stopSession(@NonNull Context context) {

        sessionActivities--;
        if (sessionActivities == 0) {
            if (startData == null) {
                Timber.e("could not determine session start time");
            } else {

                // Saves the session against the primary hub's beacon UUID. startData is read
                // inside the lambda when the hub is emitted, not at the time of this call.
                HubManager.getSharedInstance(context).getPrimaryHub().subscribe(
                        hub -> com.ralrotor.app.db.DatabaseManager.getSessionDao(context)
                                .addSession(hub.bleBeaconUuid, startData.startTime, System.currentTimeMillis())
                                .doOnTerminate(() -> {
                                    // doOnTerminate runs whether the insert completes or fails, so
                                    // startData is cleared in both cases and the next startSession
                                    // begins a fresh session.
                                    Timber.d("Clear startData");
                                    startData = null;
                                })
                                .subscribe(
                                        row -> Timber.d("Successfully inserted db row %s", row),
                                        throwable -> Timber.e(throwable, "Failed to insert db row")
                                )
                );
            }
        }
    }

    /**
     * Builds the AppLaunch parameters from startData and the device fields, then writes them to
     * the local table only; the three-argument logEvent does not call Flurry.
     */
    private static void logAppLaunch() {

        JSONObject eventParams = new JSONObject();
        addDeviceInfo(eventParams);

        try {
            eventParams.put("launchReason", startData.reason.eventString);
            if (startData.destination != null) {
                eventParams.put("launchDestination", startData.destination.eventString);
                eventParams.put("hubPresent", startData.hubPresent);
                // Elapsed seconds from session start to arrival at the destination; for example, a
                // start at 10,000 ms and arrival at 12,500 ms gives 2.5.
                eventParams.put("duration", (startData.destinationArrivalTime - startData.startTime) / 1000f);
                eventParams.put("time", dateFormat.format(new Date(startData.startTime)));
                String appName = "1.5.0".contains("beta") ? "Pearl Beta" : "Pearl";
                eventParams.put(appName, String.valueOf(BuildConfig.VERSION_CODE));
            }
        } catch (JSONException e) {
            // Keys added before the failure stay in eventParams, and the event is still logged
            // below with those partial parameters.
            Timber.w("Failed to create AppLaunch params");
        }
        logEvent(Priority.ESC_INFO, Event.AppLaunch, eventParams);
    }

    /**
     * Milliseconds since the charge time stored for this hub; for example, a stored 1,000 and a
     * current 61,000 give 60,000.
     */
    public static long getTimeSinceCharge(Context context, String hubBeaconUuid) {
        PreferencesManager pm = PreferencesManager.getInstance(context);
        final long timeOfCharge = pm.getTimeOfCharge(hubBeaconUuid);
        return System.currentTimeMillis() - timeOfCharge;
    }

    /**
     * Adds up end minus start over all stored sessions for the hub. Two sessions of 3,000 ms and
     * 4,000 ms give 7,000; no sessions give 0.
     */
    public static long getUsageSinceCharge(Context context, String hubBeaconUuid) {
        long time = 0;
        List<Session> sessions = getSessions(context, hubBeaconUuid);
        for (Session session : sessions) {
            time += (session.getEnd() - session.getStart());
        }
        return time;
    }

    /**
     * Counts one launch per stored session row, so it relies on clearRecordsOnCharge having
     * removed rows from before the charge.
     */
    public static long getAppLaunchesSinceCharge(Context context, String hubBeaconUuid) {
        List<Session> sessions = getSessions(context, hubBeaconUuid);
        return sessions.size();
    }

    /**
     * Blocks the calling thread until the DAO emits its first list; if the stream completes
     * without emitting, an empty list is returned instead.
     */
    private static List<Session> getSessions(Context context, String hubBeaconUuid) {
        return com.ralrotor.app.db.DatabaseManager.getSessionDao(context)
                .getSessionsForHub(hubBeaconUuid)
                .toBlocking()
                .firstOrDefault(new ArrayList<>());
    }

    /**
     * Integer mean of the session durations, with the fraction dropped. Sessions of 3,000 ms and
     * 4,000 ms average 3,500, and 1,000 ms and 2,001 ms average 1,500. The size check avoids
     * dividing by zero and returns 0 when there are no sessions.
     */
    public static long getAverageSessionTimeSinceCharge(Context context, String hubBeaconUuid) {
        long time = 0;
        long averageTime = 0;
        List<Session> sessions = getSessions(context, hubBeaconUuid);
        if (sessions.size() > 0) {
            for (Session session : sessions) {
                time += (session.getEnd() - session.getStart());
            }
            averageTime = time / sessions.size();
        }
        return averageTime;
    }

    /**
     * Deletes the hub's stored sessions, which resets the launch count, the usage total and the
     * average computed above.
     */
    public static void clearRecordsOnCharge(Context context, String hubBeaconUuid) {
        com.ralrotor.app.db.DatabaseManager.getSessionDao(context)
                .deleteSessionsForHub(hubBeaconUuid)
                .subscribe(
                        row -> Timber.d("Successfully deleted db row %s", row),
                        throwable -> Timber.e(throwable, "Failed to deleted db row")
                );
    }

    /**
     * Stores the current wall-clock time as the charge time, which getTimeSinceCharge later
     * subtracts from.
     */
    public static void recordTimeOnCharge(Context context) {
        PreferencesManager pm = PreferencesManager.getInstance(context);
        final long timeOfCharge = System.currentTimeMillis();
        pm.setTimeOfCharge(timeOfCharge);
    }

    /**
     * Starts a Flurry timed event named after the activity's simple class name; logActivityStop
     * must receive the same class to end it.
     */
    public static void logActivityStart(Activity activity) {

        Map<String, String> eventParams = new HashMap<>();
        FlurryAgent.logEvent(activity.getClass().getSimpleName(), eventParams, true);
    }

    public static void logActivityStop(Activity activity) {

        // Ends the timed event by the same simple class name used in logActivityStart.
        FlurryAgent.endTimedEvent(activity.getClass().getSimpleName());
    }

    /**
     * Maps each handled stream start error to its own event, sent to both the table and Flurry.
     * Any other error value is only written to the debug log.
     */
    public static void logThriftError(@NonNull com.ralrotor.firemarshal.thrift.generated.common.Error error) {

        switch (error) {
            case GenericError:
                logEvent(Priority.ESC_ERROR, Event.StartStreamGenericError);
                break;
            case Canceled:
                logEvent(Priority.ESC_ERROR, Event.StartStreamCanceled);
                break;
            case NetworkError:
                logEvent(Priority.ESC_ERROR, Event.StartStreamNetworkError);
                break;
            case CameraError:
                logEvent(Priority.ESC_ERROR, Event.StartStreamCameraError);
                break;
            case BatteryTooLow:
                logEvent(Priority.ESC_ERROR, Event.StartStreamBatteryTooLow);
                break;
            default:
                Timber.w("Thrift Error %s has no corresponding log event", error.name());
        }
    }

    /**
     * Ends the previous layout's timed event before starting the new one, so one layout timer at a
     * time is expected to be open. Panel types with no case start nothing and leave
     * mLastStreamType unchanged.
     */
    public static void logStreamType(@NonNull HubPanel.PanelType panelType) {

        if (mLastStreamType != null) {
            endTimedEvent(mLastStreamType);
        }

        switch (panelType) {
            case Portrait90:
                logTimedEvent(Event.StreamPortrait90);
                mLastStreamType = Event.StreamPortrait90;
                break;
            case Portrait110:
                logTimedEvent(Event.StreamPortrait110);
                mLastStreamType = Event.StreamPortrait110;
                break;
            case PortraitCylinder:
                logTimedEvent(Event.StreamPortraitCylinder);
                mLastStreamType = Event.StreamPortraitCylinder;
                break;
            case LandscapeCylinder:
                logTimedEvent(Event.StreamLandscapeCylinder);
                mLastStreamType = Event.StreamLandscapeCylinder;
                break;
            case LandscapeCylinderAlt:
                logTimedEvent(Event.StreamLandscapeCylinderAlt);
                mLastStreamType = Event.StreamLandscapeCylinderAlt;
                break;
            default:
                break;
        }
    }

    /**
     * Same sequence as the panel overload, for the two default frame layouts; other frame types
     * start no event.
     */
    public static void logStreamType(@NonNull HubFrame.Type frameType) {

        if (mLastStreamType != null) {
            endTimedEvent(mLastStreamType);
        }

        switch (frameType) {
            case DefaultPortrait:
                logTimedEvent(Event.StreamDefaultPortrait);
                mLastStreamType = Event.StreamDefaultPortrait;
                break;
            case DefaultLandscape:
                logTimedEvent(Event.StreamDefaultLandscape);
                mLastStreamType = Event.StreamDefaultLandscape;
                break;
        }
    }

    /**
     * Writes the event to the table, then sends it to Flurry, either at once or after a delay.
     */
    public static void logEvent(@NonNull Priority priority, @NonNull Event event) {

        Timber.d("Flurry %s", event.eventString);

        // log stats to our db
        logEvent(priority, event, null);

        // With no session, -1 makes the elapsed time larger than FLURRY_INIT_WAIT_MS, so the event
        // is sent at once. With a session that started at 10,000 ms and an event at 10,400 ms, 400
        // < 1000 and the send is delayed by 1,000 ms.
        long sessionStartTime = startData == null ? -1 : startData.startTime;

        // delay the event logging to flurry if we are too soon after startup
        if (System.currentTimeMillis() - sessionStartTime < FLURRY_INIT_WAIT_MS) {
            // Sent on the timer's thread; the event name is captured by the lambda, so the delayed
            // send does not depend on later state.
            Observable.timer(FLURRY_INIT_WAIT_MS, TimeUnit.MILLISECONDS)
                    .subscribe(unused -> {
                        FlurryEventRecordStatus status = FlurryAgent.logEvent(event.eventString);
                        Timber.d("Delayed flurry event completed with status %s", status.name());
                    });
        } else {
            FlurryEventRecordStatus status = FlurryAgent.logEvent(event.eventString);
            Timber.d("Flurry status %s", status);
        }
    }

    /**
     * Starts a Flurry timed event with empty parameters and writes a matching INFO row to the
     * table, without the Flurry send and delay that the two-argument logEvent performs.
     */
    public static void logTimedEvent(@NonNull Event event) {
        boolean timed = true;
        Timber.d("Flurry log event: %s timed: %b", event.eventString, timed);

        Map<String, String> eventParams = new HashMap<>();
        FlurryAgent.logEvent(event.eventString, eventParams, timed);
        logEvent(Priority.ESC_INFO, event, null);
    }

    /**
     * Writes only to the local table; nothing here reaches Flurry, so callers that also want
     * Flurry use the two-argument overload.
     */
    public static void logEvent(Priority priority, @NonNull Event event, JSONObject eventParams) {

        // log stats to db
        logAnalyticsToDb(priority.getValue(), event.eventString, eventParams);
    }

    /**
     * Ends the Flurry timer, then calls the two-argument logEvent, which writes another table row
     * and also sends a plain Flurry event with the same name.
     */
    public static void endTimedEvent(@NonNull Event event) {
        Timber.d("Flurry end timed event %s", event.eventString);
        FlurryAgent.endTimedEvent(event.eventString);
        logEvent(Priority.ESC_INFO, event);
    }

    /**
     * Forwards to Flurry only; no table row is written for errors reported this way.
     */
    public static void logError(String errorId, String errorDescription, Throwable throwable) {
        FlurryAgent.onError(errorId, errorDescription, throwable);
    }

    public static void logLocation(double latitude, double longitude) {
        // Narrows both coordinates to float before passing them to Flurry.
        FlurryAgent.setLocation((float) latitude, (float) longitude);
    }

    public static void logPageViews() {
        FlurryAgent.onPageView();
    }

    /**
     * Stores the priority's integer value, the event string and the parameters as text; null
     * parameters are stored as an empty string.
     */
    private static void logAnalyticsToDb(int priority, @NonNull final String message, @Nullable final JSONObject eventParams) {
        String paramsStr = "";

        if (eventParams != null) {
            // Removes every backslash from the serialized JSON. For example, org.json writes "a/b"
            // as "a\/b", which is stored as "a/b".
            paramsStr = eventParams.toString().replaceAll("\\\\", "");
        }

        Timber.d("adding event %s %s %s", priority, message, paramsStr);

        // The row is stamped with the current wall-clock time in milliseconds. The insert runs
        // asynchronously, and a failure is only logged.
        escargotLogsDao.addEscargotLogs(new Date().getTime(), priority, message, paramsStr)
                .subscribe(
                        row -> Timber.d("Successfully inserted db row %s", row),
                        throwable -> Timber.e(throwable, "Failed to insert db row")
                );
    }

    /**
     * Records hub and RSM firmware versions, platform, app version strings and the device's UTC
     * offset as one ProductVersion row.
     */
    public static void logProductVersionToEscargot(Context context) {
        com.ralrotor.firemarshal.PreferencesManager firemarshalPrefs = com.ralrotor.firemarshal.PreferencesManager.getInstance(context);
        JSONObject eventParams = new JSONObject();
        try {
            HubVersion hubVersion = firemarshalPrefs.getHubFirmwareVersion();
            HubVersion rsmVersion = firemarshalPrefs.getRsmFirmwareVersion();
            TimeZone timeZone = TimeZone.getDefault();
            // Offset at the current instant, so daylight saving time is included; for example,
            // UTC+2 gives 7,200,000 ms, which is stored below as 7200 seconds.
            final long offsetMs = timeZone.getOffset(System.currentTimeMillis());

            // Several Event constants act here as JSON keys and values rather than as events.
            eventParams.put(Event.Hub.eventString, hubVersion.number);
            eventParams.put(Event.Application.eventString, Event.Pearl.eventString);
            eventParams.put(Event.HubBranch.eventString, hubVersion.branch);
            eventParams.put(Event.RSM.eventString, rsmVersion.number);
            eventParams.put(Event.RSMBranch.eventString, rsmVersion.branch);
            eventParams.put(Event.PhonePlatform.eventString, Event.Android.eventString);
            eventParams.put(Event.AppVersion.eventString, "release.218");
            eventParams.put(Event.MarketingVersion.eventString, "1.5.0");

            eventParams.put(Event.CustomerBuild.eventString, true);

            // UTC offset
            eventParams.put(Event.UtcOffset.eventString, offsetMs / 1000);
        } catch (JSONException e) {
            Timber.w(e, "Failed to add product info to json");
        }

        logEvent(Priority.ESC_INFO, Event.ProductVersion, eventParams);
    }

    /**
     * Records the transport, this installation's UUID and the stored hub UUID as a SelectedHub
     * row.
     */
    public static void logSelectedHub(Context context) {
        com.ralrotor.firemarshal.PreferencesManager preferencesManager = com.ralrotor.firemarshal.PreferencesManager.getInstance(context);
        JSONObject eventParams = new JSONObject();
        try {
            eventParams.put(Event.Transport.eventString, Event.WiFi.eventString);

            eventParams.put(Event.AppUUID.eventString, InstallationIdentifier.getUuid(context));
            eventParams.put(Event.HubUUID.eventString, preferencesManager.getHubUuid());
        } catch (JSONException exception) {

            Timber.w(exception, "Failed to add selected hub info to json");
        }

        logEvent(Priority.ESC_INFO, Event.SelectedHub, eventParams);
    }

    /**
     * Stores the user-facing state of charge next to the raw gauge readings, so the two can be
     * compared in one row.
     */
    public static void logBatteryLevelEvent(int userSoc, int rawSoc, int rawVbat, int rawChargeCurrent) {
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("user.soc", userSoc);
            eventObject.put("gg.soc", rawSoc);
            eventObject.put("gg.vbat", rawVbat);
            eventObject.put("gg.charge_current", rawChargeCurrent);
        } catch (JSONException e) {
            Timber.w(e, "Failed to add items to json event object");
        }

        logEvent(Priority.ESC_INFO, Event.BatteryLevel, eventObject);
    }

    public static void logLowBatteryEvent() {
        logEvent(Priority.ESC_INFO, Event.LowBattery);
    }

    /**
     * Records the chosen slot index with the app's name and id; if building the JSON fails, the
     * partial object is still logged.
     */
    public static void setChosenApp(String index, LauncherData launcherData) {
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("index", index);
            addAppInfoToJson(eventObject, launcherData);
        } catch (JSONException e) {
            Timber.w(e, "Failed to add items to json event object");
        }

        logEvent(Priority.ESC_INFO, Event.AppLauncherSetApp, eventObject);
    }

    /**
     * One builder serves two events: an app store visit or a direct app launch, chosen by
     * wentToStore.
     */
    public static void launchedAppLauncherItem(LauncherData launcherData, boolean wentToStore) {
        JSONObject eventObject = new JSONObject();
        try {
            addAppInfoToJson(eventObject, launcherData);
        } catch (JSONException e) {
            Timber.w(e, "Failed to add items to json event object");
        }

        Event event;
        if (wentToStore) {
            event = Event.AppLauncherAppStore;
        } else {
            event = Event.AppLauncherLaunchedApp;
        }

        logEvent(Priority.ESC_INFO, event, eventObject);
    }

    /**
     * Throws to the caller instead of catching, so the caller's catch decides whether partial
     * parameters are still logged.
     */
    private static void addAppInfoToJson(JSONObject eventObject, LauncherData launcherData) throws JSONException {
        eventObject.put("app.name", launcherData.getName());
        eventObject.put("app.id", launcherData.getId());
    }

    public static void logDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        addDeviceInfo(deviceInfo);
        logInfoEvent(Event.DeviceInfo, deviceInfo);
    }

    /**
     * Adds model, brand and SDK level to the given object; it is shared by AppLaunch and
     * DeviceInfo so both carry the same fields.
     */
    private static void addDeviceInfo(JSONObject object) {
        try {
            object.put("model", Build.MODEL);
            object.put("systemName", Build.BRAND);
            object.put("systemVersion", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            Timber.w("Failed to create event object");
        }
    }

    /**
     * A null context logs nothing. The preference and permission states are turned into readable
     * strings for one CurrentSettings row.
     */
    public static void logCurrentUserSettings(Context context) {
        if (context != null) {
            JSONObject userSettings = new JSONObject();
            PreferencesManager pm = PreferencesManager.getInstance(context);
            com.ralrotor.firemarshal.PreferencesManager fpm = com.ralrotor.firemarshal.PreferencesManager.getInstance(context);
            DeveloperPreferenceManager dpm = DeveloperPreferenceManager.getInstance(context);

            try {
                userSettings.put("max_brightness", pm.isMaxBrightness() ? "enabled" : "disabled");
                userSettings.put("auto_night_mode", pm.isAutoNightMode() ? "enabled" : "disabled");
                userSettings.put("alerts", fpm.areAlertsEnabled() ? "enabled" : "disabled");
                userSettings.put("xtraffic_alerts", dpm.areCrossTrafficAlertsEnabled() ? "enabled" : "disabled");
                userSettings.put("applauncher_apps", pm.getChosenAppLaunchers());
                userSettings.put("applauncher_delay", pm.getAutoOffTime());
                userSettings.put("guidelines", pm.areGuidelinesEnabled() ? "enabled" : "disabled");
                userSettings.put("obstacle_aware_guidelines", pm.areGuidelinesDynamicDepthEnabled() ? "enabled" : "disabled");
                userSettings.put("auto_launch", pm.isAutoLaunchEnabled() ? "enabled" : "disabled");

                int devicePowerState = PowerConnectionReceiver.getDevicePowerState(context);
                String powerState;
                // BatteryManager status codes are mapped to labels; any code not listed, including
                // unknown, becomes "unknown".
                switch (devicePowerState) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        powerState = "charging";
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        powerState = "full";
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        powerState = "unplugged";
                        break;
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    default:
                        powerState = "unknown";
                        break;
                }
                userSettings.put("power", powerState);
                userSettings.put("low_power_mode", PowerConnectionReceiver.isDevicePowerSaverModeOn(context) ? "enabled" : "disabled");
                userSettings.put("location", PermissionManager.areLocationServicesEnabled(context) ? "enabled" : "disabled");
                userSettings.put("location_auth", PermissionManager.hasLocationPermission(context) ? "authorized" : "denied");

                int locationServicesAuthorization = PermissionManager.getLocationServicesAuthorization(context);
                String locationMode;
                // Settings.Secure location modes are mapped to labels; off and any unlisted value
                // become "off".
                switch (locationServicesAuthorization) {
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        locationMode = "battery_saving";
                        break;
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        locationMode = "high_accuracy";
                        break;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        locationMode = "sensors_only";
                        break;
                    case Settings.Secure.LOCATION_MODE_OFF:
                    default:
                        locationMode = "off";
                }
                userSettings.put("location_mode", locationMode);

                // Placed inside the try, so if any put fails, no CurrentSettings row is written at
                // all, unlike the other builders that log partial objects.
                logInfoEvent(Event.CurrentSettings, userSettings);
            } catch (JSONException e) {
                Timber.w(e, "Failed to add items to json event object");
            }
        }
    }

    /**
     * The account and settings legal pages share one JSON layout and differ only in the event they
     * are logged under.
     */
    public static void logAccountLegalUrlTimeSpent(String url, long timeSpentMs) {
        logInfoEvent(Event.AccountLegal, createUrlLoadJson(url, timeSpentMs));
    }

    public static void logSettingsLegalUrlTimeSpent(String url, long timeSpentMs) {
        logInfoEvent(Event.SettingsLegal, createUrlLoadJson(url, timeSpentMs));
    }

    public static void logUrlLoaded(String url, long timeLoadedMs) {
        JSONObject eventObject = createUrlLoadJson(url, timeLoadedMs);
        logInfoEvent(Event.WebViewLoadUrl, eventObject);
    }

    /**
     * Returns a non-null object even when a put fails, because callers pass it on to be logged
     * without checking.
     */
    @NonNull
    private static JSONObject createUrlLoadJson(String url, long timeLoadedMs) {
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("url", url);
            // Converts milliseconds to fractional seconds; for example, 1,500 ms becomes 1.5.
            eventObject.put("AnalyticsLogger.duration", timeLoadedMs / 1000.0);
        } catch (JSONException e) {
            Timber.w("Failed to create event object");
        }
        return eventObject;
    }

    public static void logAutoLaunchSetting(boolean isAutoLaunchEnabled) {
        JSONObject eventParams = new JSONObject();
        try {
            eventParams.put("preferenceSet", isAutoLaunchEnabled);
        } catch (JSONException je) {
            Timber.e(je, "failed to create event params");
        }

        logEvent(Priority.ESC_INFO, Event.AutoLaunchPreference, eventParams);
    }

    /**
     * Stores the thrift error's integer value, or -1 when the result carries no thrift error.
     */
    public static void logOtaError(Result result) {
        int errorCode = -1;
        if (result.thriftError != null) {
            errorCode = result.thriftError.getValue();
        }

        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("error", errorCode);
        } catch (JSONException e) {
            Timber.w("Failed to create event object");
        }

        logInfoEvent(Event.OtaError, eventObject);
    }

    /**
     * Reads the poor-network avoidance setting through WiFiUtil and logs it as one boolean.
     */
    public static void logAvoidPoorNetworkEnabled(Context context) {
        boolean isAvoidPoorNetworkEnabled = WiFiUtil.isPoorNetworkAvoidanceEnabled(context);

        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("enabled", isAvoidPoorNetworkEnabled);
        } catch (JSONException e) {
            Timber.w("Failed to create event object");
        }

        logInfoEvent(Event.AvoidPoorNetwork, eventObject);
    }

    public static void logAccountError(int errorCode, String errorDescription) {
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("errorCode", errorCode);
            eventObject.put("errorDescription", errorDescription);
        } catch (JSONException e) {
            Timber.w("Failed to create event object");
        }
        logInfoEvent(Event.AccountInfoError, eventObject);
    }

    /**
     * Shortcut for INFO priority; like the three-argument logEvent, it writes only to the table.
     */
    private static void logInfoEvent(Event event, JSONObject jsonObject) {
        logEvent(Priority.ESC_INFO, event, jsonObject);
    }

    /**
     * Uses -1 for both rssi and distance when only the region is known.
     */
    public static void logBeaconState(String lastRegion) {
        logBeaconState(lastRegion, -1, -1);
    }

    public static void logBeaconState(String lastRegion, int rssi, double distance) {

        JSONObject eventParams = new JSONObject();
        try {
            eventParams.put("region", lastRegion);
            eventParams.put("rssi", rssi);
            eventParams.put("distance", distance);

        } catch (JSONException je) {
            Timber.e(je, "failed to create event params");
        }

        logEvent(Priority.ESC_INFO,Analytics.Event.BeaconRegion, eventParams);
    }

    public static void logMagneticValues(float lastX, float lastY, float lastZ) {

        JSONObject eventParams = new JSONObject();
        try {
            eventParams.put("magnetX", lastX);
            eventParams.put("magnetY", lastY);
            eventParams.put("magnetZ", lastZ);
        } catch (JSONException je) {
            Timber.e(je, "failed to create event params");
        }

        logEvent(Priority.ESC_INFO, Event.MagnetSensor, eventParams);
    }

    public static void logVideoFeedbackTappedEvent() {
        logEvent(Priority.ESC_INFO, Event.VideoFeedbackTapped, null);
    }

    /**
     * Lazily created singleton that builds a JSON array timeline of beacon states, magnet on/off
     * changes and buffered magnetometer readings. The timeline is sent as an AutoLaunch or
     * ManualLaunch event. Entries are added only between startTimeline and the next logAppLaunch
     * or clearData.
     */
    public static class AutoLaunchAnalytics {

        /**
         * Number of axes held in lastMagneticReading: x, y and z.
         */
        private static final int MAGNETIC_READINGS = 3;
        /**
         * Created on the first getSharedInstance call and kept for the life of the process.
         */
        private static AutoLaunchAnalytics instance;
        private JSONArray autoLaunchTimeline;

        // Latest x, y, z reading; only the last one per check reason goes into the timeline.
        private int[] lastMagneticReading;
        private String lastMagneticReason;
        /**
         * Chooses AutoLaunch over ManualLaunch when the timeline is logged; reset by clearData.
         */
        private boolean wasAutoLaunch;
        /**
         * Starts false, so a first report of "not on magnet" is not recorded as a change.
         */
        private boolean wasLastOnMagnet;

        public static AutoLaunchAnalytics getSharedInstance() {
            if (instance == null) {
                instance = new AutoLaunchAnalytics();
            }
            return instance;
        }

        private AutoLaunchAnalytics() {
        }

        /**
         * Does nothing if a timeline is already open, so repeated calls keep the entries already
         * gathered.
         */
        public void startTimeline() {
            if (autoLaunchTimeline == null) {
                autoLaunchTimeline = new JSONArray();
            }
        }

        /**
         * Drops the timeline and the launch flag; the buffered magnetic reading, its reason and
         * the last magnet state are kept.
         */
        public void clearData() {
            autoLaunchTimeline = null;
            wasAutoLaunch = false;
        }

        /**
         * Ignored while no timeline is open.
         */
        public void addBeaconState(String lastBeaconState) {
            if (autoLaunchTimeline != null) {
                autoLaunchTimeline.put(lastBeaconState);
            }
        }

        /**
         * Only the latest reading per reason is kept. For readings A(1,2,3), A(4,5,6), B(7,8,9),
         * the second overwrites the first. The third flushes A(4,5,6) into the timeline and
         * buffers B(7,8,9). Float values are truncated toward zero, so 12.9 becomes 12 and -3.7
         * becomes -3.
         */
        public void updateLastMagneticValues(String magnetCheckReason, float lastX, float lastY, float lastZ) {
            if (autoLaunchTimeline != null) {
                if (!Objects.equals(magnetCheckReason, lastMagneticReason)) {
                    // On the first call the buffer is null, so this flush adds nothing.
                    addMagneticReadingsToTimeline();
                }

                if (lastMagneticReading == null) {
                    lastMagneticReading = new int[MAGNETIC_READINGS];
                }

                lastMagneticReading[0] = (int) lastX;
                lastMagneticReading[1] = (int) lastY;
                lastMagneticReading[2] = (int) lastZ;
                lastMagneticReason = magnetCheckReason;
            }
        }

        /**
         * Writes the buffered reading as one timeline entry, then clears the buffer so the same
         * reading cannot be added twice.
         */
        public void addMagneticReadingsToTimeline() {
            if (lastMagneticReading != null && autoLaunchTimeline != null) {
                JSONObject lastMagneticValues = new JSONObject();
                try {
                    lastMagneticValues.put("magnetCheckReason", lastMagneticReason);
                    lastMagneticValues.put("magnetX", lastMagneticReading[0]);
                    lastMagneticValues.put("magnetY", lastMagneticReading[1]);
                    lastMagneticValues.put("magnetZ", lastMagneticReading[2]);
                } catch (JSONException je) {
                    Timber.e(je, "failed to create magnetic events");
                }
                autoLaunchTimeline.put(lastMagneticValues);
                lastMagneticReading = null;
            }
        }

        /**
         * Marks the open timeline as an automatic launch until clearData or logAppLaunch resets
         * it.
         */
        public void setAutoLaunch() {
            this.wasAutoLaunch = true;
        }

        /**
         * Flushes the pending magnetic reading so it appears in the event, logs the timeline under
         * the launch kind, then clears it. Further entries need a new startTimeline. If no
         * timeline is open, the null value leaves the beaconTimeline key out of the parameters.
         */
        public void logAppLaunch() {
            addMagneticReadingsToTimeline();

            JSONObject eventParams = new JSONObject();
            try {
                eventParams.put("beaconTimeline", autoLaunchTimeline);
            } catch (JSONException e) {
                Timber.e(e, "failed to create event params");
            }

            if (wasAutoLaunch) {
                logEvent(Priority.ESC_INFO, Event.AutoLaunch, eventParams);
            } else {
                logEvent(Priority.ESC_INFO, Event.ManualLaunch, eventParams);
            }
            clearData();
        }

        /**
         * Records only changes of magnet state. Any pending magnetic reading is flushed first, so
         * it comes before the state change in the timeline.
         */
        public void addMagnetStateToTimeline(boolean isOnMagnet) {
            if (autoLaunchTimeline != null && isOnMagnet != wasLastOnMagnet) {
                wasLastOnMagnet = isOnMagnet;

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("isOnMagnet", isOnMagnet);
                } catch (JSONException e) {
                    Timber.e(e, "Failed to create json");
                }
                addMagneticReadingsToTimeline();
                autoLaunchTimeline.put(jsonObject);
            }
        }
    }

    /**
     * Each constant's string is written to Flurry and the table as the event name. Some constants
     * are used only as JSON keys or values inside other events' parameters.
     */
    public enum Event {

        AppLaunch("AppLaunch"),
        VideoActivity("VideoActivity"),
        IntroActivity("IntroActivity"),
        ManualLaunch("ManualLaunch"),
        AutoLaunch("AutoLaunch"),
        BeaconRegion("BeaconRegion"),
        MagnetSensor("MagnetSensor"),
        AutoLaunchPreference("AutoLaunchPreference"),

        // thrift errors
        StartStreamGenericError("StartStream:Error(-1)"),
        StartStreamCanceled("StartStream:Error(-247)"),
        StartStreamNetworkError("StartStream:Error(-252)"),
        StartStreamCameraError("StartStream:Error(-251)"),
        StartStreamBatteryTooLow("StartStream:Error(-255)"),

        // Stream Types
        StreamDefaultPortrait("videoLayout.portrait.default"),
        StreamDefaultLandscape("videoLayout.landscape.default"),
        StreamPortrait90("videoLayout.portrait.detail.90"),
        StreamPortrait100("videoLayout.portrait.detail.100"),
        StreamPortrait110("videoLayout.portrait.detail.110"),
        StreamPortrait120("videoLayout.portrait.detail.120"),
        StreamPortrait3panel("videoLayout.portrait.awareness.3panel"),
        StreamPortrait2panel("videoLayout.portrait.awareness.2panel"),
        StreamPortraitCylinder("videoLayout.portrait.awareness.cylinder"),
        StreamPortraitCylinderAlt("videoLayout.portrait.awareness.cylinder.alt"),
        StreamLandscape3panel("videoLayout.landscape.3panel"),
        StreamLandscape3panelB("videoLayout.landscape.3panelb"),
        StreamLandscapeCylinder("videoLayout.landscape.cylinder"),
        StreamLandscapeCylinderAlt("videoLayout.landscape.cylinder.alt"),

        // Product Version
        ProductVersion("ProductVersion"),
        RSMBranch("RSMBranch"),
        RSM("RSM"),
        Application("Application"),
        Pearl("Pearl"),
        CustomerBuild("CustomerBuild"),
        HubBranch("HubBranch"),
        Hub("Hub"),
        PhonePlatform("Phone Platform"),
        Android("Android"),
        AppVersion("App Version"),
        MarketingVersion("Marketing Version"),
        UtcOffset("UTC Offset"),

        // phone/hub connected
        SelectedHub("SelectedHub"),
        Transport("Transport"),
        WiFi("Wi-Fi"),
        AppUUID("app_uuid"),
        HubUUID("hub_uuid"),

        // Applauncher
        AppLauncherSetApp("AppLauncher.SetApp"),
        AppLauncherLaunchedApp("AppLauncher.LaunchedApp"),
        AppLauncherAppStore("AppLauncher.AppStore"),

        // Hub Status
        LowBattery("LowBattery"),
        Overheated("Overheated"),

        BatteryLevel("BatteryLevel"),
        CurrentSettings("CurrentSettings"),
        DeviceInfo("DeviceInfo"),
        AccountLegal("AccountLegal"),
        SettingsLegal("SettingsLegal"),
        WebViewLoadUrl("WebViewContainer.LoadURL"),

        // Errors
        OtaError("OTAError"),
        AccountInfoError("AccountInfoError"),

        AvoidPoorNetwork("AvoidPoorNetwork"),

        VideoFeedbackTapped("video.feedbackButton.tapped");

        /**
         * Text actually sent and stored; it is read directly by the enclosing class.
         */
        private String eventString;

        Event(String eventString) {
            this.eventString = eventString;
        }
    }

    /**
     * Why the session started; its string becomes the launchReason parameter of AppLaunch.
     */
    public enum LaunchReason {
        Unknown("unknown"),
        Default("default"),
        AutoLaunch("autolaunch"),
        Url("url");

        private String eventString;

        LaunchReason(String eventString) {
            this.eventString = eventString;
        }
    }

    /**
     * Where the session first landed; its string becomes the launchDestination parameter of
     * AppLaunch.
     */
    public enum LaunchDestination {
        Video("video"),
        AppLauncher("app_launcher"),
        Settings("settings"),
        Update("update"),
        Incompatible("incompatible"),
        Onboarding("onboarding"),
        OutOfRange("out_of_range");

        private String eventString;

        LaunchDestination(String eventString) {
            this.eventString = eventString;
        }
    }

}
