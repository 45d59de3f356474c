/*
 * Process-wide singleton that reports when internet access is available on the requested network
 * type. When it is not, it closes the primary hub connection and waits for connectivity
 * broadcasts. start creates a fresh BehaviorSubject and runs one check through
 * NetworkUtils.networkObserver; a passing check emits true, and a failing one registers the
 * broadcast receiver and disconnects the hub. The receiver checks again on each connectivity
 * change and emits true once the check passes. stop unregisters the receiver, cancels the hub
 * subscription and completes the subject. The subject only ever emits true.
 */
package com.ralrotor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrotor.app.ota.NetworkUtils;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.rx.Schedulers;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class InternetManager {
    private static InternetManager instance = null;

    private Context context;
    private boolean didRegisterReceiver;
    private Subscription hubSubscription;

    /**
     * Replaced on every start, so observers of an earlier subject see only its completion from
     * stop and no later values. A BehaviorSubject replays the latest true to late subscribers.
     */
    BehaviorSubject<Boolean> connectivitySubject;
    private boolean isStarted = false;
    private String requestedNetworkType = "TYPE_ANY";

    /**
     * The context passed on the first call is kept for the life of the process; contexts from
     * later calls are ignored.
     */
    public static InternetManager getSharedInstance(Context context) {
        if (instance == null) {
            instance = new InternetManager(context);
        }
        return instance;
    }

    private InternetManager(Context context) {
        this.context = context;
    }

    private static final String MONITORED_INTENT_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final IntentFilter filter = new IntentFilter();
    static {
        filter.addAction(MONITORED_INTENT_ACTION);
    }

    public void start(@NonNull String requestedNetworkType) {
        this.requestedNetworkType = requestedNetworkType;
        isStarted = true;
        this.connectivitySubject = BehaviorSubject.create();
        // The returned Subscription is not kept, so stop cannot cancel this check; the isStarted
        // test below is what ignores results that arrive after stop.
        NetworkUtils.networkObserver.subscribeOn(Schedulers.background)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isConnected -> {
                    if (this.isStarted) {
                        String currentNetworkType = NetworkUtils.getCurrentNetworkType(context);
                        if (isOnCorrectNetwork(isConnected, currentNetworkType)) {
                            Timber.d("Internet available.");
                            connectivitySubject.onNext(true);
                        } else {
                            Timber.d("Internet not available. Disconnecting hub and waiting...");
                            // The receiver stays registered until stop, so each later connectivity
                            // broadcast runs the check again.
                            context.registerReceiver(networkReceiver, filter);
                            didRegisterReceiver = true;
                            disconnectHub();
                        }
                    }
                });

    }

    private void disconnectHub() {
        HubManager hubManager = HubManager.getSharedInstance(context);
        // first() takes a single primary-hub emission and completes, so at most one hub is closed
        // per disconnect. The close runs on the background scheduler.
        hubSubscription = hubManager.getPrimaryHub()
                .first()
                .observeOn(Schedulers.background)
                .subscribe(hub -> {
                                    Timber.d("Disconnecting primary hub '%s'", hub.wifiSsid);
                                    hub.close(true);
                                });
    }

    public void stop() {
        this.isStarted = false;
        // The flag ensures unregisterReceiver runs only for a registered receiver; Android throws
        // IllegalArgumentException otherwise.
        if (didRegisterReceiver) {
            context.unregisterReceiver(this.networkReceiver);
            didRegisterReceiver = false;
        }
        if (hubSubscription != null) {
            hubSubscription.unsubscribe();
            hubSubscription = null;
        }

        if (connectivitySubject != null) {
            // Completing ends the stream for current subscribers. Nulling it makes the receiver's
            // null check drop results that arrive after stop.
            connectivitySubject.onCompleted();
            connectivitySubject = null;
        }
    }

    public Observable<Boolean> observeInternetConnectivity() {
        // Must be called between start and stop; at any other time the subject is null and this
        // throws NullPointerException.
        return this.connectivitySubject.asObservable();
    }

    // Filter for internet connectivity changes
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case MONITORED_INTENT_ACTION:
                    // The network type is read when the broadcast arrives and is captured for the
                    // asynchronous check below.
                    String currentNetworkType = NetworkUtils.getCurrentNetworkType(context);
                    NetworkUtils.networkObserver
                            .subscribeOn(Schedulers.background)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(isConnected -> {
                                if (isOnCorrectNetwork(isConnected, currentNetworkType)) {
                                    Timber.d("onReceive: connected to internet: %s", currentNetworkType);
                                    // The asynchronous check can finish after stop has cleared the
                                    // subject, hence the null check.
                                    if (connectivitySubject != null) {
                                        connectivitySubject.onNext(true);
                                    }
                                }
                            });
                    break;
            }
        }
    };

    /**
     * Requested "TYPE_ANY" passes whenever connected. Otherwise the types must match exactly:
     * requested "TYPE_WIFI" with current "TYPE_MOBILE" gives false even while connected.
     */
    final boolean isOnCorrectNetwork(boolean isConnected, String currentNetworkType) {
        return isConnected && (requestedNetworkType.equals("TYPE_ANY") || currentNetworkType.equals(requestedNetworkType));
    }
}
