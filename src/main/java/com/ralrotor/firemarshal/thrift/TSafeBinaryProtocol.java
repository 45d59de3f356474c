package com.ralrotor.firemarshal.thrift;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * A TBinaryProtocol that turns an OutOfMemoryError from a large length read off the wire into a
 * TException, so callers handle it as an ordinary protocol failure.
 */
public class TSafeBinaryProtocol extends TBinaryProtocol {
    public TSafeBinaryProtocol(TTransport trans) {
        super(trans);
    }

    public TSafeBinaryProtocol(TTransport trans, boolean strictRead, boolean strictWrite) {
        super(trans, strictRead, strictWrite);
    }

    public TSafeBinaryProtocol(TTransport trans, long stringLengthLimit, long containerLengthLimit,
                               boolean strictRead, boolean strictWrite) {
        super(trans, stringLengthLimit, containerLengthLimit, strictRead, strictWrite);
    }

    /**
     * Safe version of readStringBody that fails with an exception if there's not
     * enough memory.
     */
    @Override
    public String readStringBody(int size) throws TException {
        try {
            return super.readStringBody(size);
        } catch (OutOfMemoryError e) {
            // The requested size is included so the failing length can be seen in logs.
            throw new TException("readStringBody exhausted memory. Requested " + size + " byte read.");
        }
    }

    /**
     * Safe version of readBinary that fails with an exception if there's not
     * enough memory.
     */
    @Override
    public ByteBuffer readBinary() throws TException {
        try {
            return super.readBinary();
        } catch (OutOfMemoryError e) {
            // Only OutOfMemoryError is converted; other errors propagate unchanged.
            throw new TException("readBinary exhausted memory");
        }
    }

}
