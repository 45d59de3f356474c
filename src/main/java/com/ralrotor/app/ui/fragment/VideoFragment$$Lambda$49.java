/*
 * Binds a VideoFragment, a HubPanel and a VideoFragment.PanelAnimation, all fixed at creation,
 * into an Action1. Each emitted Result is handed to _lambda$animateFramePanel$49 after the panel
 * and the animation.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.av.HubPanel;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$49 implements Action1 {
    private final VideoFragment fragment;
    private final HubPanel panel;
    /**
     * The animation is captured alongside the panel so the target sees the same panel and
     * animation pairing for every Result. To animate another panel or use another animation,
     * create another wrapper with lambdaFactory$.
     */
    private final VideoFragment.PanelAnimation animation;

    private VideoFragment$$Lambda$49(VideoFragment videoFragment, HubPanel hubPanel, VideoFragment.PanelAnimation panelAnimation) {
        this.fragment = videoFragment;
        this.panel = hubPanel;
        this.animation = panelAnimation;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment, HubPanel hubPanel, VideoFragment.PanelAnimation panelAnimation) {
        return new VideoFragment$$Lambda$49(videoFragment, hubPanel, panelAnimation);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The arguments go in the order panel, animation, then the cast Result.
        this.fragment._lambda$animateFramePanel$49(this.panel, this.animation, (Result) value);
    }
}
