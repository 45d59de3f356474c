/*
 * Binds an Action1 to one VideoFragment and delivers each emitted List to its
 * _lambda$handleNewVideoConfiguration$44 method.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.List;

import rx.functions.Action1;

final class VideoFragment$$Lambda$44 implements Action1 {
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$44(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$44(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The List is cast raw, with no element type, so element types are not checked here; a
        // value that is not a List throws ClassCastException.
        this.fragment._lambda$handleNewVideoConfiguration$44((List) value);
    }
}
