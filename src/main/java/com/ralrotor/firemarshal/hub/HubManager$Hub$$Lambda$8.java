/*
 * Binds a HubManager.Hub, a HubFrame and a VideoStream into an RxJava Func1. Each
 * HubClientManager.VideoConnectionInfo is passed with the frame and stream to the Hub's
 * _lambda$issueStartStream$11, and its return value is returned.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$8 implements Func1 {
    private final HubManager.Hub arg$1;
    private final HubFrame arg$2;
    private final VideoStream arg$3;

    private HubManager$Hub$$Lambda$8(HubManager.Hub hub, HubFrame hubFrame, VideoStream videoStream) {
        this.arg$1 = hub;
        this.arg$2 = hubFrame;
        this.arg$3 = videoStream;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, HubFrame hubFrame, VideoStream videoStream) {
        return new HubManager$Hub$$Lambda$8(hub, hubFrame, videoStream);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        // The frame comes before the stream, and the connection info is last; the target's
        // parameter list must keep this order.
        return this.arg$1._lambda$issueStartStream$11(this.arg$2, this.arg$3, (HubClientManager.VideoConnectionInfo) input);
    }
}
