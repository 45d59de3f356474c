/*
 * Stateless Action1 that forwards each emitted String to the static VideoFragment._lambda$null$23.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$62 implements Action1 {
    private static final VideoFragment$$Lambda$62 instance = new VideoFragment$$Lambda$62();

    private VideoFragment$$Lambda$62() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // A value that is not a String throws ClassCastException here; null is passed through to
        // the target.
        VideoFragment._lambda$null$23((String) value);
    }
}
