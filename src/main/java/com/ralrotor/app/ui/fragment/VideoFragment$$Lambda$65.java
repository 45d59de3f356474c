/*
 * Func1 that takes each emitted Boolean together with a HubManager.Hub captured at creation and
 * returns what the static VideoFragment._lambda$null$0 gives back for them.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class VideoFragment$$Lambda$65 implements Func1 {
    /**
     * The hub is fixed when lambdaFactory$ runs, so every Boolean this function sees is passed
     * with the same hub.
     */
    private final HubManager.Hub hub;

    private VideoFragment$$Lambda$65(HubManager.Hub hub) {
        this.hub = hub;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub) {
        return new VideoFragment$$Lambda$65(hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object value) {
        return VideoFragment._lambda$null$0(this.hub, (Boolean) value);
    }
}
