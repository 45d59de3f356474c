/*
 * Adapts a HubManager.Hub into an RxJava Action1. Each emitted HubWifiManager.WiFiConnection is
 * handed to the Hub's _lambda$null$50 for its side effects, and nothing is returned to the stream.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$Hub$$Lambda$54 implements Action1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$54(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Action1 lambdaFactory$(HubManager.Hub hub) {
        return new HubManager$Hub$$Lambda$54(hub);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object input) {
        this.arg$1._lambda$null$50((HubWifiManager.WiFiConnection) input);
    }
}
