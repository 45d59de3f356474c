package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager.WiFiConnection;
import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Func1;

/**
 * Captures nothing, so one shared instance is reused and lambdaFactory$ never allocates.
 */
final class HubManager$Hub$$Lambda$37 implements Func1 {
    private static final HubManager$Hub$$Lambda$37 instance = new HubManager$Hub$$Lambda$37();

    private HubManager$Hub$$Lambda$37() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    @Hidden
    public Object call(Object value) {
        // Static step of connectHubWiFi; any non-WiFiConnection value throws ClassCastException at
        // this cast.
        return Hub._lambda$connectHubWiFi$49((WiFiConnection) value);
    }
}
