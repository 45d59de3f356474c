package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Binds one HubEventCenter at creation and passes that same center with every Long value received.
 */
final class HubManager$Hub$$Lambda$40 implements Action1 {
    private final Hub arg$1;
    private final HubEventCenter arg$2;

    private HubManager$Hub$$Lambda$40(Hub hub, HubEventCenter hubEventCenter) {
        this.arg$1 = hub;
        this.arg$2 = hubEventCenter;
    }

    public static Action1 lambdaFactory$(Hub hub, HubEventCenter hubEventCenter) {
        return new HubManager$Hub$$Lambda$40(hub, hubEventCenter);
    }

    @Override
    @Hidden
    public void call(Object value) {
        // Each value is cast to Long; a null value is passed through without unboxing.
        this.arg$1._lambda$startVideoHeartbeat$53(this.arg$2, (Long) value);
    }
}
