/*
 * Forwards each Throwable to VideoFragment.access$lambda$39, a static method that takes the
 * captured fragment as its first argument instead of being called on the instance.
 */
package com.ralrotor.app.ui.fragment;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$43 implements Action1 {
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$43(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$43(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The fragment is passed explicitly because the target method is static.
        VideoFragment.access$lambda$39(this.fragment, (Throwable) value);
    }
}
