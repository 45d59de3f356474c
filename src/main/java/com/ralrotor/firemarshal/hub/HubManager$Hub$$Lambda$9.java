/*
 * Bundles a HubManager.Hub with a VideoStream, a HubFrame, a SurfaceDecoder, an
 * OnVideoStallListener and an untyped Object into an RxJava Func1 over Boolean. Each Boolean
 * emission is passed with these values to the Hub's _lambda$configureStream$12, and that result is
 * returned.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.VideoStallMonitor;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$9 implements Func1 {
    private final HubManager.Hub arg$1;
    private final VideoStream arg$2;
    private final HubFrame arg$3;
    private final SurfaceDecoder arg$4;
    private final VideoStallMonitor.OnVideoStallListener arg$5;
    /**
     * The last captured value is stored as plain Object and passed on without a cast, so any type
     * check on it happens in the target method.
     */
    private final Object arg$6;

    /**
     * Unlike the $7 wrapper, the stream comes before the frame here, so the two parameter lists
     * are not interchangeable.
     */
    private HubManager$Hub$$Lambda$9(HubManager.Hub hub, VideoStream videoStream, HubFrame hubFrame, SurfaceDecoder surfaceDecoder, VideoStallMonitor.OnVideoStallListener onVideoStallListener, Object object) {
        this.arg$1 = hub;
        this.arg$2 = videoStream;
        this.arg$3 = hubFrame;
        this.arg$4 = surfaceDecoder;
        this.arg$5 = onVideoStallListener;
        this.arg$6 = object;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, VideoStream videoStream, HubFrame hubFrame, SurfaceDecoder surfaceDecoder, VideoStallMonitor.OnVideoStallListener onVideoStallListener, Object object) {
        return new HubManager$Hub$$Lambda$9(hub, videoStream, hubFrame, surfaceDecoder, onVideoStallListener, object);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        // The Boolean cast is the only check on the input; a non-Boolean emission throws
        // ClassCastException before the Hub is called.
        return this.arg$1._lambda$configureStream$12(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, (Boolean) input);
    }
}
