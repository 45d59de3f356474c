/*
 * Action1 bound to one HubManager.Hub that passes each emitted WiFiConnection to that hub's
 * _lambda$listenForDisconnect$19. It returns nothing, so it acts only through what that method
 * does.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;

final class HubManager$Hub$$Lambda$16 implements Action1 {
    private final HubManager.Hub arg$1;

    private HubManager$Hub$$Lambda$16(HubManager.Hub hub) {
        this.arg$1 = hub;
    }

    public static Action1 lambdaFactory$(HubManager.Hub hub) {
        // A new adapter per call, since each adapter is tied to the hub passed in.
        return new HubManager$Hub$$Lambda$16(hub);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        this.arg$1._lambda$listenForDisconnect$19((HubWifiManager.WiFiConnection) obj);
    }
}
