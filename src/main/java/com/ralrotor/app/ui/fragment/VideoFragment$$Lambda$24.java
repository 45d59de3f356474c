/*
 * Handles errors by casting each item to Throwable and passing it to the bound fragment's
 * _lambda$maybeShowColdLoading$20, an instance method, so the fragment is captured.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action1;

final class VideoFragment$$Lambda$24 implements Action1 {
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$24(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$24(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$maybeShowColdLoading$20((Throwable) obj);
    }
}
