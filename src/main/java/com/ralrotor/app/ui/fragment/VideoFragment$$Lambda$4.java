/*
 * Binds an Action1 to one VideoFragment so that each emitted Pair reaches that fragment's instance
 * method _lambda$onResume$3.
 */
package com.ralrotor.app.ui.fragment;

import android.support.v4.util.Pair;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$4 implements Action1 {
    /**
     * The fragment is captured at creation, and every call goes to this same instance, which stays
     * referenced for as long as the action is.
     */
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$4(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    /**
     * A new wrapper is made on each call because each one holds its own fragment.
     */
    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$4(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        this.fragment._lambda$onResume$3((Pair) value);
    }
}
