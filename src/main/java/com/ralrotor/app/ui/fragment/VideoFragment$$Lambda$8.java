/*
 * Supplies one shared, stateless Func0 whose call returns the result of
 * VideoFragment._lambda$subscribeToSpeedEvents$5; every factory call returns the same instance.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func0;

final /* synthetic */ class VideoFragment$$Lambda$8 implements Func0 {
    private static final VideoFragment$$Lambda$8 instance = new VideoFragment$$Lambda$8();

    private VideoFragment$$Lambda$8() {
    }

    public static Func0 lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public Object call() {
        return VideoFragment._lambda$subscribeToSpeedEvents$5();
    }
}
