/*
 * Delays closing the hub connection by a short grace period, so a close request quickly followed
 * by a cancel request leaves the connection open. Callers use the two static helpers, which start
 * the service with an action, and onStartCommand routes each action to a method that arms or
 * disarms a one-second timer under a shared lock. When the timer fires, disconnectFromHub either
 * closes the primary hub and schedules registration, log and crash uploads, or, with no primary
 * hub, releases the manager, and in both cases then stops the service.
 */
package com.ralrotor.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.log.DiskLogger;
import com.ralrotor.app.ota.OtaManager;
import com.ralrotor.app.ui.activity.TimedActivity;
import com.ralrotor.firemarshal.hub.HubManager;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

public class HubConnectionService extends Service {

    private static final String ACTION_CLOSE_HUB = "com.ralrotor.app.close_hub_connection";
    private static final String ACTION_CANCEL_CLOSE_HUB = "com.ralrotor.app.cancel_close_hub";

    /**
     * Grace period in seconds between a close request and the disconnect; a cancel that arrives
     * within it stops the disconnect.
     */
    private static final int CLOSE_HUB_TIMEOUT_S = 1;

    /**
     * Guards shutDownRequested and shutDownSubscription, which both request handlers read and
     * write.
     */
    private final Object shutDownRequestLock = new Object();

    private Subscription shutDownSubscription;
    /**
     * True while a timer is armed; repeated close requests during that window neither restart the
     * timer nor add another, so the first request's deadline holds.
     */
    private boolean shutDownRequested = false;

    public HubConnectionService() {}

    public static void closeHub(Context context) {
        context.startService(new Intent(context, HubConnectionService.class)
            .setAction(ACTION_CLOSE_HUB));
    }

    public static void cancelCloseHub(Context context) {
        context.startService(new Intent(context, HubConnectionService.class)
            .setAction(ACTION_CANCEL_CLOSE_HUB));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips both actions, and any action other than the two known strings
        // matches no case and does nothing.
        if(intent != null) {
            switch(intent.getAction()) {
                case ACTION_CLOSE_HUB: {
                    _closeHubConnection();
                    break;
                }
                case ACTION_CANCEL_CLOSE_HUB: {
                    _cancelCloseHub();
                    break;
                }
            }
        }

        // If we get killed, after returning from here, restart this service
        // and redeliver the last intent.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent pIntent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private void _closeHubConnection() {
        synchronized (shutDownRequestLock) {
            Timber.d("Ready to close hub connection");
            if(!shutDownRequested) {
                shutDownRequested = true;
                // Observable.timer with no scheduler emits on RxJava's computation scheduler, so
                // disconnectFromHub runs off the main thread. Example: a close at t=0 and a cancel
                // at t=0.5 s unsubscribe before the emission, and the hub stays open.
                shutDownSubscription = Observable.timer(CLOSE_HUB_TIMEOUT_S, TimeUnit.SECONDS)
                        .subscribe(
                                time -> {
                                    disconnectFromHub();
                                },
                                throwable -> Timber.e(throwable, "Failed to start timer"));
            }
        }
    }

    private void _cancelCloseHub() {
        Timber.d("cancelCloseHub");
        synchronized (shutDownRequestLock) {
            // Clearing the flag lets the next close request arm a fresh timer.
            shutDownRequested = false;
            if (shutDownSubscription != null) {
                shutDownSubscription.unsubscribe();
                shutDownSubscription = null;
            }
        }
    }

    private void disconnectFromHub() {
        final Context context = getApplicationContext();
        Timber.d("Session over");

        HubManager hubManager = HubManager.getSharedInstance(context);
        // With no primary hub there is nothing to close, so the manager is released and the
        // disk-logger session is ended directly.
        if(hubManager.isPrimaryHubSet()) {
            final PreferencesManager prefManager = PreferencesManager.getInstance(context);
            // If onboarding is unfinished, nothing is closed or scheduled here; only the stopSelf
            // call below runs.
            if (prefManager.didCompleteOnboarding()) {
                // The session check waits until this subscription ends rather than running at
                // once, and it runs whether the hub callback succeeded or failed.
                hubManager.getPrimaryHub()
                        .doOnUnsubscribe(()-> stopSessionIfNecessary())
                        .subscribe(
                            (HubManager.Hub hub) -> {
                                if (!OtaManager.getSharedInstance(context).isBlockedOnOta() &&
                                        !hub.isStreaming()) {
                                    // only close the connection if there aren't other
                                    // things that want to hold on to it,
                                    // notably if the hub should be restarting right now
                                    hub.close(false);
                                } else {
                                    Timber.w("Hub is performing OTA or streaming video," +
                                            " will not close connection");
                                }
                                // Registration is scheduled again at every session end until the
                                // task service sets the registration flag.
                                if (!prefManager.didCompleteRegistration()) {
                                    Timber.d("RETROFIT - scheduling hub registration");
                                    PearlGcmTaskService.scheduleHubRegistrationService(context);
                                }
                                Timber.d("RETROFIT - scheduling event logging");
                                PearlGcmTaskService.scheduleAppLogUploadTask(context);

                                PearlGcmTaskService.scheduleCrashUpload(context);
                            },
                            throwable -> Timber.w("Closing hub on session timeout failure"));
            }
        } else {
            hubManager.release();
            stopSessionIfNecessary();
        }
        // End things
        stopSelf();
    }

    final void stopSessionIfNecessary() {
        // While any TimedActivity is started, the logging session stays open.
        if(TimedActivity.areActivitiesStarted()) {
            return;
        }
        DiskLogger.getSharedInstance(getApplicationContext()).stopSession();
    }
}
