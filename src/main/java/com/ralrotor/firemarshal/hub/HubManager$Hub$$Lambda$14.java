/*
 * Func1 bound to one HubManager.Hub that maps each emitted HubClientManager.VideoConnectionInfo to
 * the result of that hub's _lambda$issueConfigureStream$17, together with a HubFrame, an int and a
 * VideoStream captured at creation.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$14 implements Func1 {
    private final HubManager.Hub arg$1;
    private final HubFrame arg$2;
    /**
     * Stored as a primitive, so the value is copied when the factory runs and does not follow
     * later changes to the variable it came from.
     */
    private final int arg$3;
    private final VideoStream arg$4;

    private HubManager$Hub$$Lambda$14(HubManager.Hub hub, HubFrame hubFrame, int intValue, VideoStream videoStream) {
        this.arg$1 = hub;
        this.arg$2 = hubFrame;
        this.arg$3 = intValue;
        this.arg$4 = videoStream;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, HubFrame hubFrame, int intValue, VideoStream videoStream) {
        return new HubManager$Hub$$Lambda$14(hub, hubFrame, intValue, videoStream);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // The input is a VideoConnectionInfo rather than the WiFiConnection taken by the
        // configure-stream adapters, and any other type fails this cast.
        return this.arg$1._lambda$issueConfigureStream$17(this.arg$2, this.arg$3, this.arg$4, (HubClientManager.VideoConnectionInfo) obj);
    }
}
