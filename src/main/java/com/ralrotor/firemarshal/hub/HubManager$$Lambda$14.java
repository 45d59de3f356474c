/*
 * Shared RxJava Action1 that hands each Throwable to the static
 * HubManager._lambda$blinkRsmLight$15. It captures no state, so a single instance is reused.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$14 implements Action1 {
    private static final HubManager$$Lambda$14 instance = new HubManager$$Lambda$14();

    private HubManager$$Lambda$14() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object value) {
        HubManager._lambda$blinkRsmLight$15((Throwable) value);
    }
}
