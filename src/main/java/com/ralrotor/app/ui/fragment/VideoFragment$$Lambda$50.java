/*
 * Stateless Action1 that passes each Throwable to the static
 * VideoFragment._lambda$animateFramePanel$50.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$50 implements Action1 {
    /**
     * A single shared instance is returned by lambdaFactory$; the class has no fields, so reusing
     * it across subscriptions carries no state between them.
     */
    private static final VideoFragment$$Lambda$50 instance = new VideoFragment$$Lambda$50();

    private VideoFragment$$Lambda$50() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        VideoFragment._lambda$animateFramePanel$50((Throwable) value);
    }
}
