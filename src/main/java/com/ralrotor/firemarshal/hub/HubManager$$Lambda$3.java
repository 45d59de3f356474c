/*
 * Shared RxJava Action1 that hands each Throwable to the static
 * HubManager._lambda$startScanningBleDevices$2. It captures nothing, so one instance is reused.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$3 implements Action1 {
    private static final HubManager$$Lambda$3 instance = new HubManager$$Lambda$3();

    private HubManager$$Lambda$3() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object value) {
        HubManager._lambda$startScanningBleDevices$2((Throwable) value);
    }
}
