/*
 * Stateless Func1 that maps each HubWifiManager.WiFiConnection through the static
 * HubManager._lambda$null$6.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$$Lambda$45 implements Func1 {
    private static final HubManager$$Lambda$45 instance;

    static {
        // Built once at class initialization, so every factory call returns this same object.
        instance = new HubManager$$Lambda$45();
    }

    private HubManager$$Lambda$45() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // The returned value is whatever that static method yields, untyped here because Func1 is
        // used without type parameters.
        return HubManager._lambda$null$6((HubWifiManager.WiFiConnection) obj);
    }
}
