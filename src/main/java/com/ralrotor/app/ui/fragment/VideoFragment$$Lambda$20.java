/*
 * Casts each emitted item to HubEvent and passes it to the bound fragment's
 * _lambda$subscribeToAlerts$16.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubEvent;

import rx.functions.Action1;

final class VideoFragment$$Lambda$20 implements Action1 {
    /**
     * The fragment is captured once, so one instance always calls back into the same fragment.
     */
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$20(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$20(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$subscribeToAlerts$16((HubEvent) obj);
    }
}
