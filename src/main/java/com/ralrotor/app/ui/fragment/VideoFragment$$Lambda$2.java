/*
 * Casts each emitted item to android.support.v4.util.Pair and passes it to the bound fragment's
 * _lambda$onResume$2; each lambdaFactory$ call builds a fresh instance for its fragment.
 */
package com.ralrotor.app.ui.fragment;

import android.support.v4.util.Pair;

import rx.functions.Action1;

final class VideoFragment$$Lambda$2 implements Action1 {
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$2(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$2(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$onResume$2((Pair) obj);
    }
}
