/*
 * Base for API-specific BLE scanners: a subclass runs the platform scan through startScanning and
 * stopScanning and reports matching advertisements to onUnConfiguredDeviceFound or
 * onConfiguredDeviceFound, which forward through a wrapper to the callback given to the
 * constructor. start() records that scanning is wanted, then starts the scan and a repeating timer
 * that stops and restarts it. stop() clears that request, closes the peripheral manager and
 * cancels the timer. connectDevice checks existing connections and an optional governor before
 * asking the peripheral manager to connect. The wrapper receives the manager's connection events,
 * restarts scanning while the request flag is set, then passes each event on.
 */
package com.ralrotor.firemarshal.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrotor.firemarshal.ble.BluetoothLePeripheralManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Abstract class and interface to define Bluetooth scanning for devices
 * to be connected to a central hub, such as a phone.
 *
 * Derived classes should be implemented for API capabilities
 */

public abstract class HubBluetoothLeScanner
{
    /**
     * Service UUID the peripheral manager is built with in the constructor, together with the set
     * of characteristic UUIDs.
     */
    public static final UUID GATT_SERVICE_UUID = UUID.fromString("6970BA67-E67B-41E1-97DF-AEB976620332");
    /**
     * The subclass scan callbacks test advertised service UUIDs against this and the unconfigured
     * UUID, checking the unconfigured one first. Its value equals GATT_SERVICE_UUID.
     */
    static final UUID CONFIGURED_ADV_SERVICE_UUID = UUID.fromString("6970BA67-E67B-41E1-97DF-AEB976620332");
    static final UUID UNCONFIGURED_ADV_SERVICE_UUID = UUID.fromString("5A3BFBC1-1F99-4B7F-B7E9-4F345D2165DF");

    /**
     * The only characteristic UUID placed in the set handed to the peripheral manager.
     */
    public static final UUID UART_CHARACTERISTIC_UUID = UUID.fromString("FAF69FD8-D058-45E3-A06E-86662C8C7918");

    /**
     * Built only when an adapter exists; otherwise it stays null, as do callbackWrapper and
     * nearestPeripheralFinder.
     */
    private BluetoothLePeripheralManager peripheralManager;
    private NearestPeripheralFinder nearestPeripheralFinder;
    /**
     * Supplied by the caller. Its discovery methods receive every advertisement the subclass scan
     * callbacks match. Its peripheral methods receive connection events after the wrapper has
     * acted on them.
     */
    public interface ScannerCallback extends BluetoothLePeripheralManager.PeripheralCallback
    {
        void onUnConfiguredPeripheralDiscovered(@NonNull BluetoothDevice device, int rssi, String deviceName);
        void onConfiguredPeripheralDiscovered(@NonNull BluetoothDevice device, int rssi, String deviceName);
    }

    /**
     * Optional veto that shouldConnectDevice consults only when no connection is active or
     * pending; when it is unset, nothing is blocked.
     */
    public interface ConnectionGovernor
    {
        boolean shouldConnectDevice(@NonNull BluetoothDevice device);
    }

    protected Context context;
    /**
     * Package-visible so subclasses can start and stop platform scans on it; null when the device
     * has no Bluetooth adapter.
     */
    BluetoothAdapter btAdapter;
    private ConnectionGovernor connectionGovernor;
    /**
     * Given to the peripheral manager in place of the caller's callback, so connection events pass
     * through it first.
     */
    private SimpleBluetoothGattCallbackWrapper callbackWrapper;

    /**
     * True from start() until the next stop(). The restart timer and the wrapper read it to decide
     * whether to start scanning again.
     */
    private boolean scanningRequested = false;

    public void setConnectionGovernor(ConnectionGovernor governor)
    {
        connectionGovernor = governor;
    }

    // BLE
    abstract void startScanning();

    /**
     * Each subclass keeps its own scanning flag, and its startScanning does nothing while that
     * flag is set; this is why restarts call stopScanning first.
     */
    abstract void stopScanning();

    public abstract boolean isScanning();

    /**
     * Class constructor, child classes call this and set up Bluetooth communications
     */
    HubBluetoothLeScanner(@NonNull Context aContext, @NonNull ScannerCallback callback)
    {
        context = aContext;
        Set<UUID> scannedCharacteristicUUIDs = new HashSet<>();
        scannedCharacteristicUUIDs.add(HubBluetoothLeScanner.UART_CHARACTERISTIC_UUID); //The only one we care about for now

        final BluetoothManager btManager = (BluetoothManager)aContext.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // Without an adapter the constructor only logs, leaving the manager, wrapper and finder
        // null.
        if (btAdapter == null)
        {
            Timber.e("Bluetooth Service unavailable!");
        }
        else
        {
            callbackWrapper = new SimpleBluetoothGattCallbackWrapper(callback);
            peripheralManager = new BluetoothLePeripheralManager(GATT_SERVICE_UUID, scannedCharacteristicUUIDs, callbackWrapper);
            nearestPeripheralFinder = new NearestPeripheralFinder(NEAREST_DEVICE_SEARCH_PERIOD_MS);
        }
    }

    public final BluetoothLePeripheralManager getPeripheralManager()
    {
        return peripheralManager;
    }

    public Observable<NearestPeripheralFinder.BluetoothScan> observeScannedDevices()
    {
        return nearestPeripheralFinder.observeScannedDevices();
    }

    public void selectTargetDevice(BluetoothDevice aDevice)
    {
        nearestPeripheralFinder.selectPeripheral(aDevice);
    }

    /**
     * Synchronized with stop() and the device-found hooks so the request flag and the timer change
     * together. A second call while scanning is requested only logs; it restarts neither the scan
     * nor the timer.
     */
    public final synchronized void start()
    {
        if (btAdapter == null || !btAdapter.isEnabled())
        {
            Timber.e("Bluetooth is not enabled. Can't start scan");
        }
        else if (!scanningRequested)
        {
            scanningRequested = true;
            startScanning();

            startScanRestartTimer();
        }
        else
        {
            Timber.d("startScanningBleDevices: Already scanning for hub, scanning will not begin");
        }
    }

    /**
     * Both branches clear the request, close the peripheral manager and cancel the timer.
     * stopScanning is called only when the adapter is enabled.
     */
    public final synchronized void stop()
    {
        if (!btAdapter.isEnabled())
        {
            Timber.e("Bluetooth is not enabled. Can't stop scan");
            scanningRequested = false;
            peripheralManager.close();
            cancelScanRestartTimer();
        }
        else
        {
            scanningRequested = false;
            stopScanning();
            peripheralManager.close();
            cancelScanRestartTimer();
        }
    }

    /**
     * Refuses when the manager already has a connection or attempt in progress, or when the
     * governor returns false. The governor is asked only if no connection exists. For example,
     * with one device connected the result is false, and the log line carries
     * describeConnections() without the governor being called.
     */
    private boolean shouldConnectDevice(@NonNull BluetoothDevice aPeripheralDevice)
    {
        // if not already have an active connection and the connection governor approves
        final boolean isAlreadyConnected = peripheralManager.isConnectedOrConnectingToADevice();
        final boolean governorBlocked = !isAlreadyConnected &&
                (connectionGovernor != null && !connectionGovernor.shouldConnectDevice(aPeripheralDevice));

        final boolean shouldConnect = !isAlreadyConnected && !governorBlocked;
        if (!shouldConnect)
        {
            String why = aPeripheralDevice.getAddress() + " should not be connected. ";
            if (isAlreadyConnected)
            {
                why += peripheralManager.describeConnections();
            }
            if (governorBlocked)
            {
                why += "ConnectionGovernor blocked connection";
            }

            Timber.d(why);
        }

        return shouldConnect;
    }

    /**
     * Called from the subclass scan callbacks; the wrapper forwards the event unchanged to the
     * caller's callback.
     */
    final synchronized void onUnConfiguredDeviceFound(@NonNull BluetoothDevice aDevice, int rssi, @Nullable String deviceName)
    {
        callbackWrapper.onUnConfiguredPeripheralDiscovered(aDevice, rssi, deviceName);
    }

    final synchronized void onConfiguredDeviceFound(@NonNull BluetoothDevice aDevice, int rssi, @Nullable String deviceName)
    {
        callbackWrapper.onConfiguredPeripheralDiscovered(aDevice, rssi, deviceName);
    }

    /**
     * A connection is started only after shouldConnectDevice approves; a refused request is logged
     * and otherwise dropped.
     */
    public void connectDevice(final @NonNull BluetoothDevice aDevice)
    {
        if (shouldConnectDevice(aDevice))
        {
            _connectDevice(aDevice);
        }
    }

    public void stopConnectionAttempt(BluetoothDevice device)
    {
        peripheralManager.cancelConnection(device);
    }

    private void _connectDevice(final @NonNull BluetoothDevice aDevice)
    {
        Timber.d("Initiating connection to " + aDevice.getAddress());
        peripheralManager.connectDevice(context, aDevice);
    }

    /**
     * Zero puts the finder in automatic mode with no waiting period: hasSearchPeriodElapsed
     * compares the elapsed time against 0, which any non-negative elapsed time meets.
     */
    private static final int NEAREST_DEVICE_SEARCH_PERIOD_MS = 0; // negative means "use manual selection"

    /**
     * Interval at which a requested scan is stopped and restarted;
     * longer on API 24 and above.
     */
    private static final int SCAN_RESTART_INTERVAL_N_MS = 6000;
    /**
     * Used below API 24 (N). The restart timer fires every 2 seconds there and every 6 seconds on
     * API 24 and later.
     */
    private static final int SCAN_RESTART_INTERVAL_MS = 2000;

    /**
     * Non-null only while a restart timer is running; cancelScanRestartTimer sets it back to null.
     */
    private Subscription scanCycleSub;

    private void startScanRestartTimer()
    {
        // Cancelling first keeps at most one timer alive if start is reached again.
        cancelScanRestartTimer();

        long scanRestartInterval = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? SCAN_RESTART_INTERVAL_N_MS : SCAN_RESTART_INTERVAL_MS;

        // Observable.interval emits first after one full interval, then once per interval, and
        // each tick is handled on the main thread. On API 24 a requested scan is therefore
        // restarted at 6 s, 12 s, 18 s and so on, as long as the adapter stays on.
        scanCycleSub = Observable.interval(scanRestartInterval, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(value -> {
                    if (!btAdapter.isEnabled())
                    {
                        Timber.e("Bluetooth is not enabled. Can't stop scan");
                    }
                    else
                    {
                        if (scanningRequested)
                        {
                                Timber.d("Restarting BLE scan");
                                // Stop must come before start, because both subclasses ignore
                                // startScanning while their scanning flag is set.
                                stopScanning();
                                startScanning();
                        }
                    }})
        ;
    }

    /**
     * Does nothing when no timer is running.
     */
    private void cancelScanRestartTimer()
    {
        if (scanCycleSub != null)
        {
            scanCycleSub.unsubscribe();
            scanCycleSub = null;
        }
    }


    /**
     * Sits between the peripheral manager and the caller's callback. On connection, disconnection
     * and error it restarts scanning if still requested, then forwards the event. Data and
     * discovery events are forwarded unchanged.
     */
    private class SimpleBluetoothGattCallbackWrapper implements ScannerCallback
    {
        ScannerCallback original;

        SimpleBluetoothGattCallbackWrapper(ScannerCallback original)
        {
            this.original = original;
        }

        /**
         * Clears the finder's chosen device and strongest signal so the next search starts fresh,
         * then resumes scanning before telling the caller.
         */
        @Override
        public void onPeripheralConnected(@NonNull BluetoothGatt aDeviceGatt)
        {
            // reset the nearest device search when a connection is established
            // and resume scanning if it was requested
            nearestPeripheralFinder.reset();

            if (scanningRequested)
            {
                Timber.d("Resuming scan on peripheral connection");
                startScanning();
            }

            original.onPeripheralConnected(aDeviceGatt);
        }

        /**
         * Scanning resumes before the caller hears of the disconnect; startScanning does nothing
         * if a scan is already running.
         */
        @Override
        public void onPeripheralDisconnected(@NonNull BluetoothGatt gatt)
        {
            if (scanningRequested)
            {
                Timber.d("Resuming scan on peripheral disconnection");
                startScanning();
            }
            original.onPeripheralDisconnected(gatt);
        }

        @Override
        public void onDataReceivedFromPeripheral(@NonNull BluetoothGatt aDeviceGatt, @NonNull byte[] data)
        {
            original.onDataReceivedFromPeripheral(aDeviceGatt, data);
        }

        @Override
        public void onError(BluetoothDevice device, int errorCode)
        {
            // Like the connection handlers, this has no effect when the subclass already reports
            // scanning.
            if (scanningRequested)
            {
                //Try to recover
                startScanning();
            }
            original.onError(device, errorCode);
        }

        @Override
        public void onUnConfiguredPeripheralDiscovered(@NonNull BluetoothDevice device, int rssi, String deviceName)
        {
            original.onUnConfiguredPeripheralDiscovered(device, rssi, deviceName);
        }

        @Override
        public void onConfiguredPeripheralDiscovered(@NonNull BluetoothDevice device, int rssi, String deviceName)
        {
            original.onConfiguredPeripheralDiscovered(device, rssi, deviceName);
        }
    }
}
