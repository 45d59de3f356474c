/*
 * Binds an Action1 to a VideoFragment together with an int and a HubManager.Hub fixed at creation.
 * On each emitted FrameInfo it calls _lambda$requestNotificationOnFirstUsableFrame$40 with those
 * two captured values followed by the frame.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$40 implements Action1 {
    private final VideoFragment fragment;
    /**
     * The number is captured once and passed unchanged on every call, so all FrameInfo values seen
     * by this action share the same number and hub.
     */
    private final int number;
    private final HubManager.Hub hub;

    private VideoFragment$$Lambda$40(VideoFragment videoFragment, int number, HubManager.Hub hub) {
        this.fragment = videoFragment;
        this.number = number;
        this.hub = hub;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment, int number, HubManager.Hub hub) {
        return new VideoFragment$$Lambda$40(videoFragment, number, hub);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // Argument order matters: the number, then the hub, then the cast FrameInfo.
        this.fragment._lambda$requestNotificationOnFirstUsableFrame$40(this.number, this.hub, (FrameInfo) value);
    }
}
