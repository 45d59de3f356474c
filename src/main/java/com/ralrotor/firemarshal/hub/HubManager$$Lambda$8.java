/*
 * Action1 bound to one HubManager that forwards each emitted String to that manager's
 * _lambda$connectToHubWifi$9.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$$Lambda$8 implements Action1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$8(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Action1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$8(hubManager);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        // An emitted value that is not a String fails this cast with ClassCastException. A null
        // passes the cast and reaches the method as null.
        this.arg$1._lambda$connectToHubWifi$9((String) obj);
    }
}
