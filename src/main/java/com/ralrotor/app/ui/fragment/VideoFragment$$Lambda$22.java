/*
 * Casts each emitted item to HubManager.Hub and hands it to the bound fragment's
 * _lambda$stopPlayback$18.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubManager;

import rx.functions.Action1;

final class VideoFragment$$Lambda$22 implements Action1 {
    /**
     * The fragment is stored at construction, so each lambdaFactory$ call returns a new instance
     * tied to the fragment it was passed.
     */
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$22(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$22(videoFragment);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$stopPlayback$18((HubManager.Hub) obj);
    }
}
