/*
 * Maps each emitted item, cast to Result, by calling the bound fragment's
 * _lambda$configureVideoStream$36 with the captured hub and SurfaceDecoder, and returns whatever
 * that call produces.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.functions.Func1;

final class VideoFragment$$Lambda$36 implements Func1 {
    private final VideoFragment arg$1;
    /**
     * The hub and decoder are captured when lambdaFactory$ is called and stay fixed for this
     * instance.
     */
    private final HubManager.Hub arg$2;
    private final SurfaceDecoder arg$3;

    private VideoFragment$$Lambda$36(VideoFragment videoFragment, HubManager.Hub hub, SurfaceDecoder surfaceDecoder) {
        this.arg$1 = videoFragment;
        this.arg$2 = hub;
        this.arg$3 = surfaceDecoder;
    }

    public static Func1 lambdaFactory$(VideoFragment videoFragment, HubManager.Hub hub, SurfaceDecoder surfaceDecoder) {
        return new VideoFragment$$Lambda$36(videoFragment, hub, surfaceDecoder);
    }

    @Override
    public Object call(Object obj) {
        // The arguments go in this order: captured hub, captured decoder, then the emitted Result.
        return this.arg$1._lambda$configureVideoStream$36(this.arg$2, this.arg$3, (Result) obj);
    }
}
