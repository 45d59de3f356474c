/*
 * Adapts a HubManager.Hub into an RxJava Func1 that maps an Infod.Client through the Hub's
 * _lambda$null$59. The wrapper keeps a strong reference to the Hub for as long as the function
 * object is reachable.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$53 implements Func1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$53(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub) {
        return new HubManager$Hub$$Lambda$53(hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return this.arg$1._lambda$null$59((Infod.Client) input);
    }
}
