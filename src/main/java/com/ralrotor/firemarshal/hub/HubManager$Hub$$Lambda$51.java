/*
 * Turns a HubManager.Hub into an RxJava Func1. Each emitted HubManager.BleConnection is passed to
 * _lambda$bleHola$66; keep it apart from the $65 variant, which takes the same input but calls a
 * different Hub method.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$51 implements Func1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$51(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub) {
        return new HubManager$Hub$$Lambda$51(hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return this.arg$1._lambda$bleHola$66((HubManager.BleConnection) input);
    }
}
