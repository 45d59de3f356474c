package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager.WiFiConnection;
import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Func1;

/**
 * Captures nothing, so one shared instance is reused and lambdaFactory$ never allocates.
 */
final class HubManager$Hub$$Lambda$36 implements Func1 {
    private static final HubManager$Hub$$Lambda$36 instance = new HubManager$Hub$$Lambda$36();

    private HubManager$Hub$$Lambda$36() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    @Hidden
    public Object call(Object value) {
        // A value that is not a WiFiConnection throws ClassCastException here.
        return Hub._lambda$pingHub$48((WiFiConnection) value);
    }
}
