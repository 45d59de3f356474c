package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Stateless error consumer for registerForHubEvents, shared as one instance.
 */
final class HubManager$Hub$$Lambda$44 implements Action1 {
    private static final HubManager$Hub$$Lambda$44 instance = new HubManager$Hub$$Lambda$44();

    private HubManager$Hub$$Lambda$44() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @Hidden
    public void call(Object value) {
        // A non-Throwable value throws ClassCastException here.
        Hub._lambda$registerForHubEvents$57((Throwable) value);
    }
}
