/*
 * Maps each emitted item, cast to HubManager.Hub, by calling the bound fragment's
 * _lambda$startPlayback$25 with the captured SurfaceDecoder and that hub, and returns whatever
 * that call yields.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.functions.Func1;

final class VideoFragment$$Lambda$26 implements Func1 {
    private final VideoFragment arg$1;
    /**
     * The decoder is fixed at construction, so every hub mapped by this instance is paired with
     * the same decoder.
     */
    private final SurfaceDecoder arg$2;

    private VideoFragment$$Lambda$26(VideoFragment videoFragment, SurfaceDecoder surfaceDecoder) {
        this.arg$1 = videoFragment;
        this.arg$2 = surfaceDecoder;
    }

    public static Func1 lambdaFactory$(VideoFragment videoFragment, SurfaceDecoder surfaceDecoder) {
        return new VideoFragment$$Lambda$26(videoFragment, surfaceDecoder);
    }

    @Override
    public Object call(Object obj) {
        return this.arg$1._lambda$startPlayback$25(this.arg$2, (HubManager.Hub) obj);
    }
}
