package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Stateless error consumer for setHubTime, shared as one instance.
 */
final class HubManager$Hub$$Lambda$48 implements Action1 {
    private static final HubManager$Hub$$Lambda$48 instance = new HubManager$Hub$$Lambda$48();

    private HubManager$Hub$$Lambda$48() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @Hidden
    public void call(Object value) {
        // A non-Throwable value throws ClassCastException at this cast.
        Hub._lambda$setHubTime$62((Throwable) value);
    }
}
