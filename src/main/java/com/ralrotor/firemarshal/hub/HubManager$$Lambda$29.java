/*
 * Binds one bleHostName string to the static
 * HubManager._lambda$scanWiFiNetworkMatchingBleHostName$31 as an RxJava Func1, which maps each raw
 * List to that method's result.
 */
package com.ralrotor.firemarshal.hub;

import java.util.List;

import rx.functions.Func1;

final class HubManager$$Lambda$29 implements Func1 {
    private final String arg$1;

    private HubManager$$Lambda$29(String bleHostName) {
        this.arg$1 = bleHostName;
    }

    public static Func1 lambdaFactory$(String bleHostName) {
        return new HubManager$$Lambda$29(bleHostName);
    }

    @Override
    public Object call(Object value) {
        // The name goes first and the list second, and list elements are not type-checked here.
        return HubManager._lambda$scanWiFiNetworkMatchingBleHostName$31(this.arg$1, (List) value);
    }
}
