/*
 * Casts each emitted item to Map and passes it to the bound fragment's
 * _lambda$subscribeToSecondPhoneEvents$13.
 */
package com.ralrotor.app.ui.fragment;

import java.util.Map;

import rx.functions.Action1;

final class VideoFragment$$Lambda$17 implements Action1 {
    /**
     * This fragment is captured at construction, so each lambdaFactory$ call builds a new instance
     * tied to the fragment it was given.
     */
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$17(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$17(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$subscribeToSecondPhoneEvents$13((Map) obj);
    }
}
