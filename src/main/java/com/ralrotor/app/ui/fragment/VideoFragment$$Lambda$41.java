/*
 * Forwards each Throwable received by this Action1 to the instance method
 * _lambda$requestNotificationOnFirstUsableFrame$41 of the VideoFragment captured at creation.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$41 implements Action1 {
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$41(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$41(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The raw Object is cast to Throwable; any other type throws ClassCastException here,
        // while null is handed on unchanged.
        this.fragment._lambda$requestNotificationOnFirstUsableFrame$41((Throwable) value);
    }
}
