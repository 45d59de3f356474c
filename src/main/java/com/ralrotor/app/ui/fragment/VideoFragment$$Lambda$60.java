/*
 * Action0 that takes no argument and, each time it runs, calls _lambda$null$26 on the
 * VideoFragment captured at creation.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action0;

final class VideoFragment$$Lambda$60 implements Action0 {
    /**
     * The fragment is kept so that every run targets this same fragment instance.
     */
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$60(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    public static Action0 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$60(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void call() {
        this.fragment._lambda$null$26();
    }
}
