package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager.WiFiConnection;
import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Action1 that consumes each WiFiConnection on the captured hub, with no result passed downstream.
 */
final class HubManager$Hub$$Lambda$39 implements Action1 {
    private final Hub arg$1;

    private HubManager$Hub$$Lambda$39(Hub hub) {
        this.arg$1 = hub;
    }

    public static Action1 lambdaFactory$(Hub hub) {
        return new HubManager$Hub$$Lambda$39(hub);
    }

    @Override
    @Hidden
    public void call(Object value) {
        // A value that is not a WiFiConnection throws ClassCastException here.
        this.arg$1._lambda$connectHubWiFi$52((WiFiConnection) value);
    }
}
