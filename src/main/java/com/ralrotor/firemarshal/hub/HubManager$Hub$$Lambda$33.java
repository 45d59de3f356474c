package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Success consumer for close: receives the Boolean result and forwards it to the captured hub.
 */
final class HubManager$Hub$$Lambda$33 implements Action1 {
    private final Hub arg$1;

    private HubManager$Hub$$Lambda$33(Hub hub) {
        this.arg$1 = hub;
    }

    public static Action1 lambdaFactory$(Hub hub) {
        return new HubManager$Hub$$Lambda$33(hub);
    }

    @Override
    @Hidden
    public void call(Object value) {
        // A null Boolean is passed through as is; the cast does not unbox it.
        this.arg$1._lambda$close$45((Boolean) value);
    }
}
