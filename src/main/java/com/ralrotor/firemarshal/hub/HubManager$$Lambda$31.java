/*
 * Exposes _lambda$getHubByUuid$33 on one captured HubManager as an RxJava Func1. Its input is the
 * db package's Hub, not HubManager.Hub.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.db.Hub;

import rx.functions.Func1;

final class HubManager$$Lambda$31 implements Func1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$31(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Func1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$31(hubManager);
    }

    @Override
    public Object call(Object value) {
        return this.arg$1._lambda$getHubByUuid$33((Hub) value);
    }
}
