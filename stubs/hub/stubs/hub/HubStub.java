/*
 * Stand-in for the camera hub, the device the app talks to over the hub's Wi-Fi (and BLE). No
 * machine here has one, so this program plays it on this machine with the project's generated
 * Thrift classes, on the ports the app uses (binary protocol, plain sockets unless noted):
 *   infod 19896, acceld 16589, rsmd 14528, video 9500 (HubVideo), ota Hub 8281,
 *   eventd 36331, escargot DataEscrowControl 17143 and DataLogger 17144 (both framed),
 *   BLE UART link on hub.ble.port (HubBle).
 * The app's hub-address setting is pointed at hub.address. Start:
 *   java -cp target/classes:target/test-classes:$(cat cp.txt) stubs.hub.HubStub
 * Settings are system properties (-Dkey=value), else entries of the properties file named by
 * -Dhub.settings=FILE, else the defaults below: hub.address (bind, 127.0.0.1), hub.ssid,
 * hub.password, hub.configured (true: a hub already set up; false: a new hub, set up once a phone
 * registers), hub.serial,
 * hub.uuid, hub.beacon_uuid, hub.fw.branch, hub.fw.number,
 * hub.fw.configuration, hub.fw.commit, hub.fw.min_compatible, hub.ble.name (the name the BLE
 * shim advertises: "PRL" and the end of the SSID), hub.rsm.serial, hub.rsm.uuid,
 * hub.rsm.fw.number, hub.rsm.up, hub.rsm.tilt (radians), hub.battery.soc (%),
 * hub.battery.voltage (mV), hub.battery.current (mA, <0 discharging), hub.battery.low (%),
 * hub.vin, hub.obd (enabled|disabled), hub.log.dir (escargot files; in memory when unset),
 * hub.ota.chunk, hub.ota.step_ms, hub.ota.reboot_ms, hub.ota.dir (keeps bundles when set),
 * hub.video.fps, hub.video.timeout_s, hub.ble.port, hub.ble.mtu.
 * A second hub (second()) reads hub2.* instead: hub2.ssid (HUB-7C1D), hub2.password
 * (rearview7c1d), hub2.serial (H10007C1D), hub2.rsm.serial (R10007C1D), hub2.vin and the names, UUIDs and
 * BLE name made from them, the other settings falling back to hub.*. Hubs all have the same
 * address on their own Wi-Fi, so the phone's host serves one of them at a time there (start /
 * stop; stop also ends the connections open to it); running names the hub served at each address.
 * Events: fireEvent hands an event to every subscriber of it ("x.*" subscribes to a prefix);
 * user.video.start / continue keep the stream alive, user.video.stop ends it; the hub itself
 * fires ota.progress while updating and rsmd.battery when video starts on a low battery; fire
 * lets the host fire one with values given as text (what the hub's own daemons see).
 * videoConfig is the video stream's configuration as the app last set it; firmware changes the
 * firmware version (as an update from elsewhere would).
 * Logged as they come: panel and tilt updates, the OBD state and guideline metrics set or reset,
 * and what the app logs to DataLogger (analytics and logs).
 */
package stubs.hub;

import com.ralrotor.firemarshal.thrift.generated.acceld.Acceld;
import com.ralrotor.firemarshal.thrift.generated.acceld.TiltMeasurement;
import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;
import com.ralrotor.firemarshal.thrift.generated.common.DateTime;
import com.ralrotor.firemarshal.thrift.generated.common.Error;
import com.ralrotor.firemarshal.thrift.generated.common.Host;
import com.ralrotor.firemarshal.thrift.generated.escargot.DataEscrowControl;
import com.ralrotor.firemarshal.thrift.generated.escargot.DataLogger;
import com.ralrotor.firemarshal.thrift.generated.escargot.IdentConfig;
import com.ralrotor.firemarshal.thrift.generated.escargot.LogArtifact;
import com.ralrotor.firemarshal.thrift.generated.escargot.Priority;
import com.ralrotor.firemarshal.thrift.generated.eventd.EventServer;
import com.ralrotor.firemarshal.thrift.generated.eventd.EventSubscriber;
import com.ralrotor.firemarshal.thrift.generated.infod.GuidelineMetrics;
import com.ralrotor.firemarshal.thrift.generated.infod.HubInfo;
import com.ralrotor.firemarshal.thrift.generated.infod.Infod;
import com.ralrotor.firemarshal.thrift.generated.infod.Phone;
import com.ralrotor.firemarshal.thrift.generated.infod.VehicleInfo;
import com.ralrotor.firemarshal.thrift.generated.infod.WifiInfo;
import com.ralrotor.firemarshal.thrift.generated.ota.Hub;
import com.ralrotor.firemarshal.thrift.generated.pigeon.Pigeon;
import com.ralrotor.firemarshal.thrift.generated.rsmd.Control;
import com.ralrotor.firemarshal.thrift.generated.sensor.BatteryState;
import com.ralrotor.firemarshal.thrift.generated.sensor.BatteryStatus;
import com.ralrotor.firemarshal.thrift.generated.sensor.ExternalSensorInfo;
import com.ralrotor.firemarshal.thrift.generated.sensor.SWVersion;
import com.ralrotor.firemarshal.thrift.generated.sensor.SensorId;
import com.ralrotor.firemarshal.thrift.generated.sensor.SensorInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

public class HubStub implements Infod.Iface, Acceld.Iface, Control.Iface, EventServer.Iface,
    Hub.Iface, DataEscrowControl.Iface, DataLogger.Iface {

  public static final int INFOD = 19896, ACCELD = 16589, RSMD = 14528, VIDEO = 9500, OTA = 8281,
      EVENTD = 36331, ESCARGOT_CONTROL = 17143, ESCARGOT_LOGGER = 17144;

  private static final Properties FILE = new Properties();

  static {
    String f = System.getProperty("hub.settings");
    if (f != null) {
      try (InputStream in = new FileInputStream(f)) {
        FILE.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("cannot read " + f, e);
      }
    }
  }

  static String set(String key, String def) {
    return System.getProperty(key, FILE.getProperty(key, def));
  }

  private static final Map<String, String> SECOND = Map.of("ssid", "HUB-7C1D", "password", "rearview7c1d",
      "serial", "H10007C1D", "rsm.serial", "R10007C1D", "vin", "TESTVIN0000000002");
  private static String making = "hub.";  // the settings prefix of the hub being made
  private final String prefix = making;

  /** A setting of this hub: hub2.* for the second hub, its identity never taken from the first's. */
  private String my(String key, String def) {
    if (prefix.equals("hub.")) return set(key, def);
    String k = key.substring(4);
    boolean identity = SECOND.containsKey(k) || k.matches("uuid|beacon_uuid|ble.name|rsm.uuid");
    return set(prefix + k, identity ? SECOND.getOrDefault(k, def) : set(key, def));
  }

  /** The second hub: another car's, with settings hub2.*, on the same address. */
  public static synchronized HubStub second() {
    making = "hub2.";
    try {
      return new HubStub();
    } finally {
      making = "hub.";
    }
  }

  /** The hub served at each address. */
  public static final Map<String, HubStub> running = new ConcurrentHashMap<>();

  static int seti(String key, int def) {
    return Integer.parseInt(set(key, Integer.toString(def)));
  }

  static void log(String format, Object... args) {
    System.out.println("hub: " + String.format(format, args));
  }

  // Hub state: plain settings, changed only by the app's calls.
  public final String address = set("hub.address", "127.0.0.1");
  public final String ssid = my("hub.ssid", "HUB-4F2A");
  public final String password = my("hub.password", "rearview4f2a");
  public final String bleName = my("hub.ble.name", "PRL" + ssid.substring(ssid.lastIndexOf('-') + 1));
  public final String serial = my("hub.serial", "H10004F2A");
  final String uuid = my("hub.uuid", UUID.nameUUIDFromBytes(("hub " + serial).getBytes()).toString());
  public final String beaconUuid = my("hub.beacon_uuid", UUID.nameUUIDFromBytes(("beacon " + serial).getBytes()).toString().toUpperCase());
  final String rsmSerial = my("hub.rsm.serial", "R10004F2A");
  final String rsmUuid = my("hub.rsm.uuid", UUID.nameUUIDFromBytes(("rsm " + rsmSerial).getBytes()).toString());
  final boolean rsmUp = Boolean.parseBoolean(my("hub.rsm.up", "true"));
  final double tilt = Double.parseDouble(my("hub.rsm.tilt", "0.30"));
  final int soc = seti("hub.battery.soc", 80), voltage = seti("hub.battery.voltage", 3950),
      current = seti("hub.battery.current", -120), lowBattery = seti("hub.battery.low", 15);
  final String vin = my("hub.vin", "TESTVIN0000000001");
  final File logDir = set("hub.log.dir", null) == null ? null : new File(set("hub.log.dir", null));
  volatile SWVersion fw = new SWVersion().setBranch(set("hub.fw.branch", "release"))
      .setNumber(seti("hub.fw.number", 100)).setConfiguration(set("hub.fw.configuration", "hub"))
      .setCommit(set("hub.fw.commit", "0000000")).setDirty(false)
      .setMinimumCompatibleNumber(seti("hub.fw.min_compatible", 11));
  final SWVersion rsmFw = new SWVersion().setBranch(fw.branch).setNumber(seti("hub.rsm.fw.number", 40))
      .setConfiguration("rsm").setCommit(fw.commit).setDirty(false).setMinimumCompatibleNumber(1);
  volatile String obdState = my("hub.obd", "enabled");
  volatile GuidelineMetrics guidelines;
  volatile long clockOffsetMs;
  volatile int gmtOffsetS;
  final Set<String> phones = ConcurrentHashMap.newKeySet();
  public volatile boolean configured = Boolean.parseBoolean(my("hub.configured", "true"));

  final HubVideo video = new HubVideo();
  private final List<TServer> servers = new ArrayList<>();
  private final Set<java.io.Closeable> open = ConcurrentHashMap.newKeySet();  // connections to the services
  private final Map<Integer, TProcessor> processors = new HashMap<>();
  private ServerSocket bleServer;

  public static void main(String[] args) throws Exception {
    new HubStub().start();
    Thread.currentThread().join();
  }

  public HubStub() {
    processors.put(INFOD, new Infod.Processor<>(this));
    processors.put(ACCELD, new Acceld.Processor<>(this));
    processors.put(RSMD, new Control.Processor<>(this));
    processors.put(VIDEO, new VideoSource.Processor<VideoSource.Iface>(video));
    processors.put(OTA, new Hub.Processor<>(this));
    processors.put(EVENTD, new EventServer.Processor<>(this));
    processors.put(ESCARGOT_CONTROL, new DataEscrowControl.Processor<>(this));
    processors.put(ESCARGOT_LOGGER, new DataLogger.Processor<>(this));
  }

  static boolean framed(int port) {
    return port == ESCARGOT_CONTROL || port == ESCARGOT_LOGGER;
  }

  /** The processor serving a hub port, for the BLE link; null for a port nothing serves. */
  TProcessor processor(int port) {
    return processors.get(port);
  }

  public void start() throws Exception {
    servers.clear();
    for (Map.Entry<Integer, TProcessor> e : processors.entrySet()) {
      TServerSocket listen = new TServerSocket(new InetSocketAddress(address, e.getKey())) {
        @Override protected TSocket acceptImpl() throws TTransportException {
          TSocket s = super.acceptImpl();
          open.add(s::close);
          return s;
        }
      };
      TThreadPoolServer.Args args = new TThreadPoolServer.Args(listen).processor(e.getValue());
      if (framed(e.getKey())) args.transportFactory(new TFramedTransport.Factory());
      TServer server = new TThreadPoolServer(args);
      servers.add(server);
      daemon("port " + e.getKey(), server::serve);
    }
    int blePort = seti("hub.ble.port", 19890);
    bleServer = new ServerSocket(blePort, 5, InetAddress.getByName(address));
    daemon("ble", this::serveBle);
    running.put(address, this);
    log("serving on %s (ports %s, BLE link %d as '%s'); Wi-Fi '%s', serial %s, firmware %s.%d",
        address, processors.keySet(), blePort, bleName, ssid, serial, fw.branch, fw.number);
  }

  /**
   * What the phone last set the video stream to (frame size, night mode, each panel with its pan and
   * tilt), as a FrameInfo in the binary protocol (a caller with Thrift classes of its own reads it
   * with them); null before any stream.
   */
  public byte[] videoConfig() throws TException {
    com.ralrotor.firemarshal.thrift.generated.video.FrameInfo c = video.config();
    return c == null ? null : new org.apache.thrift.TSerializer(new TBinaryProtocol.Factory()).serialize(c);
  }

  /** The hub's firmware becomes that number, needing apps from minimumCompatibleNumber on (as an update from elsewhere leaves it). */
  public void firmware(int number, int minimumCompatibleNumber) {
    fw = fw.deepCopy().setNumber(number).setMinimumCompatibleNumber(minimumCompatibleNumber);
    log("firmware now %s.%d, for apps from %d on", fw.branch, number, minimumCompatibleNumber);
  }

  public void stop() {
    running.remove(address, this);
    for (TServer s : servers) s.stop();
    video.stop();
    try {
      bleServer.close();
      for (java.io.Closeable c : open) c.close();
    } catch (IOException ignored) {
    }
    open.clear();
    log("'%s' stopped: its services and BLE link are gone", ssid);
  }

  static void daemon(String name, Runnable r) {
    Thread t = new Thread(r, "hub " + name);
    t.setDaemon(true);
    t.start();
  }

  // BLE link: each frame is a u16 length then that many bytes; see HubBle.
  private void serveBle() {
    while (!bleServer.isClosed()) {
      try {
        Socket s = bleServer.accept();
        open.add(s);
        daemon("ble link", () -> {
          try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            HubBle ble = new HubBle(this, chunk -> {
              synchronized (out) {
                try {
                  out.writeShort(chunk.length);
                  out.write(chunk);
                  out.flush();
                } catch (IOException e) {
                  log("BLE link write failed: %s", e);
                }
              }
            });
            try {
              while (true) {
                byte[] chunk = new byte[in.readUnsignedShort()];
                in.readFully(chunk);
                if (chunk.length == 0) ble.close(); else ble.write(chunk);
              }
            } finally {
              ble.close();
            }
          } catch (IOException ended) {
            log("BLE link closed");
          }
        });
      } catch (IOException e) {
        if (!bleServer.isClosed()) log("BLE accept failed: %s", e);
      }
    }
  }

  long now() {
    return System.currentTimeMillis() + clockOffsetMs;
  }

  static CompositeValue value(Object v) {
    CompositeValue c = new CompositeValue();
    if (v instanceof Integer) c.setIntegerValue((Integer) v);
    else if (v instanceof Double) c.setDoubleValue((Double) v);
    else if (v instanceof Boolean) c.setBoolValue((Boolean) v);
    else c.setStringValue(String.valueOf(v));
    return c;
  }

  // ---- infod ----

  @Override public Error hola() {
    log("hola");
    return Error.NoError;
  }

  @Override public HubInfo getHubInfo() {
    return new HubInfo().setUuid(uuid).setBeacon_uuid(beaconUuid)
        .setState(configured ? "configured" : "unconfigured").setSw_version(fw.deepCopy())
        .setObd_state(obdState);
  }

  @Override public WifiInfo getWifiInfo() {
    return new WifiInfo().setSsid(ssid).setPassword(password);
  }

  @Override public String getBeaconUUID() {
    return beaconUuid;
  }

  @Override public String getSerialNumber() {
    return serial;
  }

  @Override public Error led_pulse(int durationMs, int rateMs) {
    if (durationMs <= 0 || rateMs <= 0) return Error.BadParameters;
    log("LED pulsing every %d ms for %d ms", rateMs, durationMs);
    return Error.NoError;
  }

  @Override public Error registerPhone(Phone phone) {
    if (phone == null || phone.uuid == null) return Error.BadParameters;
    phones.add(phone.uuid);
    configured = true;
    log("registered phone %s (%d known)", phone.uuid, phones.size());
    return Error.NoError;
  }

  @Override public Error setTime(long timeS, int gmtOffsetS) {
    clockOffsetMs = timeS * 1000 - System.currentTimeMillis();
    this.gmtOffsetS = gmtOffsetS;
    return Error.NoError;
  }

  @Override public VehicleInfo getVehicleInfo() {
    VehicleInfo info = new VehicleInfo().setUser_guideline_metrics(guidelines);
    if (!vin.isEmpty()) info.setVin(vin);
    return info;
  }

  @Override public Error setGuidelineMetrics(GuidelineMetrics metrics, boolean persist) {
    if (metrics == null) return Error.BadParameters;
    metrics = metrics.deepCopy();
    if (!metrics.isSetTime_set()) {
      Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      c.setTimeInMillis(now());
      metrics.setTime_set(new DateTime().setYear(c.get(Calendar.YEAR))
          .setMonth((byte) (c.get(Calendar.MONTH) + 1)).setDay((byte) c.get(Calendar.DAY_OF_MONTH))
          .setHour((byte) c.get(Calendar.HOUR_OF_DAY)).setMinute((byte) c.get(Calendar.MINUTE))
          .setSecond((byte) c.get(Calendar.SECOND)));
    }
    guidelines = metrics;
    log("guideline metrics set: %s", metrics);
    return Error.NoError;
  }

  @Override public Error resetGuidelineMetrics() {
    guidelines = null;
    log("guideline metrics reset");
    return Error.NoError;
  }

  @Override public ExternalSensorInfo getExternalSensorInfo(SensorId id) {
    if (id != SensorId.Rsm) return null;
    BatteryStatus status = soc >= 100 ? BatteryStatus.Full : current > 0 ? BatteryStatus.Charging
        : current < 0 ? BatteryStatus.Discharging : BatteryStatus.Unknown;
    BatteryState battery = new BatteryState().setSOC((short) soc).setStatus(status)
        .setVoltage((short) voltage).setCurrent((short) current);
    return new ExternalSensorInfo().setInfo(new SensorInfo().setUuid(rsmUuid)).setBattery(battery)
        .setSoftware_version(rsmFw.deepCopy());
  }

  @Override public String getRsmSerialNumber() {
    return rsmSerial;
  }

  @Override public String getOBDInterfaceState() {
    return obdState;
  }

  @Override public Error setOBDInterfaceState(String state) {
    if (!state.isEmpty() && !"enabled".equals(state) && !"disabled".equals(state)) return Error.BadParameters;  // the app enables with ""
    obdState = state;
    log("OBD interface state set to '%s'", state);
    return Error.NoError;
  }

  // ---- acceld, rsmd ----

  @Override public TiltMeasurement rsmTilt() {
    TiltMeasurement t = new TiltMeasurement();
    if (rsmUp) t.setMean(tilt).setVariance(0.0004);
    return t;
  }

  @Override public boolean is_rsm_up() {
    return rsmUp;
  }

  // ---- eventd ----

  private final Map<Integer, Subscriber> subscribers = new ConcurrentHashMap<>();
  private final AtomicInteger nextSubscriber = new AtomicInteger(1);

  private final class Subscriber {
    final int id;
    final String ip;
    final int port;
    final Set<String> events = ConcurrentHashMap.newKeySet();
    final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "hub event delivery");
      t.setDaemon(true);
      return t;
    });
    TSocket socket;
    EventSubscriber.Client client;

    Subscriber(int id, String ip, int port) {
      this.id = id;
      this.ip = ip;
      this.port = port;
    }

    boolean wants(String event) {
      for (String e : events) {
        if (e.equals(event) || e.endsWith(".*") && event.startsWith(e.substring(0, e.length() - 1))) return true;
      }
      return false;
    }

    void deliver(String event, Map<String, CompositeValue> userInfo) {
      queue.execute(() -> {
        try {
          if (client == null) {
            socket = new TSocket(ip, port, 10000);
            socket.open();
            client = new EventSubscriber.Client(new TBinaryProtocol(socket));
          }
          client.handleEvent(event, userInfo);
        } catch (TException e) {
          log("subscriber %d at %s:%d is gone (%s); dropped", id, ip, port, e);
          drop();
        }
      });
    }

    void drop() {
      subscribers.remove(id);
      if (socket != null) socket.close();
      queue.shutdown();
    }
  }

  @Override public int addSubscriber(String ip, int port) {
    for (Subscriber s : subscribers.values()) {
      if (s.ip.equals(ip) && s.port == port) s.drop();
    }
    int id = nextSubscriber.getAndIncrement();
    subscribers.put(id, new Subscriber(id, ip, port));
    log("subscriber %d at %s:%d", id, ip, port);
    return id;
  }

  @Override public boolean subscribe(int subscriberId, String event) {
    Subscriber s = subscribers.get(subscriberId);
    if (s == null || event == null) return false;
    s.events.add(event);
    return true;
  }

  @Override public void fireEvent(String event, Map<String, CompositeValue> userInfo) {
    publish(event, userInfo);
    video.onEvent(event);
    if ("user.video.start".equals(event) && soc <= lowBattery) {
      Map<String, CompositeValue> battery = new HashMap<>();
      battery.put("rsmd.battery.soc", value(soc));
      publish("rsmd.battery", battery);
    }
  }

  /** Fires an event from the host, its values as key=value text: integers, decimals, true / false, else strings. */
  public void fire(String event, List<String> values) {
    Map<String, CompositeValue> info = new LinkedHashMap<>();
    for (String kv : values) {
      String k = kv.substring(0, Math.max(0, kv.indexOf('='))), v = kv.substring(kv.indexOf('=') + 1);
      info.put(k, value(v.matches("-?\\d+") ? (Object) Integer.valueOf(v) : v.matches("-?\\d*\\.\\d+") ? (Object) Double.valueOf(v)
          : v.matches("true|false") ? (Object) Boolean.valueOf(v) : v));
    }
    log("fires %s %s to %d subscribers", event, info, subscribers.values().stream().filter(s -> s.wants(event)).count());
    fireEvent(event, info);
  }

  /** Hands an event to every subscriber of it. */
  void publish(String event, Map<String, CompositeValue> userInfo) {
    Map<String, CompositeValue> info = userInfo == null ? Collections.emptyMap() : userInfo;
    for (Subscriber s : subscribers.values()) {
      if (s.wants(event)) s.deliver(event, info);
    }
  }

  // ---- ota ----

  private static final String[] PHASES = {"retrieved", "verified", "sending_rsmfw", "wait_rsm_checkin", "updating", "success"};
  private static final int[] PHASE_PERCENT = {10, 20, 40, 60, 80, 100};
  private volatile Map<String, CompositeValue> progress = Collections.emptyMap();
  private volatile boolean otaRunning;

  private void progress(String phase, int percent, int expectedPercent, int expectedTimeS, Error error) {
    Map<String, CompositeValue> p = new LinkedHashMap<>();
    p.put("ota.progress.percent", value(percent));
    p.put("ota.progress.phase", value(phase));
    p.put("ota.progress.expected_time", value(expectedTimeS));
    p.put("ota.progress.expected_percent", value(expectedPercent));
    p.put("ota.progress.error", value(error.getValue()));
    progress = p;
    publish("ota.progress", p);
  }

  private Error otaFailed(Error error, int percent) {
    log("OTA failed: %s", error);
    progress("failed", percent, 100, 0, error);
    otaRunning = false;
    return error;
  }

  @Override public Error updateToBundle(Host host, String filename, SWVersion version, boolean force) {
    synchronized (this) {
      if (otaRunning) return Error.NotAllowed;
      otaRunning = true;
    }
    int chunkSize = seti("hub.ota.chunk", 65536), stepMs = seti("hub.ota.step_ms", 1500);
    log("OTA of %s (version %s) from %s:%d", filename, version, host.address, host.port);
    progress("new", 0, 8, PHASES.length * stepMs / 1000, Error.NoError);
    ByteArrayOutputStream bundle = new ByteArrayOutputStream();
    try (TSocket socket = new TSocket(host.address, host.port, 10000)) {
      socket.open();
      Pigeon.Client pigeon = new Pigeon.Client(new TBinaryProtocol(socket));
      long size = pigeon.getFileSize(filename);
      if (size <= 0) return otaFailed(Error.FileNotFound, 0);
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      int percent = 0;
      for (int id = 0; bundle.size() < size; id++) {
        ByteBuffer chunk = pigeon.getChunk(filename, chunkSize, id);
        if (!chunk.hasRemaining()) return otaFailed(Error.CorruptedData, percent);
        byte[] bytes = new byte[chunk.remaining()];
        chunk.get(bytes);
        md5.update(bytes);
        bundle.write(bytes, 0, bytes.length);
        if ((int) (8 * bundle.size() / size) != percent) {
          percent = (int) (8 * bundle.size() / size);
          progress("new", percent, 8, PHASES.length * stepMs / 1000, Error.NoError);
        }
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : md5.digest()) hex.append(String.format("%02x", b));
      String expected = pigeon.getFileHash(filename);
      if (!hex.toString().equalsIgnoreCase(expected)) return otaFailed(Error.VerificationFailed, 8);
    } catch (TException e) {
      log("OTA transfer failed: %s", e);
      return otaFailed(Error.NetworkError, 0);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    if (set("hub.ota.dir", null) != null) {
      try {
        Files.write(new File(set("hub.ota.dir", null), new File(filename).getName()).toPath(), bundle.toByteArray());
      } catch (IOException e) {
        return otaFailed(Error.GenericError, 8);
      }
    }
    log("OTA bundle %s received (%d bytes, hash verified)", filename, bundle.size());
    daemon("ota", () -> {
      try {
        for (int i = 0; i < PHASES.length; i++) {
          int remaining = (PHASES.length - 1 - i) * stepMs / 1000;
          progress(PHASES[i], PHASE_PERCENT[i], i + 1 < PHASES.length ? PHASE_PERCENT[i + 1] - 1 : 100,
              remaining, Error.NoError);
          if (i + 1 < PHASES.length) Thread.sleep(stepMs);
        }
        Thread.sleep(seti("hub.ota.reboot_ms", 2000));
      } catch (InterruptedException ignored) {
      }
      SWVersion next = fw.deepCopy().setNumber(version.number);
      if (version.branch != null) next.setBranch(version.branch);
      if (version.configuration != null) next.setConfiguration(version.configuration);
      if (version.commit != null) next.setCommit(version.commit);
      if (version.isSetMinimumCompatibleNumber()) next.setMinimumCompatibleNumber(version.minimumCompatibleNumber);
      fw = next;
      progress = Collections.emptyMap();
      otaRunning = false;
      log("rebooted with firmware %s.%d", fw.branch, fw.number);
    });
    return Error.NoError;
  }

  @Override public Map<String, CompositeValue> currentProgress() {
    return progress;
  }

  @Override public boolean isOtaRunning() {
    return otaRunning;
  }

  // ---- escargot: logs per ident, kept in hub.log.dir or in memory ----

  private final Map<String, StringBuilder> logs = new LinkedHashMap<>();
  private final Map<String, byte[]> staged = new LinkedHashMap<>();
  private final Map<String, IdentConfig> configs = new ConcurrentHashMap<>();
  private volatile String sessionHost = "";
  private int rolls;

  private synchronized void append(String ident, String line) {
    String entry = line + "\n";
    if (logDir != null) {
      try {
        logDir.mkdirs();
        Files.write(new File(logDir, ident + ".log").toPath(), entry.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException e) {
        log("cannot write log %s: %s", ident, e);
      }
    } else {
      logs.computeIfAbsent(ident, k -> new StringBuilder()).append(entry);
    }
  }

  private static boolean matches(List<String> identSpec, String name) {
    if (identSpec == null || identSpec.isEmpty()) return true;
    for (String spec : identSpec) {
      if (name.startsWith(spec)) return true;
    }
    return false;
  }

  private List<String> idents() {
    List<String> idents = new ArrayList<>(logs.keySet());
    if (logDir != null && logDir.list() != null) {
      for (String f : logDir.list()) if (f.endsWith(".log")) idents.add(f.substring(0, f.length() - 4));
    }
    return idents;
  }

  @Override public synchronized List<String> getFiles(List<String> identSpec, LogArtifact artifact, boolean roll) {
    if (roll) {
      for (String ident : idents()) {
        if (!matches(identSpec, ident)) continue;
        try {
          byte[] text = logDir != null ? Files.readAllBytes(new File(logDir, ident + ".log").toPath())
              : logs.remove(ident).toString().getBytes(StandardCharsets.UTF_8);
          ByteArrayOutputStream zip = new ByteArrayOutputStream();
          try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry(ident + ".log"));
            z.write(text);
          }
          String name = ident + "-" + (++rolls) + ".zip";
          if (logDir != null) {
            Files.write(new File(logDir, name).toPath(), zip.toByteArray());
            Files.delete(new File(logDir, ident + ".log").toPath());
          } else {
            staged.put(name, zip.toByteArray());
          }
        } catch (IOException e) {
          log("cannot roll %s: %s", ident, e);
        }
      }
    }
    List<String> files = new ArrayList<>();
    List<String> names = new ArrayList<>(staged.keySet());
    if (logDir != null && logDir.list() != null) {
      for (String f : logDir.list()) if (f.endsWith(".zip")) names.add(f);
    }
    for (String name : names) if (matches(identSpec, name)) files.add(name);
    return files;
  }

  @Override public void setConfigs(List<IdentConfig> list, boolean persist) {
    for (IdentConfig c : list) configs.put(c.ident, c);
  }

  @Override public List<IdentConfig> getConfigs() {
    return new ArrayList<>(configs.values());
  }

  @Override public synchronized void checkpoint() {
    for (String ident : idents()) append(ident, now() + " checkpoint");
  }

  @Override public void setSessionHostID(String hostId) {
    sessionHost = hostId;
  }

  @Override public void setIdentMetaData(long timestamp, List<String> identSpec, String typeName, ByteBuffer payload) {
    log("DataLogger metadata %s for %s", typeName, identSpec);
    for (String ident : identSpec) {
      append(ident, timestamp + " " + sessionHost + " metadata " + typeName + " " + base64(payload));
    }
  }

  @Override public void logString(long timestamp, String ident, Priority priority, String message) {
    log("DataLogger %s %s: %s", ident, priority, message);
    append(ident, timestamp + " " + sessionHost + " " + priority + " " + message);
  }

  @Override public void logData(long timestamp, String ident, Priority priority, String tag, ByteBuffer payload,
      LogArtifact artifact) {
    String data = artifact == LogArtifact.JSON ? StandardCharsets.UTF_8.decode(payload.duplicate()).toString()
        : base64(payload);
    log("DataLogger %s %s %s: %s", ident, priority, tag, data);
    append(ident, timestamp + " " + sessionHost + " " + priority + " " + tag + " " + artifact + " " + data);
  }

  private static String base64(ByteBuffer b) {
    ByteBuffer d = b.duplicate();
    byte[] bytes = new byte[d.remaining()];
    d.get(bytes);
    return Base64.getEncoder().encodeToString(bytes);
  }
}
