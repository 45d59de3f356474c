/*
 * Turns a HubManager.Hub into an RxJava Func1. Each emitted HubManager.BleConnection is passed to
 * the Hub's _lambda$bleHola$65, and that method's return value becomes the mapped result.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$50 implements Func1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$50(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub) {
        return new HubManager$Hub$$Lambda$50(hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return this.arg$1._lambda$bleHola$65((HubManager.BleConnection) input);
    }
}
