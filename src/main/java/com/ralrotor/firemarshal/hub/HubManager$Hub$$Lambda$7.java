/*
 * Bundles a HubManager.Hub with a HubFrame, a SurfaceDecoder, an OnVideoStallListener, a
 * VideoStream and a WeakReference into an RxJava Func1. When a HubWifiManager.WiFiConnection
 * arrives, all of them go to the Hub's _lambda$startStream$8, whose result is returned. Compared
 * with the $6 wrapper, this one carries a decoder and stall listener instead of a sink callback.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.VideoStallMonitor;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;
import java.lang.ref.WeakReference;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$7 implements Func1 {
    private final HubManager.Hub arg$1;
    private final HubFrame arg$2;
    private final SurfaceDecoder arg$3;
    private final VideoStallMonitor.OnVideoStallListener arg$4;
    private final VideoStream arg$5;
    /**
     * The WeakReference is only stored and passed on, never read here, so its referent can be
     * collected before call runs, while the other captured objects stay strongly reachable through
     * this wrapper.
     */
    private final WeakReference arg$6;

    private HubManager$Hub$$Lambda$7(HubManager.Hub hub, HubFrame hubFrame, SurfaceDecoder surfaceDecoder, VideoStallMonitor.OnVideoStallListener onVideoStallListener, VideoStream videoStream, WeakReference weakReference) {
        this.arg$1 = hub;
        this.arg$2 = hubFrame;
        this.arg$3 = surfaceDecoder;
        this.arg$4 = onVideoStallListener;
        this.arg$5 = videoStream;
        this.arg$6 = weakReference;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, HubFrame hubFrame, SurfaceDecoder surfaceDecoder, VideoStallMonitor.OnVideoStallListener onVideoStallListener, VideoStream videoStream, WeakReference weakReference) {
        return new HubManager$Hub$$Lambda$7(hub, hubFrame, surfaceDecoder, onVideoStallListener, videoStream, weakReference);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        // Arguments follow construction order: frame, decoder, listener, stream, weak reference,
        // then the connection.
        return this.arg$1._lambda$startStream$8(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, (HubWifiManager.WiFiConnection) input);
    }
}
