/*
 * Supplies one shared, stateless Action1 that casts its argument to HubManager.Hub and pauses that
 * hub's stall monitoring; every factory call returns the same instance.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final /* synthetic */ class VideoFragment$$Lambda$7 implements Action1 {
    private static final VideoFragment$$Lambda$7 instance = new VideoFragment$$Lambda$7();

    private VideoFragment$$Lambda$7() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public void call(Object obj) {
        ((HubManager.Hub) obj).pauseStallMonitoring();
    }
}
