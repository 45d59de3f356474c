/*
 * Implements Func1 as a mapping step. Each Result is passed, with the HubManager.Hub captured at
 * creation, to VideoFragment._lambda$configureVideoStream$42, and whatever that returns becomes
 * this function's output.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class VideoFragment$$Lambda$42 implements Func1 {
    private final VideoFragment fragment;
    private final HubManager.Hub hub;

    private VideoFragment$$Lambda$42(VideoFragment videoFragment, HubManager.Hub hub) {
        this.fragment = videoFragment;
        this.hub = hub;
    }

    public static Func1 lambdaFactory$(VideoFragment videoFragment, HubManager.Hub hub) {
        return new VideoFragment$$Lambda$42(videoFragment, hub);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object value) {
        // The target's value is returned directly, so a null from it comes out as null.
        return this.fragment._lambda$configureVideoStream$42(this.hub, (Result) value);
    }
}
