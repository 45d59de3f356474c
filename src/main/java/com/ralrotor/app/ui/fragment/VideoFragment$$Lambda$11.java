/*
 * Handles errors by casting each item to Throwable and passing it to the static
 * VideoFragment._lambda$subscribeToSpeedEvents$7; one shared instance is reused.
 */
package com.ralrotor.app.ui.fragment;

import rx.functions.Action1;

final class VideoFragment$$Lambda$11 implements Action1 {
    private static final VideoFragment$$Lambda$11 instance = new VideoFragment$$Lambda$11();

    private VideoFragment$$Lambda$11() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        VideoFragment._lambda$subscribeToSpeedEvents$7((Throwable) obj);
    }
}
