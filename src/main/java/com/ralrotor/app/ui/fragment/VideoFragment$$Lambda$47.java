/*
 * Pairs a VideoFragment with a HubPanel chosen at creation and, for each emitted Result, calls
 * _lambda$adjustFramePanel$47 with that panel and the result.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.av.HubPanel;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$47 implements Action1 {
    private final VideoFragment fragment;
    /**
     * The panel is fixed per wrapper, so each panel needs its own lambdaFactory$ call, and results
     * from one subscription always go with the same panel.
     */
    private final HubPanel panel;

    private VideoFragment$$Lambda$47(VideoFragment videoFragment, HubPanel hubPanel) {
        this.fragment = videoFragment;
        this.panel = hubPanel;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment, HubPanel hubPanel) {
        return new VideoFragment$$Lambda$47(videoFragment, hubPanel);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The panel comes first and the Result second.
        this.fragment._lambda$adjustFramePanel$47(this.panel, (Result) value);
    }
}
