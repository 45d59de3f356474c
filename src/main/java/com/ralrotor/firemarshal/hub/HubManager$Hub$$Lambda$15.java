/*
 * Func1 bound to one HubManager.Hub that maps each emitted WiFiConnection through that hub's
 * _lambda$listenForDisconnect$18.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$15 implements Func1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$15(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub) {
        return new HubManager$Hub$$Lambda$15(hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Returns whatever that method yields. A null input passes the cast and is forwarded
        // unchanged.
        return this.arg$1._lambda$listenForDisconnect$18((HubWifiManager.WiFiConnection) obj);
    }
}
