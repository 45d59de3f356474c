/*
 * Captures a GuidelineMetrics value, with no Hub, as an RxJava Func1. Each call passes the metrics
 * and the incoming Infod.Client to the static HubManager.Hub._lambda$null$36 and returns that
 * result.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.thrift.generated.infod.GuidelineMetrics;
import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$58 implements Func1 {
    private final GuidelineMetrics arg$1;

    private HubManager$Hub$$Lambda$58(GuidelineMetrics guidelineMetrics) {
        this.arg$1 = guidelineMetrics;
    }

    /**
     * A new instance is built per call, so each metrics object gets its own function.
     */
    public static Func1 lambdaFactory$(GuidelineMetrics guidelineMetrics) {
        return new HubManager$Hub$$Lambda$58(guidelineMetrics);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        return HubManager.Hub._lambda$null$36(this.arg$1, (Infod.Client) input);
    }
}
