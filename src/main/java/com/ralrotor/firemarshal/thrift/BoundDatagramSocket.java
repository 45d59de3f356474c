package com.ralrotor.firemarshal.thrift;

import android.net.Network;
import android.os.Build;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import timber.log.Timber;

/**
 * Adds bind-to-network support to standard DatagramSocket.
 */
public class BoundDatagramSocket extends DatagramSocket {
    /**
     * Constructs a datagram socket bound to any available local port.
     *
     * @param network A Network object on which to bind the socket or null for the process to
     *                decide the network (may not be a Network that has been unbound; see
     *                {@link Network#bindSocket(DatagramSocket)}). Ignored on Android API <22.
     * @throws SocketException If the socket cannot be bound.
     */
    public BoundDatagramSocket(@Nullable Network network) throws SocketException {
        // The implicit super() has already bound the socket to an available local port before the
        // network binding is attempted.
        bindSocket(network);
    }

    /**
     * Constructs a datagram socket bound to the specified port.
     *
     * @param aPort   The port number on which to listen.
     * @param network A Network object on which to bind the socket or null for the process to
     *                decide the network (may not be a Network that has been unbound; see
     *                {@link Network#bindSocket(DatagramSocket)}). Ignored on Android API <22.
     * @throws SocketException If the socket cannot be bound.
     */
    public BoundDatagramSocket(int aPort, @Nullable Network network) throws SocketException {
        super(aPort);
        bindSocket(network);
    }

    /**
     * Constructs a datagram socket bound to the specified port and address.
     *
     * @param aPort   The port number on which to listen.
     * @param addr    The actual InetAddress to listen on.
     * @param network A Network object on which to bind the socket or null for the process to
     *                decide the network (may not be a Network that has been unbound; see
     *                {@link Network#bindSocket(DatagramSocket)}). Ignored on Android API <22.
     * @throws SocketException If the socket cannot be bound.
     */
    public BoundDatagramSocket(int aPort, InetAddress addr, @Nullable Network network)
            throws SocketException {
        super(aPort, addr);
        bindSocket(network);
    }

    /**
     * Constructs a datagram socket given a DatagramSocketImpl object and binds it to a network if
     * API >= 22.
     * <p>Note: This is not a public constructor.</p>
     *
     * @param socketImpl The DatagramSocketImpl object to use
     * @param network    A Network object on which to bind the socket or null for the process to
     *                   decide the network (may not be a Network that has been unbound; see
     *                   {@link Network#bindSocket(DatagramSocket)}). Ignored on Android API <22.
     */
    protected BoundDatagramSocket(DatagramSocketImpl socketImpl, @Nullable Network network) {
        // The network binding is attempted even though this constructor does not bind the socket
        // to a local address.
        super(socketImpl);
        bindSocket(network);
    }


    /**
     * Constructs a datagram socket bound to the specified local socket address.
     *
     * @param localAddr The SocketAddress we want to bind the socket on (null leaves it unbound)
     * @param network   A Network object on which to bind the socket or null for the process to
     *                  decide the network (may not be a Network that has been unbound; see
     *                  {@link Network#bindSocket(DatagramSocket)}). Ignored on Android API <22.
     * @throws SocketException If the socket cannot be bound.
     */
    public BoundDatagramSocket(SocketAddress localAddr, @Nullable Network network)
            throws SocketException {
        // A null localAddr leaves the socket locally unbound, but the network binding is still
        // attempted afterwards.
        super(localAddr);
        bindSocket(network);
    }

    /**
     * Binds this socket to the network when possible. Returns true when binding succeeded or the
     * API level is below 22, and false when network is null or binding threw. An IOException is
     * logged, not rethrown, so network binding never makes a constructor fail.
     */
    private boolean bindSocket(@Nullable Network network) {
        boolean isNetworkBindEnabled = false;

        if (network != null) {
            // Network.bindSocket for datagram sockets is only called from API 22 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    // Bind this socket to the given network.
                    network.bindSocket(BoundDatagramSocket.this);
                    isNetworkBindEnabled = true;
                } catch (IOException e) {
                    Timber.e(e, "Failed to bind socket %s to network %s",
                            BoundDatagramSocket.this, network);
                }
            } else {
                // Binding a datagram socket to a network is not supported prior to API 22
                isNetworkBindEnabled = true;
            }
        } else {
            // A null network is accepted and leaves routing to the process; it is only logged.
            Timber.w("network is null");
        }

        // None of the constructors read this result, so failures show up only in the log.
        return isNetworkBindEnabled;
    }
}
