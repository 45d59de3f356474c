package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Captures nothing, so one shared instance serves every call and lambdaFactory$ never allocates.
 */
final class HubManager$Hub$$Lambda$3 implements Action1 {
    private static final HubManager$Hub$$Lambda$3 instance = new HubManager$Hub$$Lambda$3();

    private HubManager$Hub$$Lambda$3() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @Hidden
    public void call(Object value) {
        // Calls a static method, so no hub is involved.
        Hub._lambda$registerPhone$4((Boolean) value);
    }
}
