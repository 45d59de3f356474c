/*
 * Forwards each Throwable passed to call to the static
 * VideoFragment._lambda$configureVideoStream$39.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$39 implements Action1 {
    /**
     * The class holds no captured values, so one instance is created when the class loads and
     * lambdaFactory$ reuses it for every caller.
     */
    private static final VideoFragment$$Lambda$39 instance = new VideoFragment$$Lambda$39();

    private VideoFragment$$Lambda$39() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // A value that is not a Throwable fails the cast with ClassCastException before the target
        // runs; null passes through unchanged.
        VideoFragment._lambda$configureVideoStream$39((Throwable) value);
    }
}
