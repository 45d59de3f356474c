/*
 * Casts each emitted item to VideoFragment.VideoStartupRequirements and passes it to the bound
 * fragment's _lambda$startPlayback$27; a new instance is built per fragment.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action1;

final class VideoFragment$$Lambda$27 implements Action1 {
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$27(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$27(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$startPlayback$27((VideoFragment.VideoStartupRequirements) obj);
    }
}
