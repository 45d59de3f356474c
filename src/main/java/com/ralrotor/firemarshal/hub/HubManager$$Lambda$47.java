/*
 * Func1 that maps each emitted WiFiConnection by calling _lambda$null$7 on a captured HubManager,
 * with a BluetoothDevice and a String also fixed at creation. The three values sit in final
 * fields, so one adapter sends the same device and string on every invocation.
 */
package com.ralrotor.firemarshal.hub;

import android.bluetooth.BluetoothDevice;

import com.ralrotor.firemarshal.HubWifiManager;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$$Lambda$47 implements Func1 {
    private final HubManager arg$1;
    private final BluetoothDevice arg$2;
    private final String arg$3;

    private HubManager$$Lambda$47(HubManager hubManager, BluetoothDevice bluetoothDevice, String str) {
        this.arg$1 = hubManager;
        this.arg$2 = bluetoothDevice;
        this.arg$3 = str;
    }

    public static Func1 lambdaFactory$(HubManager hubManager, BluetoothDevice bluetoothDevice, String str) {
        return new HubManager$$Lambda$47(hubManager, bluetoothDevice, str);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // The order is captured device, then captured string, then the emitted connection.
        return this.arg$1._lambda$null$7(this.arg$2, this.arg$3, (HubWifiManager.WiFiConnection) obj);
    }
}
