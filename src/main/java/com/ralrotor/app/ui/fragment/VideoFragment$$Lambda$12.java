/*
 * Maps each item, cast to HubEvent, through the static
 * VideoFragment._lambda$createMonzadSpeedObservable$8 and returns its result; lambdaFactory$
 * always hands back the same shared instance.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubEvent;

import rx.functions.Func1;

final class VideoFragment$$Lambda$12 implements Func1 {
    private static final VideoFragment$$Lambda$12 instance = new VideoFragment$$Lambda$12();

    private VideoFragment$$Lambda$12() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        return VideoFragment._lambda$createMonzadSpeedObservable$8((HubEvent) obj);
    }
}
