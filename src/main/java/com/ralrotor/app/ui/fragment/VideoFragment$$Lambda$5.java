/*
 * Stateless Func2 that joins a HubManager.Hub and a VideoFragment.PanelAnimation into an
 * android.support.v4.util.Pair, with the hub as first and the animation as second.
 */
package com.ralrotor.app.ui.fragment;

import android.support.v4.util.Pair;

import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func2;

final class VideoFragment$$Lambda$5 implements Func2 {
    private static final VideoFragment$$Lambda$5 instance = new VideoFragment$$Lambda$5();

    private VideoFragment$$Lambda$5() {
    }

    public static Func2 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object first, Object second) {
        // Each call allocates a new Pair. Arguments of the wrong types throw ClassCastException,
        // and nulls are stored as they come.
        return new Pair((HubManager.Hub) first, (VideoFragment.PanelAnimation) second);
    }
}
