/*
 * Stand-in for the camera hub: its BLE UART characteristic, where the phone's BleHub / HubSocket
 * run the hub's Thrift services (infod on 19896 during onboarding) over BLE. The phone side
 * writes, and the hub notifies, chunks of at most hub.ble.mtu (20) bytes. Joined, the chunks form
 * datagrams: HubSerialDatagramTransportHeader ("DGTP", u16 n, u16 ~n, big-endian), then n bytes:
 * u16 sender port, u16 receiver port, data. A datagram's first chunk holds the 8-byte header and
 * both ports. A new (phone port, hub port) pair opens a connection to that hub port's service;
 * a datagram without data closes it (and is the answer to data for a port nothing serves). Each
 * reply (everything the service writes up to a flush) goes back as one datagram.
 *
 * Interface for the start's BLE shim: write(chunk) for each GATT write on the UART
 * characteristic, with notify receiving each chunk to deliver as a characteristic change; close()
 * when the GATT connection ends. HubStub also serves it on TCP hub.ble.port (19890): each frame,
 * both ways, is a u16 big-endian length and that many bytes (one write or one notification); a
 * zero-length frame from the shim is a GATT disconnect; one TCP connection is one BLE link.
 */
package stubs.hub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;

public class HubBle {
  private static final byte[] EOF = new byte[0], MAGIC = {'D', 'G', 'T', 'P'};

  private final HubStub hub;
  private final Consumer<byte[]> notify;
  private final int mtu = HubStub.seti("hub.ble.mtu", 20);
  private final Map<Integer, Connection> connections = new HashMap<>();
  private ByteArrayOutputStream datagram;
  private int expected;

  public HubBle(HubStub hub, Consumer<byte[]> notify) {
    this.hub = hub;
    this.notify = notify;
  }

  /** One chunk the phone wrote to the UART characteristic. */
  public synchronized void write(byte[] chunk) {
    if (datagram == null) {
      if (chunk.length < 12 || !Arrays.equals(Arrays.copyOf(chunk, 4), MAGIC)) {
        HubStub.log("BLE: chunk without datagram header ignored");
        return;
      }
      ByteBuffer b = ByteBuffer.wrap(chunk, 4, 4);
      int size = b.getShort() & 0xFFFF;
      if ((short) ~size != b.getShort() || size < 4) {
        HubStub.log("BLE: bad datagram header ignored");
        return;
      }
      expected = size;
      datagram = new ByteArrayOutputStream();
      datagram.write(chunk, 8, chunk.length - 8);
    } else {
      datagram.write(chunk, 0, chunk.length);
    }
    if (datagram.size() >= expected) {
      ByteBuffer d = ByteBuffer.wrap(datagram.toByteArray(), 0, expected);
      datagram = null;
      int phonePort = d.getShort() & 0xFFFF, hubPort = d.getShort() & 0xFFFF;
      byte[] data = new byte[d.remaining()];
      d.get(data);
      route(phonePort, hubPort, data);
    }
  }

  private void route(int phonePort, int hubPort, byte[] data) {
    int key = phonePort << 16 | hubPort;
    Connection c = connections.get(key);
    if (data.length == 0) {
      if (c != null) connections.remove(key).inbox.add(EOF);
      return;
    }
    if (c == null) {
      TProcessor processor = hub.processor(hubPort);
      if (processor == null) {
        send(hubPort, phonePort, new byte[0], 0);
        return;
      }
      c = new Connection(phonePort, hubPort, processor);
      connections.put(key, c);
    }
    c.inbox.add(data);
  }

  /** The GATT connection ended: every connection over it closes. */
  public synchronized void close() {
    for (Connection c : connections.values()) c.inbox.add(EOF);
    connections.clear();
    datagram = null;
  }

  private void send(int fromPort, int toPort, byte[] data, int len) {
    ByteBuffer d = ByteBuffer.allocate(12 + len);
    d.put(MAGIC).putShort((short) (4 + len)).putShort((short) ~(4 + len));
    d.putShort((short) fromPort).putShort((short) toPort).put(data, 0, len);
    for (int off = 0; off < d.capacity(); off += mtu) {
      notify.accept(Arrays.copyOfRange(d.array(), off, Math.min(d.capacity(), off + mtu)));
    }
  }

  private final class Connection {
    final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();

    Connection(int phonePort, int hubPort, TProcessor processor) {
      InputStream in = new InputStream() {
        byte[] cur = new byte[0];
        int pos;

        @Override public int read() throws InterruptedIOException {
          byte[] one = new byte[1];
          return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override public int read(byte[] b, int off, int len) throws InterruptedIOException {
          while (pos >= cur.length) {
            if (cur == EOF) return -1;
            try {
              cur = inbox.take();
            } catch (InterruptedException e) {
              throw new InterruptedIOException();
            }
            pos = 0;
          }
          int n = Math.min(len, cur.length - pos);
          System.arraycopy(cur, pos, b, off, n);
          pos += n;
          return n;
        }
      };
      OutputStream out = new OutputStream() {
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();

        @Override public void write(int b) {
          reply.write(b);
        }

        @Override public void write(byte[] b, int off, int len) {
          reply.write(b, off, len);
        }

        @Override public void flush() {
          byte[] r = reply.toByteArray();
          reply.reset();
          for (int off = 0; off < r.length; off += 32000) {
            int len = Math.min(32000, r.length - off);
            send(hubPort, phonePort, Arrays.copyOfRange(r, off, off + len), len);
          }
        }
      };
      HubStub.daemon("ble " + phonePort + ">" + hubPort, () -> {
        TTransport t = new TIOStreamTransport(in, out);
        if (HubStub.framed(hubPort)) t = new TFramedTransport(t);
        TBinaryProtocol protocol = new TBinaryProtocol(t);
        try {
          while (processor.process(protocol, protocol)) {
          }
        } catch (TException ended) {
        }
      });
    }
  }
}
