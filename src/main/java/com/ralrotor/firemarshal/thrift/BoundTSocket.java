package com.ralrotor.firemarshal.thrift;

import android.net.Network;
import android.os.Build;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.Socket;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

import timber.log.Timber;

/**
 * Adds bind-to-network support to standard TSocket.
 */
public class BoundTSocket extends TSocket {
    /**
     * This is the connect timeout for constructors that take none: 10000 ms, or 10 seconds.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT_MS = 10000;

    /**
     * Creates a new unconnected socket that will connect to the given host
     * on the given port.
     *
     * @param host    The host identifier to connect to.
     * @param port    The port to connect to.
     * @param network A Network object on which to bind the socket or null for the process to
     *                decide the network (may not be a Network that has been unbound; see
     *                {@link Network#bindSocket(Socket)}). Ignored on Android API <21.
     */
    public BoundTSocket(String host, int port, @Nullable Network network) {
        // After the base constructor, only the connect timeout is overridden with the default.
        super(host, port);
        setTimeout();
        bindSocket(network);
    }

    /**
     * Creates a new unconnected socket that will connect to the given host
     * on the given port.
     *
     * @param host             The host identifier to connect to.
     * @param port             The port to connect to.
     * @param socketTimeout    The read() timeout in milliseconds
     * @param connectTimeout   The connect() timeout in milliseconds
     * @param network          A Network object on which to bind the socket or null for the process to
     *                         decide the network (may not be a Network that has been unbound; see
     *                         {@link Network#bindSocket(Socket)}). Ignored on Android API <21.
     */
    public BoundTSocket(String host, int port, int socketTimeout, int connectTimeout,
                        @Nullable Network network) {
        // The caller's connectTimeout is kept, so setTimeout is not called here.
        super(host, port, socketTimeout, connectTimeout);
        bindSocket(network);
    }


    /**
     * Creates a new unconnected socket that will connect to the given host
     * on the given port.
     *
     * @param host    The host identifier to connect to.
     * @param port    The port to connect to.
     * @param timeout The read() timeout in milliseconds
     * @param network A Network object on which to bind the socket or null for the process to
     *                decide the network (may not be a Network that has been unbound; see
     *                {@link Network#bindSocket(Socket)}). Ignored on Android API <21.
     */
    public BoundTSocket(String host, int port, int timeout, @Nullable Network network) {
        // Only a read timeout is given. Unlike the two-argument constructor, no default connect
        // timeout is applied.
        super(host, port, timeout);
        bindSocket(network);
    }

    /**
     * Constructor that takes an already created socket.
     *
     * @param socket  Existing socket
     * @param network A Network object on which to bind the socket or null for the process to
     *                decide the network (may not be a Network that has been unbound; see
     *                {@link Network#bindSocket(Socket)}). Ignored on Android API <21.
     * @throws TTransportException if there is an error setting up the streams
     */
    public BoundTSocket(Socket socket, @Nullable Network network) throws TTransportException {
        super(socket);
        // The connect timeout is set before network binding, the same order as the host and port
        // constructor.
        setTimeout();
        bindSocket(network);
    }

    private void setTimeout() {
        // Set a connect timeout so that an unavailable host doesn't hang indefinitely
        setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS);
    }

    /**
     * Binds the underlying socket to the network when possible. Returns true on success or below
     * API 21, and false for a null network or a caught IOException. Constructors ignore the
     * result, so binding failures only reach the log.
     */
    private boolean bindSocket(@Nullable Network network) {
        boolean isNetworkBindEnabled = false;
        if (network != null) {
            // The java.net.Socket held by TSocket is the one that gets bound, not this wrapper.
            final Socket socket = this.getSocket();

            // The Socket variant of bindSocket is used from API 21, one level below the datagram
            // variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Bind this socket to the given network.
                    network.bindSocket(socket);
                    isNetworkBindEnabled = true;
                } catch (IOException e) {
                    Timber.e(e, "Failed to bind socket %s to network %s", socket, network);
                }
            } else {
                // Network binding not supported prior to API 21
                isNetworkBindEnabled = true;
            }
        } else {
            Timber.w("network is null");
        }

        return isNetworkBindEnabled;
    }
}
