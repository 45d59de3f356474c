/*
 * Binds one BluetoothDevice to the static HubManager._lambda$discoverHubFromBleDevice$26 as an
 * RxJava Func1. The device is passed ahead of each incoming HubManager.BleConnection.
 */
package com.ralrotor.firemarshal.hub;

import android.bluetooth.BluetoothDevice;

import rx.functions.Func1;

final class HubManager$$Lambda$25 implements Func1 {
    private final BluetoothDevice arg$1;

    private HubManager$$Lambda$25(BluetoothDevice bluetoothDevice) {
        this.arg$1 = bluetoothDevice;
    }

    /**
     * A new instance is built per call because each instance holds its own device.
     */
    public static Func1 lambdaFactory$(BluetoothDevice bluetoothDevice) {
        return new HubManager$$Lambda$25(bluetoothDevice);
    }

    @Override
    public Object call(Object value) {
        return HubManager._lambda$discoverHubFromBleDevice$26(this.arg$1, (HubManager.BleConnection) value);
    }
}
