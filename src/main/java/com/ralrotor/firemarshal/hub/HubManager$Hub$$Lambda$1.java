/*
 * Func1 bound to one HubManager.Hub that maps each emitted WiFiConnection to the result of that
 * hub's _lambda$isRsmUp$1.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$1 implements Func1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$1(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub) {
        // A new adapter per call, since each adapter is tied to the hub passed in.
        return new HubManager$Hub$$Lambda$1(hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        return this.arg$1._lambda$isRsmUp$1((HubWifiManager.WiFiConnection) obj);
    }
}
