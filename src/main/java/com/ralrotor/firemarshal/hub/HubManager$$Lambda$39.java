/*
 * Shared RxJava Action1 that hands each Throwable to the static
 * HubManager._lambda$notifyFoundPrimaryHub$41. It captures nothing, so a single instance is
 * reused.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$39 implements Action1 {
    private static final HubManager$$Lambda$39 instance = new HubManager$$Lambda$39();

    private HubManager$$Lambda$39() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object value) {
        HubManager._lambda$notifyFoundPrimaryHub$41((Throwable) value);
    }
}
