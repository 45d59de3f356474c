/*
 * Takes no argument; each invocation calls the bound fragment's _lambda$openVideoStream$32, and
 * each lambdaFactory$ call builds a new instance for its fragment.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action0;

final class VideoFragment$$Lambda$32 implements Action0 {
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$32(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action0 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$32(videoFragment);
    }

    @Override
    public void call() {
        this.arg$1._lambda$openVideoStream$32();
    }
}
