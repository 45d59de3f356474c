/*
 * Calls _lambda$startScanningBleDevices$1 on one captured HubManager for each
 * HubManager.BleDeviceScan. A new instance is made per factory call to hold that manager.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$2 implements Action1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$2(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Action1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$2(hubManager);
    }

    @Override
    public void call(Object value) {
        this.arg$1._lambda$startScanningBleDevices$1((HubManager.BleDeviceScan) value);
    }
}
