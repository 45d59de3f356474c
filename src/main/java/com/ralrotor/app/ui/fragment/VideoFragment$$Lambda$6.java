/*
 * Binds an Action1 to one VideoFragment and delivers each emitted Pair to its _lambda$onResume$4
 * method.
 */
package com.ralrotor.app.ui.fragment;

import android.support.v4.util.Pair;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$6 implements Action1 {
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$6(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$6(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The Pair is cast raw, so the types of its first and second members are not checked here;
        // only a value that is not a Pair fails, with ClassCastException.
        this.fragment._lambda$onResume$4((Pair) value);
    }
}
