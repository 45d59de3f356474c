/*
 * Wraps a HubManager.Hub as an RxJava Func1 that feeds each Infod.Client to the Hub's
 * _lambda$null$38 and returns its result. It holds the Hub strongly while the function object is
 * reachable.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$57 implements Func1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$57(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub) {
        return new HubManager$Hub$$Lambda$57(hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return this.arg$1._lambda$null$38((Infod.Client) input);
    }
}
