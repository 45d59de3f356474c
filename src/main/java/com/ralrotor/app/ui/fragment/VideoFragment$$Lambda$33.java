/*
 * Passes each emitted item, cast to Result, to the bound fragment's _lambda$openVideoStream$33
 * together with the hub captured at construction.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.functions.Action1;

final class VideoFragment$$Lambda$33 implements Action1 {
    private final VideoFragment arg$1;
    /**
     * The hub is captured once, so every Result handled by this instance is paired with the same
     * hub and never with a later one.
     */
    private final HubManager.Hub arg$2;

    private VideoFragment$$Lambda$33(VideoFragment videoFragment, HubManager.Hub hub) {
        this.arg$1 = videoFragment;
        this.arg$2 = hub;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment, HubManager.Hub hub) {
        return new VideoFragment$$Lambda$33(videoFragment, hub);
    }

    @Override
    public void call(Object obj) {
        this.arg$1._lambda$openVideoStream$33(this.arg$2, (Result) obj);
    }
}
