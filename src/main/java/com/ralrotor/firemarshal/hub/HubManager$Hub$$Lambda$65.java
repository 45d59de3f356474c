/*
 * A stateless RxJava Action1 that passes each HubManager.Hub.HubRsmInfo to the static
 * HubManager.Hub._lambda$null$9 and returns nothing.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$Hub$$Lambda$65 implements Action1 {
    private static final HubManager$Hub$$Lambda$65 instance;

    static {
        // With no fields, a single instance built at class initialization serves every factory
        // call.
        instance = new HubManager$Hub$$Lambda$65();
    }

    private HubManager$Hub$$Lambda$65() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object input) {
        HubManager.Hub._lambda$null$9((HubManager.Hub.HubRsmInfo) input);
    }
}
