package stubs.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotor.firemarshal.thrift.HubSerialDatagramTransportHeader;
import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;
import com.ralrotor.firemarshal.thrift.generated.common.Error;
import com.ralrotor.firemarshal.thrift.generated.common.Host;
import com.ralrotor.firemarshal.thrift.generated.escargot.DataEscrowControl;
import com.ralrotor.firemarshal.thrift.generated.escargot.DataLogger;
import com.ralrotor.firemarshal.thrift.generated.escargot.LogArtifact;
import com.ralrotor.firemarshal.thrift.generated.escargot.Priority;
import com.ralrotor.firemarshal.thrift.generated.eventd.EventServer;
import com.ralrotor.firemarshal.thrift.generated.eventd.EventSubscriber;
import com.ralrotor.firemarshal.thrift.generated.infod.HubInfo;
import com.ralrotor.firemarshal.thrift.generated.infod.Infod;
import com.ralrotor.firemarshal.thrift.generated.ota.Hub;
import com.ralrotor.firemarshal.thrift.generated.pigeon.Pigeon;
import com.ralrotor.firemarshal.thrift.generated.sensor.SWVersion;
import com.ralrotor.firemarshal.thrift.generated.sensor.SensorId;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoSink;
import com.ralrotor.firemarshal.thrift.generated.video.VideoSource;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the hub stand-in and talks to it with the generated clients, as the app does. */
public class HubStubTest {
  static HubStub hub;
  static final BlockingQueue<Map.Entry<String, Map<String, CompositeValue>>> events = new LinkedBlockingQueue<>();
  static int subscriberPort;

  @BeforeClass public static void start() throws Exception {
    System.setProperty("hub.ota.step_ms", "50");
    System.setProperty("hub.ota.reboot_ms", "50");
    System.setProperty("hub.video.fps", "30");
    hub = new HubStub();
    hub.start();
    TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
    subscriberPort = socket.getServerSocket().getLocalPort();
    serve(socket, new EventSubscriber.Processor<>(new EventSubscriber.Iface() {
      @Override public boolean hello() {
        return true;
      }

      @Override public void handleEvent(String event, Map<String, CompositeValue> info) {
        events.add(new java.util.AbstractMap.SimpleEntry<>(event, info));
      }
    }));
  }

  @AfterClass public static void stop() {
    hub.stop();
  }

  static void serve(TServerSocket socket, TProcessor processor) {
    HubStub.daemon("test server", new TSimpleServer(new TServer.Args(socket).processor(processor))::serve);
  }

  static TBinaryProtocol connect(int port, boolean framed) throws TException {
    TSocket socket = new TSocket("127.0.0.1", port, 10000);
    socket.open();
    return new TBinaryProtocol(framed ? new TFramedTransport(socket) : socket);
  }

  static EventServer.Client subscribed(String... names) throws TException {
    EventServer.Client eventd = new EventServer.Client(connect(HubStub.EVENTD, false));
    int id = eventd.addSubscriber("127.0.0.1", subscriberPort);
    for (String name : names) assertTrue(eventd.subscribe(id, name));
    return eventd;
  }

  static Map.Entry<String, Map<String, CompositeValue>> nextEvent() throws InterruptedException {
    Map.Entry<String, Map<String, CompositeValue>> e = events.poll(10, TimeUnit.SECONDS);
    assertTrue("event expected", e != null);
    return e;
  }

  @Test public void infodAndEvents() throws Exception {
    Infod.Client infod = new Infod.Client(connect(HubStub.INFOD, false));
    HubInfo info = infod.getHubInfo();
    assertEquals(hub.beaconUuid, info.beacon_uuid);
    assertEquals(hub.serial, infod.getSerialNumber());
    assertEquals(hub.ssid, infod.getWifiInfo().ssid);
    assertEquals(hub.soc, infod.getExternalSensorInfo(SensorId.Rsm).battery.SOC);
    assertEquals(Error.NoError, infod.setOBDInterfaceState("disabled"));
    assertEquals("disabled", infod.getOBDInterfaceState());

    EventServer.Client eventd = subscribed("user.video.*");
    Map<String, CompositeValue> info2 = Collections.singletonMap("k", HubStub.value(7));
    eventd.fireEvent("visiond.alert", info2);
    eventd.fireEvent("user.video.continue", info2);
    Map.Entry<String, Map<String, CompositeValue>> e = nextEvent();
    assertEquals("user.video.continue", e.getKey());
    assertEquals(7, e.getValue().get("k").getIntegerValue());
  }

  @Test public void escargotKeepsLogs() throws Exception {
    new DataLogger.Client(connect(HubStub.ESCARGOT_LOGGER, true))
        .logString(1L, "app_test", Priority.ESC_INFO, "hello");
    List<String> files = new DataEscrowControl.Client(connect(HubStub.ESCARGOT_CONTROL, true))
        .getFiles(Collections.singletonList("app_test"), LogArtifact.LOG_PACKAGE_ZIP, true);
    assertEquals(1, files.size());
    assertTrue(files.get(0).startsWith("app_test-"));
  }

  @Test public void videoFramesUntilStop() throws Exception {
    EventServer.Client eventd = subscribed();
    DatagramSocket phone = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
    phone.setSoTimeout(5000);
    List<FrameInfo> infos = new ArrayList<>();
    List<byte[]> frames = new ArrayList<>();
    VideoSink.Processor<VideoSink.Iface> sink = new VideoSink.Processor<>((frame, config) -> {
      byte[] b = new byte[frame.remaining()];
      frame.get(b);
      frames.add(b);
      infos.add(config);
    });
    FrameInfo asked = new FrameInfo(0, (short) 640, (short) 1024, (short) 3000, new ArrayList<>()).setNightmode(true);
    VideoSource.Client video = new VideoSource.Client(connect(HubStub.VIDEO, false));
    assertEquals(Error.NoError, video.startStream(new Host("127.0.0.1", phone.getLocalPort()), VideoStream.App, asked));
    Map<Integer, byte[][]> parts = new HashMap<>();
    while (frames.size() < 20) {
      DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
      phone.receive(p);
      byte[] d = Arrays.copyOf(p.getData(), p.getLength());
      assertEquals(d.length - 8, HubSerialDatagramTransportHeader.validateHeader(d));
      ByteBuffer b = ByteBuffer.wrap(d, 8, d.length - 8);
      int version = b.get(), request = b.get() & 0xFF, index = b.getShort(), count = b.getShort();
      assertEquals(1, version);
      byte[][] message = parts.computeIfAbsent(request, k -> new byte[count][]);
      message[index] = Arrays.copyOfRange(d, 14, d.length);
      if (Arrays.stream(message).allMatch(m -> m != null)) {
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] m : message) whole.write(m);
        parts.remove(request);
        TBinaryProtocol in = new TBinaryProtocol(new TMemoryInputTransport(whole.toByteArray()));
        assertTrue(sink.process(in, in));
        phone.send(new DatagramPacket(new byte[] {1, (byte) request, 0, 0}, 4, p.getSocketAddress()));
      }
    }
    assertEquals(Arrays.asList(7, 8, 5), nalTypes(frames.get(0)));
    assertEquals(Collections.singletonList(1), nalTypes(frames.get(1)));
    for (int i = 0; i < infos.size(); i++) {
      assertEquals(i, infos.get(i).number);
      assertEquals(640, infos.get(i).width);
      assertEquals(1024, infos.get(i).height);
      assertTrue(infos.get(i).nightmode);
    }
    assertEquals(Arrays.asList(7, 8, 5), nalTypes(frames.get(infos.get(19).last_iframe)));

    eventd.fireEvent("user.video.stop", null);
    Thread.sleep(200);
    phone.setSoTimeout(300);
    try {
      while (true) phone.receive(new DatagramPacket(new byte[2048], 2048));
    } catch (SocketTimeoutException drained) {
    }
    try {
      phone.setSoTimeout(700);
      phone.receive(new DatagramPacket(new byte[2048], 2048));
      throw new AssertionError("frames after user.video.stop");
    } catch (SocketTimeoutException expected) {
    }
    assertEquals(Error.AppStreamNotStarted, video.configureStream(VideoStream.App, asked));
  }

  static List<Integer> nalTypes(byte[] au) {
    List<Integer> types = new ArrayList<>();
    for (int i = 0; i + 3 < au.length; i++) {
      if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1) types.add(au[i + 3] & 0x1F);
    }
    return types;
  }

  @Test public void otaFromPigeonServer() throws Exception {
    byte[] bundle = new byte[300_000];
    new Random(1).nextBytes(bundle);
    StringBuilder md5 = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(bundle)) md5.append(String.format("%02X", b));
    TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
    serve(socket, new Pigeon.Processor<>(new Pigeon.Iface() {
      @Override public long getFileSize(String name) {
        return name.equals("fw.bin") ? bundle.length : 0;
      }

      @Override public ByteBuffer getChunk(String name, int size, int id) {
        return ByteBuffer.wrap(bundle, id * size, Math.min(size, bundle.length - id * size));
      }

      @Override public String getFileHash(String name) {
        return md5.toString();
      }
    }));
    Hub.Client ota = new Hub.Client(connect(HubStub.OTA, false));
    Host phone = new Host("127.0.0.1", socket.getServerSocket().getLocalPort());
    assertEquals(Error.FileNotFound, ota.updateToBundle(phone, "missing.bin", new SWVersion(), false));
    subscribed("ota.progress");
    events.clear();
    assertEquals(Error.NoError, ota.updateToBundle(phone, "fw.bin", new SWVersion().setNumber(200).setBranch("beta"), false));
    List<String> phases = new ArrayList<>();
    while (true) {
      Map.Entry<String, Map<String, CompositeValue>> e = nextEvent();
      assertEquals("ota.progress", e.getKey());
      Map<String, CompositeValue> p = e.getValue();
      String phase = p.get("ota.progress.phase").getStringValue();
      if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(phase)) phases.add(phase);
      if (p.get("ota.progress.expected_percent").getIntegerValue() == 100) break;
    }
    assertEquals(Arrays.asList("new", "retrieved", "verified", "sending_rsmfw", "wait_rsm_checkin", "updating", "success"), phases);
    for (int i = 0; i < 50 && ota.isOtaRunning(); i++) Thread.sleep(100);
    assertFalse(ota.isOtaRunning());
    assertTrue(ota.currentProgress().isEmpty());
    SWVersion fw = new Infod.Client(connect(HubStub.INFOD, false)).getHubInfo().sw_version;
    assertEquals(200, fw.number);
    assertEquals("beta", fw.branch);
  }

  /** Infod over the BLE link, framed the way BleHub frames it, in 20-byte chunks. */
  @Test public void infodOverBle() throws Exception {
    Socket link = new Socket("127.0.0.1", HubStub.seti("hub.ble.port", 19890));
    DataOutputStream toHub = new DataOutputStream(link.getOutputStream());
    DataInputStream fromHub = new DataInputStream(link.getInputStream());
    int phonePort = 40000;
    TTransport ble = new TTransport() {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      ByteBuffer in = ByteBuffer.allocate(0);

      @Override public boolean isOpen() {
        return true;
      }

      @Override public void open() {
      }

      @Override public void close() {
      }

      @Override public void write(byte[] b, int off, int len) {
        out.write(b, off, len);
      }

      @Override public void flush() throws org.apache.thrift.transport.TTransportException {
        byte[] data = out.toByteArray();
        out.reset();
        ByteBuffer d = HubSerialDatagramTransportHeader.buildHeader((short) (data.length + 4));
        ByteBuffer all = ByteBuffer.allocate(12 + data.length).put(d).putShort((short) phonePort)
            .putShort((short) HubStub.INFOD).put(data);
        try {
          for (int off = 0; off < all.capacity(); off += 20) {
            int len = Math.min(20, all.capacity() - off);
            toHub.writeShort(len);
            toHub.write(all.array(), off, len);
          }
        } catch (java.io.IOException e) {
          throw new org.apache.thrift.transport.TTransportException(e);
        }
      }

      @Override public int read(byte[] b, int off, int len) throws org.apache.thrift.transport.TTransportException {
        try {
          while (!in.hasRemaining()) {
            byte[] chunk = new byte[fromHub.readUnsignedShort()];
            fromHub.readFully(chunk);
            assertTrue(chunk.length >= 12 && chunk.length <= 20);
            int size = HubSerialDatagramTransportHeader.validateHeader(chunk);
            ByteArrayOutputStream datagram = new ByteArrayOutputStream();
            datagram.write(chunk, 8, chunk.length - 8);
            while (datagram.size() < size) {
              chunk = new byte[fromHub.readUnsignedShort()];
              fromHub.readFully(chunk);
              datagram.write(chunk);
            }
            ByteBuffer dg = ByteBuffer.wrap(datagram.toByteArray());
            assertEquals(HubStub.INFOD, dg.getChar());
            assertEquals(phonePort, dg.getChar());
            in = dg.slice();
          }
        } catch (java.io.IOException e) {
          throw new org.apache.thrift.transport.TTransportException(e);
        }
        int n = Math.min(len, in.remaining());
        in.get(b, off, n);
        return n;
      }
    };
    Infod.Client infod = new Infod.Client(new TBinaryProtocol(ble));
    assertEquals(Error.NoError, infod.hola());
    assertEquals(hub.beaconUuid, infod.getHubInfo().beacon_uuid);
    assertEquals(hub.password, infod.getWifiInfo().password);
    link.close();
  }
}
