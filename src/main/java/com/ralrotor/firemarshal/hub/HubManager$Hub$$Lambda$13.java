/*
 * Action1 bound to one HubManager.Hub that passes each emitted Result, together with a
 * WeakReference captured at creation, to that hub's _lambda$configureStreamWithoutDecoder$16.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.Result;

import java.lang.invoke.LambdaForm$Hidden;
import java.lang.ref.WeakReference;

import rx.functions.Action1;

final class HubManager$Hub$$Lambda$13 implements Action1 {
    private final HubManager.Hub arg$1;
    /**
     * Because this is a WeakReference, the garbage collector may clear its referent while this
     * adapter still exists, so get() on it can return null when a Result is delivered.
     */
    private final WeakReference arg$2;

    private HubManager$Hub$$Lambda$13(HubManager.Hub hub, WeakReference weakReference) {
        this.arg$1 = hub;
        this.arg$2 = weakReference;
    }

    public static Action1 lambdaFactory$(HubManager.Hub hub, WeakReference weakReference) {
        return new HubManager$Hub$$Lambda$13(hub, weakReference);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        this.arg$1._lambda$configureStreamWithoutDecoder$16(this.arg$2, (Result) obj);
    }
}
