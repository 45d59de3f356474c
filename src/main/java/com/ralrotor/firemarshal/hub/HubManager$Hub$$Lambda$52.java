/*
 * Binds a HubManager.Hub and a fixed string into an RxJava Func1. Each call takes an Infod.Client,
 * forwards the string and the client to the Hub's _lambda$null$63, and returns that method's
 * result.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$52 implements Func1 {
    private final HubManager.Hub arg$1;
    private final String arg$2;

    private HubManager$Hub$$Lambda$52(HubManager.Hub hub, String value) {
        this.arg$1 = hub;
        this.arg$2 = value;
    }

    /**
     * Each factory call builds a fresh instance, so two calls with equal strings still yield
     * distinct function objects.
     */
    public static Func1 lambdaFactory$(HubManager.Hub hub, String value) {
        return new HubManager$Hub$$Lambda$52(hub, value);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return this.arg$1._lambda$null$63(this.arg$2, (Infod.Client) input);
    }
}
