/*
 * Casts each emitted item to Boolean and passes it to the bound fragment's
 * _lambda$pullGuidelinesInfo$30; each lambdaFactory$ call builds a new instance.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action1;

final class VideoFragment$$Lambda$30 implements Action1 {
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$30(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$30(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$pullGuidelinesInfo$30((Boolean) obj);
    }
}
