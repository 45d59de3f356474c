/*
 * Watches one hub's disconnect stream and calls back on the main thread while monitoring is on.
 * start replaces any earlier subscription and stop cancels it. A shared lock guards the
 * subscription and the flag. The flag is checked again inside the main-thread handler, so a
 * disconnect queued before stop does not reach the callback afterwards.
 */
package com.ralrotor.app;

import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.hub.HubManager;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class HubWiFiConnectionMonitor {

    public interface Callback {
        void onHubDisconnected(@NonNull HubManager.Hub hub);
    }

    private Subscription disconnectSubscription;
    private Callback callback;
    private final Object lock = new Object();
    private boolean isMonitoring;

    public HubWiFiConnectionMonitor() {
        isMonitoring = false;
    }

    public void start(@NonNull HubManager.Hub hub, @NonNull Callback callback) {
        synchronized (lock) {
            this.callback = callback;
            // Dropping the old subscription first means only one hub is watched at a time; calling
            // start again switches to the new hub.
            unsubscribe();
            isMonitoring = true;
            disconnectSubscription = hub.observeDisconnect()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(wifiConn -> {
                        // The handler takes the same lock as stop, so it cannot run between stop
                        // clearing the flag and stop unsubscribing.
                        synchronized (lock) {
                            if (isMonitoring) {
                                callback.onHubDisconnected(hub);
                            }
                        }
                    });
        }
    }

    public void stop() {
        synchronized (lock) {
            isMonitoring = false;
            unsubscribe();
        }
    }

    private void unsubscribe() {
        if (disconnectSubscription != null) {
            disconnectSubscription.unsubscribe();
            disconnectSubscription = null;
        }
    }
}
