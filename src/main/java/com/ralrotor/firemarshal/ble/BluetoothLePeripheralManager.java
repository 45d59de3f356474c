/*
 * Connects this device, as a BLE central, to peripherals that expose one target service, then
 * exchanges data with them. Each device address moves through three maps: connecting, connected,
 * and connected-and-ready. The maps are guarded by the manager's own lock. A per-device
 * ConnectionMonitor runs an Rx timer that retries the connection or service discovery when a phase
 * takes too long. The manager is the GATT callback for every connection. Connection events go to
 * the monitor, which starts service discovery, enables notifications once the target service
 * appears, and reports the peripheral as connected. Writes block on a semaphore that the write
 * callback releases, and incoming notifications are passed straight to the PeripheralCallback.
 */
package com.ralrotor.firemarshal.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.ralrotor.firemarshal.Analytics;
import com.ralrotor.firemarshal.DataUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Passed as the callback to every connectGatt call, so GATT events for all devices arrive here and
 * are routed by device address to that device's ConnectionMonitor.
 */
public class BluetoothLePeripheralManager extends BluetoothGattCallback {

    /**
     * Given to onError in place of a GATT status: one when a connection stalls after its retries,
     * one when Bluetooth is off. A device that disconnects before becoming ready is reported with
     * its raw GATT status instead.
     */
    public static final int ERROR_CONNECTION_STALLED = -100;
    public static final int ERROR_BLUETOOTH_DISABLED = -101;

    /**
     * With these defaults a device gets the first window plus six retries, so 7 × 6000 ms = 42 s
     * can pass before a stall is reported.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 6000;
    private static final int DEFAULT_CONNECTION_RETRIES = 6;

    /**
     * onPeripheralConnected fires only after the target service is found and notifications are set
     * up. onPeripheralDisconnected fires only for devices that reached that point. Failures before
     * it go to onError.
     */
    public interface PeripheralCallback {
        void onDataReceivedFromPeripheral(@NonNull BluetoothGatt gatt, @NonNull byte[] data);

        void onPeripheralConnected(@NonNull BluetoothGatt gatt);

        void onPeripheralDisconnected(@NonNull BluetoothGatt gatt);

        /**
         * error is either a raw GATT status from onConnectionStateChange or one of the negative
         * ERROR_ constants above.
         */
        void onError(BluetoothDevice device, @Error int error);
    }

    /**
     * SOURCE retention and no listed values, so the annotation only marks the parameter for
     * readers and lint.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Error {}

    /**
     * 23 bytes is the default BLE ATT MTU; getMtu subtracts the header, so each write can carry 23
     * - 3 = 20 bytes of payload.
     */
    private static final int MTU_BYTES = 23; // TODO: Negotiate MTU

    private final UUID serviceUUID;
    /**
     * Characteristics of the target service whose notifications are enabled after discovery; any
     * that the service lacks are skipped silently.
     */
    private final Set<UUID> characteristicNotificationUUIDs;
    private final PeripheralCallback callback;

    // Devices that we are currently connecting to
    private final HashMap<String, BluetoothGatt> connectingDevices = new HashMap<>();

    // Devices connected to, but not discovered yet
    private final HashMap<String, BluetoothGatt> connectedDevices = new HashMap<>();

    // Devices that have been discovered
    private final HashMap<String, BluetoothGatt> connectedAndReadyDevices = new HashMap<>();

    // Monitors that are currently managing connection state for all devices
    private final HashMap<String, ConnectionMonitor> connectionMonitors = new HashMap<>();

    // GATT accepts only one write followed by a successful onCharWrite before further writes. We use a semaphore to
    // block and serialize this.
    private final Semaphore writeSemaphore = new Semaphore(0);
    /**
     * Holds the outcome of the last write. onCharacteristicWrite sets it, or a disconnect sets it
     * to false, just before releasing the semaphore, so the waiting writer reads the matching
     * result.
     */
    private final AtomicBoolean lastWriteSuccessful = new AtomicBoolean(false);
    /**
     * Length of each timeout window, in milliseconds, for every device's ConnectionMonitor.
     */
    private final int connectionTimeoutMs;
    /**
     * Number of timeouts a device may retry before the stall is reported.
     */
    private final int connectionRetries;

    /**
     * Nothing connects here; connections start only through connectDevice, and these settings
     * apply to each monitor it creates.
     */
    public BluetoothLePeripheralManager(@NonNull UUID serviceUUID, @NonNull Set<UUID> characteristicNotificationUUIDs,
                                           @NonNull PeripheralCallback callback, int connectionTimeoutMs, int connectionRetries) {
        this.serviceUUID = serviceUUID;
        this.characteristicNotificationUUIDs = characteristicNotificationUUIDs;
        this.callback = callback;
        this.connectionTimeoutMs = connectionTimeoutMs;
        this.connectionRetries = connectionRetries;
    }

    /**
     * Uses the 6000 ms window and 6 retries.
     */
    public BluetoothLePeripheralManager(@NonNull UUID serviceUUID, @NonNull Set<UUID> characteristicNotificationUUIDs,
                                           @NonNull PeripheralCallback callback) {
        this(serviceUUID, characteristicNotificationUUIDs, callback, DEFAULT_CONNECTION_TIMEOUT_MS, DEFAULT_CONNECTION_RETRIES);
    }

    /**
     * Return how many bytes can be transmitted at once by the Gatt server.
     * Currently hard-coded because MTU negotiation is not implemented.
     */
    public int getMtu() {
        return MTU_BYTES - 3; // 3 bytes are reserved in GATT transmission
    }

    /**
     * HashMap.values() is a view backed by the map, so the lock only covers fetching the view;
     * iterating it later sees whatever the GATT callbacks have changed since.
     */
    public Collection<BluetoothGatt> getConnectedDevices() {
        synchronized (this) {
            return connectedAndReadyDevices.values();
        }
    }

    /**
     * Builds a one-line summary, e.g. one connecting address A and one ready address C give
     * "Connecting to A. Discovered C. " with a trailing space. A ready device stays in
     * connectedDevices as well, so it is listed under both "Connected to" and "Discovered".
     */
    public String describeConnections() {
        StringBuilder state = new StringBuilder();
        synchronized (this) {
            // All three maps empty gives a fixed sentence, returned early.
            if (connectingDevices.size() == 0 && connectedDevices.size() == 0 && connectedAndReadyDevices.size() == 0) {
                state.append("No devices are connecting, connected, or discovered.");
                return state.toString();
            }

            if (connectingDevices.size() > 0) {
                state.append("Connecting to ");
                Iterator<String> iter = connectingDevices.keySet().iterator();
                while (iter.hasNext()) {
                    state.append(iter.next());
                    if (iter.hasNext()) {
                        state.append(", ");
                    }
                }
                state.append(". ");
            }

            if (connectedDevices.size() > 0) {
                state.append("Connected to ");
                Iterator<String> iter = connectedDevices.keySet().iterator();
                while (iter.hasNext()) {
                    state.append(iter.next());
                    if (iter.hasNext()) {
                        state.append(", ");
                    }
                }
                state.append(". ");
            }

            if (connectedAndReadyDevices.size() > 0) {
                state.append("Discovered ");
                Iterator<String> iter = connectedAndReadyDevices.keySet().iterator();
                while (iter.hasNext()) {
                    state.append(iter.next());
                    if (iter.hasNext()) {
                        state.append(", ");
                    }
                }
                state.append(". ");
            }
        }

        return state.toString();
    }

    /**
     * Also true for ready devices, since onServicesDiscovered leaves them in connectedDevices.
     */
    public boolean isConnectedOrConnectingToADevice() {
        synchronized (this) {
            return connectedDevices.size() > 0 || connectingDevices.size() > 0;
        }
    }

    /**
     * Matches by address; containsKey is used because a connecting entry may still hold a null
     * GATT.
     */
    public boolean isConnectedOrConnectingToDevice(@NonNull BluetoothDevice device) {
        synchronized (this) {
            return connectingDevices.containsKey(device.getAddress())
                || connectedDevices.containsKey(device.getAddress());
        }
    }

    /**
     * Initiate the BLE connection process.
     * onConnectionStateChange will be called with the result of the operation.
     *
     * @param context Context to use in connecting to the device.
     * @param device device to connect to.
     */
    public void connectDevice(@NonNull Context context, @NonNull BluetoothDevice device) {
        synchronized (this) {
            // A null value marks the address as connecting before any BluetoothGatt exists; the
            // main-thread task in initiateBleConnection replaces it with the real one.
            connectingDevices.put(device.getAddress(), null);
        }
        // Listen for timeouts on the connection
        ConnectionMonitor monitor = new ConnectionMonitor(context, device, connectionTimeoutMs, connectionRetries);
        monitor.start();
        connectionMonitors.put(device.getAddress(), monitor);

        // Returns at once; connectGatt runs later on the main thread, and results arrive through
        // onConnectionStateChange.
        initiateBleConnection(context, device);
    }

    /**
     * Acts only while the address is still in connectingDevices. Once onDeviceConnected has moved
     * it on, this does nothing. No callback is fired either way.
     */
    public void cancelConnection(@NonNull BluetoothDevice device) {
        synchronized (this) {
            if (connectingDevices.containsKey(device.getAddress())) {
                BluetoothGatt gatt = connectingDevices.get(device.getAddress());
                // The GATT is null when the main-thread task has not run yet; removing the monitor
                // below makes that task return without connecting.
                if (gatt != null) {
                    gatt.close();
                }
                connectingDevices.remove(device.getAddress());
                connectedDevices.remove(device.getAddress());
                connectedAndReadyDevices.remove(device.getAddress());
                ConnectionMonitor monitor = connectionMonitors.remove(device.getAddress());
                if (monitor != null) {
                    monitor.stop();
                }
            }
        }
    }

    /**
     * GATTs in the connecting and connected maps are closed, which covers ready devices too, since
     * they stay in connectedDevices. Null placeholders are skipped. Clearing the monitors also
     * makes any pending connect task do nothing.
     */
    public void close() {
        ArrayList<BluetoothGatt> gattsToClose = new ArrayList<>();
        ArrayList<BluetoothGatt> gattsToReport;
        synchronized (this) {
            gattsToClose.addAll(connectingDevices.values());
            gattsToClose.addAll(connectedDevices.values());
            for (BluetoothGatt gatt : gattsToClose) {
                if (gatt != null) {
                    gatt.close();
                }
            }

            // As in onDeviceDisconnected, only devices that were connected and ready are
            // reported.
            gattsToReport = new ArrayList<>(connectedAndReadyDevices.values());
            connectingDevices.clear();
            connectedDevices.clear();
            connectedAndReadyDevices.clear();

            for (ConnectionMonitor monitor : connectionMonitors.values()) {
                monitor.stop();
            }
            connectionMonitors.clear();
        }

        // Reported from the copy taken under the lock, after the lock is released, so the callback
        // runs without the manager lock held.
        for (BluetoothGatt gatt : gattsToReport) {
            callback.onPeripheralDisconnected(gatt);
        }
    }

    /**
     * Write data to the specified GATT server and service.
     *
     * @param gatt Target GATT server
     * @param serviceUuid Service to write to
     * @param characteristicUuid Characteristic to write to
     * @param data Data to write
     * @return True if write successful, false otherwise.
     */
    public boolean writeToGatt(@NonNull BluetoothGatt gatt, @NonNull UUID serviceUuid, @NonNull UUID characteristicUuid,
                               @NonNull byte[] data) {
        if (gatt == null) {
            Timber.d("writeToGatt: BluetoothGatt is null, returning false");
            return false;
        }

        synchronized (this) {
            // An unknown device is only logged; the write still goes ahead.
            if (!connectedAndReadyDevices.containsKey(gatt.getDevice().getAddress())) {
                Timber.w("Not aware of connection to %s", gatt.getDevice().getAddress());
            }

            BluetoothGattService targetService = gatt.getService(serviceUuid);
            if (targetService == null) {
                Timber.e("writeToGatt failed. Service (%s) not available for device (%s)", serviceUuid,
                        gatt.getDevice().getName());
                return false;
            }

            BluetoothGattCharacteristic targetCharacteristic = targetService.getCharacteristic(characteristicUuid);
            if (targetCharacteristic == null) {
                Timber.e("writeToGatt failed. Characteristic (%s) not available for device (%s)", characteristicUuid,
                        gatt.getDevice().getName());
                return false;
            }

            targetCharacteristic.setValue(data);
            Timber.d("Writing %s to char with props %d permissions %d", DataUtil.bytesToHex(data, true),
                    targetCharacteristic.getProperties(), targetCharacteristic.getPermissions());
            boolean transmitSuccess = gatt.writeCharacteristic(targetCharacteristic);
            // No write was queued, so no callback will release a permit; returning here keeps the
            // semaphore unconsumed.
            if (!transmitSuccess) {
                Timber.e("writeToGatt failed. WriteCharacteristic command could not be sent");
                return false;
            }

            // The semaphore starts at zero, so this blocks until onCharacteristicWrite, or a
            // disconnect in onConnectionStateChange, releases a permit. Interrupts do not end the
            // wait.
            writeSemaphore.acquireUninterruptibly();
            return lastWriteSuccessful.get();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Timber.d( "onConnectionStateChange %s %s", status, newState);

        // No write callback follows a disconnect, so a write still waiting for one fails now. It
        // holds the manager lock that the disconnect handling below takes.
        if (newState == BluetoothGatt.STATE_DISCONNECTED && writeSemaphore.hasQueuedThreads()) {
            lastWriteSuccessful.set(false);
            writeSemaphore.release();
        }

        // The monitor is looked up without the lock. Events for an address with no monitor
        // (cancelled, closed, or already disconnected) have their GATT closed and are dropped.
        String deviceAddress = gatt.getDevice().getAddress();
        ConnectionMonitor monitor = connectionMonitors.get(deviceAddress);
        if (monitor == null) {
            Timber.w("No ConnectionMonitor for device %s onConnectionStateChange. Closing and ignoring", deviceAddress);
            gatt.close();
            return;
        }

        boolean ready;
        synchronized (this) {
            // Read under the lock so the ready check matches the maps at this moment.
            ready = connectedAndReadyDevices.containsKey(deviceAddress);
        }
        // This is checked before newState, so a status 133 retries the connection whatever state
        // it arrives with, unless the device is ready: its connection has then ended, and it takes
        // the disconnect path below.
        if (status == 133 && !ready) {
            Analytics.getSharedInstance().logEvent(Analytics.EventType.BtleGattError133, null, false);
            Timber.e("*** Android Bluetooth returned infamous 'GATT_ERROR' (status 133). ***");
            // Closes the current GATT and starts a new connectGatt. The timer is not reset and
            // retryCount is not increased, so these retries are bounded only by the remaining
            // timeouts.
            monitor.retryConnection();
        } else if (newState == BluetoothGatt.STATE_CONNECTED) {
            Timber.d("Connected to GATT server %s", gatt.getDevice().getName());
            // The monitor moves the address to connectedDevices and starts service discovery.
            monitor.onDeviceConnected(gatt);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Timber.d("Disconnected from GATT server.");
            // A device that never became ready failed to connect, which the caller is told.
            if (!monitor.onDeviceDisconnected(gatt)) {
                // The raw GATT status becomes the error. Ready devices are reported through
                // onPeripheralDisconnected instead.
                callback.onError(gatt.getDevice(), status);
            }
        } else {
            // Intermediate states such as connecting or disconnecting are only logged.
            Timber.d("Unhandled connection state %d", newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Timber.d("onServicesDiscovered %s", status);

        String deviceAddress = gatt.getDevice().getAddress();
        ConnectionMonitor monitor = connectionMonitors.get(deviceAddress);
        if (monitor == null) {
            Timber.w("No ConnectionMonitor for device %s onServicesDiscovered. Closing and ignoring", deviceAddress);
            gatt.close();
            return;
        }

        // A failed discovery retries the whole connection, not just rediscovery, and does not
        // count toward the retry limit.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            monitor.onServicesDiscovered(gatt);
        } else {
            Timber.e("onServicesDiscovered received bad status %d. Retrying connection", status);
            monitor.retryConnection();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic) {
        // Logs only the first five characters of the UUID string.
        Timber.d("onCharacteristicChanged %s with %d bytes", characteristic.getUuid().toString().substring(0, 5),
                characteristic.getValue().length);
        // The characteristic's current value is passed on for every notifying characteristic, with
        // no filtering by UUID.
        callback.onDataReceivedFromPeripheral(gatt, characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic,
                                      int status) {
        // Runs for every write on every device. Each call releases one permit, and the flag is set
        // before the release so the woken writer sees this outcome.
        boolean successful = status == BluetoothGatt.GATT_SUCCESS;
        Timber.d("onCharacteristicWrite successful %b status %d with %d bytes", successful, status,
                characteristic.getValue().length);
        lastWriteSuccessful.set(successful);
        writeSemaphore.release();
    }

    /**
     * Runs connectGatt on the Android main thread. The task takes the manager lock, so it waits
     * for any lock holder, such as a retry that scheduled it.
     */
    private void initiateBleConnection(@NonNull Context context, @NonNull BluetoothDevice device) {
        // Connect on the main thread.
        Observable.just(new Pair<>(context, device))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contextDevicePair -> {
                    synchronized (this) {
                        Context pairContext = contextDevicePair.first;
                        BluetoothDevice pairDevice = contextDevicePair.second;
                        // A connection cancelled or closed before this task ran has no monitor
                        // left, and is not started.
                        if (!connectionMonitors.containsKey(pairDevice.getAddress())) {
                            return;
                        }

                        // With Bluetooth off, the monitor stops its timer, drops the connecting
                        // entry, and reports ERROR_BLUETOOTH_DISABLED while this lock is held.
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            connectionMonitors.get(pairDevice.getAddress()).onBluetoothDisabled();
                            return;
                        }

                        // Attempt to use private APIs to force the use of LE, falling back to the public API
                        try {
                            // Looks up the four-argument connectGatt that takes a transport, so
                            // TRANSPORT_LE can be requested. autoConnect is false, so the device
                            // is connected directly. InvocationTargetException covers exceptions
                            // thrown by connectGatt itself.
                            Method connectGattMethod = pairDevice.getClass().getMethod("connectGatt",
                                    Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                            BluetoothGatt bluetoothGatt = (BluetoothGatt) connectGattMethod.invoke(pairDevice,
                                    pairContext, false, this, BluetoothDevice.TRANSPORT_LE);
                            // Replaces the null placeholder, or a GATT that retryConnection has
                            // just closed.
                            connectingDevices.put(pairDevice.getAddress(), bluetoothGatt);
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            Timber.e(e, "Unable to connect via private API. Using public API");
                            // The three-argument public call lets the platform pick the transport.
                            connectingDevices.put(pairDevice.getAddress(), pairDevice.connectGatt(pairContext, false, this));
                        }
                    }
                });
    }

    /**
     * Calls BluetoothGatt's hidden refresh method by reflection and returns its result. Any
     * exception, including a missing method, is logged and gives false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
            }
        } catch (Exception e) {
            Timber.e(e, "Failed to refresh Bluetooth device cache via private API");
        }
        return false;
    }

    /**
     * Joins service UUIDs for logging, e.g. two services give "uuidA, uuidB" and an empty list
     * gives "".
     */
    private String stringifyServices(@NonNull List<BluetoothGattService> services) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int idx = 0; idx < services.size(); idx++) {
            stringBuilder.append(services.get(idx).getUuid().toString());
            if (idx < services.size() - 1) {
                stringBuilder.append(", ");
            }
        }
        return stringBuilder.toString();
    }


    /**
     * The monitor's phase; it decides whether a timeout reconnects or only rediscovers services,
     * and which map onDeviceConnectionStalled looks in.
     */
    private enum ConnectionState {
        Connecting,
        DiscoveringServices,
    }

    /**
     * Monitors connections to a single device.
     *
     * Retries the connection or service discovery on timeouts, and reports failure once the
     * retries are used up.
     */
    class ConnectionMonitor {
        final int maxRetries;
        final int timeoutMs;
        /**
         * Counts timer firings only; it is never reset, so retries are counted over the monitor's
         * whole life.
         */
        int retryCount = 0;
        Context context;
        BluetoothDevice device;
        ConnectionState currentState;
        /**
         * The pending timeout, or null when stopped.
         */
        Subscription timeoutSub;

        ConnectionMonitor(@NonNull Context context, @NonNull BluetoothDevice device, int connectionTimeoutMs, int connectionRetries) {
            this.context = context;
            this.device = device;
            this.maxRetries = connectionRetries;
            timeoutMs = connectionTimeoutMs;
            this.currentState = ConnectionState.Connecting;
        }

        /**
         * Begin connection state monitoring
         *
         * Kicks off the timeout timer.
         */
        void start() {
            // Arms only the first timeout; the connection attempt itself is started by
            // connectDevice.
            resetTimeout();
        }

        /**
         * Reset the timeout timer
         */
        private void resetTimeout() {
            // Stopping first keeps at most one timer pending, even when called from inside the
            // firing timer's own callback.
            stop();
            timeoutSub = createTimeoutSub(this.device);
        }

        /**
         * Stop connection state monitoring
         */
        void stop() {
            // Unsubscribing cancels a timer that has not fired yet; clearing the field makes
            // repeated stops harmless.
            if (timeoutSub != null) {
                timeoutSub.unsubscribe();
                timeoutSub = null;
            }
        }

        /**
         * Called when the device has reported that it has connected.
         */
        void onDeviceConnected(@NonNull BluetoothGatt gatt) {
            // Moves the address from connecting to connected and starts discovery, whose result
            // comes to the manager's onServicesDiscovered. The timer is not reset, so discovery
            // uses what is left of the current window.
            synchronized (BluetoothLePeripheralManager.this) {
                if (currentState != ConnectionState.Connecting) {
                    Timber.w("onDeviceConnected called in unexpected state %s", currentState);
                }
                String deviceAddress = gatt.getDevice().getAddress();
                boolean wasConnecting = connectingDevices.remove(deviceAddress) != null;
                // An unexpected connect is only logged; the device is still tracked as connected.
                if (!wasConnecting) {
                    Timber.w("Was not connecting to device %s onDeviceConnected", deviceAddress);
                }
                connectedDevices.put(deviceAddress, gatt);
                currentState = ConnectionState.DiscoveringServices;
                gatt.discoverServices();
            }
        }

        /**
         * Called when the device has reported that it has found services.
         *
         * @param gatt GATT of peripheral with discovered services
         */
        void onServicesDiscovered(@NonNull BluetoothGatt gatt) {
            // Only logs an unexpected state, then proceeds.
            if (currentState != ConnectionState.DiscoveringServices) {
                Timber.w("onServicesDiscovered called in unexpected state %s", currentState);
            }

            BluetoothGattService targetService = gatt.getService(serviceUUID);
            if (targetService != null) {
                synchronized (BluetoothLePeripheralManager.this) {
                    Timber.d("Discovered target Service on %s", gatt.getDevice().getName());

                    for (UUID characteristicUuid : characteristicNotificationUUIDs) {
                        BluetoothGattCharacteristic targetCharacteristic = targetService.getCharacteristic(characteristicUuid);
                        if (targetCharacteristic != null) {
                            // The result is only logged; a failure does not stop the device from
                            // becoming ready.
                            boolean success = gatt.setCharacteristicNotification(targetCharacteristic, true);
                            Timber.d("%s notifications for characteristic %s", success ? "Enabled" : "Failed to Enable", characteristicUuid);
                        }
                    }

                    // Remove connection and timeout state to not trip over ourselves when we
                    // later disconnect
                    stop();
                    String address = gatt.getDevice().getAddress();
                    // The address stays in connectedDevices too; onDeviceConnected already removed
                    // it from connectingDevices.
                    connectedAndReadyDevices.put(address, gatt);
                    connectingDevices.remove(address);
                }
                // Called after the lock is released.
                callback.onPeripheralConnected(gatt);
            } else {
                Timber.e("Connected device did not contain target service (%s). Services: %s. "
                                + " Refreshing Bluetooth device cache and retrying...",
                        serviceUUID, stringifyServices(gatt.getServices()));
                Analytics.getSharedInstance().logEvent(Analytics.EventType.BtleServicesNotDiscovered, null, false);
                // The refresh result is only logged. A device that keeps lacking the service loops
                // through reconnects until the timer runs out of retries and the stall is
                // reported.
                boolean refreshed = refreshDeviceCache(gatt); // Refresh cache before retry
                Timber.d("Bluetooth device cache %s cleared. Re-issuing connection",
                        refreshed ? "was" : "wasn't");
                retryConnection();
            }
        }

        /**
         * Called when the device reports that it has disconnected.
         */
        boolean onDeviceDisconnected(@NonNull BluetoothGatt gatt) {
            boolean removed;
            synchronized (BluetoothLePeripheralManager.this) {
                String deviceAddress = gatt.getDevice().getAddress();
                gatt.close();

                stop();

                connectingDevices.remove(deviceAddress);
                connectedDevices.remove(deviceAddress);
                connectionMonitors.remove(deviceAddress);
                removed = connectedAndReadyDevices.remove(deviceAddress) != null;
            }

            // Only report disconnections of devices that were connected and ready
            if (removed) {
                callback.onPeripheralDisconnected(gatt);
            }
            return removed;
        }

        /**
         * Used on a timeout during discovery. It reuses the connected GATT instead of
         * reconnecting; with no GATT, nothing happens until the next timeout.
         */
        void rediscoverServices() {
            synchronized (BluetoothLePeripheralManager.this) {
                Timber.d("Rediscovering services");
                currentState = ConnectionState.DiscoveringServices;
                BluetoothGatt connectedGatt = connectedDevices.get(device.getAddress());
                if (connectedGatt == null) {
                    Timber.w("Cannot re-discover services. No connected BluetoothGatt for %s", device.getAddress());
                } else {
                    connectedGatt.discoverServices();
                }
            }
        }

        /**
         * Closes and removes any connected GATT, and closes any connecting GATT while leaving its
         * entry, which the new connect task overwrites. The timer and retryCount are left
         * unchanged.
         */
        void retryConnection() {
            synchronized (BluetoothLePeripheralManager.this) {
                Timber.d("Retrying connection");

                // Clean up connection state
                currentState = ConnectionState.Connecting;
                BluetoothGatt connectedGatt = connectedDevices.remove(device.getAddress());
                if (connectedGatt != null) {
                    connectedGatt.close();
                }
                BluetoothGatt connectingGatt = connectingDevices.get(device.getAddress());
                if (connectingGatt != null) {
                    Timber.w("Already connecting to device %s. Closing before re-connection", device.getAddress());
                    connectingGatt.close();
                }

                initiateBleConnection(context, device);
            }
        }

        /**
         * Create the timeout subscription.
         * Timeout should be reset whenever the state changes to reset time clock
         */
        private Subscription createTimeoutSub(@NonNull BluetoothDevice device) {
            // A one-shot timer. With maxRetries 6, firings that see retryCount 0 to 5 retry and
            // log attempts 1 to 6. The seventh sees 6, which is not below 6, so it logs "after 6
            // retries" (7 - 1) and reports the stall. Observable.timer fires on RxJava's
            // computation scheduler, not the main thread.
            String address = device.getAddress();
            return Observable.timer(timeoutMs, TimeUnit.MILLISECONDS)
                    .subscribe(ignored -> {
                        if (retryCount++ < maxRetries) {
                            Timber.d("Connection to %s timed out in state %s. Retry attempt %d / %d",
                                    address, currentState, retryCount, maxRetries);
                            switch (currentState) {
                                case Connecting:
                                    retryConnection();
                                    // Each retry opens a fresh window; without this, no further
                                    // timeout would fire.
                                    resetTimeout();
                                    break;
                                case DiscoveringServices:
                                    rediscoverServices();
                                    resetTimeout();
                                    break;
                                default:
                                    Timber.w("Timeout in unknown state %s. Reporting failed", currentState);
                                    onDeviceConnectionStalled();
                                    break;
                            }
                        } else {
                            Timber.d("Connection to %s timed out after %d retries", address, retryCount - 1);
                            onDeviceConnectionStalled();
                        }
                    });
        }

        /**
         * Picks the GATT for the current phase and tears it down through onDeviceDisconnected.
         * That returns false for a device that never became ready, so onError is sent with
         * ERROR_CONNECTION_STALLED. No timer is rearmed afterwards.
         */
        private void onDeviceConnectionStalled() {
            boolean reportedDisconnected = false;
            synchronized (BluetoothLePeripheralManager.this) {
                String deviceAddress = device.getAddress();
                BluetoothGatt stalledGatt = null;
                if (currentState == ConnectionState.Connecting) {
                    stalledGatt = connectingDevices.get(deviceAddress);
                } else if (currentState == ConnectionState.DiscoveringServices) {
                    stalledGatt = connectedDevices.get(deviceAddress);
                }

                // When no GATT is found, such as a still-null placeholder, only the error is
                // reported; the maps and the monitor entry are left as they are.
                if (stalledGatt == null) {
                    Timber.w("onDeviceConnectionStalled stalled gatt is null!");
                }

                if (stalledGatt != null && onDeviceDisconnected(stalledGatt)) {
                    reportedDisconnected = true;
                }
            }

            // Leverage already-defined disconnection logic, and report connection stall if this is
            // a connection that we haven't maintained state on
            if (!reportedDisconnected) {
                callback.onError(device, ERROR_CONNECTION_STALLED);
            }
        }

        /**
         * Reached from the main-thread connect task while it holds the manager lock, so the map
         * change and onError both happen under it. The monitor itself stays registered.
         */
        private void onBluetoothDisabled() {
            stop();
            connectingDevices.remove(device.getAddress());
            callback.onError(device, ERROR_BLUETOOTH_DISABLED);
        }
    }
}
