package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager.WiFiConnection;
import com.ralrotor.firemarshal.hub.HubManager.Hub;

import java.lang.invoke.LambdaForm.Hidden;

import rx.functions.Func1;

/**
 * Holds only the HubLogManager, not a hub, and passes it to a static Hub method.
 */
final class HubManager$Hub$$Lambda$41 implements Func1 {
    private final HubLogManager arg$1;

    private HubManager$Hub$$Lambda$41(HubLogManager hubLogManager) {
        this.arg$1 = hubLogManager;
    }

    public static Func1 lambdaFactory$(HubLogManager hubLogManager) {
        return new HubManager$Hub$$Lambda$41(hubLogManager);
    }

    @Override
    @Hidden
    public Object call(Object value) {
        // The log manager goes first, then the cast WiFiConnection.
        return Hub._lambda$rollLogs$54(this.arg$1, (WiFiConnection) value);
    }
}
