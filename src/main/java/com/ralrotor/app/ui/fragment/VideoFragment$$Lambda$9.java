/*
 * Supplies one shared Func1 that casts its argument to Integer and returns
 * VideoFragment._lambda$subscribeToSpeedEvents$6 applied to it; a non-Integer argument throws
 * ClassCastException.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final /* synthetic */ class VideoFragment$$Lambda$9 implements Func1 {
    private static final VideoFragment$$Lambda$9 instance = new VideoFragment$$Lambda$9();

    private VideoFragment$$Lambda$9() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public Object call(Object obj) {
        return VideoFragment._lambda$subscribeToSpeedEvents$6((Integer) obj);
    }
}
