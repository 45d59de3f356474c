/*
 * Action1 bound to one HubManager that hands each emitted HubManager.BleDeviceScan to that
 * manager's instance method _lambda$startScanningBleDevices$4.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$$Lambda$5 implements Action1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$5(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Action1 lambdaFactory$(HubManager hubManager) {
        // A fresh adapter per call, because each one holds a reference to a particular manager.
        return new HubManager$$Lambda$5(hubManager);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        this.arg$1._lambda$startScanningBleDevices$4((HubManager.BleDeviceScan) obj);
    }
}
