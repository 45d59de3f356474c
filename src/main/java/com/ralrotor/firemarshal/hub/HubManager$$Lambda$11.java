/*
 * Exposes _lambda$observeHubSsid$12 on one captured HubManager as an RxJava Func1 over
 * HubManager.BleConnection values. The method's result is passed back unchanged.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Func1;

final class HubManager$$Lambda$11 implements Func1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$11(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Func1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$11(hubManager);
    }

    @Override
    public Object call(Object value) {
        return this.arg$1._lambda$observeHubSsid$12((HubManager.BleConnection) value);
    }
}
