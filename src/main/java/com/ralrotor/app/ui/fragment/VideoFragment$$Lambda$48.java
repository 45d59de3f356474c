/*
 * Stateless Action1 that forwards each Throwable to the static
 * VideoFragment._lambda$adjustFramePanel$48.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$48 implements Action1 {
    /**
     * Created once at class load and returned by every lambdaFactory$ call, since no captured
     * state distinguishes one use from another.
     */
    private static final VideoFragment$$Lambda$48 instance = new VideoFragment$$Lambda$48();

    private VideoFragment$$Lambda$48() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        VideoFragment._lambda$adjustFramePanel$48((Throwable) value);
    }
}
