/*
 * Packages a HubManager.Hub and a captured state string as an RxJava Func1. Each call casts its
 * input to HubWifiManager.WiFiConnection, passes the string and the connection to the Hub's
 * _lambda$updateObdInterfaceState$64, and returns that method's result.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$49 implements Func1 {
    private final HubManager.Hub arg$1;
    private final String arg$2;

    /**
     * The string is fixed when the object is built, so every call reuses the same value.
     */
    private HubManager$Hub$$Lambda$49(HubManager.Hub hub, String state) {
        this.arg$1 = hub;
        this.arg$2 = state;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, String state) {
        return new HubManager$Hub$$Lambda$49(hub, state);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return this.arg$1._lambda$updateObdInterfaceState$64(this.arg$2, (HubWifiManager.WiFiConnection) input);
    }
}
