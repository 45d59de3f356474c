/*
 * An RxJava Func1 with no captured state. It maps an Infod.Client through the static
 * HubManager.Hub._lambda$null$32.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$60 implements Func1 {
    private static final HubManager$Hub$$Lambda$60 instance;

    static {
        // The object has no fields, so one instance is created once here and returned by every
        // factory call.
        instance = new HubManager$Hub$$Lambda$60();
    }

    private HubManager$Hub$$Lambda$60() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return HubManager.Hub._lambda$null$32((Infod.Client) input);
    }
}
