/*
 * Binds a HubManager and two strings to _lambda$connectToHubWiFi$17 as an RxJava Func1. Each
 * HubWifiManager.WiFiConnection becomes the third argument.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import rx.functions.Func1;

final class HubManager$$Lambda$17 implements Func1 {
    private final HubManager arg$1;
    private final String arg$2;
    private final String arg$3;

    /**
     * The strings keep the order given and reach the target in that order, ahead of the
     * connection, so swapping them here swaps them there.
     */
    private HubManager$$Lambda$17(HubManager hubManager, String first, String second) {
        this.arg$1 = hubManager;
        this.arg$2 = first;
        this.arg$3 = second;
    }

    public static Func1 lambdaFactory$(HubManager hubManager, String first, String second) {
        return new HubManager$$Lambda$17(hubManager, first, second);
    }

    @Override
    public Object call(Object value) {
        return this.arg$1._lambda$connectToHubWiFi$17(this.arg$2, this.arg$3, (HubWifiManager.WiFiConnection) value);
    }
}
