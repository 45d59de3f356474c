/*
 * Func1 bound to one HubManager.Hub that maps each emitted WiFiConnection through that hub's
 * _lambda$animatePanel$22. It passes a byte, a PanelInfo, a VideoStream, a HubPanel and an int
 * captured when the adapter was built. The primitives are copied into final fields, so one adapter
 * sends the same values however often it runs.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$18 implements Func1 {
    private final HubManager.Hub arg$1;
    /**
     * A byte holds only -128 to 127. For example, an int of 200 narrowed to byte before reaching
     * the factory arrives here as -56.
     */
    private final byte arg$2;
    private final PanelInfo arg$3;
    private final VideoStream arg$4;
    private final HubPanel arg$5;
    private final int arg$6;

    private HubManager$Hub$$Lambda$18(HubManager.Hub hub, byte byteValue, PanelInfo panelInfo, VideoStream videoStream, HubPanel hubPanel, int intValue) {
        this.arg$1 = hub;
        this.arg$2 = byteValue;
        this.arg$3 = panelInfo;
        this.arg$4 = videoStream;
        this.arg$5 = hubPanel;
        this.arg$6 = intValue;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, byte byteValue, PanelInfo panelInfo, VideoStream videoStream, HubPanel hubPanel, int intValue) {
        return new HubManager$Hub$$Lambda$18(hub, byteValue, panelInfo, videoStream, hubPanel, intValue);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // The order is byte, panel info, stream, panel, int, then the emitted connection. It must
        // match the target signature exactly.
        return this.arg$1._lambda$animatePanel$22(this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, (HubWifiManager.WiFiConnection) obj);
    }
}
