/*
 * Adapts an RxJava Action1 to the static VideoFragment._lambda$configureVideoStream$38 and hands
 * it each emitted value as a Result.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.Result;

import rx.functions.Action1;

final class VideoFragment$$Lambda$38 implements Action1 {
    /**
     * The class captures no state, so lambdaFactory$ always returns this one shared instance.
     */
    private static final VideoFragment$$Lambda$38 instance = new VideoFragment$$Lambda$38();

    private VideoFragment$$Lambda$38() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object value) {
        VideoFragment._lambda$configureVideoStream$38((Result) value);
    }
}
