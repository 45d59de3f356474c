/*
 * Forwards each emitted item to the bound fragment's handleSpeedUpdate; an item that is not an
 * Integer fails the cast with ClassCastException.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action1;

final class VideoFragment$$Lambda$10 implements Action1 {
    private final VideoFragment arg$1;

    /**
     * A new instance is built per factory call so that each one stays tied to its own fragment.
     */
    private VideoFragment$$Lambda$10(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$10(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1.handleSpeedUpdate((Integer) obj);
    }
}
