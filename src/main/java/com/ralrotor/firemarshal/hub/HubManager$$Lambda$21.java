/*
 * Binds a HubManager and two strings to _lambda$bootstrapOverWifi$22 as an RxJava Func1. Each
 * Infod.Client is passed last.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import rx.functions.Func1;

final class HubManager$$Lambda$21 implements Func1 {
    private final HubManager arg$1;
    private final String arg$2;
    private final String arg$3;

    /**
     * The two strings are stored and forwarded in the order given, so argument order at the
     * factory call decides which parameter receives each one.
     */
    private HubManager$$Lambda$21(HubManager hubManager, String first, String second) {
        this.arg$1 = hubManager;
        this.arg$2 = first;
        this.arg$3 = second;
    }

    public static Func1 lambdaFactory$(HubManager hubManager, String first, String second) {
        return new HubManager$$Lambda$21(hubManager, first, second);
    }

    @Override
    public Object call(Object value) {
        return this.arg$1._lambda$bootstrapOverWifi$22(this.arg$2, this.arg$3, (Infod.Client) value);
    }
}
