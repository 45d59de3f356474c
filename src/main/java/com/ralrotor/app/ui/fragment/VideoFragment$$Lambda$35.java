/*
 * Takes no argument; each invocation calls the bound fragment's _lambda$configureVideoStream$35,
 * and a new instance is built for each fragment.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action0;

final class VideoFragment$$Lambda$35 implements Action0 {
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$35(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action0 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$35(videoFragment);
    }

    @Override
    public void call() {
        this.arg$1._lambda$configureVideoStream$35();
    }
}
