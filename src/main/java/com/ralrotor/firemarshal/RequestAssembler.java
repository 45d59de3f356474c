/*
 * Wraps a native request assembler from the RequestAssemblerWrapper library, held through a handle
 * returned by nativeInit. Callers pass received bytes to process and read the result with
 * getResponse, which wraps the native reply in a Response; release frees the native object. Once
 * released, the handle is 0 and process and getResponse throw IllegalStateException, so release
 * must come last.
 */
package com.ralrotor.firemarshal;

import android.support.annotation.NonNull;

public class RequestAssembler {
    /**
     * Native handle; 0 means released.
     */
    private long nativeRequestAssemblerPtr;

    static {
        // Runs once when the class is initialized; the native methods cannot be called until the
        // library is loaded.
        System.loadLibrary("RequestAssemblerWrapper");
    }

    public RequestAssembler() {
        nativeRequestAssemblerPtr = nativeInit();
    }

    public byte[] process(@NonNull byte[] buffer, int length) {
        if(nativeRequestAssemblerPtr == 0) {
            throw new IllegalStateException("process() called in invalid state. Has release() been called?");
        }
        return nativeProcess(buffer, length, nativeRequestAssemblerPtr);
    }

    public Response getResponse() {
        if(nativeRequestAssemblerPtr == 0) {
            throw new IllegalStateException("getResponse() called in invalid state. Has release() been called?");
        }
        return new Response(nativeResponse(nativeRequestAssemblerPtr));
    }

    /**
     * Zeroing the handle makes later calls do nothing, so the native object is freed only once.
     */
    public synchronized void release() {
        if (nativeRequestAssemblerPtr != 0) {
            nativeRelease(nativeRequestAssemblerPtr);
            nativeRequestAssemblerPtr = 0;
        }
    }

    private native long nativeInit();

    private native byte[] nativeProcess(@NonNull byte[] buffer, int length, long nativeRequestAssemblerPtr);

    private native void nativeRelease(long nativeRequestAssemblerPtr);

    private native byte[] nativeResponse(long nativeRequestAssemblerPtr);

    public static class Response {
        public final int version;
        public final int requestId;
        public final int packetLoss;
        public final int requestLoss;

        public final byte[] buffer;

        /**
         * Reads the first four bytes as unsigned values from 0 to 255; masking with 0xFF turns a
         * byte of -1 into 255. A buffer shorter than four bytes throws
         * ArrayIndexOutOfBoundsException.
         */
        public Response(byte[] buffer) {
            this.version = (int)buffer[0] & 0xFF;
            this.requestId = (int)buffer[1] & 0xFF;
            this.packetLoss = (int)buffer[2] & 0xFF;
            this.requestLoss = (int)buffer[3] & 0xFF;
            this.buffer = buffer;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "version=" + version +
                    ", requestId=" + requestId +
                    ", packetLoss=" + packetLoss +
                    ", requestLoss=" + requestLoss +
                    '}';
        }
    }
}
