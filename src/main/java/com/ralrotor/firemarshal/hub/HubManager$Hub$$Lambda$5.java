/*
 * Wraps a HubManager.Hub as an RxJava Func1. Each Boolean emission goes to the Hub's
 * _lambda$didStartStream$6, and whatever that method returns becomes the function's output.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$5 implements Func1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$5(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub) {
        return new HubManager$Hub$$Lambda$5(hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return this.arg$1._lambda$didStartStream$6((Boolean) input);
    }
}
