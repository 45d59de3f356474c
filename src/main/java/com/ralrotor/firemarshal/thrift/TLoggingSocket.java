package com.ralrotor.firemarshal.thrift;

import com.ralrotor.firemarshal.DataUtil;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

import timber.log.Timber;

/**
 * A specialization of TSocket that is used to debug Thrift communication at the
 * socket layer.
 */

public class TLoggingSocket extends TSocket {
    public TLoggingSocket(String host, int port) {
        super(host, port);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        // Logs the exact slice before writing, so it appears even if the write throws.
        Timber.d("Writing %s", DataUtil.bytesToHex(buf, off, len));
        super.write(buf, off, len);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        // If result is negative, the max below clamps the logged length to 0, so only bytes
        // actually filled are shown.
        int result = super.read(buf, off, len);

        // Log only the bytes actually read
        Timber.d("Reading %s", DataUtil.bytesToHex(buf, off, Math.max(result, 0)));

        return result;
    }
}
