package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager.WiFiConnection;
import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Func1;

/**
 * Holds the outer HubManager rather than a Hub, and calls a static Hub method, so no hub instance
 * is referenced.
 */
final class HubManager$Hub$$Lambda$35 implements Func1 {
    private final HubManager arg$1;

    private HubManager$Hub$$Lambda$35(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Func1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$Hub$$Lambda$35(hubManager);
    }

    @Override
    @Hidden
    public Object call(Object value) {
        // The manager goes first, the cast connection second.
        return Hub._lambda$pingHub$47(this.arg$1, (WiFiConnection) value);
    }
}
