/*
 * Calls _lambda$getHubByUuid$34 on one captured HubManager for each HubManager.Hub it receives.
 * Nothing is returned to the stream.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$32 implements Action1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$32(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Action1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$32(hubManager);
    }

    @Override
    public void call(Object value) {
        this.arg$1._lambda$getHubByUuid$34((HubManager.Hub) value);
    }
}
