/*
 * Handles errors by casting each item to Throwable and passing it to the bound fragment's
 * _lambda$startPlayback$28; a new instance is built for each fragment.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action1;

final class VideoFragment$$Lambda$28 implements Action1 {
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$28(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$28(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$startPlayback$28((Throwable) obj);
    }
}
