/*
 * Calls _lambda$blinkRsmLight$14 on one captured HubManager for each HubManager.BleConnection it
 * receives. As an Action1, it passes nothing back to the stream.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$13 implements Action1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$13(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Action1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$13(hubManager);
    }

    @Override
    public void call(Object value) {
        this.arg$1._lambda$blinkRsmLight$14((HubManager.BleConnection) value);
    }
}
