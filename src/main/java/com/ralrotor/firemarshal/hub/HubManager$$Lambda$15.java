/*
 * Shared RxJava Func1 that maps each HubWifiManager.WiFiConnection through the static
 * HubManager._lambda$connectToHubWiFi$16. It captures nothing, so lambdaFactory$ always returns
 * one instance.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import rx.functions.Func1;

final class HubManager$$Lambda$15 implements Func1 {
    private static final HubManager$$Lambda$15 instance = new HubManager$$Lambda$15();

    private HubManager$$Lambda$15() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object value) {
        return HubManager._lambda$connectToHubWiFi$16((HubWifiManager.WiFiConnection) value);
    }
}
