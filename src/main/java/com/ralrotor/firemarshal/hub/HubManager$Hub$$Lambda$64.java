/*
 * Holds a byte, a PanelInfo, a VideoStream, a HubPanel and an int, with no Hub, as an RxJava
 * Func1. Each HubClientManager.VideoConnectionInfo is passed with them to the static
 * HubManager.Hub._lambda$null$21.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$64 implements Func1 {
    private final byte arg$1;
    private final PanelInfo arg$2;
    private final VideoStream arg$3;
    private final HubPanel arg$4;
    private final int arg$5;

    /**
     * The parameter order differs from the $63 wrapper: VideoStream comes before HubPanel, and the
     * int comes last.
     */
    private HubManager$Hub$$Lambda$64(byte byteValue, PanelInfo panelInfo, VideoStream videoStream, HubPanel hubPanel, int number) {
        this.arg$1 = byteValue;
        this.arg$2 = panelInfo;
        this.arg$3 = videoStream;
        this.arg$4 = hubPanel;
        this.arg$5 = number;
    }

    public static Func1 lambdaFactory$(byte byteValue, PanelInfo panelInfo, VideoStream videoStream, HubPanel hubPanel, int number) {
        return new HubManager$Hub$$Lambda$64(byteValue, panelInfo, videoStream, hubPanel, number);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        // Arguments follow the field order, with the connection info appended last; reordering
        // fields without changing the target would misroute same-typed values.
        return HubManager.Hub._lambda$null$21(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, (HubClientManager.VideoConnectionInfo) input);
    }
}
