/*
 * Action0 bound to one HubManager.Hub and an Object captured at creation. Each invocation takes no
 * input and calls that hub's _lambda$stopStream$25 with the captured object.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action0;

final class HubManager$Hub$$Lambda$20 implements Action0 {
    private final HubManager.Hub arg$1;
    private final Object arg$2;

    private HubManager$Hub$$Lambda$20(HubManager.Hub hub, Object obj) {
        this.arg$1 = hub;
        this.arg$2 = obj;
    }

    /**
     * A new adapter per call, because the hub and object it holds can differ from one use to the
     * next.
     */
    public static Action0 lambdaFactory$(HubManager.Hub hub, Object obj) {
        return new HubManager$Hub$$Lambda$20(hub, obj);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        this.arg$1._lambda$stopStream$25(this.arg$2);
    }
}
