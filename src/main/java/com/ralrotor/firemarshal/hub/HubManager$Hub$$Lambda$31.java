package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;
import com.ralrotor.firemarshal.hub.HubManager.Hub.HubRsmInfo;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Action1;

/**
 * Action1 that consumes each HubRsmInfo on the captured hub and passes nothing downstream.
 */
final class HubManager$Hub$$Lambda$31 implements Action1 {
    private final Hub arg$1;

    private HubManager$Hub$$Lambda$31(Hub hub) {
        this.arg$1 = hub;
    }

    public static Action1 lambdaFactory$(Hub hub) {
        return new HubManager$Hub$$Lambda$31(hub);
    }

    @Override
    @Hidden
    public void call(Object value) {
        // A value that is not a HubRsmInfo throws ClassCastException here.
        this.arg$1._lambda$getHubAndRsmInfo$42((HubRsmInfo) value);
    }
}
