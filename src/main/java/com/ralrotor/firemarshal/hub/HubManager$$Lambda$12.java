/*
 * Binds one BluetoothDevice to the static HubManager._lambda$blinkRsmLight$13 as an RxJava Func1.
 * Each HubManager.BleConnection is passed in after the device, and the method's result is
 * returned.
 */
package com.ralrotor.firemarshal.hub;

import android.bluetooth.BluetoothDevice;

import rx.functions.Func1;

final class HubManager$$Lambda$12 implements Func1 {
    private final BluetoothDevice arg$1;

    private HubManager$$Lambda$12(BluetoothDevice bluetoothDevice) {
        this.arg$1 = bluetoothDevice;
    }

    public static Func1 lambdaFactory$(BluetoothDevice bluetoothDevice) {
        return new HubManager$$Lambda$12(bluetoothDevice);
    }

    @Override
    public Object call(Object value) {
        return HubManager._lambda$blinkRsmLight$13(this.arg$1, (HubManager.BleConnection) value);
    }
}
