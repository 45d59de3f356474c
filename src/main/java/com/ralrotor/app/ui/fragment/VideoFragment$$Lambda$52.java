/*
 * Stateless Action1 that forwards each Throwable to the static
 * VideoFragment._lambda$changeVideoPanel$52.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$52 implements Action1 {
    /**
     * One instance is made when the class loads, and lambdaFactory$ returns it to every caller.
     */
    private static final VideoFragment$$Lambda$52 instance = new VideoFragment$$Lambda$52();

    private VideoFragment$$Lambda$52() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        VideoFragment._lambda$changeVideoPanel$52((Throwable) value);
    }
}
