/*
 * Stateless Action1 that hands each emitted Boolean to the static
 * VideoFragment._lambda$wakeRsm$56.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$57 implements Action1 {
    private static final VideoFragment$$Lambda$57 instance = new VideoFragment$$Lambda$57();

    private VideoFragment$$Lambda$57() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The value is cast to the boxed Boolean, so a null emission reaches the target as null
        // rather than being unboxed here.
        VideoFragment._lambda$wakeRsm$56((Boolean) value);
    }
}
