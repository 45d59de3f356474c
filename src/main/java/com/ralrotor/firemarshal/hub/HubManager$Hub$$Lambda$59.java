/*
 * Wraps a HubManager.Hub as an RxJava Func1 over Acceld.Client rather than Infod.Client. Each
 * client is passed to the Hub's _lambda$null$34, and its result is returned.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.thrift.generated.acceld.Acceld;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$59 implements Func1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$59(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub) {
        return new HubManager$Hub$$Lambda$59(hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return this.arg$1._lambda$null$34((Acceld.Client) input);
    }
}
