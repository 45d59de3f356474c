package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Stateless error consumer for registerPhone, shared as one instance.
 */
final class HubManager$Hub$$Lambda$4 implements Action1 {
    private static final HubManager$Hub$$Lambda$4 instance = new HubManager$Hub$$Lambda$4();

    private HubManager$Hub$$Lambda$4() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @Hidden
    public void call(Object value) {
        // A non-Throwable value throws ClassCastException here.
        Hub._lambda$registerPhone$5((Throwable) value);
    }
}
