package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Stateless success consumer for setHubTime, shared as one instance.
 */
final class HubManager$Hub$$Lambda$47 implements Action1 {
    private static final HubManager$Hub$$Lambda$47 instance = new HubManager$Hub$$Lambda$47();

    private HubManager$Hub$$Lambda$47() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @Hidden
    public void call(Object value) {
        // A null Boolean is passed through without unboxing.
        Hub._lambda$setHubTime$61((Boolean) value);
    }
}
