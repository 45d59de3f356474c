/*
 * Multiplexes port-addressed sockets over one byte outlet that accepts writes of at most mtuSize
 * bytes. Outgoing data gets a transport header and two 16-bit ports, then goes out in MTU-sized
 * writes. Incoming chunks are reassembled into one datagram, and its ports pick either a connected
 * socket or, for a new peer, the socket bound to that local port. Both socket maps are shared
 * under portLock. The reassembly fields hold only one datagram in progress, so chunks must arrive
 * in order.
 */
package com.ralrotor.firemarshal.hub;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrotor.firemarshal.DataOutlet;
import com.ralrotor.firemarshal.DataUtil;
import com.ralrotor.firemarshal.thrift.HubSerialDatagramTransportHeader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

import timber.log.Timber;

public class BleHub {
    public static final boolean VERBOSE = false;
    /**
     * Two 16-bit port fields, (16 + 16) / 8 = 4 bytes, follow the transport header in every
     * datagram.
     */
    private static final int DATA_HEADER_SIZE_BYTES = (Short.SIZE + Short.SIZE) / 8;

    private final DataOutlet dataOutlet;
    private final int mtuSize;

    /**
     * Keyed by the full remote/local address; holds sockets from connectSocket and peers accepted
     * by bound sockets.
     */
    private HashMap<HubSocketAddress, HubSocket> connectedSockets = new HashMap<>();
    /**
     * Keyed by local port only; a socket here accepts new peers that send to that port.
     */
    private HashMap<Integer, HubSocket> boundSockets = new HashMap<>();
    private final Object connectLock = new Object();
    private final Object portLock = new Object();

    /**
     * Reassembly state: true once a datagram's header is read and its body is still incomplete;
     * readData is sized to expectedReadLength.
     */
    boolean datagramHeaderReceived;
    int expectedReadLength;
    ByteBuffer readData;

    public BleHub(@NonNull DataOutlet dataOutlet, int mtuSize) {
        this.dataOutlet = dataOutlet;
        this.mtuSize = mtuSize;
    }

    /**
     * Returns dataLen on success, or -1 as soon as one MTU chunk fails to write; chunks already
     * written are not undone.
     */
    public int writeBytes(@Nullable byte[] data, int dataLen, @NonNull HubSocket originSocket) {
        Timber.d("Packaging %d bytes for transport: %s. Local port %d Remote port %d",
                dataLen, DataUtil.bytesToHex(data, 0, dataLen), originSocket.getAddress().localPort, originSocket.getAddress().remotePort);

        // The length counts the 4 port bytes plus the payload and is cast to short, so dataLen
        // above 32763 wraps.
        ByteBuffer headerBuffer = HubSerialDatagramTransportHeader.buildHeader((short)(dataLen + DATA_HEADER_SIZE_BYTES));

        // For the device to appropriately route, we need to pass some metadata headers
        ByteBuffer allBuf = ByteBuffer.allocate(headerBuffer.limit() + DATA_HEADER_SIZE_BYTES + dataLen);
        allBuf.put(headerBuffer);
        // Local port goes first; handleIncomingData reads the first field as the remote port,
        // which matches a peer that writes its own local port first.
        allBuf.putShort((short) originSocket.getAddress().localPort);
        allBuf.putShort((short) originSocket.getAddress().remotePort);
        // With null data and dataLen 0, only the header and ports are sent, which is how
        // handleIncomingData answers an unknown peer.
        if (data != null) allBuf.put(data, 0, dataLen);
        ((Buffer) allBuf).position(0);

        int writeIdx = 0;
        Timber.d("Writing %d packaged bytes: %s", allBuf.capacity(), DataUtil.bytesToHex(allBuf.array(), true));
        // Splits the packaged buffer into writes of at most mtuSize; for example, 45 bytes with
        // mtuSize 20 go out as 20, 20 and 5.
        while (writeIdx < allBuf.capacity()) {
            int writeLen = Math.min(mtuSize, allBuf.capacity() - writeIdx);
            byte[] payload = new byte[writeLen];

            allBuf.get(payload);
            writeIdx += writeLen;

            boolean writeStatus = dataOutlet.write(payload);

            if (!writeStatus) {
                dataLen = -1;
                break;
            }
        }

        return dataLen;
    }

    /**
     *
     * @param remotePort the remote port of the socket to connect to
     */
    public void connectSocket(@NonNull HubSocket hubSocket, int remotePort) {
        synchronized (portLock) {
            HubSocketAddress connectAddy = new HubSocketAddress(remotePort, 0);

            // Pick a random local port whose address is not already connected
            do {
                // Draws from 0..65535 until the (remote, local) pair is free, so one local port
                // may serve several remote ports.
                connectAddy.localPort = new Random().nextInt(65536);
            } while (connectedSockets.containsKey(connectAddy));

            Timber.d("Connecting socket to remote port %d on local port %d", remotePort, connectAddy.localPort);

            hubSocket.setAddress(connectAddy);
            connectedSockets.put(connectAddy, hubSocket);
        }
    }

    /**
     *
     * @param localPort the port that this socket should be listening for remote connection attempts on
     */
    public void bindAndListenSocket(@NonNull HubSocket hubSocket, int localPort) {

        // This is a loose representation of the location of the socket, so in this case we're only
        // specifying the local port
        synchronized (portLock) {
            // A port of 0 asks for a random unused port; an explicit port that is already bound
            // throws IllegalArgumentException.
            if (localPort == 0) {
                do {
                    localPort = new Random().nextInt(65536);
                } while (boundSockets.containsKey(localPort));
            } else {
                if (boundSockets.containsKey(localPort)) {
                    throw new IllegalArgumentException("Local port " + localPort + " already in use");
                }
            }

            hubSocket.setAddress(new HubSocketAddress(0, localPort));
            boundSockets.put(localPort, hubSocket);
        }
    }

    public void handleIncomingData(byte[] data, int offset, int length) {
        // The first chunk must hold the whole transport header and both port fields; this checks
        // the array size, not length.
        if (!datagramHeaderReceived && data.length < HubSerialDatagramTransportHeader.HEADER_SIZE + DATA_HEADER_SIZE_BYTES) {
            throw new IllegalArgumentException("Invalid packet received with length " + length);
        }

        if (!datagramHeaderReceived) {
            // dataSize is the body length from the header, ports included, so anything under 4
            // bytes cannot carry the ports.
            int dataSize = HubSerialDatagramTransportHeader.validateHeader(data);
            if (dataSize < DATA_HEADER_SIZE_BYTES) {
                Timber.w("Got invalid header, ignoring");
                return;
            }

            // Skip the transport header
            int headerSize = HubSerialDatagramTransportHeader.HEADER_SIZE;
            // For example, dataSize 10 and a first chunk of HEADER_SIZE + 7 bytes stores 7 bytes
            // and waits; a later 3-byte chunk completes it.
            int payloadLength = length - headerSize;
            if (payloadLength < 0 || payloadLength > dataSize) {
                Timber.w("Got packet with length %d not matching header length %d, ignoring", length, dataSize);
                return;
            }

            datagramHeaderReceived = true;
            expectedReadLength = dataSize;
            readData = ByteBuffer.allocate(expectedReadLength);
            readData.put(data, offset + headerSize, payloadLength);
        } else {
            // An overlong chunk discards the partial datagram, and the next chunk is parsed as a
            // new header.
            if (length < 0 || length > readData.remaining()) {
                Timber.w("Got %d bytes exceeding remaining packet length %d, dropping packet", length, readData.remaining());
                datagramHeaderReceived = false;
                return;
            }
            readData.put(data, offset, length);
        }

        if (readData.position() == expectedReadLength) {
            // The flag is cleared first, so the next chunk starts a new datagram whatever happens
            // below.
            datagramHeaderReceived = false;

            ((Buffer) readData).flip();

            // getChar reads an unsigned 16-bit value, so ports written as shorts come back in
            // 0..65535.
            int remotePort = readData.getChar();

            int localPort = readData.getChar();

            HubSocketAddress currentAddy = new HubSocketAddress(remotePort, localPort);

            synchronized (portLock) {
                HubSocket socketForAddy = connectedSockets.get(currentAddy);
                // Handle a new connection
                if (socketForAddy == null) {
                    // For an unknown address, a new socket is created; it is registered and handed
                    // over only if a socket is bound to the local port.
                    HubSocket newSocket = new HubSocket(this);
                    newSocket.setAddress(currentAddy);

                    // A socket bound to the local port accepts the new connection
                    HubSocket boundSocket = boundSockets.get(currentAddy.localPort);

                    if (boundSocket != null) {
                        socketForAddy = newSocket;
                        connectedSockets.put(currentAddy, socketForAddy);
                        boundSocket.handleNewConnection(socketForAddy);
                    } else {
                        Timber.d("Instructing remote to close");
                        // With no listener on that port, an empty datagram is sent back through
                        // the unregistered socket, and the payload is dropped below.
                        writeBytes(null, 0, newSocket);
                    }
                }

                if (socketForAddy == null) {
                    Timber.w("No connected or bound socket for packet on port %d", currentAddy.localPort);
                } else {
                    byte[] packetData = new byte[readData.remaining()];
                    readData.get(packetData);
                    socketForAddy.handleIncomingData(packetData);
                }
            }
        } else {
            Timber.d("Awaiting packet completion");
        }
    }

    public void close() {
        // Close down all of the sockets
        Collection<HubSocket> sockets = new ArrayList<HubSocket>();
        // Both maps are snapshotted and cleared under the port lock before any socket closes, so
        // the hub holds no sockets afterwards.
        synchronized (portLock) {
            sockets.addAll(connectedSockets.values());
            sockets.addAll(boundSockets.values());

            connectedSockets.clear();
            boundSockets.clear();
        }

        // Sockets are closed after portLock is released, so their close handling runs without the
        // lock held.
        for (HubSocket socket : sockets) {
            socket.close();
        }
    }
}
