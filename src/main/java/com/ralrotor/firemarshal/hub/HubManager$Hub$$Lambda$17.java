/*
 * Stateless error callback that passes each Throwable to the static
 * HubManager.Hub._lambda$listenForDisconnect$20. One instance, created at class initialization, is
 * returned by every factory call.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$Hub$$Lambda$17 implements Action1 {
    private static final HubManager$Hub$$Lambda$17 instance;

    static {
        instance = new HubManager$Hub$$Lambda$17();
    }

    private HubManager$Hub$$Lambda$17() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        // The target is static, which is why no hub reference is captured.
        HubManager.Hub._lambda$listenForDisconnect$20((Throwable) obj);
    }
}
