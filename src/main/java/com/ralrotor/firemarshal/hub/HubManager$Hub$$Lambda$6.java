/*
 * Bundles a HubManager.Hub with a VideoSinkServer.Callback, a HubFrame and a VideoStream into an
 * RxJava Func1. When a HubWifiManager.WiFiConnection arrives, all of them go to the Hub's
 * _lambda$startStreamHeadless$7, and that method's result is returned.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.VideoSinkServer;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$6 implements Func1 {
    private final HubManager.Hub arg$1;
    private final VideoSinkServer.Callback arg$2;
    private final HubFrame arg$3;
    private final VideoStream arg$4;

    /**
     * The four values are fixed at construction, so each connection emitted later is paired with
     * the same callback, frame and stream.
     */
    private HubManager$Hub$$Lambda$6(HubManager.Hub hub, VideoSinkServer.Callback callback, HubFrame hubFrame, VideoStream videoStream) {
        this.arg$1 = hub;
        this.arg$2 = callback;
        this.arg$3 = hubFrame;
        this.arg$4 = videoStream;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, VideoSinkServer.Callback callback, HubFrame hubFrame, VideoStream videoStream) {
        return new HubManager$Hub$$Lambda$6(hub, callback, hubFrame, videoStream);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        // The captured values go out in the order they were given, with the connection last; keep
        // this in step with the target's parameter list.
        return this.arg$1._lambda$startStreamHeadless$7(this.arg$2, this.arg$3, this.arg$4, (HubWifiManager.WiFiConnection) input);
    }
}
