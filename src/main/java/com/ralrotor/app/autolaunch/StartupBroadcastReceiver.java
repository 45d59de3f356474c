/*
 * Starts BleMonitorNotifier when the device finishes booting or when the app's wake-up action
 * arrives; any other action is ignored.
 */
package com.ralrotor.app.autolaunch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class StartupBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_WAKE_UP = "com.ralrotor.firemarshal.action.wakeup";

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent != null) {
            switch (intent.getAction()) {
                // The wake-up action falls through to the boot case, so both do the same work.
                case ACTION_WAKE_UP:
                case Intent.ACTION_BOOT_COMPLETED:
                    Timber.d("Received wake up alarm");
                    BleMonitorNotifier bleMonitorNotifier = BleMonitorNotifier.getInstance(context);
                    bleMonitorNotifier.start();
                    break;
            }
        }
    }
}
