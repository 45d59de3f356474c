/*
 * Binds an Action1 to one VideoFragment and calls its _lambda$startVideoTimer$46 with every
 * emitted Long.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$46 implements Action1 {
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$46(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$46(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The value is cast to the boxed Long and passed on boxed. A null emission reaches the
        // target as null, and a value that is not a Long throws ClassCastException.
        this.fragment._lambda$startVideoTimer$46((Long) value);
    }
}
