// Stand-in for com.google.android.gms.gcm.GcmNetworkManager (play-services-gcm, not served by any
// registry). Tasks are kept as AlarmManager alarms that start the task's GcmTaskService with the
// tag; the service checks the network and charging conditions, re-arms periodic tasks and runs
// onRunTask. Persisted periodic tasks are recorded and re-armed after a reboot the first time the
// manager is used in a process; after an app update every known service gets onInitializeTasks.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    static final String EXTRA_TAG = "tag";
    private static final String EXTRA_PERIOD = "period";
    private static final String EXTRA_NETWORK = "network";
    private static final String EXTRA_CHARGING = "charging";
    private static final String EXTRA_ATTEMPT = "attempt";

    private static final String PREFS = "com.google.android.gms.gcm.tasks";
    private static final String KEY_SERVICES = "services";
    private static final String KEY_VERSION = "versionCode";
    private static final String PERSISTED_PREFIX = "task:";

    /** When a condition is not met, a one-off task looks again after this long. */
    private static final long UNMET_RETRY_ONEOFF_MS = 60_000L;
    /** ... and a periodic task after this long, or its period if that is shorter. */
    private static final long UNMET_RETRY_PERIODIC_MS = 15 * 60_000L;
    /** First back-off of a one-off task that asked to be rescheduled; doubles on every attempt. */
    private static final long RESCHEDULE_BACKOFF_MS = 30_000L;
    private static final long MAX_BACKOFF_MS = 60 * 60_000L;

    private static GcmNetworkManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private GcmNetworkManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new GcmNetworkManager(appContext);
            instance.restore();
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        Intent intent = taskIntent(task.serviceName, task.tag)
                .putExtra(EXTRA_PERIOD, task.periodMillis())
                .putExtra(EXTRA_NETWORK, task.requiredNetwork)
                .putExtra(EXTRA_CHARGING, task.requiresCharging);
        if (!task.updateCurrent && isArmed(intent)) {
            return;
        }
        Set<String> services = new HashSet<>(prefs.getStringSet(KEY_SERVICES, new HashSet<>()));
        services.add(task.serviceName);
        SharedPreferences.Editor editor = prefs.edit().putStringSet(KEY_SERVICES, services);
        String key = PERSISTED_PREFIX + task.serviceName + "/" + task.tag;
        if (task.persisted && task.periodMillis() > 0) {
            editor.putString(key, task.periodMillis() + "," + task.requiredNetwork + "," + task.requiresCharging);
        } else {
            editor.remove(key);
        }
        editor.apply();
        arm(intent, task.delayMillis(), task.windowMillis());
    }

    /**
     * Called by the service when the task's alarm fires. Re-arms a periodic task for its next
     * period, and returns the tag to run, or null when a condition is not met (the task is then
     * armed again shortly).
     */
    synchronized String prepareRun(Intent intent) {
        long period = intent.getLongExtra(EXTRA_PERIOD, 0);
        if (period > 0) {
            arm(intent, period, period / 10);
        }
        if (!conditionsMet(intent)) {
            arm(intent, period > 0 ? Math.min(UNMET_RETRY_PERIODIC_MS, period) : UNMET_RETRY_ONEOFF_MS, 0);
            return null;
        }
        return intent.getStringExtra(EXTRA_TAG);
    }

    /** A one-off task that returned RESULT_RESCHEDULE runs again after a growing back-off. */
    synchronized void onTaskFinished(Intent intent, int result) {
        if (result == RESULT_RESCHEDULE && intent.getLongExtra(EXTRA_PERIOD, 0) == 0) {
            int attempt = intent.getIntExtra(EXTRA_ATTEMPT, 0);
            long backoff = Math.min(RESCHEDULE_BACKOFF_MS << Math.min(attempt, 10), MAX_BACKOFF_MS);
            arm(new Intent(intent).putExtra(EXTRA_ATTEMPT, attempt + 1), backoff, 0);
        }
    }

    private Intent taskIntent(String serviceName, String tag) {
        return new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setComponent(new ComponentName(context, serviceName))
                .setData(Uri.fromParts("gcmtask", tag, null))
                .putExtra(EXTRA_TAG, tag);
    }

    private static int immutable() {
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private boolean isArmed(Intent intent) {
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE | immutable()) != null;
    }

    private void arm(Intent intent, long delayMillis, long windowMillis) {
        PendingIntent operation = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutable());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis, windowMillis, operation);
    }

    private boolean conditionsMet(Intent intent) {
        int network = intent.getIntExtra(EXTRA_NETWORK, Task.NETWORK_STATE_ANY);
        if (network != Task.NETWORK_STATE_ANY) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return false;
            }
            if (network == Task.NETWORK_STATE_UNMETERED && cm.isActiveNetworkMetered()) {
                return false;
            }
        }
        if (intent.getBooleanExtra(EXTRA_CHARGING, false)) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        }
        return true;
    }

    /** Re-arms recorded persisted tasks whose alarm is gone, and reports an app update. */
    private void restore() {
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(PERSISTED_PREFIX)) {
                continue;
            }
            String serviceAndTag = entry.getKey().substring(PERSISTED_PREFIX.length());
            int slash = serviceAndTag.indexOf('/');
            String[] fields = String.valueOf(entry.getValue()).split(",");
            long period = Long.parseLong(fields[0]);
            Intent intent = taskIntent(serviceAndTag.substring(0, slash), serviceAndTag.substring(slash + 1))
                    .putExtra(EXTRA_PERIOD, period)
                    .putExtra(EXTRA_NETWORK, Integer.parseInt(fields[1]))
                    .putExtra(EXTRA_CHARGING, Boolean.parseBoolean(fields[2]));
            if (!isArmed(intent)) {
                arm(intent, period, period / 10);
            }
        }
        long versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        long knownVersion = prefs.getLong(KEY_VERSION, -1);
        if (knownVersion != versionCode) {
            prefs.edit().putLong(KEY_VERSION, versionCode).apply();
            if (knownVersion != -1) {
                for (String service : prefs.getStringSet(KEY_SERVICES, new HashSet<>())) {
                    context.startService(new Intent(GcmTaskService.SERVICE_ACTION_INITIALIZE)
                            .setComponent(new ComponentName(context, service)));
                }
            }
        }
    }
}
