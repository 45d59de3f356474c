/*
 * Binds one HubWifiManager.WiFiConnection to the static
 * HubManager._lambda$testHubWifiConnection$23 as an RxJava Func1, which maps each Infod.Client to
 * that method's result.
 */
package com.ralrotor.firemarshal.hub;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import rx.functions.Func1;

final class HubManager$$Lambda$22 implements Func1 {
    private final HubWifiManager.WiFiConnection arg$1;

    private HubManager$$Lambda$22(HubWifiManager.WiFiConnection wiFiConnection) {
        this.arg$1 = wiFiConnection;
    }

    public static Func1 lambdaFactory$(HubWifiManager.WiFiConnection wiFiConnection) {
        return new HubManager$$Lambda$22(wiFiConnection);
    }

    @Override
    public Object call(Object value) {
        // The captured connection always goes first and the incoming client second, whatever
        // client arrives.
        return HubManager._lambda$testHubWifiConnection$23(this.arg$1, (Infod.Client) value);
    }
}
