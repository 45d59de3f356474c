/*
 * Action1 bound to one HubManager and a String fixed at creation. It hands each emitted String to
 * that manager's _lambda$showDebugToast$44.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$$Lambda$42 implements Action1 {
    private final HubManager arg$1;
    private final String arg$2;

    private HubManager$$Lambda$42(HubManager hubManager, String str) {
        this.arg$1 = hubManager;
        this.arg$2 = str;
    }

    public static Action1 lambdaFactory$(HubManager hubManager, String str) {
        return new HubManager$$Lambda$42(hubManager, str);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        // The captured string is the first argument and the emitted string the second, so swapping
        // them would silently exchange the two values.
        this.arg$1._lambda$showDebugToast$44(this.arg$2, (String) obj);
    }
}
