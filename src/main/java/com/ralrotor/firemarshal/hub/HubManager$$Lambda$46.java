/*
 * Func1 bound to one HubManager that maps each emitted WiFiConnection to whatever that manager's
 * testHubWifiConnection returns for it.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$$Lambda$46 implements Func1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$46(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Func1 lambdaFactory$(HubManager hubManager) {
        // A new adapter per call, since each one keeps a reference to the particular manager it
        // was built for.
        return new HubManager$$Lambda$46(hubManager);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        return this.arg$1.testHubWifiConnection((HubWifiManager.WiFiConnection) obj);
    }
}
