/*
 * An RxJava Func1 that captures nothing. It maps an Infod.Client through the static
 * HubManager.Hub._lambda$null$43.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$55 implements Func1 {
    /**
     * One shared instance is enough because the object has no fields, so every factory call
     * returns this same object.
     */
    private static final HubManager$Hub$$Lambda$55 instance;

    static {
        instance = new HubManager$Hub$$Lambda$55();
    }

    private HubManager$Hub$$Lambda$55() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return HubManager.Hub._lambda$null$43((Infod.Client) input);
    }
}
