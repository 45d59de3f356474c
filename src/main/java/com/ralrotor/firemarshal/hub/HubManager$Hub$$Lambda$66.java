/*
 * A stateless RxJava Action1 that sends each Throwable it receives to the static
 * HubManager.Hub._lambda$null$10.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$Hub$$Lambda$66 implements Action1 {
    private static final HubManager$Hub$$Lambda$66 instance;

    static {
        // The object has no state, so this one instance is returned by every factory call.
        instance = new HubManager$Hub$$Lambda$66();
    }

    private HubManager$Hub$$Lambda$66() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object input) {
        HubManager.Hub._lambda$null$10((Throwable) input);
    }
}
