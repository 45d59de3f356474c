/*
 * Stateless error callback that passes each Throwable it receives to the static
 * HubManager._lambda$notifyNearbyHubAddressRemoved$43.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$$Lambda$41 implements Action1 {
    private static final HubManager$$Lambda$41 instance;

    static {
        instance = new HubManager$$Lambda$41();
    }

    private HubManager$$Lambda$41() {
    }

    /**
     * Returns the same instance on every call; it holds no fields, so one object can serve every
     * subscriber.
     */
    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        HubManager._lambda$notifyNearbyHubAddressRemoved$43((Throwable) obj);
    }
}
