/*
 * Records video-streaming analytics in two places: events sent to Flurry through FlurryAgent, and
 * rows written through escargotLogsDao to a local database. A lazily created singleton holds the
 * per-session state. That state covers a startup timeline that runs from beginTimeline until the
 * first received frame, separate rotation and night-mode transition timelines, an inter-frame
 * delay histogram, per-string event counts, and the reason and state recorded when video stops.
 * onStreamStopped flushes the histogram, the stopped-video state and the playing duration, then
 * asks the hub log manager to forward analytics. init must run before any database write or
 * onStreamStopped, because it sets the static DAO and hub log manager those paths use.
 */
package com.ralrotor.firemarshal;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.google.gson.Gson;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.db.EscargotLogsDao;
import com.ralrotor.firemarshal.hub.HubLogManager;
import com.ralrotor.firemarshal.thrift.generated.acceld.TiltMeasurement;
import com.ralrotor.firemarshal.thrift.generated.analytics.RearVisionUnavailable;
import com.ralrotor.firemarshal.thrift.generated.escargot.Priority;
import com.ralrotor.firemarshal.thrift.generated.infod.GuidelineMetrics;
import com.ralrotor.firemarshal.thrift.generated.video.DewarpMode;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Instance methods read and change the singleton's session state, while the static helpers depend
 * only on the DAO that init stores.
 */
public class Analytics {
    /**
     * Transition types; only EVENT_ROTATION and EVENT_NIGHT_MODE_TOGGLE are listed in
     * ConfigureVideoEvent, and the transition methods ignore any other value, EVENT_STARTUP
     * included.
     */
    public static final int EVENT_STARTUP = 0;
    public static final int EVENT_ROTATION = 1;
    public static final int EVENT_NIGHT_MODE_TOGGLE = 2;
    public static final String SUBSCRIPTION_BEGIN = "SubscribedToEvent";
    public static final String SUBSCRIPTION_END = "UnsubscribedFromEvent";
    public static final String SUBSCRIPTION_FAIL = "FailedToUnsubscribeFromEvent";
    public static final String SUBSCRIPTION_ERROR = "SubscriptionError";
    private static final String DEEP_STALL_COUNT = "DeepStallCount";
    private static final String STALL_COUNT = "StallCount";
    /**
     * Width of each histogram bucket, so a 47 ms gap lands in bucket 4 (47 / 10 with integer
     * division) and a 9 ms gap in bucket 0.
     */
    private static final int histogramGroupSize = 10; // ms
    private static final String EVENT_DEEP_STALL = "DeepStallVideoState";
    /**
     * Serializes the RearVisionUnavailable object that logRvu stores as its parameter text.
     */
    private static final Gson GSON = new Gson();
    private static final String KEY_SESSION_ID = "SessionID";
    private static final String EVENT_KEY_TRANSPORT = "Transport";
    private static final String EVENT_KEY_EVENT_TYPE = "Event";
    private static final String EVENT_KEY_ERROR_DESC = "ErrorDesc";
    private static final String EVENT_KEY_ERROR_CODE = "ErrorCode";
    private static final String EVENT_KEY_GUIDELINES_ENABLED = "GuidelinesEnabled";
    private static final String EVENT_KEY_OBSTACLE_AWARE = "ObstacleAwareEnabled";
    private static final String EVENT_KEY_LAST_STATE = "LastState";
    private static final int TEN_DAYS_IN_S = 864000;
    /**
     * Null until init runs, so the database-writing methods and onStreamStopped need init to have
     * been called first.
     */
    private static Analytics sharedInstance = null;
    private static EscargotLogsDao escargotLogsDao;
    private static HubLogManager hubLogManager;
    private static long configureStreamTime;
    /**
     * Each timeline pairs an event list with a start Date; a null start means the timeline is not
     * running, and the add and log methods check this before touching the list.
     */
    private ArrayList<Event> timeline;
    private ArrayList<Event> rotationTimeline;
    private ArrayList<Event> nightModeTimeline;
    private Date timelineStart;
    private Date rotationTimelineStart;
    private Date nightModeTimelineStart;
    // Maps interFrameTime/10 -> number of occurrences of that interFrameTime/10, in ticks of 10 ms
    private HashMap<Integer, Integer> interFrameTimeHistogram;
    /**
     * -1 means no previous frame, so the first frame after a reset adds nothing to the histogram.
     */
    private long lastFrameReceiveTime;
    /**
     * Counts recorded gaps rather than frames: N frames in a stream produce N-1 entries.
     */
    private int totalStreamSessionFrames;
    /**
     * Filled by countEvent and reported by logEventCount; neither clears it, so counts accumulate
     * for the life of the singleton.
     */
    private HashMap<String, Integer> eventCounts;

    /**
     * Gathers the stop reason, error, guideline flags and last state until logStoppedVideoState
     * reports them and replaces the object with a fresh one.
     */
    private StoppedVideoInfo stoppedVideoInfo;
    /**
     * A new random UUID per beginTimeline; it stays null until the first beginTimeline and is
     * attached to several database events to group them by session.
     */
    private String sessionId;


    private Analytics() {
        timeline = new ArrayList<>();
        rotationTimeline = new ArrayList<>();
        nightModeTimeline = new ArrayList<>();
        interFrameTimeHistogram = new HashMap<>();
        lastFrameReceiveTime = -1;
        totalStreamSessionFrames = 0;
        eventCounts = new HashMap<>();
        stoppedVideoInfo = new StoppedVideoInfo();
        resetHistogram();
    }

    /**
     * Creates the instance on the first call; later calls return the same object, so all callers
     * share one set of timelines and counters.
     */
    public static Analytics getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new Analytics();
        }

        return sharedInstance;
    }

    /**
     * Configures Flurry logging, version name and uncaught-exception capture before starting the
     * agent, then caches the hub log manager and DAO for later static use.
     */
    public static synchronized void init(@NonNull Context context, @NonNull String branchVersion) {
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(android.util.Log.INFO);
        FlurryAgent.setVersionName(branchVersion);
        FlurryAgent.setCaptureUncaughtExceptions(true); // crash reporting
        FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");
        hubLogManager = HubLogManager.getSharedInstance(context);
        escargotLogsDao = DatabaseManager.getEscargotLogsDao(context);
    }

    /**
     * Sends the event to Flurry only; the returned record status is written to the debug log and
     * not acted on.
     */
    public void logEvent(@NonNull EventType eventType, Map<String, String> eventParams, boolean timed) {
        FlurryEventRecordStatus status = FlurryAgent.logEvent(eventType.identifier, eventParams, timed);
        Timber.d("Flurry log event: %s timed: %b with status %s", eventType.identifier, timed, status);
    }

    /**
     * Begin a simple event timeline. Timer starts now until endTimeline() is called.
     */
    public synchronized void beginTimeline() {
        // Clearing also drops the previous ReceivedFrame event, which logPlayingVideoState reads,
        // so the next stop measures playing time from this session's first frame.
        timeline.clear();
        timelineStart = new Date();
        // Set the initial state to LastVideoState#StartedVideoState.
        stoppedVideoInfo.lastState = LastVideoState.StartedVideoState;
        // Assign a new session ID for each new session.
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Begin a transition timeline of the given type. Timer starts now until the matching
     * transition timeline is ended.
     */
    public synchronized void beginTransitionTimeline(@ConfigureVideoEvent int transitionType) {
        // Only rotation and night mode have timelines; any other type leaves all state unchanged.
        if(transitionType==EVENT_ROTATION){
            rotationTimeline.clear();
            rotationTimelineStart = new Date();
        }
        else if(transitionType ==EVENT_NIGHT_MODE_TOGGLE){
            nightModeTimeline.clear();
            nightModeTimelineStart = new Date();
        }

    }

    /**
     * Add a point to the timeline. Timeline must have started with beginTimeline().
     */
    public synchronized void addTimelineEvent(@NonNull EventType eventType) {
        // timelineStart is null both before beginTimeline and after logTimeline, so events that
        // arrive after the first frame has closed the timeline are dropped with a warning.
        if (timelineStart == null) {
            Timber.w("Cannot log timeline event '%s', timeline not started", eventType.identifier);
            return;
        }

        timeline.add(new Event(eventType, new Date()));
    }

    /**
     * Add a point to a transition timeline. Timeline must have started with beginTransitionTimeline().
     */
    public synchronized void addVideoTransitionTimelineEvent(@NonNull EventType eventType, @ConfigureVideoEvent int transitionType) {
        // Same rule per transition type: an event is kept only while its timeline has a start
        // time, and other type values are ignored silently.
        if(transitionType==EVENT_ROTATION){
            if (rotationTimelineStart == null) {
                Timber.w("Cannot log transition timeline event '%s', transition timeline not started", eventType.identifier);
                return;
            }

            rotationTimeline.add(new Event(eventType, new Date()));
        }
        else if(transitionType==EVENT_NIGHT_MODE_TOGGLE){
            if (nightModeTimelineStart == null) {
                Timber.w("Cannot log night mode transition timeline event '%s', night mode transition timeline not started", eventType.identifier);
                return;
            }

            nightModeTimeline.add(new Event(eventType, new Date()));
        }
    }

    /**
     * Linear scan that returns the earliest event of the given type, or null if none. The list
     * survives endTimeline, so this still works after the timeline has been logged.
     */
    public Event getTimeLineEvent(EventType eventType) {
        if (timeline != null) {
            for (int i = 0; i < timeline.size(); i++) {
                Event event = timeline.get(i);
                if (event.type == eventType) {
                    return event;
                }
            }
            return null;
        }

        Timber.d("Cannot get %s event because there are no events", eventType.identifier);
        return null;
    }

    /**
     * Same earliest-match lookup as getTimeLineEvent, over the rotation timeline.
     */
    public Event getRotationTimelineEvent(EventType eventType) {
        if (rotationTimeline != null) {
            for (int i = 0; i < rotationTimeline.size(); i++) {
                Event event = rotationTimeline.get(i);
                if (event.type == eventType) {
                    return event;
                }
            }
            return null;
        }

        Timber.d("Cannot get %s event because there are no events", eventType.identifier);
        return null;
    }


    /**
     * Same earliest-match lookup, over the night-mode timeline.
     */
    public Event getNightModeTransitionTimelineEvent(EventType eventType) {
        if (nightModeTimeline != null) {
            for (int i = 0; i < nightModeTimeline.size(); i++) {
                Event event = nightModeTimeline.get(i);
                if (event.type == eventType) {
                    return event;
                }
            }
            return null;
        }

        Timber.d("Cannot get %s event because there are no events", eventType.identifier);
        return null;
    }

    /**
     * Logging also closes the timeline, because logTimeline clears timelineStart on success.
     */
    public synchronized void endTimeline() {
        Timber.d("endTimeline");

        logTimeline();
    }

    public synchronized void endRotationTransitionTimeline() {
        Timber.d("endTransitionTimeline");

        logRotationTransitionTimeline();
    }

    /**
     * Delegates to logNightModeTransitionTimeline, which closes the timeline only when it was
     * started and holds at least one event.
     */
    public void endNightModeTransitionTimeline() {
        Timber.d("endNightModeTransitionTimeline");

        logNightModeTransitionTimeline();
    }

    /**
     * Walks the events in insertion order and computes, for each one, the seconds since the
     * previous event and since the timeline start. Flurry gets only the total, while the database
     * gets each step plus the total.
     */
    private void logTimeline() {
        if (timelineStart == null) {
            Timber.w("Cannot log timeline because it wasn't started");
            return;
        }

        if (timeline.size() == 0) {
            Timber.w("Cannot log timeline because there are no events");
            return;
        }

        // The Flurry map holds string values only; the database map mixes per-event float seconds,
        // the total and the session ID.
        HashMap<String, String> videoMilestoneEventParams = new HashMap<>();
        HashMap<String, Object> escargotVideoMilestoneEventParams = new HashMap<>();

        long firstEventTimeMs = timelineStart.getTime();
        long lastEventTimeMs = firstEventTimeMs;

        String[][] timelineTable = new String[timeline.size()][2];
        for (int i = 0; i < timeline.size(); i++) {
            Event event = timeline.get(i);
            // With the start at 1000 ms and events at 1300 and 1800 ms, eventDtS is 0.3 then 0.5
            // and totalDtS is 0.3 then 0.8.
            float eventDtS = (event.getTimeMs() - lastEventTimeMs) / 1000.0f;
            float totalDtS = (event.getTimeMs() - firstEventTimeMs) / 1000.0f;

            // Name
            timelineTable[i][0] = event.getName() + ":";

            // Duration + total duration
            timelineTable[i][1] = String.format(Locale.US, "%.3f s [%.3f s]", eventDtS, totalDtS);

            // Next
            lastEventTimeMs = event.getTimeMs();

            // Keyed by event name, so if one type is added twice, only the gap of its later
            // occurrence is kept.
            escargotVideoMilestoneEventParams.put(event.getName(),eventDtS);

        }

        Timber.d("*** Video Startup Timeline ***\nVideoStartPerf: %.3f s\nEvents:\n%s",
                (lastEventTimeMs - firstEventTimeMs) / 1000.0f, tableToPrettyString(timelineTable));


        // Flurry receives the total in whole milliseconds as text, "800" in the example above,
        // while the database total is in seconds (0.8).
        videoMilestoneEventParams.put(Analytics.EventType.VideoStartPerf.identifier, String.valueOf(lastEventTimeMs - firstEventTimeMs));

        escargotVideoMilestoneEventParams.put(Analytics.EventType.TotalDuration.identifier, (lastEventTimeMs - firstEventTimeMs) / 1000.0f);
        escargotVideoMilestoneEventParams.put(KEY_SESSION_ID, sessionId);

        logEvent(EventType.VideoMilestones, videoMilestoneEventParams, false);
        Timber.d("Event string: " + EventType.VideoMilestones.identifier);
        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.VideoStartPerf, escargotVideoMilestoneEventParams);

        // Marks the timeline as logged so later events and frames skip it; the event list is kept
        // for getTimeLineEvent.
        timelineStart = null;
    }

    /**
     * Called once per decoded frame. It records the gap since the previous frame and, for the
     * first frame while the startup timeline runs, adds ReceivedFrame and logs the timeline.
     */
    public void onFrameReceived() {
        // histogram analysis
        if (lastFrameReceiveTime > -1) {
            // Measured with the wall clock, so a clock change between frames alters the recorded
            // gap.
            long interFrameTime = System.currentTimeMillis() - lastFrameReceiveTime; // ms

            // Add to histogram
            addInterFrameDelayToHistogram(interFrameTime);
        }

        // Updated after the histogram step so the next gap is measured from this frame.
        lastFrameReceiveTime = System.currentTimeMillis();

        // timeline reporting
        if (timelineStart != null) {
            Timber.d("Record first frame");
            addTimelineEvent(EventType.ReceivedFrame);
            endTimeline();
        }
    }

    /**
     * Adds the exit point to the rotation timeline; it must come before
     * onRotationAnimationComplete for the exit to appear in the logged timeline.
     */
    public void onRotationComplete() {
        addVideoTransitionTimelineEvent(EventType.VideoTransitionExit, EVENT_ROTATION);
    }

    /**
     * Adds the final point and logs the rotation timeline, which also closes it.
     */
    public void onRotationAnimationComplete() {
        addVideoTransitionTimelineEvent(EventType.AnimationComplete, EVENT_ROTATION);
        endRotationTransitionTimeline();
    }

    /**
     * Night-mode counterpart of onRotationComplete.
     */
    public void onNightModeTransitionComplete() {
        addVideoTransitionTimelineEvent(EventType.NightModeVideoTransitionExit, EVENT_NIGHT_MODE_TOGGLE);
    }

    /**
     * Night-mode counterpart of onRotationAnimationComplete; both use AnimationComplete, so that
     * name appears in both kinds of transition log.
     */
    public void onNightModeTransitionAnimationComplete() {
        addVideoTransitionTimelineEvent(EventType.AnimationComplete, EVENT_NIGHT_MODE_TOGGLE);
        endNightModeTransitionTimeline();
    }

    /**
     * The order matters: the histogram is logged before it is reset, and logStoppedVideoState
     * replaces stoppedVideoInfo. logPlayingVideoState then reads ReceivedFrame from the startup
     * timeline, and the hub log manager forwards last, after these rows have been queued.
     */
    public void onStreamStopped(int stallCount, int deepStallCount) {
        Timber.d("onStreamStopped totalStreamSessionFrames: " + totalStreamSessionFrames);

        // With zero or one frame there are no gaps, so logging is skipped; this also avoids
        // dividing by a zero total in the Flurry percentages.
        if (totalStreamSessionFrames > 0) {
            logHistogramToFlurry();
            logHistogramToConsole();
        }

        // Resetting lastFrameReceiveTime keeps the next stream's first gap from being measured
        // against this stream's last frame.
        resetHistogram();

        logStoppedVideoState(stallCount, deepStallCount);
        logPlayingVideoState(new Date().getTime());

        hubLogManager.logAnalyticsToEscargot();
    }

    /**
     * Increments the bucket count, starting a missing bucket at 1, and counts the gap toward the
     * session total used for percentages.
     */
    private void addInterFrameDelayToHistogram(long delay) {
        totalStreamSessionFrames++;

        // The long delay is divided first and then cast, so 33 ms gives bucket 3.
        int group = (int) (delay / histogramGroupSize);
        Integer count = interFrameTimeHistogram.get(group);
        if (count != null) {
            interFrameTimeHistogram.put(group, count + 1);
        } else {
            interFrameTimeHistogram.put(group, 1);
        }
    }

    /**
     * Sorts the bucket keys so both outputs list buckets from shortest to longest gap. Flurry
     * receives rounded percentages and the database receives raw counts plus a total.
     */
    private void logHistogramToFlurry() {
        Timber.d("logHistogramToFlurry()");

        List<Integer> groups = new ArrayList<>(interFrameTimeHistogram.keySet());
        Collections.sort(groups);

        HashMap<String, String> videoStoppedEventParams = new HashMap<>(groups.size());
        HashMap<String, Integer> escargotVideoStoppedParams = new HashMap<>(groups.size());

        for (int group : groups) {
            String key = ">" + group + "ms:";
            // With 45 of 60 gaps in bucket 3, 45 / 60 * 100 = 75, sent as "75"; because each
            // bucket is rounded separately, the values need not sum to 100.
            String value = String.valueOf(Math.round((float) interFrameTimeHistogram.get(group) / totalStreamSessionFrames * 100));
            videoStoppedEventParams.put(key, value);

            // The database key is the bucket index divided by 100 with three decimals, so bucket 3
            // becomes "0.030".
            key = String.format(Locale.US, "%.3f", group / 100.0f);
            escargotVideoStoppedParams.put(key, interFrameTimeHistogram.get(group));
        }

        // Total gap count, so the database rows can be turned into proportions.
        escargotVideoStoppedParams.put("total", totalStreamSessionFrames);

        logEvent(EventType.VideoStopped, videoStoppedEventParams, false);
        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.VideoPerf, escargotVideoStoppedParams);
    }

    /**
     * Debug-only table of buckets. Each row label is the bucket's lower bound in seconds, so
     * bucket 3 is labelled "0.030 s:" (3 * 10 ms).
     */
    private void logHistogramToConsole() {
        String[][] histogramTable = new String[interFrameTimeHistogram.size()][2];
        List<Integer> groups = new ArrayList<>(interFrameTimeHistogram.keySet());
        Collections.sort(groups);

        for (int i = 0; i < groups.size(); i++) {
            int group = groups.get(i);
            histogramTable[i][0] = String.format(Locale.US, "%.3f s:", group * histogramGroupSize / 1000.0f);

            int groupSize = interFrameTimeHistogram.get(group);
            histogramTable[i][1] = String.valueOf(groupSize);
        }

        Timber.d("*** Frame Interval Histogram ***\n%d total frames\n%s",
                totalStreamSessionFrames, tableToPrettyString(histogramTable));
    }

    /**
     * Run from the constructor and after each stopped stream, so every stream starts with an empty
     * histogram and no previous frame time.
     */
    private void resetHistogram() {
        lastFrameReceiveTime = -1;
        totalStreamSessionFrames = 0;
        interFrameTimeHistogram.clear();
    }

    /**
     * Pads every cell in place to the longest cell in its column plus one space, then joins each
     * row with a newline. Null or empty tables give "". All rows are indexed by the first row's
     * column count.
     */
    private static String tableToPrettyString(String[][] table) {
        if (table == null || table.length == 0 || table[0].length == 0) {
            return "";
        }

        // pad columns
        int numCols = table[0].length;

        for (int i = 0; i < numCols; i++) {
            int maxColLen = 0;

            for (String[] row : table) {
                maxColLen = Math.max(maxColLen, row[i].length());
            }

            // pad
            int padSize = maxColLen + 1; // minimum 1 space padding
            for (String[] row : table) {
                // Builds a format such as "%7s" so String.format with an empty argument yields
                // that many spaces. If the longest cell has 10 characters, padSize is 11, a
                // 4-character cell gets 7 spaces and the longest cell gets 1.
                String minPadding = "%" + Math.max(1, padSize - row[i].length()) + "s";
                String padding = String.format(Locale.US, minPadding, "");
                row[i] = row[i] + padding;
            }
        }

        // to string
        StringBuilder log = new StringBuilder();
        for (String[] row : table) {
            for (String col : row) {
                log.append(col);
            }

            log.append('\n');
        }

        return log.toString();
    }

    /**
     * Wraps the parameters in a JSONObject; a null or empty map passes null instead, which
     * logAnalyticsToDb stores as an empty string.
     */
    public static void logEvent(long timeInMillis, Priority priority, @NonNull EventType eventType, @Nullable HashMap<String, ?> eventParams) {

        JSONObject jsonObject = null;
        if (eventParams != null && eventParams.size() != 0) {
            jsonObject = new JSONObject(eventParams);
        }

        logAnalyticsToDb(timeInMillis, priority.getValue(), eventType.identifier, jsonObject);
    }

    /**
     * Stores one row with the time, numeric priority, message and parameter text. Every backslash
     * is removed from the JSON text before it is stored.
     */
    public static void logAnalyticsToDb(long timeInMillis, int priority, @NonNull String message, @Nullable JSONObject eventParams) {
        String paramsStr = "";
        if (eventParams != null) {
            paramsStr = eventParams.toString().replaceAll("\\\\", "");
        }

        // The DAO call is lazy until subscribed. Success and failure are only written to the log,
        // and nothing is returned to the caller.
        escargotLogsDao.addEscargotLogs(
                timeInMillis,
                priority,
                message,
                paramsStr).subscribe(
                (row) -> Timber.d("Successfully inserted db row %s", row),
                throwable -> Timber.e(throwable, "Failed to insert db row"));
    }

    /**
     * Records the stream's night mode, bitrate, scale factor, transport and orientation, plus one
     * entry per panel. Any exception inside the try block is printed and the event is dropped.
     */
    public static void logVideoConfiguration(@NonNull FrameInfo frameInfo, int orientation) {
        List<PanelInfo> panelInfo = frameInfo.getPanels();

        try {
            String orientationString;
            // Any value other than portrait, including an undefined orientation, is reported as
            // "landscape".
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientationString = "portrait";
            } else {
                orientationString = "landscape";
            }

            JSONObject eventParams = new JSONObject();
            eventParams.put("nightMode", frameInfo.isNightmode());
            eventParams.put("bitrate", frameInfo.getBitrate());
            eventParams.put("scaleFactor", frameInfo.getScaleFactor());
            eventParams.put("transport", "Wi-Fi");
            eventParams.put("orientation", orientationString);
            JSONArray panels = new JSONArray();

            for (int i = 0; i < panelInfo.size(); i++) {
                JSONObject panel = new JSONObject();
                // Math.toDegrees treats vpan as radians, so 0.5 becomes about 28.65 degrees.
                panel.put("vpan", Math.toDegrees(panelInfo.get(i).getVpan()));
                DewarpMode dewarpMode = panelInfo.get(i).getDewarpMode();
                // The loop stops at the first panel without a dewarp mode, leaving out that panel
                // and every later one.
                if (dewarpMode == null) {
                    break;
                }
                String dewarpModeStr = dewarpMode.name();
                panel.put("identifier", dewarpModeStr);
                panels.put(i, panel);
            }
            eventParams.put("panels", panels);

            logAnalyticsToDb(System.currentTimeMillis(), Priority.ESC_INFO.getValue(), Analytics.EventType.VideoConfiguration.identifier, eventParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Records a reason with no error description and the NoError code.
     */
    public void setStoppedVideoReason(@NonNull EventType stoppedVideoReason) {
        setStoppedVideoReason(stoppedVideoReason, null,
                com.ralrotor.firemarshal.thrift.generated.common.Error.NoError.getValue());
    }

    /**
     * The first reason in a session wins; later calls are ignored until logStoppedVideoState
     * starts a new StoppedVideoInfo. An error is stored only when its description is non-null.
     */
    public void setStoppedVideoReason(@NonNull EventType stoppedVideoReason, String errorResult, int errorCode) {
        if (stoppedVideoInfo.stoppedVideoReason == null) {
            stoppedVideoInfo.stoppedVideoReason = stoppedVideoReason;

            if (errorResult != null) {
                stoppedVideoInfo.stoppedVideoError = new StoppedVideoError(errorResult, errorCode);
            }
        }
    }

    /**
     * Held until the next stop report; a fresh StoppedVideoInfo resets both flags to false.
     */
    public void setGuidelineStateInfo(boolean areGuidelinesEnabled, boolean areGuidelinesObstacleAware) {
        stoppedVideoInfo.guidelinesEnabled = areGuidelinesEnabled;
        stoppedVideoInfo.obstacleAware = areGuidelinesObstacleAware;
    }

    /**
     * Overwrites the state on every call, unlike the stop reason, so the report shows the most
     * recent state.
     */
    public void setLastState(LastVideoState lastState) {
        stoppedVideoInfo.lastState = lastState;
    }

    /**
     * Builds the stopped-video row from the collected info and the stall counts. A missing reason
     * becomes Unknown and a null last state becomes the Unknown identifier. The info is then
     * reset, so after it, lastState stays null until beginTimeline sets it again.
     */
    public void logStoppedVideoState(int stallCount, int deepStallCount) {
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put(EVENT_KEY_TRANSPORT, Transport.WiFi.identifier);

        // Writing Unknown back into the object has no later effect, because the object is replaced
        // below.
        if (stoppedVideoInfo.stoppedVideoReason == null) {
            stoppedVideoInfo.stoppedVideoReason = EventType.Unknown;
        }

        eventParams.put(EVENT_KEY_EVENT_TYPE, stoppedVideoInfo.stoppedVideoReason.identifier);

        if (stoppedVideoInfo.stoppedVideoError != null) {
            eventParams.put(EVENT_KEY_ERROR_DESC, stoppedVideoInfo.stoppedVideoError.errorDes);
            eventParams.put(EVENT_KEY_ERROR_CODE, stoppedVideoInfo.stoppedVideoError.errorCode);
        }

        eventParams.put(STALL_COUNT, stallCount);
        eventParams.put(DEEP_STALL_COUNT, deepStallCount);
        eventParams.put(EVENT_KEY_GUIDELINES_ENABLED, stoppedVideoInfo.guidelinesEnabled);
        eventParams.put(EVENT_KEY_OBSTACLE_AWARE, stoppedVideoInfo.obstacleAware);
        eventParams.put(KEY_SESSION_ID, sessionId);

        if (stoppedVideoInfo.lastState != null) {
            eventParams.put(EVENT_KEY_LAST_STATE, stoppedVideoInfo.lastState.name());
        } else {
            eventParams.put(EVENT_KEY_LAST_STATE, Analytics.EventType.Unknown.identifier);
        }

        stoppedVideoInfo = new StoppedVideoInfo();

        Timber.d("Video stopped params %s", eventParams.toString());
        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.StoppedVideoState, eventParams);
    }

    /**
     * Playing duration runs from the first frame to the stop time; with a first frame at 10000 ms
     * and a stop at 25500 ms, 15.5 s is logged. When the session had no frame, nothing is logged.
     */
    public void logPlayingVideoState(long videoStoppedTimeInMillis) {
        Event receivedFrameEvent = getTimeLineEvent(EventType.ReceivedFrame);

        if (receivedFrameEvent != null) {

            long videoDuration = videoStoppedTimeInMillis - receivedFrameEvent.getTimeMs();

            HashMap<String, Object> eventParams = new HashMap<>();
            eventParams.put("Analytics.duration", videoDuration / 1000.0f);
            eventParams.put(KEY_SESSION_ID, sessionId);

            logEvent(videoStoppedTimeInMillis, Priority.ESC_INFO, EventType.PlayingVideoState, eventParams);
        }
    }

    /**
     * Time from the startup timeline's start to the first frame, stored as seconds in text; it
     * reads timelineStart, so that field must be non-null when this runs.
     */
    private void logReceivedFrame() {
        Event receivedFrameEvent = getTimeLineEvent(EventType.ReceivedFrame);

        if (receivedFrameEvent != null) {

            long receivedFrameTime = receivedFrameEvent.getTimeMs();
            long appLaunchToReceivedFrameTime = receivedFrameTime - timelineStart.getTime();
            Timber.d("appLaunchToReceivedFrameTime: " + appLaunchToReceivedFrameTime);

            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("Analytics.duration", String.valueOf(appLaunchToReceivedFrameTime / 1000.0f));
            eventParams.put("reason", EventType.ReceivedFrame.identifier);

            logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.AppLaunchToVideo, eventParams);
        }
    }

    /*
    * This method will only add info level events to escargo!
    * */
    public static void logInfoEvent(EventType eventType, HashMap<String, ?> eventParams) {
        logEvent(new Date().getTime(), Priority.ESC_INFO, eventType, eventParams);
    }

    /**
     * Stores the result and subscription name as text under the EventSubscription event.
     */
    public static void logSubscriptionEvent(EventType eventType, String result, String subscription) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("Analytics.result", result);
        eventParams.put("Analytics.subscription", subscription);

        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.EventSubscription, eventParams);
    }

    /**
     * Adds one to the string's count, starting at 1 the first time it is seen.
     */
    public void countEvent(String event) {
        Integer count = eventCounts.get(event);
        if (count == null) {
            eventCounts.put(event, 1);
        } else {
            eventCounts.put(event, count + 1);
        }
    }

    /**
     * Writes every accumulated count as one parameter map; with no counts, the stored parameter
     * text is empty.
     */
    public void logEventCount() {
        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.EventTotal, eventCounts);
    }

    /**
     * Its name() is stored as LastState in the stopped-video row.
     */
    public enum LastVideoState {
        StartedVideoState,
        PlayingVideoState,
        StalledVideoState,
        DeepStallVideoState,
        TransitionVideoState,
        NightModeTransitionVideoState,
        FadingVideoState
    }

    /**
     * Joins the Thrift error name and the throwable's class and message, for example "Thrift.X,
     * App.IOException:timeout". The comma appears only when both are present, and the result is
     * empty when neither is.
     */
    public static String describeErrorResult(@NonNull Result result) {
        StringBuilder stringBuilder = new StringBuilder();

        if (result.thriftError != null) {
            stringBuilder.append("Thrift.");
            stringBuilder.append(result.thriftError.name());
        }

        if (result.throwable != null) {
            if (result.thriftError != null) {
                stringBuilder.append(", ");
            }

            stringBuilder.append("App.");
            stringBuilder.append(result.throwable.getClass().getSimpleName());
            stringBuilder.append(':');
            stringBuilder.append(result.throwable.getMessage());
        }

        return stringBuilder.toString();
    }

    /**
     * Same walk as logTimeline, with four decimals in the console table. Flurry and the database
     * both use the VideoTransition event, so rotation and night-mode logs are told apart only by
     * their step names.
     */
    private void logRotationTransitionTimeline() {
        Timber.d("logRotationTransitionTimeline");
        if (rotationTimelineStart == null) {
            Timber.w("Cannot log rotationTimeline because it wasn't started");
            return;
        }

        if (rotationTimeline.size() == 0) {
            Timber.w("Cannot log rotationTimeline because there are no events");
            return;
        }

        HashMap<String, String> videoTransitionEventParams = new HashMap<>();
        HashMap<String, Object> escargotVideoTransitionEventParams = new HashMap<>();

        long firstEventTimeMs = rotationTimelineStart.getTime();
        long lastEventTimeMs = firstEventTimeMs;

        String[][] timelineTable = new String[rotationTimeline.size()][2];
        for (int i = 0; i < rotationTimeline.size(); i++) {
            Event event = rotationTimeline.get(i);
            float eventDtS = (event.getTimeMs() - lastEventTimeMs) / 1000.0f;
            float totalDtS = (event.getTimeMs() - firstEventTimeMs) / 1000.0f;

            // Name
            timelineTable[i][0] = event.getName() + ":";

            // Duration + total duration
            timelineTable[i][1] = String.format(Locale.US, "%.4f s [%.4f s]", eventDtS, totalDtS);

            // Next
            lastEventTimeMs = event.getTimeMs();

            escargotVideoTransitionEventParams.put(event.getName(),eventDtS);
        }

        Timber.d("*** Video Transition Timeline ***\nVideoTransition: %.3f s\nEvents:\n%s",
                (lastEventTimeMs - firstEventTimeMs) / 1000.0f, tableToPrettyString(timelineTable));

        videoTransitionEventParams.put(Analytics.EventType.VideoTransition.identifier, String.valueOf(lastEventTimeMs - firstEventTimeMs));
        escargotVideoTransitionEventParams.put(Analytics.EventType.TotalDuration.identifier, (lastEventTimeMs - firstEventTimeMs) / 1000.0f);
        escargotVideoTransitionEventParams.put(KEY_SESSION_ID, sessionId);

        logEvent(EventType.VideoTransition, videoTransitionEventParams, false);
        Timber.d("Event string: " + EventType.VideoTransition.identifier);
        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.VideoTransition, escargotVideoTransitionEventParams);

        // Closes the rotation timeline; its list stays readable through getRotationTimelineEvent.
        rotationTimelineStart = null;
    }

    /**
     * Night-mode copy of logRotationTransitionTimeline, writing the same VideoTransition event
     * type.
     */
    private void logNightModeTransitionTimeline() {
        Timber.d("logNightModeTransitionTimeline");
        if (nightModeTimelineStart == null) {
            Timber.w("Cannot log night mode transitionTimeline because it wasn't started");
            return;
        }

        if (nightModeTimeline.size() == 0) {
            Timber.w("Cannot log night mode transitionTimeline because there are no events");
            return;
        }

        HashMap<String, String> videoTransitionEventParams = new HashMap<>();
        HashMap<String, Object> escargotVideoTransitionEventParams = new HashMap<>();

        long firstEventTimeMs = nightModeTimelineStart.getTime();
        long lastEventTimeMs = firstEventTimeMs;

        String[][] timelineTable = new String[nightModeTimeline.size()][2];
        for (int i = 0; i < nightModeTimeline.size(); i++) {
            Event event = nightModeTimeline.get(i);
            float eventDtS = (event.getTimeMs() - lastEventTimeMs) / 1000.0f;
            float totalDtS = (event.getTimeMs() - firstEventTimeMs) / 1000.0f;

            // Name
            timelineTable[i][0] = event.getName() + ":";

            // Duration + total duration
            timelineTable[i][1] = String.format(Locale.US, "%.4f s [%.4f s]", eventDtS, totalDtS);

            // Next
            lastEventTimeMs = event.getTimeMs();

            escargotVideoTransitionEventParams.put(event.getName(),eventDtS);
        }

        Timber.d("*** Video Transition Timeline ***\nVideoTransition: %.3f s\nEvents:\n%s",
                (lastEventTimeMs - firstEventTimeMs) / 1000.0f, tableToPrettyString(timelineTable));

        videoTransitionEventParams.put(Analytics.EventType.VideoTransition.identifier, String.valueOf(lastEventTimeMs - firstEventTimeMs));
        escargotVideoTransitionEventParams.put(Analytics.EventType.TotalDuration.identifier, (lastEventTimeMs - firstEventTimeMs) / 1000.0f);
        escargotVideoTransitionEventParams.put(KEY_SESSION_ID, sessionId);

        logEvent(EventType.VideoTransition, videoTransitionEventParams, false);
        Timber.d("Event string: " + EventType.VideoTransition.identifier);
        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.VideoTransition, escargotVideoTransitionEventParams);

        // Closes the night-mode timeline; events added afterwards are dropped until
        // beginTransitionTimeline starts it again.
        nightModeTimelineStart = null;
    }

    /**
     * Stores the flag as the text "true" or "false".
     */
    public static void logGuidelinesEnabledEvent(boolean enabled) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("Analytics.GuidelinesEnabled", String.valueOf(enabled));

        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.GuidelinesEnabledEvent, eventParams);
    }

    public static void logSmartGuidelinesEnabledEvent(boolean enabled) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("Analytics.SmartGuidelinesEnabled", String.valueOf(enabled));

        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.SmartGuidelinesEnabledEvent, eventParams);
    }

    /**
     * Records the height, tilt, offset and set time read from the hub. The set time is converted
     * by DataUtil and formatted with Date.toString, which uses the device's default time zone.
     */
    public static void logGetGuidelinesEvent(@NonNull GuidelineMetrics gm) {
        Date d = new Date(DataUtil.convertFromDateTime(gm.getTime_set()));
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("Analytics.HubHeight", String.valueOf(gm.getHeight()));
        eventParams.put("Analytics.HubTilt", String.valueOf(gm.getTilt()));
        eventParams.put("Analytics.HubOffset", String.valueOf(gm.getHorizontal_offset()));
        eventParams.put("Analytics.HubDate", d.toString());

        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.GetGuidelinesEvent, eventParams);
    }

    /**
     * Stores the mean and variance of the tilt measurement as text.
     */
    public static void logGetGuidelinesAngleEvent(@NonNull TiltMeasurement tm) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("Analytics.HubMean", String.valueOf(tm.getMean()));
        eventParams.put("Analytics.HubVariance", String.valueOf(tm.getVariance()));

        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.GetGuidelinesAngleEvent, eventParams);
    }

    /**
     * Same fields as logGetGuidelinesEvent, under App-prefixed keys, for values set from the app.
     */
    public static void logSetGuidelinesEvent(@NonNull GuidelineMetrics gm) {
        Date d = new Date(DataUtil.convertFromDateTime(gm.getTime_set()));
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("Analytics.AppHeight", String.valueOf(gm.getHeight()));
        eventParams.put("Analytics.AppTilt", String.valueOf(gm.getTilt()));
        eventParams.put("Analytics.AppOffset", String.valueOf(gm.getHorizontal_offset()));
        eventParams.put("Analytics.AppDate", d.toString());

        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.SetGuidelinesEvent, eventParams);
    }

    /**
     * The map is empty, so the stored row has an empty parameter string.
     */
    public static void logResetGuidelinesEvent() {
        HashMap<String, String> eventParams = new HashMap<>();

        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.ResetGuidelinesEvent, eventParams);
    }

    /**
     * Converts the download time from milliseconds to seconds, so 2500 ms is logged as 2.5; zero
     * is written directly as 0.0.
     */
    public void logHubLogsPulled(long downloadTimeMs) {
        HashMap<String, Float> params = new HashMap<>();

        params.put("AnalyticsLogger.duration", downloadTimeMs == 0 ? 0.0f : downloadTimeMs / 1000.0f);

        logEvent(new Date().getTime(), Priority.ESC_INFO, EventType.HubLogsPulled, params);
    }


    /**
     * Stores the Gson JSON of the object under a fixed message string. It writes through the DAO
     * directly, so the backslash removal in logAnalyticsToDb does not apply.
     */
    public void logRvu(RearVisionUnavailable rearVisionUnavailable) {
        escargotLogsDao.addEscargotLogs(
                System.currentTimeMillis(),
                Priority.ESC_INFO.getValue(),
                "firemarshal.analytics.ttypes.RearVisionUnavailable",
                GSON.toJson(rearVisionUnavailable))
                .subscribe(
                        (row) -> Timber.d("Successfully inserted rvu db row %s", row),
                        throwable -> Timber.e(throwable, "Failed to insert db row"));
    }

    /**
     * JSONObject.put rejects non-finite numbers with JSONException; in that case the values added
     * so far are still stored.
     */
    public void logDeepStallTime(long deepStallTimeMs) {
        JSONObject params = new JSONObject();

        try {
            params.put("AnalyticsLogger.duration", deepStallTimeMs / 1000.0f);
            params.put(EVENT_KEY_TRANSPORT, Transport.WiFi.identifier);
            params.put(KEY_SESSION_ID, sessionId);
        } catch (JSONException e) {
            Timber.w("Failed to add data to json object %s", e.getMessage());
        }

        logAnalyticsToDb(System.currentTimeMillis(), Priority.ESC_INFO.getValue(), EVENT_DEEP_STALL, params);
    }

    /**
     * Each constant carries the identifier string that is sent as an event name or timeline step
     * name; several identifiers share a suffix such as ".WiFi" or ".enter".
     */
    public enum EventType {
        // Simple timeline events
        TotalDuration("total.duration"),
        InitDecoder("decoder.init"),
        StartDecoder("decoder.start"),
        SelectHub("selectHub.WiFi"),
        InitTransport("initializeTransports.WiFi"),
        StartStreamUnknown("startStream.unknown"),
        StartStreamCold("startStream.cold"),
        StartStreamWarm("startStream.warm"),
        AwaitFrame("AwaitFrame.WiFi"),
        ReceivedFrame("receivedFrame.WiFi"),
        CompatibilityDetermined("compatibilityDetermined"),
        Error("error"),
        HolaBleConnectInit("Hola.BleConnect.Init"),
        HolaBleConnectSucess("Hola.BleConnect.Success"),
        HolaInitiated("Hola.Initiated"),
        HolaSuccess("Hola.Success"),
        HolaFailed("Hola.Failed"),

        // Custom events
        VideoStopped("VideoStopped"),
        VideoMilestones("VideoMilestones"),
        VideoStartPerf("VideoStartPerf"),
        VideoPerf("Video Perf"),
        VideoConfiguration("VideoConfiguration"),
        VideoTransition("VideoTransition"),
        AppLaunchToVideo("AppLaunch->Video"),
        StartedVideoState("StartedVideoState"),
        PlayingVideoState("PlayingVideoState"),
        StoppedVideoState("StoppedVideo"),
        EndedVideoState("EndedVideoState"),
        NextState("NextState"),
        VideoTransitionEnter("TransitionVideoState.enter"),
        VideoTransitionExit("TransitionVideoState.exit"),
        NightModeVideoTransitionEnter("NightModeTransitionVideoState.enter"),
        NightModeVideoTransitionExit("NightModeTransitionVideoState.exit"),

        //Proper Video Transitions
        ConfigureStreamStart("configureStream.start"),
        ConfigureStreamEnd("configureStream.end"),
        AnimationComplete("animation.complete"),

        // Info events
        ForwardMotionDetected("forwardMotionDetected"),
        SpeedExceededThreshold("speedExceededThreshold"),
        ExcessiveStall("excessiveStall"),
        FrequentStalls("frequentStalls"),
        BackupEventTimedout("backupEventTimedout"),
        DoubleTap("doubleTap"),
        Settings("settings"),
        Feedback("feedback"),
        ChargeBattery("chargeBattery"),
        Background("background"),
        ForeignDevice("foreignDevice"),
        WifiDisabled("wifiDisabled"),
        NoFrame("noFrame"),
        Unknown("unknown"),

        // Bluetooth Events
        BtleConnectionStalled("BtleConnectionStalled"),
        BtleGattError133("BtleGattError133"),
        BtleServicesNotDiscovered("BtleServicesNotDiscovered"),

        // Wifi
        WifiConnectionTimeline("Wi-Fi.Connection.TimeLine"),
        EventSubscription("EventSubscription"),
        EventTotal("EventTotal"),

        // Custom Info Events
        GuidelinesEnabledEvent("GuidelinesEnabledEvent"),
        SmartGuidelinesEnabledEvent("SmartGuidelinesEnabledEvent"),
        GetGuidelinesEvent("GetGuidelinesEvent"),
        GetGuidelinesAngleEvent("GetGuidelinesAngleEvent"),
        SetGuidelinesEvent("SetGuidelinesEvent"),
        ResetGuidelinesEvent("ResetGuidelinesEvent"),

        HubLogsPulled("HubLogsPulled");

        /**
         * The text written to Flurry and the database, and used as the key for timeline steps.
         */
        private String identifier;   // Standard event string

        EventType(String identifier) {
            this.identifier = identifier;
        }
    }

    public enum Transport {
        WiFi("Wi-Fi");

        private String identifier;   // Standard event string

        Transport(String identifier) {
            this.identifier = identifier;
        }
    }

    /**
     * One timestamped timeline point; as an inner class, each instance is tied to the Analytics
     * instance that created it.
     */
    public class Event {
        public EventType type;
        public Date date;

        public Event(@NonNull EventType type, @NonNull Date date) {
            this.type = type;
            this.date = date;
        }

        public long getTimeMs() {
            return date.getTime();
        }

        public String getName() {
            return type.identifier;
        }
    }

    /**
     * Holds per-session data gathered before a stop; replaced as a whole after each stopped-video
     * report.
     */
    private static class StoppedVideoInfo {
        private EventType stoppedVideoReason;
        private StoppedVideoError stoppedVideoError = null;
        private boolean guidelinesEnabled;
        private boolean obstacleAware;
        private LastVideoState lastState;
    }

    /**
     * Error description and code copied into the stopped-video row as ErrorDesc and ErrorCode.
     */
    public static class StoppedVideoError {
        final String errorDes;
        final int errorCode;

        StoppedVideoError(String errorDes, int errorCode) {
            this.errorDes = errorDes;
            this.errorCode = errorCode;
        }
    }

    /**
     * Limits annotated int parameters to the two transition types that have timelines.
     */
    @IntDef(value = {EVENT_ROTATION, EVENT_NIGHT_MODE_TOGGLE})
    public @interface ConfigureVideoEvent {
    }
}
