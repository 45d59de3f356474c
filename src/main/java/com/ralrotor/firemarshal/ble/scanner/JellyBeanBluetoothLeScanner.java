/*
 * Runs the pre-Lollipop BluetoothAdapter.startLeScan scan and sorts each advertisement by service
 * UUID. The scan callback reads the raw record's AD structures for 16-bit and 128-bit service UUID
 * lists. Devices advertising the unconfigured or configured UUID go to the base class hooks, with
 * the unconfigured one tested first. A local flag tracks whether the platform scan is running, so
 * starts and stops are not repeated.
 */
package com.ralrotor.firemarshal.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * Simple (legacy) Bluetooth scanner to scan for peripherals using the Jelly Bean
 * BluetoothAdapter#startLeScan API.
 */

public class JellyBeanBluetoothLeScanner extends HubBluetoothLeScanner
{
    /**
     * Set from startLeScan's return value and cleared in stopScanning; while it is true,
     * startScanning does nothing.
     */
    private boolean scanning = false;

    public JellyBeanBluetoothLeScanner(@NonNull Context aContext, @NonNull ScannerCallback aPeripheralCallback)
    {
        super(aContext, aPeripheralCallback);
    }

    @Override
    public boolean isScanning()
    {
        return this.scanning;
    }

    @Override
    void startScanning()
    {
        if (btAdapter != null && btAdapter.isEnabled() && !scanning)
        {
            // startLeScan reports whether the scan began. A false result leaves the flag clear, so
            // the next start or restart tick tries again.
            scanning = btAdapter.startLeScan(legacyScanCallback);
            Timber.d(scanning ? "Scanning started successfully" : "Scanning failed to start");
        }
        else if (btAdapter == null || !btAdapter.isEnabled())
        {
            Timber.e("Cannot start scan. Bluetooth is unavailable or disabled");
        }
    }

    @Override
    void stopScanning()
    {
        if (btAdapter != null && scanning)
        {
            Timber.d("Stop Scanning");
            btAdapter.stopLeScan(legacyScanCallback);
            scanning = false;
        }
        else
        {
            Timber.w("StopScanning requested, but already stopped");
        }
    }

    /**
     * No filter is passed to startLeScan, so every advertisement reaches this lambda. A device
     * advertising both UUIDs is reported as unconfigured.
     */
    private BluetoothAdapter.LeScanCallback legacyScanCallback = (device, rssi, scanRecord) ->
    {
        List<UUID> uuids = parseUuids(scanRecord);
        if (uuids.contains(UNCONFIGURED_ADV_SERVICE_UUID))
        {
            onUnConfiguredDeviceFound(device, rssi, device.getName());
        }
        else if (uuids.contains(CONFIGURED_ADV_SERVICE_UUID))
        {
            onConfiguredDeviceFound(device, rssi, device.getName());
        }
    };

    /**
     * Walks the length-type-data AD structures, each starting with a length byte that counts the
     * type byte plus the data. Parsing stops at a zero length or a length that runs past the
     * buffer. Other types are skipped by jumping to nextPosition.
     */
    private List<UUID> parseUuids(byte[] advertisedData)
    {
        List<UUID> uuids = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        // Fewer than three bytes cannot hold a length, a type and any data, so the loop ends
        // there.
        while(buffer.remaining() > 2)
        {
            int length = buffer.get() & 0xFF;
            if (length == 0 || length > buffer.remaining()) break;

            byte type = buffer.get();
            int dataLength = length - 1;
            int nextPosition = buffer.position() + dataLength;
            switch (type)
            {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while(dataLength >= 2)
                    {
                        // The data is little-endian, so bytes 0x0D 0x18 give the short 0x180D and
                        // the text 0000180d-0000-1000-8000-00805f9b34fb, based on the Bluetooth
                        // base UUID. %x prints a negative short as its unsigned 16-bit value.
                        uuids.add(
                                UUID.fromString(String.format(
                                        "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        dataLength -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while(dataLength >= 16)
                    {
                        // In the record, the first 8 bytes of a 128-bit UUID are its least
                        // significant half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        dataLength -= 16;
                    }
                    break;

                default:
                    break;
            }
            // Jumping to the computed end keeps the buffer aligned even when the data holds an odd
            // leftover byte that the inner loops did not read.
            buffer.position(nextPosition);
        }

        return uuids;
    }
}
