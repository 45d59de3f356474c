/*
 * Combines two emitted values into one android.support.v4.util.Pair of hub and panel; it holds no
 * state, so one shared instance is reused.
 */
package com.ralrotor.app.ui.fragment;

import android.support.v4.util.Pair;

import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.functions.Func2;

final class VideoFragment$$Lambda$3 implements Func2 {
    private static final VideoFragment$$Lambda$3 instance = new VideoFragment$$Lambda$3();

    private VideoFragment$$Lambda$3() {
    }

    public static Func2 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj, Object obj2) {
        // The casts fix the order: obj must be the Hub and obj2 the HubPanel, or a
        // ClassCastException is thrown.
        return new Pair<>((HubManager.Hub) obj, (HubPanel) obj2);
    }
}
