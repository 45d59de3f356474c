/*
 * Maps each item, cast to HubEvent, through the static
 * VideoFragment._lambda$createMonzadSpeedObservable$9 and returns its result; every lambdaFactory$
 * call returns the single static instance.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubEvent;

import rx.functions.Func1;

final class VideoFragment$$Lambda$13 implements Func1 {
    private static final VideoFragment$$Lambda$13 instance = new VideoFragment$$Lambda$13();

    private VideoFragment$$Lambda$13() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        return VideoFragment._lambda$createMonzadSpeedObservable$9((HubEvent) obj);
    }
}
