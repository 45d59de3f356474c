// Stand-in for com.google.android.exoplayer.util.ParsableBitArray (ExoPlayer 1.x, not served by
// any registry): big-endian bit reader over a byte array, plus the bit writers the app's H.264
// SPS/PPS rewriting uses. Writes go into the same array at the current position and advance it.
package com.google.android.exoplayer.util;

public final class ParsableBitArray {

    public byte[] data;

    private int position;

    public ParsableBitArray(byte[] data) {
        this.data = data;
    }

    /** Position in bits from the start of data. */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void skipBits(int numBits) {
        position += numBits;
    }

    public int bitsLeft() {
        return data.length * 8 - position;
    }

    public boolean readBit() {
        boolean bit = (data[position >> 3] & (0x80 >> (position & 7))) != 0;
        position++;
        return bit;
    }

    /** Reads up to 32 bits, most significant first. */
    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            value = (value << 1) | (readBit() ? 1 : 0);
        }
        return value;
    }

    public int readUnsignedExpGolombCodedInt() {
        int leadingZeros = 0;
        while (!readBit()) {
            leadingZeros++;
        }
        return (int) ((1L << leadingZeros) - 1 + (leadingZeros > 0 ? readBits(leadingZeros) & 0xFFFFFFFFL : 0));
    }

    public int readSignedExpGolombCodedInt() {
        int codeNum = readUnsignedExpGolombCodedInt();
        int magnitude = (int) ((codeNum + 1L) / 2);
        return (codeNum & 1) == 1 ? magnitude : -magnitude;
    }

    public void writeBit(boolean bit) {
        int mask = 0x80 >> (position & 7);
        if (bit) {
            data[position >> 3] |= mask;
        } else {
            data[position >> 3] &= ~mask;
        }
        position++;
    }

    /** Writes the low numBits bits of value, most significant first. */
    public void writeInt(int value, int numBits) {
        writeBits(value & 0xFFFFFFFFL, numBits);
    }

    public void writeUnsignedExpGolombCodedInt(int value) {
        writeExpGolomb(value & 0xFFFFFFFFL);
    }

    public void writeSignedExpGolombCodedInt(int value) {
        writeExpGolomb(value > 0 ? 2L * value - 1 : -2L * value);
    }

    private void writeExpGolomb(long codeNum) {
        long code = codeNum + 1;
        int numBits = 64 - Long.numberOfLeadingZeros(code);
        writeBits(0, numBits - 1);
        writeBits(code, numBits);
    }

    private void writeBits(long value, int numBits) {
        for (int i = numBits - 1; i >= 0; i--) {
            writeBit(((value >>> i) & 1) != 0);
        }
    }
}
