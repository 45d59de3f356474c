/*
 * Func1 that maps each HubManager.Hub to the result of configureVideoStream on the VideoFragment
 * captured at creation, turning a stream of hubs into whatever that method returns.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class VideoFragment$$Lambda$54 implements Func1 {
    private final VideoFragment fragment;

    private VideoFragment$$Lambda$54(VideoFragment videoFragment) {
        this.fragment = videoFragment;
    }

    public static Func1 lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$54(videoFragment);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object value) {
        // The returned Object is exactly configureVideoStream's result, with no wrapping.
        return this.fragment.configureVideoStream((HubManager.Hub) value);
    }
}
