/*
 * Stateless Action1 that passes each Throwable to the static
 * VideoFragment._lambda$handleNewVideoConfiguration$45.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$45 implements Action1 {
    /**
     * One instance serves every caller of lambdaFactory$, because nothing is captured that could
     * differ between uses.
     */
    private static final VideoFragment$$Lambda$45 instance = new VideoFragment$$Lambda$45();

    private VideoFragment$$Lambda$45() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        VideoFragment._lambda$handleNewVideoConfiguration$45((Throwable) value);
    }
}
