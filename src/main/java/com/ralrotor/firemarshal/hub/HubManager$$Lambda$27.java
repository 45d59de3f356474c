/*
 * Calls _lambda$discoverHubFromBleDevice$29 on one captured HubManager for each String it
 * receives. As an Action1, it returns nothing to the stream.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$27 implements Action1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$27(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Action1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$27(hubManager);
    }

    @Override
    public void call(Object value) {
        this.arg$1._lambda$discoverHubFromBleDevice$29((String) value);
    }
}
