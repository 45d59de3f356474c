/*
 * Exposes _lambda$notifyFoundPrimaryHub$38 on one captured HubManager as an RxJava Func1. It maps
 * each String to that method's result.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Func1;

final class HubManager$$Lambda$36 implements Func1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$36(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Func1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$36(hubManager);
    }

    @Override
    public Object call(Object value) {
        return this.arg$1._lambda$notifyFoundPrimaryHub$38((String) value);
    }
}
