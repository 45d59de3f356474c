package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager.WiFiConnection;
import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Func1;

/**
 * Maps each emitted WiFiConnection through the captured hub's observeHubEvents step.
 */
final class HubManager$Hub$$Lambda$23 implements Func1 {
    private final Hub arg$1;

    private HubManager$Hub$$Lambda$23(Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(Hub hub) {
        return new HubManager$Hub$$Lambda$23(hub);
    }

    @Override
    @Hidden
    public Object call(Object value) {
        // A value of any other type fails this cast with ClassCastException.
        return this.arg$1._lambda$observeHubEvents$28((WiFiConnection) value);
    }
}
