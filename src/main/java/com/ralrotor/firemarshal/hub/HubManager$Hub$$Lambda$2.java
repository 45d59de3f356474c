/*
 * Func1 bound to one HubManager.Hub that maps each emitted WiFiConnection to the result of that
 * hub's _lambda$registerPhone$3, called with a String captured at creation.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$2 implements Func1 {
    private final HubManager.Hub arg$1;
    private final String arg$2;

    private HubManager$Hub$$Lambda$2(HubManager.Hub hub, String str) {
        this.arg$1 = hub;
        this.arg$2 = str;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, String str) {
        return new HubManager$Hub$$Lambda$2(hub, str);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // The captured string goes first and the emitted connection second. Input of another type
        // fails this cast with ClassCastException.
        return this.arg$1._lambda$registerPhone$3(this.arg$2, (HubWifiManager.WiFiConnection) obj);
    }
}
