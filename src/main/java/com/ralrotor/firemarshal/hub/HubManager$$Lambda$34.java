/*
 * Binds a Collection array to the static HubManager._lambda$observeMockedNearbyHubs$36 as an
 * RxJava Func1 that is applied to each Long.
 */
package com.ralrotor.firemarshal.hub;

import java.util.Collection;

import rx.functions.Func1;

final class HubManager$$Lambda$34 implements Func1 {
    private final Collection[] arg$1;

    private HubManager$$Lambda$34(Collection[] collections) {
        // Only the array reference is stored, so later writes into its slots are seen by each
        // later call.
        this.arg$1 = collections;
    }

    public static Func1 lambdaFactory$(Collection[] collections) {
        return new HubManager$$Lambda$34(collections);
    }

    @Override
    public Object call(Object value) {
        return HubManager._lambda$observeMockedNearbyHubs$36(this.arg$1, (Long) value);
    }
}
