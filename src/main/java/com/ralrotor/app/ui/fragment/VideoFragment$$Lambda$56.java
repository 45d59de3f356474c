/*
 * Forwards each Throwable, along with a VideoChrome captured at creation, to
 * _lambda$onNightModeToggled$55 on the bound VideoFragment.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.app.ui.VideoChrome;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$56 implements Action1 {
    private final VideoFragment fragment;
    /**
     * The same chrome goes with every error this wrapper receives; a wrapper built for one
     * VideoChrome never passes another.
     */
    private final VideoChrome chrome;

    private VideoFragment$$Lambda$56(VideoFragment videoFragment, VideoChrome videoChrome) {
        this.fragment = videoFragment;
        this.chrome = videoChrome;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment, VideoChrome videoChrome) {
        return new VideoFragment$$Lambda$56(videoFragment, videoChrome);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The chrome comes before the cast Throwable in the call.
        this.fragment._lambda$onNightModeToggled$55(this.chrome, (Throwable) value);
    }
}
