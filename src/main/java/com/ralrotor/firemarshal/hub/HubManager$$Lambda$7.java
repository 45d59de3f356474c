/*
 * Func1 that maps each emitted String by calling _lambda$connectToHubWifi$8 on a captured
 * HubManager, together with a String and a BluetoothDevice fixed when the adapter is built.
 */
package com.ralrotor.firemarshal.hub;

import android.bluetooth.BluetoothDevice;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$$Lambda$7 implements Func1 {
    private final HubManager arg$1;
    private final String arg$2;
    private final BluetoothDevice arg$3;

    private HubManager$$Lambda$7(HubManager hubManager, String str, BluetoothDevice bluetoothDevice) {
        this.arg$1 = hubManager;
        this.arg$2 = str;
        this.arg$3 = bluetoothDevice;
    }

    public static Func1 lambdaFactory$(HubManager hubManager, String str, BluetoothDevice bluetoothDevice) {
        return new HubManager$$Lambda$7(hubManager, str, bluetoothDevice);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Argument order is captured string, captured device, then emitted string. Swapping the
        // two strings would compile but hand the manager the wrong value in each position.
        return this.arg$1._lambda$connectToHubWifi$8(this.arg$2, this.arg$3, (String) obj);
    }
}
