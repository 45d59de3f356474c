/*
 * Exposes _lambda$observePrimaryHubWiFiConnection$24 on one captured HubManager as an RxJava Func1
 * over raw Collection values, returning the method's result unchanged.
 */
package com.ralrotor.firemarshal.hub;

import java.util.Collection;

import rx.functions.Func1;

final class HubManager$$Lambda$23 implements Func1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$23(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Func1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$23(hubManager);
    }

    @Override
    public Object call(Object value) {
        return this.arg$1._lambda$observePrimaryHubWiFiConnection$24((Collection) value);
    }
}
