/*
 * Stateless Action1 that forwards each Throwable to the static VideoFragment._lambda$wakeRsm$57.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$58 implements Action1 {
    /**
     * A single instance is shared by every lambdaFactory$ caller, since the class holds no
     * captured values.
     */
    private static final VideoFragment$$Lambda$58 instance = new VideoFragment$$Lambda$58();

    private VideoFragment$$Lambda$58() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        VideoFragment._lambda$wakeRsm$57((Throwable) value);
    }
}
