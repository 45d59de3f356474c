/*
 * Stateless Func3 that builds a VideoFragment.VideoStartupRequirements from a HubManager.Hub, a
 * HubManager.Hub.HubInfo and a Boolean, taken in that argument order.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func3;

final class VideoFragment$$Lambda$64 implements Func3 {
    private static final VideoFragment$$Lambda$64 instance = new VideoFragment$$Lambda$64();

    private VideoFragment$$Lambda$64() {
    }

    public static Func3 lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object first, Object second, Object third) {
        // A new object is built on each call. Passing the non-null inputs in a different order
        // would fail the casts with ClassCastException.
        return new VideoFragment.VideoStartupRequirements((HubManager.Hub) first, (HubManager.Hub.HubInfo) second, (Boolean) third);
    }
}
