// Stand-in for com.flurry.android.FlurryAgent (Flurry Analytics; the served releases lack
// init(Context, String), setLocation and onPageView, which the app calls): records the session,
// events, timed-event durations, errors, location and page views to the Android log.
package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled;
    private static int logLevel = Log.WARN;
    private static String versionName;
    private static boolean captureUncaughtExceptions;
    private static boolean initialized;
    private static final Map<String, Long> timedEventStarts = new HashMap<>();

    private FlurryAgent() {
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void setVersionName(String name) {
        versionName = name;
    }

    public static synchronized void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    /** Starts the session. Events logged before this are dropped. */
    public static synchronized void init(Context context, String apiKey) {
        if (initialized) {
            return;
        }
        initialized = true;
        log(Log.INFO, "Session started for " + context.getPackageName() + " version " + versionName);
        if (captureUncaughtExceptions) {
            final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                onError("uncaught", "Uncaught exception in " + thread.getName(), throwable);
                if (next != null) {
                    next.uncaughtException(thread, throwable);
                }
            });
        }
    }

    public static FlurryEventRecordStatus logEvent(String eventId) {
        return logEvent(eventId, null, false);
    }

    public static synchronized FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters,
                                                                boolean timed) {
        if (!initialized) {
            log(Log.WARN, "Not initialized, event dropped: " + eventId);
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        if (timed) {
            timedEventStarts.put(eventId, SystemClock.elapsedRealtime());
        }
        log(Log.INFO, "Event " + eventId + (timed ? " (timed)" : "")
                + (parameters == null || parameters.isEmpty() ? "" : " " + parameters));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    public static synchronized void endTimedEvent(String eventId) {
        Long start = timedEventStarts.remove(eventId);
        if (start != null) {
            log(Log.INFO, "Timed event " + eventId + " ended after " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static synchronized void onError(String errorId, String message, Throwable throwable) {
        if (logEnabled && Log.ERROR >= logLevel) {
            Log.e(TAG, "Error " + errorId + ": " + message, throwable);
        }
    }

    public static synchronized void setLocation(float latitude, float longitude) {
        log(Log.INFO, "Location " + latitude + ", " + longitude);
    }

    public static synchronized void onPageView() {
        log(Log.INFO, "Page view");
    }

    private static void log(int priority, String message) {
        if (logEnabled && priority >= logLevel) {
            Log.println(priority, TAG, message);
        }
    }
}
