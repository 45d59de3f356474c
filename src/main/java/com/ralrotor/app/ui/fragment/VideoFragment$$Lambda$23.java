/*
 * Casts each emitted item to Boolean and passes it to the bound fragment's
 * _lambda$maybeShowColdLoading$19; a fresh instance is built for each fragment.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action1;

final class VideoFragment$$Lambda$23 implements Action1 {
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$23(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$23(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$maybeShowColdLoading$19((Boolean) obj);
    }
}
