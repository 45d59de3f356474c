/*
 * Holds an int, a PanelInfo, a HubPanel and a VideoStream, but no Hub, as an RxJava Func1. Each
 * emitted HubClientManager.VideoConnectionInfo is passed with them to the static
 * HubManager.Hub._lambda$null$23, and that result is returned.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$63 implements Func1 {
    private final int arg$1;
    private final PanelInfo arg$2;
    private final HubPanel arg$3;
    private final VideoStream arg$4;

    /**
     * Values are stored as given and never changed, so every connection info mapped by this object
     * sees the same panel and stream.
     */
    private HubManager$Hub$$Lambda$63(int number, PanelInfo panelInfo, HubPanel hubPanel, VideoStream videoStream) {
        this.arg$1 = number;
        this.arg$2 = panelInfo;
        this.arg$3 = hubPanel;
        this.arg$4 = videoStream;
    }

    public static Func1 lambdaFactory$(int number, PanelInfo panelInfo, HubPanel hubPanel, VideoStream videoStream) {
        return new HubManager$Hub$$Lambda$63(number, panelInfo, hubPanel, videoStream);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        // The order here is number, PanelInfo, HubPanel, VideoStream, then the connection info.
        return HubManager.Hub._lambda$null$23(this.arg$1, this.arg$2, this.arg$3, this.arg$4, (HubClientManager.VideoConnectionInfo) input);
    }
}
