/*
 * Binds one BluetoothDevice to the static HubManager._lambda$observeHubSsid$11 as an RxJava Func1,
 * mapping each HubManager.BleConnection to that method's result.
 */
package com.ralrotor.firemarshal.hub;

import android.bluetooth.BluetoothDevice;

import rx.functions.Func1;

final class HubManager$$Lambda$10 implements Func1 {
    private final BluetoothDevice arg$1;

    private HubManager$$Lambda$10(BluetoothDevice bluetoothDevice) {
        this.arg$1 = bluetoothDevice;
    }

    /**
     * Each call builds a new instance because every instance holds its own device.
     */
    public static Func1 lambdaFactory$(BluetoothDevice bluetoothDevice) {
        return new HubManager$$Lambda$10(bluetoothDevice);
    }

    @Override
    public Object call(Object value) {
        return HubManager._lambda$observeHubSsid$11(this.arg$1, (HubManager.BleConnection) value);
    }
}
