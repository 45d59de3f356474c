package com.ralrotor.firemarshal;

import android.support.annotation.Nullable;

import rx.Subscription;

public class RxUtil {
    /**
     * Unsubscribes when still subscribed and returns null, so callers write
     * {@code sub = RxUtil.safeUnSubscribe(sub)}.
     */
    @Nullable
    public static Subscription safeUnSubscribe(@Nullable Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        return null;
    }
}
