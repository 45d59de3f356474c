package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;
import java.util.List;

import rx.functions.Func1;

/**
 * Holds only the HubLogManager and passes it to a static Hub method.
 */
final class HubManager$Hub$$Lambda$42 implements Func1 {
    private final HubLogManager arg$1;

    private HubManager$Hub$$Lambda$42(HubLogManager hubLogManager) {
        this.arg$1 = hubLogManager;
    }

    public static Func1 lambdaFactory$(HubLogManager hubLogManager) {
        return new HubManager$Hub$$Lambda$42(hubLogManager);
    }

    @Override
    @Hidden
    public Object call(Object value) {
        // The cast is to a raw List, so element types are not checked here.
        return Hub._lambda$rollLogs$55(this.arg$1, (List) value);
    }
}
