/*
 * Stateless Func1 that passes each List to the static VideoFragment._lambda$null$22 and returns
 * that method's result unchanged.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.List;

import rx.functions.Func1;

final class VideoFragment$$Lambda$61 implements Func1 {
    /**
     * A shared instance is returned by every lambdaFactory$ call, since nothing is captured.
     */
    private static final VideoFragment$$Lambda$61 instance = new VideoFragment$$Lambda$61();

    private VideoFragment$$Lambda$61() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object value) {
        return VideoFragment._lambda$null$22((List) value);
    }
}
