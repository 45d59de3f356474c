// Stand-in for com.google.android.gms.gcm.GcmTaskService (play-services-gcm, not served by any
// registry): a started Service that runs each due task's onRunTask on a worker thread and stops
// itself when no task is left running.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private int running;
    private int lastStartId;

    /** Runs on a worker thread; returns one of GcmNetworkManager's RESULT_ constants. */
    public abstract int onRunTask(TaskParams params);

    /** Called after an app update, so the app can schedule its tasks again. */
    public void onInitializeTasks() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            lastStartId = startId;
        }
        String action = intent == null ? null : intent.getAction();
        if (SERVICE_ACTION_INITIALIZE.equals(action)) {
            onInitializeTasks();
        } else if (SERVICE_ACTION_EXECUTE_TASK.equals(action)) {
            final GcmNetworkManager manager = GcmNetworkManager.getInstance(this);
            final String tag = manager.prepareRun(intent);
            if (tag != null) {
                synchronized (this) {
                    running++;
                }
                executor.execute(() -> {
                    int result = onRunTask(new TaskParams(tag));
                    manager.onTaskFinished(intent, result);
                    synchronized (GcmTaskService.this) {
                        running--;
                    }
                    mainHandler.post(this::stopIfIdle);
                });
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    private synchronized void stopIfIdle() {
        if (running == 0) {
            stopSelf(lastStartId);
        }
    }
}
