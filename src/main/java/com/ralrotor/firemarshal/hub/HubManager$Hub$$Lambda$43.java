package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Stateless success consumer for registerForHubEvents, shared as one instance.
 */
final class HubManager$Hub$$Lambda$43 implements Action1 {
    private static final HubManager$Hub$$Lambda$43 instance = new HubManager$Hub$$Lambda$43();

    private HubManager$Hub$$Lambda$43() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @Hidden
    public void call(Object value) {
        // A null Boolean is passed through as is; the cast does not unbox it.
        Hub._lambda$registerForHubEvents$56((Boolean) value);
    }
}
