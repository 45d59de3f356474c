/*
 * Maps each emitted item, cast to HubManager.Hub, to whatever VideoFragment._lambda$onResume$1
 * returns for it.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubManager;

import rx.functions.Func1;

final class VideoFragment$$Lambda$1 implements Func1 {
    /**
     * The function holds no state, so this one shared instance serves every caller of
     * lambdaFactory$.
     */
    private static final VideoFragment$$Lambda$1 instance = new VideoFragment$$Lambda$1();

    private VideoFragment$$Lambda$1() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        return VideoFragment._lambda$onResume$1((HubManager.Hub) obj);
    }
}
