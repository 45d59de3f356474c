/*
 * Binds an Action1 to one VideoFragment and passes each emitted Long to its _lambda$null$43
 * method.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$59 implements Action1 {
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$59(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$59(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The boxed Long is passed as it is. Null stays null, and a value that is not a Long
        // throws ClassCastException before the fragment is called.
        this.fragment._lambda$null$43((Long) value);
    }
}
