/*
 * Stateless error callback that passes each Throwable to the static
 * HubManager._lambda$startScanningBleDevices$5.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$$Lambda$6 implements Action1 {
    private static final HubManager$$Lambda$6 instance;

    static {
        instance = new HubManager$$Lambda$6();
    }

    private HubManager$$Lambda$6() {
    }

    public static Action1 lambdaFactory$() {
        // The same instance is returned on every call, because the adapter holds no fields.
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        HubManager._lambda$startScanningBleDevices$5((Throwable) obj);
    }
}
