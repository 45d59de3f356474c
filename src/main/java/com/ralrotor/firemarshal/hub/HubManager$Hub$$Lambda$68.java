/*
 * An RxJava Func1 with no captured state. It maps a Control.Client through the static
 * HubManager.Hub._lambda$null$0 and returns its result.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.thrift.generated.rsmd.Control;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$68 implements Func1 {
    private static final HubManager$Hub$$Lambda$68 instance;

    static {
        // Because there are no fields, one shared instance built here is returned by every factory
        // call.
        instance = new HubManager$Hub$$Lambda$68();
    }

    private HubManager$Hub$$Lambda$68() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return HubManager.Hub._lambda$null$0((Control.Client) input);
    }
}
