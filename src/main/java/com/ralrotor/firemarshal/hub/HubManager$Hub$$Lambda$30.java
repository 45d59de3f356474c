package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager.WiFiConnection;
import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Func1;

/**
 * Maps each WiFiConnection through the captured hub's getHubAndRsmInfo step.
 */
final class HubManager$Hub$$Lambda$30 implements Func1 {
    private final Hub arg$1;

    private HubManager$Hub$$Lambda$30(Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(Hub hub) {
        return new HubManager$Hub$$Lambda$30(hub);
    }

    @Override
    @Hidden
    public Object call(Object value) {
        // A value that is not a WiFiConnection throws ClassCastException at this cast.
        return this.arg$1._lambda$getHubAndRsmInfo$41((WiFiConnection) value);
    }
}
