package com.ralrotor.firemarshal.thrift;

import android.support.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Header prepended to each Thrift message datagram.
 */
public class HubSerialDatagramTransportHeader {
    // Header is sent and received in network (big-endian) byte order
    public static final short HEADER_SIZE = 8;

    /**
     * Four bytes, so magic (4), size (2) and complement (2) fill HEADER_SIZE of 8.
     */
    public static final byte[] MAGIC_STRING = "DGTP".getBytes();

    /**
     * Layout is magic, size, then the size's ones complement, all big-endian. For dataSize 0x0010
     * the bytes after the magic are 00 10 FF EF. Position is reset to 0 so the caller can read or
     * send the whole header.
     */
    public static ByteBuffer buildHeader(short dataSize) {
        ByteBuffer headerBuffer = ByteBuffer.allocate(HEADER_SIZE);
        headerBuffer.put(MAGIC_STRING);
        headerBuffer.putShort(dataSize);
        // data size ones complement
        headerBuffer.putShort((short) ~dataSize);
        ((Buffer) headerBuffer).position(0); // reset position
        return headerBuffer;
    }

    /**
     * Check the datagram transport header for the magic string and
     * return the message length in the data portion as encoded in the
     * header.
     *
     * @param headerPrefixedBuffer the buffer to parse the header from. Header must start at offset
     *                             0.
     * @return data size encoded in the header or -1 on error
     */
    public static short validateHeader(@NonNull byte[] headerPrefixedBuffer) {
        short dataSize;

        // Build properly sized buffer with data from header
        byte[] thisMagicString = new byte[MAGIC_STRING.length];
        // The array needs at least six bytes. A shorter one makes the reads throw
        // BufferUnderflowException instead of returning -1.
        ByteBuffer headerBuffer = ByteBuffer.wrap(headerPrefixedBuffer);
        headerBuffer.get(thisMagicString);

        // Do the magic strings match
        if (!Arrays.equals(thisMagicString, MAGIC_STRING)) {
            Timber.w("Buffer does not contain magic string");
            return -1;
        }

        // Get the data length
        dataSize = headerBuffer.getShort();

        return dataSize;
    }
}
