/*
 * Func1 bound to one HubManager.Hub that carries five values fixed at creation: a VideoStream, a
 * HubFrame, a SurfaceDecoder, a VideoStallMonitor.OnVideoStallListener and a plain Object. It maps
 * each emitted WiFiConnection to the result of that hub's _lambda$configureStreamWithDecoder$13.
 * The factory builds a new adapter on every call, so each set of captured values stays with one
 * adapter.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.VideoStallMonitor;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$10 implements Func1 {
    private final HubManager.Hub arg$1;
    private final VideoStream arg$2;
    private final HubFrame arg$3;
    private final SurfaceDecoder arg$4;
    private final VideoStallMonitor.OnVideoStallListener arg$5;
    /**
     * Typed only as Object, so any value, null included, can be captured here and is passed
     * through unchanged.
     */
    private final Object arg$6;

    private HubManager$Hub$$Lambda$10(HubManager.Hub hub, VideoStream videoStream, HubFrame hubFrame, SurfaceDecoder surfaceDecoder, VideoStallMonitor.OnVideoStallListener onVideoStallListener, Object obj) {
        this.arg$1 = hub;
        this.arg$2 = videoStream;
        this.arg$3 = hubFrame;
        this.arg$4 = surfaceDecoder;
        this.arg$5 = onVideoStallListener;
        this.arg$6 = obj;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, VideoStream videoStream, HubFrame hubFrame, SurfaceDecoder surfaceDecoder, VideoStallMonitor.OnVideoStallListener onVideoStallListener, Object obj) {
        return new HubManager$Hub$$Lambda$10(hub, videoStream, hubFrame, surfaceDecoder, onVideoStallListener, obj);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Arguments follow the factory's order, with the emitted connection last. Any change to
        // the target method's parameter list must be matched here.
        return this.arg$1._lambda$configureStreamWithDecoder$13(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, (HubWifiManager.WiFiConnection) obj);
    }
}
