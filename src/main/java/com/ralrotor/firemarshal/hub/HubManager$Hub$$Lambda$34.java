package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Error consumer for close: hands each Throwable to the captured hub.
 */
final class HubManager$Hub$$Lambda$34 implements Action1 {
    private final Hub arg$1;

    private HubManager$Hub$$Lambda$34(Hub hub) {
        this.arg$1 = hub;
    }

    public static Action1 lambdaFactory$(Hub hub) {
        return new HubManager$Hub$$Lambda$34(hub);
    }

    @Override
    @Hidden
    public void call(Object value) {
        // A non-Throwable value throws ClassCastException here.
        this.arg$1._lambda$close$46((Throwable) value);
    }
}
