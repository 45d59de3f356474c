/*
 * Binds one btleMac string to the static HubManager._lambda$nextNearbyHubWithBtleMac$20 as an
 * RxJava Func1. It is applied to each Collection and returns the method's result.
 */
package com.ralrotor.firemarshal.hub;

import java.util.Collection;

import rx.functions.Func1;

final class HubManager$$Lambda$20 implements Func1 {
    private final String arg$1;

    private HubManager$$Lambda$20(String btleMac) {
        this.arg$1 = btleMac;
    }

    public static Func1 lambdaFactory$(String btleMac) {
        return new HubManager$$Lambda$20(btleMac);
    }

    @Override
    public Object call(Object value) {
        // The Collection is raw, so its element types are not checked here.
        return HubManager._lambda$nextNearbyHubWithBtleMac$20(this.arg$1, (Collection) value);
    }
}
