/*
 * Func1 bound to one HubManager.Hub that maps each emitted WiFiConnection through that hub's
 * _lambda$configureStreamWithoutDecoder$15. It passes a HubFrame and a VideoStream captured when
 * the adapter was built, and carries no SurfaceDecoder or stall listener.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$12 implements Func1 {
    private final HubManager.Hub arg$1;
    private final HubFrame arg$2;
    private final VideoStream arg$3;

    private HubManager$Hub$$Lambda$12(HubManager.Hub hub, HubFrame hubFrame, VideoStream videoStream) {
        this.arg$1 = hub;
        this.arg$2 = hubFrame;
        this.arg$3 = videoStream;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, HubFrame hubFrame, VideoStream videoStream) {
        return new HubManager$Hub$$Lambda$12(hub, hubFrame, videoStream);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Here the frame comes before the stream, the opposite of the order used for
        // _lambda$configureStreamWithDecoder$13. Each adapter's order must match its own target
        // method.
        return this.arg$1._lambda$configureStreamWithoutDecoder$15(this.arg$2, this.arg$3, (HubWifiManager.WiFiConnection) obj);
    }
}
