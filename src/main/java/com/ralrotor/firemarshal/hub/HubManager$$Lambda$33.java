/*
 * Exposes _lambda$getAllHubs$35 on one captured HubManager as an RxJava Func1. It maps each raw
 * List to that method's result.
 */
package com.ralrotor.firemarshal.hub;

import java.util.List;

import rx.functions.Func1;

final class HubManager$$Lambda$33 implements Func1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$33(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Func1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$33(hubManager);
    }

    @Override
    public Object call(Object value) {
        return this.arg$1._lambda$getAllHubs$35((List) value);
    }
}
