/*
 * 199: Pairs a Hub with one GuidelineMetrics value fixed at creation. Each WiFiConnection that
 * arrives is turned into the result of that Hub's _lambda$pushGuidelinesInfo$37.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager.WiFiConnection;
import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.io.File;
import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Func1;

/**
 * 493: A Func1 that maps each incoming WiFiConnection to whatever _lambda$connectHubWiFi$51
 * returns on the Hub captured at creation. Each factory call builds a new adapter bound to the
 * given Hub.
 */
final class HubManager$Hub$$Lambda$22 implements Func1 {
    /**
     * 520: An Action1 that hands each WiFiConnection it receives to the captured Hub's
     * _lambda$connectHubWiFi$52. It returns nothing, so it acts only through side effects on that
     * Hub.
     */
    private final Hub arg$1;
    /**
     * 572: Pairs a Hub with a HubEventCenter fixed at creation.
     */
    private final File arg$2;
    /**
     * 600: Captures only a HubLogManager, with no Hub. Each incoming WiFiConnection goes, together
     * with that manager, to the static Hub._lambda$rollLogs$54, and the call's return value
     * becomes the mapped result.
     */
    private final int arg$3;
    /**
     * 627: Maps each incoming List, together with the captured HubLogManager, through the static
     * Hub._lambda$rollLogs$55. The List is cast as a raw type, so its element types are not
     * checked here.
     */
    private final String arg$4;
    /**
     * 654: Passes each Boolean it receives to the static Hub._lambda$registerForHubEvents$56. It
     * holds no state, so one shared instance serves every caller.
     */
    private final boolean arg$5;

    /**
     * 704: An Action0 that runs the static Hub._lambda$registerForHubEvents$58 with no arguments.
     * It holds no state, so one shared instance is reused for every request.
     */
    private HubManager$Hub$$Lambda$22(Hub hub, File file, int number, String text, boolean flag) {
        // 729: The incoming value is cast to a Hub, not a WiFiConnection. It is passed to
        // _lambda$setHubTime$60 on the captured arg$1, so the Hub that receives the call and the
        // Hub passed as its argument can be different objects.
        this.arg$1 = hub;
        // 755: Passes each Boolean it receives to the static Hub._lambda$setHubTime$61. It holds
        // no state, so lambdaFactory$ returns one shared instance to every caller.
        this.arg$2 = file;
        // 780: Passes each Throwable it receives to the static Hub._lambda$setHubTime$62. It holds
        // no state, so lambdaFactory$ returns one shared instance to every caller.
        this.arg$3 = number;
        this.arg$4 = text;
        this.arg$5 = flag;
    }

    public static Func1 lambdaFactory$(Hub hub, File file, int number, String text, boolean flag) {
        return new HubManager$Hub$$Lambda$22(hub, file, number, text, flag);
    }

    @Override
    @Hidden
    public Object call(Object value) {
        return this.arg$1._lambda$sendOtaToHubAndUpdate$27(this.arg$2, this.arg$3, this.arg$4, this.arg$5, (WiFiConnection) value);
    }
}
