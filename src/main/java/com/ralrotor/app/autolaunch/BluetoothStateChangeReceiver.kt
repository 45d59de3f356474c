/*
 * Starts the BleMonitorNotifier when Bluetooth turns on and stops it when Bluetooth turns off.
 */
package com.ralrotor.app.autolaunch

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Listens for bluetooth state changes and wraps that state in the BleMonitorNotifier.
 */
class BluetoothStateChangeReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    val bleMonitorNotifier = BleMonitorNotifier.getInstance(context)
    when (intent?.action) {
      BluetoothAdapter.ACTION_STATE_CHANGED -> {
        // A missing state extra defaults to -1 and matches neither branch. Transitional states
        // such as turning on or off are also ignored.
        when (intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
          BluetoothAdapter.STATE_ON -> {
            bleMonitorNotifier.start()
          }
          BluetoothAdapter.STATE_OFF -> {
            bleMonitorNotifier.stop()
          }
        }
      }
    }
  }

}
