/*
 * Exposes testHubWifiConnection on one captured HubManager as an RxJava Func1. Each
 * HubWifiManager.WiFiConnection is mapped to whatever that method returns.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import rx.functions.Func1;

final class HubManager$$Lambda$16 implements Func1 {
    private final HubManager arg$1;

    private HubManager$$Lambda$16(HubManager hubManager) {
        this.arg$1 = hubManager;
    }

    public static Func1 lambdaFactory$(HubManager hubManager) {
        return new HubManager$$Lambda$16(hubManager);
    }

    @Override
    public Object call(Object value) {
        return this.arg$1.testHubWifiConnection((HubWifiManager.WiFiConnection) value);
    }
}
