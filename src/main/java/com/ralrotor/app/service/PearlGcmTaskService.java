/*
 * Schedules and runs background jobs through GcmNetworkManager: an hourly log upload, a weekly
 * disk-log cleanup, a daily URL sync, and one-off hub registration, app-log upload and crash
 * upload. Each static schedule method builds a task whose tag names the job and whose target is
 * this service. onRunTask maps the tag to a type code and dispatches to a run method that returns
 * a GcmNetworkManager result code. The hourly upload bundles the three one-off jobs, running
 * registration only until the registration flag is set. Run methods block on RxJava observables to
 * turn asynchronous calls into one result.
 */
package com.ralrotor.app.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.log.AppLogUploadManager;
import com.ralrotor.app.log.DiskLogger;
import com.ralrotor.app.log.DiskLoggerCrashListener;
import com.ralrotor.app.rest.AccountsClient;
import com.ralrotor.app.rest.HubRsmRestInfo;
import com.ralrotor.app.rest.UrlLoader;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.rx.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class PearlGcmTaskService extends GcmTaskService {

    /**
     * Tags identify each job; because every builder sets setUpdateCurrent(true), scheduling a tag
     * again replaces its pending task instead of adding a second one.
     */
    private static final String PERIODIC_LOG_TASK_NAME = "ralrotor-log-upload";
    private static final String DISK_LOGGER_CLEANUP_TASK_NAME = "ralrotor-disklogger-cleanup";
    private static final String URL_SYNC_TASK_NAME = "ralrotor-url-sync";

    private static final String HUB_REG_TASK_NAME = "ralrotor-hub-reg";
    private static final String APP_LOG_UPLOAD_TASK_NAME = "ralrotor-app-log-upload";
    private static final String CRASH_UPLOAD_TASK_NAME = "ralrotor-crash-upload";

    /**
     * Codes that onRunTask derives from the tag; an unknown tag becomes -1, which reaches no run
     * method.
     */
    private static final int TYPE_PERIODIC_UPLOAD = 0;
    private static final int TYPE_HUB_REGISTRATION = 1;
    private static final int TYPE_DISKLOGGER_CLEANUP = 2;
    private static final int TYPE_URL_SYNC = 3;
    private static final int TYPE_APP_LOG_UPLOAD = 4;
    private static final int TYPE_CRASH_UPLOAD = 5;

    public static void scheduleDiskLoggerCleanupTask(@NonNull Context context) {
        PeriodicTask task = new PeriodicTask.Builder()
                .setService(PearlGcmTaskService.class)
                .setPeriod(TimeUnit.DAYS.toSeconds(7))
                .setTag(PearlGcmTaskService.DISK_LOGGER_CLEANUP_TASK_NAME)
                .setPersisted(true)
                .setRequiresCharging(false)
                .setUpdateCurrent(true)
                .build();
        GcmNetworkManager.getInstance(context).schedule(task);
        Timber.d("Scheduled periodic DiskLogger cleanup task.");
    }

    public static void scheduleUrlSyncTask(@NonNull Context context) {
        PeriodicTask task = new PeriodicTask.Builder()
                .setService(PearlGcmTaskService.class)
                .setPeriod(TimeUnit.DAYS.toSeconds(1))
                .setTag(PearlGcmTaskService.URL_SYNC_TASK_NAME)
                .setPersisted(true)
                .setRequiresCharging(false)
                .setRequiredNetwork(PeriodicTask.NETWORK_STATE_ANY)
                .setUpdateCurrent(true)
                .build();
        GcmNetworkManager.getInstance(context).schedule(task);
        Timber.d("Scheduled periodic url sync task.");
    }

    public static void scheduleAutoUploadLogTask(@NonNull Context context) {
        PeriodicTask task = new PeriodicTask.Builder()
                .setService(PearlGcmTaskService.class)
                .setPeriod(TimeUnit.HOURS.toSeconds(1L))
                .setTag(PearlGcmTaskService.PERIODIC_LOG_TASK_NAME)
                .setPersisted(true)
                .setRequiredNetwork(PeriodicTask.NETWORK_STATE_UNMETERED)
                .setRequiresCharging(true)
                .setUpdateCurrent(true)
                .build();
        GcmNetworkManager.getInstance(context).schedule(task);
        Timber.d("Scheduled periodic log upload task.");
    }

    public static void scheduleHubRegistrationService(@NonNull Context context) {
        OneoffTask task = new OneoffTask.Builder()
                .setService(PearlGcmTaskService.class)
                .setTag(PearlGcmTaskService.HUB_REG_TASK_NAME)
                .setExecutionWindow(0, TimeUnit.MINUTES.toSeconds(1L))
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .setUpdateCurrent(true)
                .build();
        GcmNetworkManager.getInstance(context).schedule(task);
        Timber.d("RETROFIT - scheduled hub reg task");
    }

    public static void scheduleAppLogUploadTask(@NonNull Context context) {
        OneoffTask task = new OneoffTask.Builder()
                .setService(PearlGcmTaskService.class)
                .setTag(PearlGcmTaskService.APP_LOG_UPLOAD_TASK_NAME)
                .setExecutionWindow(0, TimeUnit.MINUTES.toSeconds(1L))
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .setUpdateCurrent(true)
                .build();
        GcmNetworkManager.getInstance(context).schedule(task);
        Timber.d("RETROFIT - scheduled app log upload task");
    }

    public static void scheduleCrashUpload(@NonNull Context context) {
        OneoffTask task = new OneoffTask.Builder()
                .setService(PearlGcmTaskService.class)
                .setTag(PearlGcmTaskService.CRASH_UPLOAD_TASK_NAME)
                .setExecutionWindow(0, TimeUnit.MINUTES.toSeconds(1L))
                .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                .setRequiresCharging(false)
                .setUpdateCurrent(true)
                .build();
        GcmNetworkManager.getInstance(context).schedule(task);
        Timber.d("RETROFIT - scheduled crash upload task");
    }

    @Override
    public void onInitializeTasks() {
        // Only the hourly upload is scheduled here; the other jobs exist only once their own
        // schedule methods are called.
        scheduleAutoUploadLogTask(getApplicationContext());
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        // Stays RESULT_FAILURE for an unknown tag, since no case of the second switch matches -1.
        int result = GcmNetworkManager.RESULT_FAILURE;
        Timber.d("onRunTask");
        String tag = taskParams.getTag();
        int type;
        switch (tag) {
            case PERIODIC_LOG_TASK_NAME: type = TYPE_PERIODIC_UPLOAD; break;
            case DISK_LOGGER_CLEANUP_TASK_NAME: type = TYPE_DISKLOGGER_CLEANUP; break;
            case URL_SYNC_TASK_NAME: type = TYPE_URL_SYNC; break;
            case HUB_REG_TASK_NAME: type = TYPE_HUB_REGISTRATION; break;
            case APP_LOG_UPLOAD_TASK_NAME: type = TYPE_APP_LOG_UPLOAD; break;
            case CRASH_UPLOAD_TASK_NAME: type = TYPE_CRASH_UPLOAD; break;
            default: type = -1;
        }

        switch (type) {
            case TYPE_PERIODIC_UPLOAD: {
                result = runPeriodicUploaderTask();
                break;
            }
            case TYPE_HUB_REGISTRATION: {
                result = runHubRegistrationTask();
                break;
            }
            case TYPE_DISKLOGGER_CLEANUP: {
                result = runDiskLoggerCleanupTask(getApplicationContext());
                break;
            }
            case TYPE_URL_SYNC: {
                result = runUrlSyncTask(getApplicationContext());
                break;
            }
            case TYPE_APP_LOG_UPLOAD: {
                result = runAppLogUpload();
                break;
            }
            case TYPE_CRASH_UPLOAD: {
                result = runCrashUploadTask();
                break;
            }
        }
        return result;
    }

    /**
     * Only registration can change the outcome; app-log and crash upload always return success, so
     * once registration is done this task always reports success.
     */
    private int runPeriodicUploaderTask() {
        int result = GcmNetworkManager.RESULT_SUCCESS;
        if (!PreferencesManager.getInstance(getApplicationContext()).didCompleteRegistration()) {
            result = runHubRegistrationTask();
        }

        runAppLogUpload();

        runCrashUploadTask();

        return result;
    }

    private int runHubRegistrationTask() {
        int result;
        HubManager hubManager = HubManager.getSharedInstance(getApplicationContext());
        // Blocks for the first emitted hub list, or null if the observable completes without
        // emitting.
        List<HubManager.Hub> hubList = hubManager.getAllHubs()
                .observeOn(AndroidSchedulers.mainThread())
                .toBlocking()
                .firstOrDefault(null);
        // A null or empty list means there is nothing to register, and it is reported as failure,
        // not a reschedule.
        if(hubList != null && hubList.size() != 0) {
            AccountsClient ac = new AccountsClient(getApplicationContext());
            com.ralrotor.firemarshal.PreferencesManager fpm =
                    com.ralrotor.firemarshal.PreferencesManager.getInstance(getApplicationContext());
            // Starts from success and downgrades per hub: a missing RSM serial gives FAILURE
            // unless RESCHEDULE is already recorded, and a registration error always gives
            // RESCHEDULE, which no later hub undoes. Example: hub A with no RSM, then hub B
            // failing, ends as RESCHEDULE, and the reverse order also ends as RESCHEDULE.
            result = GcmNetworkManager.RESULT_SUCCESS;
            for(HubManager.Hub hub : hubList) {
                // The hub serial is read from preferences with no per-hub argument, while the RSM
                // serial is looked up by each hub's beacon UUID.
                HubRsmRestInfo requestHubInfo = new HubRsmRestInfo(
                        fpm.getHubSerialNumber(),
                        fpm.getRsmSerialNumber(hub.bleBeaconUuid),
                        hub.wifiPassword,
                        hub.wifiSsid
                );

                if (TextUtils.isEmpty(requestHubInfo.rsmSn)) {
                    Timber.d("RETROFIT - no rsm found");
                    if(result != GcmNetworkManager.RESULT_RESCHEDULE) {
                        result = GcmNetworkManager.RESULT_FAILURE;
                    }
                    continue;
                }
                // Blocks until the first response; any error, including an empty stream, which
                // makes first() throw, lands in the catch.
                try {
                    // todo this may not be called on the main thread
                    HubRsmRestInfo responseHubInfo = ac.registerHub(requestHubInfo)
                            .subscribeOn(Schedulers.background)
                            .observeOn(AndroidSchedulers.mainThread())
                            .toBlocking()
                            .first();
                    Timber.d("registering %s. Response %s", hub.wifiSsid, responseHubInfo);
                    Timber.d("RETROFIT - hub registration completed");
                } catch (Exception e) {
                    Timber.w("RETROFIT - hub registration error, retry later: " + e.getMessage());
                    result = GcmNetworkManager.RESULT_RESCHEDULE;
                }
            }
            // The flag is set only when every hub registered, and once set,
            // runPeriodicUploaderTask and HubConnectionService stop scheduling registration.
            if(result == GcmNetworkManager.RESULT_SUCCESS) {
                PreferencesManager.getInstance(getApplicationContext())
                        .setDidCompleteRegistration(true);
            }
        } else {
            Timber.d("RETROFIT - no hub found");
            result = GcmNetworkManager.RESULT_FAILURE;
        }
        return result;
    }

    private int runDiskLoggerCleanupTask(@NonNull Context context) {
        DiskLogger logger = DiskLogger.getSharedInstance(context);
        logger.cleanup();
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    private int runUrlSyncTask(Context context) {
        int result = GcmNetworkManager.RESULT_SUCCESS;
        UrlLoader urlLoader = UrlLoader.Companion.getSharedInstance(context);
        try {
            // Waits for the first emission of the sync; an error or an empty stream becomes
            // RESULT_FAILURE, which GCM does not retry.
            urlLoader.syncUrls().toBlocking().first();
        } catch (Exception e) {
            Timber.w("Failed to sync urls %s", e.getMessage());
            result = GcmNetworkManager.RESULT_FAILURE;
        }
        return result;
    }

    private int runAppLogUpload() {
        // Passes null to sendItems and reports success without checking the upload's outcome.
        AppLogUploadManager.Companion.getSharedInstance(getApplicationContext())
                .sendItems(null);
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    private int runCrashUploadTask() {
        Timber.d("runCrashUploadTask");
        // Passes this service as the context, and success is reported whatever the check finds.
        DiskLoggerCrashListener.checkForCrashes(this);
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
