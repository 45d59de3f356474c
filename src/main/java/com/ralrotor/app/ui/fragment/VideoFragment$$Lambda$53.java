/*
 * Binds an Action1 to one VideoFragment and calls its _lambda$resetPanels$53 with each emitted
 * HubManager.Hub.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$53 implements Action1 {
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$53(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$53(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The emission is cast to HubManager.Hub. A value of another type throws
        // ClassCastException before the fragment is reached, and null is passed on.
        this.fragment._lambda$resetPanels$53((HubManager.Hub) value);
    }
}
