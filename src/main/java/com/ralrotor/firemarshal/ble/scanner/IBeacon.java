/*
 * Parses an iBeacon advertisement of at least 30 bytes into its fields and keeps the device it
 * came from. parseIBeacon reads fixed offsets and accepts the record only when bytes 7 and 8 are
 * 0x02 and 0x15. It formats the 16 UUID bytes as a dashed hex string, and the getters expose the
 * stored values.
 */
package com.ralrotor.firemarshal.ble.scanner;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Parsed iBeacon advertisement data.
 */

public class IBeacon
{
    private static final boolean VERBOSE = false;

    /**
     * Minimum data length: bytes 0 to 29 are read. Longer arrays are accepted, and bytes from
     * index 30 on are ignored.
     */
    private static final int iBEACON_BYTES = 30;

    private BluetoothDevice device;

    private byte flags0;
    private byte flags1;
    private byte flags2;
    private byte length;
    private byte type;
    private byte companyId0;
    private byte companyId1;
    private byte beaconType0;
    private byte beaconType1;

    private String uuid;
    /**
     * Two bytes each, copied in advertisement order. getMajor returns this array itself, so a
     * caller's changes show in the beacon.
     */
    byte[] major = new byte[2];
    byte[] minor = new byte[2];
    byte txPower;


    /**
     * Returns null when data has fewer than 30 bytes or the type bytes do not match. A too-short
     * array is logged; a type mismatch is not. data must not be null.
     */
    public static IBeacon parseIBeacon(byte[] data, BluetoothDevice device)
    {
        IBeacon beacon = null;

        if (data.length < iBEACON_BYTES)
        {
            Timber.w(String.format("data length %s does not equal required iBeacon length %s", data.length, iBEACON_BYTES));
        }
        else
        {
            beacon = new IBeacon();
            //Flags are Heading is byte 0 - 2
            beacon.flags0 = data[0];
            beacon.flags1 = data[1];
            beacon.flags2 = data[2];

            //Length is byte 3
            beacon.length = data[3];

            //Type is byte 4
            beacon.type = data[4];
            //Company Id is bytes 5-6
            beacon.companyId0 = data[5];
            beacon.companyId1 = data[6];

            //Btype is bytes 7-8 (0x02 0x15 iBeacon)
            beacon.beaconType0 = data[7];
            beacon.beaconType1 = data[8];

            //If these are the correct values, continue
            if (beacon.beaconType0 == 0x02 && beacon.beaconType1 == 0x15)
            {
                //Uuid is bytes 9-24 (16 bytes)
                byte[] uuidBytes = new byte[16];
                // Copies 16 bytes starting at index 9, so the last one comes from index 24.
                System.arraycopy(data, 9, uuidBytes, 0, 16);
                //We need to turn the uuid bytes into a hexadecimal string
                String uuidString = bytesToHex(uuidBytes);
                // Splits the 32 uppercase hex characters as 8-4-4-4-12 (characters 0-7, 8-11,
                // 12-15, 16-19 and 20-31), giving the usual UUID text layout.
                beacon.uuid = uuidString.substring(0, 8) + "-" +
                        uuidString.substring(8, 12) + "-" +
                        uuidString.substring(12, 16) + "-" +
                        uuidString.substring(16, 20) + "-" +
                        uuidString.substring(20, 32);

                // Major is bytes 25-26
                System.arraycopy(data, 25, beacon.major, 0, 2);

                //Minor is bytes 27-28
                System.arraycopy(data, 27, beacon.minor, 0, 2);

                // Tx Power is byte 29
                beacon.txPower = data[29];

                beacon.device = device;
            }
            else
            {
                // Drops the partly filled object so callers get null for any non-iBeacon record.
                beacon = null;
            }
        }

        return beacon;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, high nibble first. For 0x3A, v is 58, 58 >>> 4 is
     * 3 and 58 & 0x0F is 10, giving "3A".
     */
    private static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask turns negative bytes into 128-255, so -1 becomes 255 and prints as "FF".
            // Without it, the shifted sign-extended int would index far outside hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public byte[] getMajor()
    {
        return this.major;
    }

    /**
     * Returns only the first of the two major bytes, as a signed byte; getMinorValue does the same
     * with minor.
     */
    public byte getMajorValue()
    {
        return this.major[0];
    }

    public byte getMinorValue()
    {
        return this.minor[0];
    }

    public String getUuid()
    {
        return this.uuid;
    }

    public BluetoothDevice getDevice()
    {
        return this.device;
    }

    /**
     *  Returns the transmit power byte of the iBeacon
     */
    public byte getPower()
    {
        return txPower;
    }

    @Override
    public String toString()
    {
        return "IBeacon{" +
                "device=" + device +
                ", flags0=" + flags0 +
                ", flags1=" + flags1 +
                ", flags2=" + flags2 +
                ", length=" + length +
                ", type=" + type +
                ", companyId0=" + companyId0 +
                ", companyId1=" + companyId1 +
                ", beaconType0=" + beaconType0 +
                ", beaconType1=" + beaconType1 +
                ", uuid='" + uuid + '\'' +
                ", major=" + Arrays.toString(major) +
                ", minor=" + Arrays.toString(minor) +
                ", txPower=" + txPower +
                '}';
    }
}
