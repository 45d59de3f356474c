/*
 * Stateless Action1 that hands each emitted HubManager.BleDeviceScan to the static
 * HubManager._lambda$startScanningBleDevices$3, with one instance shared by every caller.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$4 implements Action1 {
    private static final HubManager$$Lambda$4 instance;

    static {
        instance = new HubManager$$Lambda$4();
    }

    private HubManager$$Lambda$4() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        // An emitted value of another type fails this cast with ClassCastException.
        HubManager._lambda$startScanningBleDevices$3((HubManager.BleDeviceScan) obj);
    }
}
