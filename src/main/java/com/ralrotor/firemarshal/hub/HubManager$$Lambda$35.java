/*
 * Binds a Collection array to the static HubManager._lambda$observeMockedNearbyBleDevices$37 as an
 * RxJava Func1 that is applied to each Long.
 */
package com.ralrotor.firemarshal.hub;

import java.util.Collection;

import rx.functions.Func1;

final class HubManager$$Lambda$35 implements Func1 {
    private final Collection[] arg$1;

    private HubManager$$Lambda$35(Collection[] collections) {
        // Only the array reference is kept, so changes made to its elements after construction are
        // visible on each call.
        this.arg$1 = collections;
    }

    public static Func1 lambdaFactory$(Collection[] collections) {
        return new HubManager$$Lambda$35(collections);
    }

    @Override
    public Object call(Object value) {
        return HubManager._lambda$observeMockedNearbyBleDevices$37(this.arg$1, (Long) value);
    }
}
