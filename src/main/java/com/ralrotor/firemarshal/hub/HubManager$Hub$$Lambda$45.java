package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action0;

/**
 * Stateless Action0 for registerForHubEvents; one shared instance is returned on every factory
 * call.
 */
final class HubManager$Hub$$Lambda$45 implements Action0 {
    private static final HubManager$Hub$$Lambda$45 instance = new HubManager$Hub$$Lambda$45();

    private HubManager$Hub$$Lambda$45() {
    }

    public static Action0 lambdaFactory$() {
        return instance;
    }

    @Override
    @Hidden
    public void call() {
        Hub._lambda$registerForHubEvents$58();
    }
}
