/*
 * Tracks either the device with the strongest received signal across scans or a device chosen by
 * hand, and republishes every scan to observers. A negative search period selects manual mode,
 * where only selectPeripheral sets the device. Otherwise onDeviceScanned keeps the highest RSSI
 * seen and the time of the first scan since the last reset.
 */
package com.ralrotor.firemarshal.ble.scanner;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class NearestPeripheralFinder
{
    /**
     * Starting value for maxRssi, so any scan above -128 replaces it.
     */
    private static final int NO_RSSI = -128; // lower than any expected rssi

    public final int searchPeriodMs;

    private int maxRssi;
    private BluetoothDevice nearestDevice;
    private long firstScanTimeMs;
    /**
     * BehaviorSubject replays the latest scan to each new subscriber, then streams the rest;
     * reset() leaves it untouched.
     */
    private BehaviorSubject<BluetoothScan> scannedDevices = BehaviorSubject.create();

    public NearestPeripheralFinder(int aSearchPeriodMs)
    {
        this.searchPeriodMs = aSearchPeriodMs;
        init();
    }

    private void init()
    {
        nearestDevice = null;
        maxRssi = NO_RSSI;
        firstScanTimeMs = 0;
    }

    /**
     * Works in either mode. In automatic mode a later scan stronger than maxRssi replaces this
     * choice, because maxRssi is not changed here.
     */
    public void selectPeripheral(@NonNull BluetoothDevice aSelectedDevice)
    {
        nearestDevice = aSelectedDevice;
    }

    public void onDeviceScanned(@NonNull BluetoothDevice aScannedDevice, int rssi)
    {
        scannedDevices.onNext(new BluetoothScan(aScannedDevice, rssi));

        if (!inManualSelectionMode())
        {
            // The strict comparison keeps the earlier device on ties: scans of A at -70, B at -60
            // and C at -60 leave B.
            if (rssi > maxRssi)
            {
                nearestDevice = aScannedDevice;
                maxRssi = rssi;
            }

            // Zero marks "no scan yet", so only the first scan after init records a start time.
            if (firstScanTimeMs == 0) //First scan since init
            {
                firstScanTimeMs = System.currentTimeMillis();
            }
        }
    }

    @Nullable
    public BluetoothDevice getNearestDevice()
    {
        return nearestDevice;
    }

    public Observable<BluetoothScan> observeScannedDevices()
    {
        return scannedDevices;
    }

    /**
     * In automatic mode, with a 5000 ms period and a first scan at time T, this becomes true at T
     * + 5000. With a period of 0 it is true whenever the elapsed time is not negative.
     */
    public boolean hasSearchPeriodElapsed()
    {
        //In manual selection mode the search is done once a device has been selected
        return inManualSelectionMode() ?
                nearestDevice != null :
                System.currentTimeMillis() - firstScanTimeMs >= searchPeriodMs;
    }

    public void reset()
    {
        init();
    }

    private boolean inManualSelectionMode()
    {
        return searchPeriodMs < 0;
    }

    public static class BluetoothScan
    {
        public final BluetoothDevice device;
        public final int rssi;

        public BluetoothScan(BluetoothDevice device, int rssi)
        {
            this.device = device;
            this.rssi = rssi;
        }
    }
}
