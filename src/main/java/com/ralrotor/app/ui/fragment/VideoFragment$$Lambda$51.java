/*
 * Binds a VideoFragment and a HubPanel fixed at creation; every emitted Result is passed with that
 * panel to _lambda$changeVideoPanel$51.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.av.HubPanel;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$51 implements Action1 {
    private final VideoFragment fragment;
    /**
     * Each wrapper serves one panel. lambdaFactory$ builds a fresh instance on every call rather
     * than caching one, since the fragment and panel can differ between uses.
     */
    private final HubPanel panel;

    private VideoFragment$$Lambda$51(VideoFragment videoFragment, HubPanel hubPanel) {
        this.fragment = videoFragment;
        this.panel = hubPanel;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment, HubPanel hubPanel) {
        return new VideoFragment$$Lambda$51(videoFragment, hubPanel);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The cast fails with ClassCastException for any value that is not a Result.
        this.fragment._lambda$changeVideoPanel$51(this.panel, (Result) value);
    }
}
