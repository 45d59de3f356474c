/*
 * Action1 bound to one HubManager and a boolean, both fixed at creation. It passes each emitted
 * String, after that boolean, to the manager's _lambda$notifyNearbyHubAddressRemoved$42.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$$Lambda$40 implements Action1 {
    private final HubManager arg$1;
    private final boolean arg$2;

    private HubManager$$Lambda$40(HubManager hubManager, boolean flag) {
        this.arg$1 = hubManager;
        this.arg$2 = flag;
    }

    /**
     * Each call builds a new adapter, because the manager and flag it captures can differ from one
     * use to the next.
     */
    public static Action1 lambdaFactory$(HubManager hubManager, boolean flag) {
        return new HubManager$$Lambda$40(hubManager, flag);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        this.arg$1._lambda$notifyNearbyHubAddressRemoved$42(this.arg$2, (String) obj);
    }
}
