/*
 * Maps each item, cast to HubEvent, through the static VideoFragment._lambda$subscribeToAlerts$15
 * and returns the result; lambdaFactory$ always returns the same shared instance.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubEvent;

import rx.functions.Func1;

final class VideoFragment$$Lambda$19 implements Func1 {
    private static final VideoFragment$$Lambda$19 instance = new VideoFragment$$Lambda$19();

    private VideoFragment$$Lambda$19() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        return VideoFragment._lambda$subscribeToAlerts$15((HubEvent) obj);
    }
}
