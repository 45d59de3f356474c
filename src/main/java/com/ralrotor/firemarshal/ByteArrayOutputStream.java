/*
 * Byte buffer that is written as a stream and read back in order. read copies from a read position
 * and empties the buffer once everything has been read. toByteArray returns the whole buffer from
 * its start, including bytes already read, and then empties it.
 */
package com.ralrotor.firemarshal;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream
{
    private int pos;


    public ByteArrayOutputStream(int size) {
        super(size);
    }


    public synchronized int read(byte[] data, int offset, int maxLen)
    {
        // Copies the smaller of maxLen and the unread count; for example, count 10, pos 4 and
        // maxLen 8 copy 6 bytes.
        int bytesToCopy = Math.min(maxLen, count - pos);
        if (bytesToCopy > data.length) {
            throw new IllegalArgumentException("data has insufficient length.");
        }
        System.arraycopy(buf, pos, data, offset, bytesToCopy);
        pos += bytesToCopy;
        if (pos == count) {
            pos = 0;
            count = 0;
        }
        return bytesToCopy;
    }


    public synchronized byte[] toByteArray()
    {
        byte[] newArray = super.toByteArray();
        pos = 0;
        count = 0;
        return newArray;
    }

}
