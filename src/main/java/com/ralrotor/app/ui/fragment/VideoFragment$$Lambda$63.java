/*
 * Stateless Action1 that forwards each Throwable to the static VideoFragment._lambda$null$24.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$63 implements Action1 {
    /**
     * Created once when the class loads; lambdaFactory$ hands the same object to every caller.
     */
    private static final VideoFragment$$Lambda$63 instance = new VideoFragment$$Lambda$63();

    private VideoFragment$$Lambda$63() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        VideoFragment._lambda$null$24((Throwable) value);
    }
}
