/*
 * Drives BluetoothLePeripheralManager against Robolectric's Bluetooth shadows, calling the
 * manager's GATT callback methods directly where the real stack would. Every callback the manager
 * makes to its caller is recorded as a string in events. connect() requests a connection, idles
 * the main looper so the manager opens a GATT, adds the hub's service with one writable
 * characteristic, and reports the link up. The tests cover a cancel before the request runs, a
 * failed connection, a disconnect with status 133, close with a second device pending, and a write
 * cut off by a disconnect.
 */
package com.ralrotor.firemarshal.ble;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A hub's GATT connection through BluetoothLePeripheralManager, the test playing the phone's
 * Bluetooth stack on top of Robolectric's: how each way a connection fails or ends reaches the
 * caller.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLePeripheralManagerTest {
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UART = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final String HUB = "00:11:22:33:44:55";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(HUB);
    private final List<String> events = new ArrayList<>();
    /**
     * Records connections, disconnections and errors in events; received data is ignored.
     */
    private final BluetoothLePeripheralManager manager = new BluetoothLePeripheralManager(SERVICE,
            Collections.singleton(UART), new BluetoothLePeripheralManager.PeripheralCallback() {
        @Override public void onDataReceivedFromPeripheral(BluetoothGatt gatt, byte[] data) {
        }

        @Override public void onPeripheralConnected(BluetoothGatt gatt) {
            events.add("connected " + gatt.getDevice().getAddress());
        }

        @Override public void onPeripheralDisconnected(BluetoothGatt gatt) {
            events.add("disconnected " + gatt.getDevice().getAddress());
        }

        @Override public void onError(BluetoothDevice failed, int error) {
            events.add("error " + error);
        }
    }, 60_000, 0);

    @Before
    public void bluetoothOn() {
        // Each test begins with the adapter reported as enabled.
        shadowOf(adapter).setEnabled(true);
    }

    /** Connects to the hub as the stack does once it answers, and discovers its UART service. */
    private BluetoothGatt connect() {
        manager.connectDevice(context, device);
        // connectDevice only posts the connection to the main looper; the GATT exists once the
        // looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The first and only GATT opened to this device so far.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UART,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Called directly, as the stack would once the link is up; discovery then finds the
        // service added above.
        manager.onConnectionStateChange(gatt, GATT_SUCCESS, STATE_CONNECTED);
        assertEquals(asList("connected " + HUB), events);
        return gatt;
    }

    @Test
    public void aConnectionCancelledBeforeItStartsIsNotMade() {
        manager.connectDevice(context, device);
        // Cancelled before the looper runs the posted connect, so no GATT is ever opened and the
        // manager holds no device.
        manager.cancelConnection(device);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isConnectedOrConnectingToADevice());
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aConnectionThatFailsIsReported() {
        manager.connectDevice(context, device);
        shadowOf(Looper.getMainLooper()).idle();
        // Status 8 with a disconnected state before any link came up reaches the caller as onError
        // with that status, not as a disconnection.
        shadowOf(device).simulateGattConnectionChange(8, STATE_DISCONNECTED);
        assertEquals(asList("error 8"), events);
    }

    @Test
    public void aReadyHubsConnectionEndingWithStatus133IsReported() {
        BluetoothGatt gatt = connect();
        // Status 133 after the hub was ready is reported as a disconnection, not an error, and the
        // device leaves the connected list.
        manager.onConnectionStateChange(gatt, 133, STATE_DISCONNECTED);
        assertEquals(asList("connected " + HUB, "disconnected " + HUB), events);
        assertTrue(manager.getConnectedDevices().isEmpty());
    }

    @Test
    public void closeReportsTheReadyHubAloneAsDisconnected() {
        connect();
        // The second device's connection is requested but the looper is never idled, so it has no
        // GATT; close reports only the connected hub.
        manager.connectDevice(context, adapter.getRemoteDevice("00:11:22:33:44:66"));
        manager.close();
        assertEquals(asList("connected " + HUB, "disconnected " + HUB), events);
    }

    @Test
    public void aHubThatGoesDuringAWriteFailsTheWrite() throws Exception {
        BluetoothGatt gatt = connect();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });  // the write is never answered
        FutureTask<Boolean> write = new FutureTask<>(() -> manager.writeToGatt(gatt, SERVICE, UART, new byte[] {1}));
        Thread writer = new Thread(write);
        writer.setDaemon(true);
        writer.start();
        // Polls until the writer thread blocks waiting for the write's answer, so the disconnect
        // below arrives in the middle of the write.
        while (writer.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // The disconnect comes on the stack's thread, which a deadlock would hold.
        Thread stack = new Thread(() -> manager.onConnectionStateChange(gatt, GATT_SUCCESS, STATE_DISCONNECTED));
        stack.setDaemon(true);
        stack.start();
        // The pending write returns false within five seconds instead of waiting forever.
        assertFalse(write.get(5, TimeUnit.SECONDS));
        // Joining the disconnect thread makes sure its callback has finished before events are
        // checked.
        stack.join(5000);
        assertEquals(asList("connected " + HUB, "disconnected " + HUB), events);
    }
}
