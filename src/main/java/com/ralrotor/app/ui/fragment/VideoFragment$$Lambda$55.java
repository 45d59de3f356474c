/*
 * Binds a VideoFragment, a boolean and a VideoChrome, all fixed at creation, into an Action1. Each
 * emitted Result is handed to _lambda$onNightModeToggled$54 together with the captured flag and
 * chrome.
 */
package com.ralrotor.app.ui.fragment;

import com.ralrotor.app.ui.VideoChrome;
import com.ralrotor.firemarshal.Result;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class VideoFragment$$Lambda$55 implements Action1 {
    private final VideoFragment fragment;
    /**
     * Holds the flag's value at the moment lambdaFactory$ ran. Later changes elsewhere do not
     * reach this wrapper, so a new wrapper is needed for a new value.
     */
    private final boolean enabled;
    private final VideoChrome chrome;

    private VideoFragment$$Lambda$55(VideoFragment videoFragment, boolean enabled, VideoChrome videoChrome) {
        this.fragment = videoFragment;
        this.enabled = enabled;
        this.chrome = videoChrome;
    }

    public static Action1 lambdaFactory$(VideoFragment videoFragment, boolean enabled, VideoChrome videoChrome) {
        return new VideoFragment$$Lambda$55(videoFragment, enabled, videoChrome);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object value) {
        // The arguments go as flag, chrome, then Result.
        this.fragment._lambda$onNightModeToggled$54(this.enabled, this.chrome, (Result) value);
    }
}
