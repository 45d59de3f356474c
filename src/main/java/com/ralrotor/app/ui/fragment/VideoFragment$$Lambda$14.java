/*
 * Casts each emitted item to Integer and hands it to the static
 * VideoFragment._lambda$createMonzadSpeedObservable$10, returning nothing; one stateless instance
 * is shared.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action1;

final class VideoFragment$$Lambda$14 implements Action1 {
    private static final VideoFragment$$Lambda$14 instance = new VideoFragment$$Lambda$14();

    private VideoFragment$$Lambda$14() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        VideoFragment._lambda$createMonzadSpeedObservable$10((Integer) obj);
    }
}
