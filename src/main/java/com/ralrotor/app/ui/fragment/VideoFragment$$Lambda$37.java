/*
 * Handles errors by passing each item, cast to Throwable, to the bound fragment's
 * _lambda$configureVideoStream$37 together with the captured hub and SurfaceDecoder.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.functions.Action1;

final class VideoFragment$$Lambda$37 implements Action1 {
    private final VideoFragment arg$1;
    /**
     * The hub and decoder are captured at construction, so the handler reports errors for the same
     * pair that was passed to lambdaFactory$.
     */
    private final HubManager.Hub arg$2;
    private final SurfaceDecoder arg$3;

    private VideoFragment$$Lambda$37(VideoFragment videoFragment, HubManager.Hub hub, SurfaceDecoder surfaceDecoder) {
        this.arg$1 = videoFragment;
        this.arg$2 = hub;
        this.arg$3 = surfaceDecoder;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment, HubManager.Hub hub, SurfaceDecoder surfaceDecoder) {
        return new VideoFragment$$Lambda$37(videoFragment, hub, surfaceDecoder);
    }

    @Override
    public void call(Object obj) {
        // The arguments go in this order: captured hub, captured decoder, then the Throwable.
        this.arg$1._lambda$configureVideoStream$37(this.arg$2, this.arg$3, (Throwable) obj);
    }
}
