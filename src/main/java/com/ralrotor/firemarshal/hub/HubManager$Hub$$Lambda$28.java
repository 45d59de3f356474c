package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager.WiFiConnection;
import com.ralrotor.firemarshal.hub.HubManager.Hub;
import com.ralrotor.firemarshal.thrift.generated.infod.GuidelineMetrics;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Func1;

/**
 * Binds one GuidelineMetrics at creation, so every connection this function sees pushes that same
 * metrics object.
 */
final class HubManager$Hub$$Lambda$28 implements Func1 {
    private final Hub arg$1;
    private final GuidelineMetrics arg$2;

    private HubManager$Hub$$Lambda$28(Hub hub, GuidelineMetrics guidelineMetrics) {
        this.arg$1 = hub;
        this.arg$2 = guidelineMetrics;
    }

    public static Func1 lambdaFactory$(Hub hub, GuidelineMetrics guidelineMetrics) {
        return new HubManager$Hub$$Lambda$28(hub, guidelineMetrics);
    }

    @Override
    @Hidden
    public Object call(Object value) {
        // The metrics go first and the cast connection second, matching the target method's
        // parameter order.
        return this.arg$1._lambda$pushGuidelinesInfo$37(this.arg$2, (WiFiConnection) value);
    }
}
