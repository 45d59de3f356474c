/*
 * Maps each item, cast to HubEvent, through the static
 * VideoFragment._lambda$subscribeToSecondPhoneEvents$12 and returns its result; lambdaFactory$
 * always returns one shared instance.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubEvent;

import rx.functions.Func1;

final class VideoFragment$$Lambda$16 implements Func1 {
    private static final VideoFragment$$Lambda$16 instance = new VideoFragment$$Lambda$16();

    private VideoFragment$$Lambda$16() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        return VideoFragment._lambda$subscribeToSecondPhoneEvents$12((HubEvent) obj);
    }
}
