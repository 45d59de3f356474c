/*
 * Exercises UdpTransport as the receiving end of the hub's datagram protocol over loopback. send
 * builds a datagram of transport header, version, request id, fragment index, fragment count and
 * payload. readRequest and Thrift read the reassembled request back from the transport, and
 * lastResponse drains the four-byte status replies it sends. Each test gets a fresh transport on a
 * free port and a hub socket connected to it. The loss callback records every report it receives.
 */
package com.ralrotor.firemarshal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralrotor.firemarshal.thrift.HubSerialDatagramTransportHeader;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoSink;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sends the phone's UdpTransport datagrams as the hub does and reads back requests and status. */
@RunWith(RobolectricTestRunner.class)
public class UdpTransportTest {
    private DatagramSocket hub;
    private UdpTransport transport;
    /**
     * Each entry is {requestLoss, packetLoss}, in the order the callback passes them.
     */
    private final List<int[]> losses = new ArrayList<>();

    @Before
    public void open() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port; the probe is closed at once so the
        // transport can bind that port itself.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        transport = new UdpTransport(RuntimeEnvironment.getApplication(), null, port);
        transport.setCallback((requestLoss, packetLoss) -> losses.add(new int[] {requestLoss, packetLoss}));
        transport.open();
        hub = new DatagramSocket();
        // Connecting the hub socket lets send and receive work without naming the transport's
        // address each time.
        hub.connect(InetAddress.getLoopbackAddress(), port);
    }

    @After
    public void close() {
        transport.close();
        hub.close();
    }

    /** One datagram as the hub stand-in sends it: transport header, version, id, index, count, bytes. */
    private void send(int requestId, int index, int count, byte[] fragment) throws Exception {
        // Header, plus 6 bytes of fields (version and id one byte each, index and count two each),
        // plus the fragment. A 10-byte fragment needs HEADER_SIZE + 16 bytes.
        ByteBuffer d = ByteBuffer.allocate(HubSerialDatagramTransportHeader.HEADER_SIZE + 6 + fragment.length);
        // The header's length counts only the 6 field bytes and the fragment, not the header
        // itself.
        d.put(HubSerialDatagramTransportHeader.buildHeader((short) (6 + fragment.length)));
        // The id is cast to a byte, so ids wrap at 8 bits: 255 is sent as 0xFF and the next id is
        // 0.
        d.put((byte) 1).put((byte) requestId).putShort((short) index).putShort((short) count).put(fragment);
        hub.send(new DatagramPacket(d.array(), d.capacity()));
    }

    /** The last status the transport sent back, after waiting for its replies to settle. */
    private RequestAssembler.Response lastResponse() throws Exception {
        byte[] b = new byte[64];
        byte[] last = null;
        // The 100 ms timeout ends the drain. Each reply overwrites last until none arrives for 100
        // ms, so the timeout is the normal way out.
        hub.setSoTimeout(100);
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                hub.receive(p);
                last = Arrays.copyOf(b, p.getLength());
            }
        } catch (SocketTimeoutException settled) {
            assertNotNull("no reply from the transport", last);
            // A status reply is exactly four bytes.
            assertEquals(4, last.length);
            return new RequestAssembler.Response(last);
        }
    }

    private byte[] readRequest(int length) throws Exception {
        byte[] buf = new byte[length];
        int got = 0;
        while (got < length) got += transport.read(buf, got, length - got);
        return buf;
    }

    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        // A fixed pattern from index and seed, so different payloads differ and any misordering
        // shows up in array comparisons.
        for (int i = 0; i < length; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    @Test
    public void fragmentsOutOfOrderMakeOneThriftRequest() throws Exception {
        byte[] frame = bytes(3000, 7);
        TMemoryBuffer message = new TMemoryBuffer(4096);
        new VideoSink.Client(new TBinaryProtocol(message))
                .handleFrame(ByteBuffer.wrap(frame), new FrameInfo().setWidth((short) 640).setHeight((short) 480).setNumber(5));
        // getArray returns the whole backing buffer, so it is cut to the bytes actually written.
        byte[] request = Arrays.copyOf(message.getArray(), message.length());
        // Integer thirds split the request into [0,a), [a,b) and [b,end); for 300 bytes that gives
        // a = 100 and b = 200.
        int a = request.length / 3, b = 2 * request.length / 3;
        // Sent last-first, with fragment 0 repeated, to show that reassembly goes by index rather
        // than arrival order and that a repeat is ignored.
        send(9, 2, 3, Arrays.copyOfRange(request, b, request.length));
        send(9, 0, 3, Arrays.copyOfRange(request, 0, a));
        send(9, 0, 3, Arrays.copyOfRange(request, 0, a)); // duplicate
        send(9, 1, 3, Arrays.copyOfRange(request, a, b));

        ByteBuffer[] frames = new ByteBuffer[1];
        FrameInfo[] infos = new FrameInfo[1];
        new VideoSink.Processor<VideoSink.Iface>((f, info) -> {
            frames[0] = f;
            infos[0] = info;
        }).process(new TBinaryProtocol(transport), new TBinaryProtocol(transport));
        assertNotNull(frames[0]);
        byte[] got = new byte[frames[0].remaining()];
        frames[0].get(got);
        assertArrayEquals(frame, got);
        assertEquals(5, infos[0].number);
        assertEquals(640, infos[0].width);

        // With every fragment arrived, the status for request 9 reports no loss, and the callback
        // never fired.
        RequestAssembler.Response response = lastResponse();
        assertEquals(1, response.version);
        assertEquals(9, response.requestId);
        assertEquals(0, response.packetLoss);
        assertEquals(0, response.requestLoss);
        assertEquals(0, losses.size());
    }

    @Test
    public void requestWithLostFragmentIsDroppedAndCounted() throws Exception {
        byte[] first = bytes(30, 1), dropped = bytes(30, 2), third = bytes(20, 3);
        send(255, 0, 1, first);
        assertArrayEquals(first, readRequest(first.length));
        // Request 255 is the last one seen, so after wrapping, 0 is the next id expected.
        assertEquals(255, lastResponse().requestId);

        // Request 0 has three fragments, but only 0 and 2 arrive before request 1 begins.
        send(0, 0, 3, Arrays.copyOfRange(dropped, 0, 10));
        send(0, 2, 3, Arrays.copyOfRange(dropped, 20, 30)); // fragment 1 is lost
        send(1, 1, 2, Arrays.copyOfRange(third, 10, 20));
        // A fragment of request 0 arriving after request 1 has begun no longer completes it.
        send(0, 1, 3, Arrays.copyOfRange(dropped, 10, 20)); // too late, request 1 has begun
        send(1, 0, 2, Arrays.copyOfRange(third, 0, 10));
        assertArrayEquals(third, readRequest(third.length));

        RequestAssembler.Response response = lastResponse();
        assertEquals(1, response.requestId);
        // Losing request 0 adds one to each count, and the callback reported that pair once, as
        // {1, 1}.
        assertEquals(1, response.packetLoss);
        assertEquals(1, response.requestLoss);
        assertEquals(1, losses.size());
        assertArrayEquals(new int[] {1, 1}, losses.get(0));

        send(4, 0, 1, first); // requests 2 and 3 never arrive
        assertArrayEquals(first, readRequest(first.length));
        response = lastResponse();
        assertEquals(4, response.requestId);
        // Skipping ids 2 and 3 after 1 adds two to each count: 1 + 2 = 3.
        assertEquals(3, response.packetLoss);
        assertEquals(3, response.requestLoss);

        send(200, 0, 1, third); // far behind: the hub started counting anew, nothing is lost
        assertArrayEquals(third, readRequest(third.length));
        response = lastResponse();
        assertEquals(200, response.requestId);
        // The counts stay at 3: an id far behind the last one restarts counting without adding
        // loss.
        assertEquals(3, response.packetLoss);
        assertEquals(3, response.requestLoss);
    }
}
