package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Func1;

/**
 * Maps each emitted Hub through the captured hub's setHubTime step.
 */
final class HubManager$Hub$$Lambda$46 implements Func1 {
    private final Hub arg$1;

    private HubManager$Hub$$Lambda$46(Hub hub) {
        this.arg$1 = hub;
    }

    public static Func1 lambdaFactory$(Hub hub) {
        return new HubManager$Hub$$Lambda$46(hub);
    }

    @Override
    @Hidden
    public Object call(Object value) {
        // The argument is a separate Hub from arg$1 and may be a different object.
        return this.arg$1._lambda$setHubTime$60((Hub) value);
    }
}
