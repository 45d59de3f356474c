package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action0;

final class HubManager$Hub$$Lambda$21 implements Action0 {
    private final Hub arg$1;

    private HubManager$Hub$$Lambda$21(Hub hub) {
        this.arg$1 = hub;
    }

    public static Action0 lambdaFactory$(Hub hub) {
        return new HubManager$Hub$$Lambda$21(hub);
    }

    /**
     * 2: Wraps one Hub as an RxJava Action0, so an operator that takes a no-argument callback can
     * run that Hub's performStopStream whenever call() is invoked.
     */
    @Override
    @Hidden
    public void call() {
        // 91: A Func1 that maps each incoming WiFiConnection to the result of
        // _lambda$getHubInfo$30 on the Hub captured at creation. Input of any other type fails the
        // cast with ClassCastException.
        this.arg$1.performStopStream();
    }
}
