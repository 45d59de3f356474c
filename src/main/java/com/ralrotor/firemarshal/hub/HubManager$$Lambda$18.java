/*
 * Calls _lambda$connectToHubWiFi$18 on one captured HubManager for each String it receives. Values
 * of any other type throw ClassCastException.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$18 implements Action1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$18(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Action1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$18(hubManager);
    }

    @Override
    public void call(Object value) {
        this.arg$1._lambda$connectToHubWiFi$18((String) value);
    }
}
