/*
 * Func1 bound to one HubManager.Hub that maps each emitted WiFiConnection through that hub's
 * _lambda$configurePanel$24. It passes an int, a PanelInfo, a HubPanel and a VideoStream fixed at
 * creation.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$19 implements Func1 {
    private final HubManager.Hub arg$1;
    /**
     * Copied as a primitive when the factory runs, so later changes to its source do not reach
     * this adapter.
     */
    private final int arg$2;
    private final PanelInfo arg$3;
    private final HubPanel arg$4;
    private final VideoStream arg$5;

    private HubManager$Hub$$Lambda$19(HubManager.Hub hub, int intValue, PanelInfo panelInfo, HubPanel hubPanel, VideoStream videoStream) {
        this.arg$1 = hub;
        this.arg$2 = intValue;
        this.arg$3 = panelInfo;
        this.arg$4 = hubPanel;
        this.arg$5 = videoStream;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, int intValue, PanelInfo panelInfo, HubPanel hubPanel, VideoStream videoStream) {
        return new HubManager$Hub$$Lambda$19(hub, intValue, panelInfo, hubPanel, videoStream);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Here the panel comes before the stream, whereas the animatePanel adapter passes the
        // stream first. Keep each order matched to its own target method.
        return this.arg$1._lambda$configurePanel$24(this.arg$2, this.arg$3, this.arg$4, this.arg$5, (HubWifiManager.WiFiConnection) obj);
    }
}
