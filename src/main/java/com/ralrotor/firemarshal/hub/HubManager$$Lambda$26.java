/*
 * Exposes _lambda$discoverHubFromBleDevice$28 on one captured HubManager as an RxJava Func1. Each
 * HubManager.BleConnection is mapped to that method's result.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Func1;

final class HubManager$$Lambda$26 implements Func1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$26(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Func1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$26(hubManager);
    }

    @Override
    public Object call(Object value) {
        return this.arg$1._lambda$discoverHubFromBleDevice$28((HubManager.BleConnection) value);
    }
}
