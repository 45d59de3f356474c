/*
 * Shared RxJava Func2 that combines a HubManager.Hub and a raw List through the static
 * HubManager._lambda$scanPrimaryHubWiFi$32.
 */
package com.ralrotor.firemarshal.hub;

import java.util.List;

import rx.functions.Func2;

final class HubManager$$Lambda$30 implements Func2 {
    private static final HubManager$$Lambda$30 instance = new HubManager$$Lambda$30();

    private HubManager$$Lambda$30() {
    }

    public static Func2 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object first, Object second) {
        // The first argument must be a Hub and the second a List; otherwise the cast throws
        // ClassCastException.
        return HubManager._lambda$scanPrimaryHubWiFi$32((HubManager.Hub) first, (List) second);
    }
}
