/*
 * Func1 that maps each emitted Long to the result of the static HubManager._lambda$null$27, called
 * with a String captured when the adapter was built.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$$Lambda$43 implements Func1 {
    private final String arg$1;

    private HubManager$$Lambda$43(String str) {
        this.arg$1 = str;
    }

    public static Func1 lambdaFactory$(String str) {
        return new HubManager$$Lambda$43(str);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Input of a type other than Long fails this cast with ClassCastException.
        return HubManager._lambda$null$27(this.arg$1, (Long) obj);
    }
}
