/*
 * Scans through the adapter-level LeScan API used below Lollipop, ignoring the stored filters and
 * power mode and passing every packet straight to the shared cycle callback.
 */
package com.ralrotor.app.ble_bootstrap;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import timber.log.Timber;

public class CycledLeScannerForJellyBeanMr2 extends CycledLeScanner {


    private BluetoothAdapter.LeScanCallback leScanCallback;

    public CycledLeScannerForJellyBeanMr2(Context context, CycledLeScanCallback cycledLeScanCallback
    ) {
        super(context, cycledLeScanCallback);

        // The method reference is made once and kept, because stopLeScan must receive the same
        // callback object that startLeScan registered.
        leScanCallback = this.cycledLeScanCallback::onLeScan;
    }

    @Override
    protected void stopScan() {
        try {
          BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
          if (bluetoothAdapter != null) {
            // The adapter is fetched again on every call, so a missing adapter only skips this
            // stop.
            bluetoothAdapter.stopLeScan(leScanCallback);
          }
        }
        catch (Exception e) {
            // Internal Android errors while stopping the scan should not crash the app.
            Timber.e(e, "Internal Android exception scanning for beacons");
        }

    }

    @Override
    protected void startScan() {
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter != null) {
        bluetoothAdapter.startLeScan(leScanCallback);
      }
    }
}
