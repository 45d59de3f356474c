/*
 * Exposes the static HubManager._lambda$startScanningBleDevices$0 as an RxJava Action1. It
 * captures nothing, so one shared instance serves every lambdaFactory$ call.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$1 implements Action1 {
    private static final HubManager$$Lambda$1 instance = new HubManager$$Lambda$1();

    private HubManager$$Lambda$1() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object value) {
        // A value that is not a HubManager.BleDeviceScan throws ClassCastException here, before
        // the target runs.
        HubManager._lambda$startScanningBleDevices$0((HubManager.BleDeviceScan) value);
    }
}
