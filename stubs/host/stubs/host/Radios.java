/*
 * Stand-in for the radios of the phone that hosts the app (the host's part; see AppHost and Phone),
 * with the hub stand-in (stubs.hub.HubStub, its settings read the same way: -D, -Dhub.settings=FILE)
 * as the one device in range.
 * Wi-Fi: on; scans list the hub's network. A network the app enables (WifiManager addNetwork /
 * updateNetwork, enableNetwork, reconnect) is joined a second later when its SSID and pre-shared key
 * are the hub's: the phone's address is host.phone.address (127.0.0.1), the gateway the hub's, the
 * Wi-Fi Network is connected in ConnectivityManager (mobile data stays the default route), with the
 * broadcasts a phone sends (supplicant state, network state, connectivity). A wrong key gets the
 * supplicant's authentication error; disableNetwork / removeNetwork / disconnect leave the network.
 * setWifiEnabled switches Wi-Fi with the state broadcast (off leaves the network). The phone's home
 * Wi-Fi 'Home' (unmetered, with internet: the web stand-in on this machine) is out of range until
 * "wifi home on" (Events; "wifi home off" takes it away): in range, the phone is on it, as the
 * active network, whenever Wi-Fi is on and no hub's network is joined (a second after leaving one,
 * as Android rejoins a saved network), and leaves it when the app joins a hub's. The battery's
 * sticky state is set too (not a radio, but the app reads it).
 * Bluetooth LE: on. Every second each running scan whose filters match sees the hub advertise, as
 * long as its infod answers: name hub.ble.name, service UUID 6970BA67-... (configured) or
 * 5A3BFBC1-... (unconfigured) after the state infod reports, address host.ble.mac. A GATT
 * connection to the hub opens the hub stand-in's BLE link (TCP hub.ble.port; frames of a u16 length
 * and bytes, a zero-length frame ends it) and offers the service with the UART characteristic
 * FAF69FD8-...: each characteristic write goes to the hub as one frame, each frame from the hub comes
 * back as a characteristic change.
 * The hub's world (command, Phone's "hub ..." lines): a second hub (HubStub.second(), settings hub2.*,
 * its own Wi-Fi, passcode, serial, BLE name and address, beacon UUID), out of range until "hub 2 back".
 * Every hub has the same address on its own Wi-Fi, so the app's one hub address (hub.host) reaches
 * the hub the phone last joined or GATT-connected to: the host serves that hub there, stopping the
 * other (the simplest way to take the phone to another car, and as on the road: one hub at a time
 * on that address). Each hub in range is in Wi-Fi scans and advertises at its own signal strength.
 *   hub [2] away | back          out of range (no Wi-Fi, no advertising, services gone; the phone
 *                                leaves its network) and back (the phone rejoins a saved network)
 *   hub [2] rssi <dBm>           its Bluetooth signal strength (-60)
 *   hub [2] event <name> [k=v ...]   the hub fires an event with these values to its subscribers
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import stubs.hub.HubStub;

public class Radios {
  static final UUID SERVICE = UUID.fromString("6970BA67-E67B-41E1-97DF-AEB976620332"),
      UNCONFIGURED = UUID.fromString("5A3BFBC1-1F99-4B7F-B7E9-4F345D2165DF"),
      UART = UUID.fromString("FAF69FD8-D058-45E3-A06E-86662C8C7918"),
      CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  static final int RSSI = -60;

  static Application app;
  static HubStub hub, second;  // the first hub and the other car's
  private static boolean ours;  // the first hub runs in this JVM (HubStub.running), so it can be stopped and started
  static String mac;
  static BluetoothDevice device;
  private static final Set<HubStub> away = ConcurrentHashMap.newKeySet();
  private static final Map<HubStub, Integer> rssi = new ConcurrentHashMap<>();
  private static final Map<HubStub, UUID> advertised = new HashMap<>();
  private static long lastAdvertisement;
  private static final List<Link> links = new CopyOnWriteArrayList<>();

  static void log(String format, Object... args) {
    System.out.println("host: " + String.format(format, args));
  }

  /** Switches the radios on with the hub in range (and the battery state a phone always holds). Runs on the main thread after the Application started. */
  static void install(Application application) {
    app = application;
    HubStub settings = new HubStub(), there = HubStub.running.get(settings.address);
    hub = there != null && there.serial.equals(settings.serial) ? there : settings;  // the one the host started, if here
    ours = hub != settings;
    second = HubStub.second();
    away.clear();
    away.add(second);
    rssi.clear();
    advertised.clear();
    mac = mac(hub);
    scan();
    app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));

    // Not a radio, but every phone has it: the battery's sticky state (discharging, 80 %).
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
        BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));

    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    for (HubStub h : List.of(hub, second)) {
      BluetoothDevice d = adapter.getRemoteDevice(mac(h));
      shadowOf(d).setName(h.bleName);
      shadowOf(d).setGattConnectionInterceptor(Link::new);
      if (h == hub) device = d;
    }
    log("Wi-Fi and Bluetooth on; the hub '%s' (%s) offers Wi-Fi '%s'; the other car's '%s' (%s, Wi-Fi '%s') is away",
        hub.bleName, mac, hub.ssid, second.bleName, mac(second), second.ssid);
  }

  static String mac(HubStub h) {
    int n = h.serial.hashCode();
    String made = String.format("C0:EE:%02X:%02X:%02X:%02X", n >>> 24, n >> 16 & 255, n >> 8 & 255, n & 255);
    return h == hub ? System.getProperty("host.ble.mac", made) : made;
  }

  private static HubStub hub(String mac) {
    return mac.equalsIgnoreCase(mac(second)) ? second : hub;
  }

  /** Wi-Fi scans list the networks of the hubs in range. */
  private static void scan() {
    List<android.net.wifi.ScanResult> networks = new ArrayList<>();
    for (HubStub h : List.of(hub, second)) {
      if (away.contains(h)) continue;
      android.net.wifi.ScanResult network = new android.net.wifi.ScanResult();
      network.SSID = h.ssid;
      network.setWifiSsid(WifiSsid.fromBytes(h.ssid.getBytes()));
      network.BSSID = mac(h).toLowerCase();
      network.capabilities = "[WPA2-PSK-CCMP][ESS]";
      network.level = rssi.getOrDefault(h, RSSI) + 10;
      network.frequency = 2437;
      network.timestamp = SystemClock.elapsedRealtime() * 1000;
      networks.add(network);
    }
    shadowOf(app.getSystemService(WifiManager.class)).setScanResults(networks);
  }

  /** Serves this hub at the hub address (stopping the one there): the phone joined its Wi-Fi or connects to it. */
  private static void serve(HubStub h) {
    HubStub there = HubStub.running.get(h.address);
    if (there == h || h == hub && !ours) return;  // the first hub run elsewhere: not the host's to start
    Wifi wifi = (Wifi) shadowOf(app.getSystemService(WifiManager.class));
    if (Wifi.on != null && Wifi.on != h) wifi.leave();
    if (there != null) there.stop();
    try {
      h.start();
      log("the hub address %s now reaches '%s'", h.address, h.ssid);
    } catch (Exception e) {
      log("cannot serve '%s' on %s: %s", h.ssid, h.address, e);
    }
  }

  /** The hub's world: "[2] away|back|rssi <dBm>|event <name> [k=v ...]" (see the top). */
  static void command(String line) {
    String rest = line.trim();
    HubStub h = rest.matches("2(\\s.*)?") ? second : hub;
    if (rest.matches("[12](\\s.*)?")) rest = rest.substring(1).trim();
    String[] w = rest.split("\\s+", 3);  // a value runs to the next key=
    Wifi wifi = (Wifi) shadowOf(app.getSystemService(WifiManager.class));
    switch (w[0]) {
      case "away":
        away.add(h);
        if (Wifi.on == h) wifi.leave();
        if (HubStub.running.get(h.address) == h) h.stop();
        scan();
        log("'%s' is out of range", h.ssid);
        break;
      case "back":
        away.remove(h);
        scan();
        log("'%s' is in range again", h.ssid);
        if (HubStub.running.get(h.address) == null) serve(h);
        wifi.rejoin(h);
        break;
      case "rssi":
        rssi.put(h, Integer.parseInt(w[1]));
        scan();
        break;
      case "event":
        h.fire(w[1], w.length > 2 ? List.of(w[2].split("\\s+(?=[\\w.]+=)")) : List.of());
        break;
      default:
        log("unknown hub command '%s' (away, back, rssi, event)", line);
    }
  }

  /** The advertisement of a hub as it is now: its service UUID for the state infod reports (the other hub's, while not served: its own state); null while it is off or away. */
  private static byte[] advertisement(HubStub h) {
    UUID uuid = null;
    if (away.contains(h)) {
      uuid = null;
    } else if (h == hub || HubStub.running.get(h.address) == h) {
      TSocket socket = new TSocket(h.address, HubStub.INFOD, 500);
      try {
        socket.open();
        uuid = "unconfigured".equals(new Infod.Client(new TBinaryProtocol(socket)).getHubInfo().getState()) ? UNCONFIGURED : SERVICE;
      } catch (TException e) {
        uuid = null;
      } finally {
        socket.close();
      }
    } else {
      uuid = h.configured ? SERVICE : UNCONFIGURED;
    }
    if (!Objects.equals(uuid, advertised.get(h)) && (uuid != null || advertised.containsKey(h))) {
      log(uuid == null ? "Bluetooth: the hub '%s' is not there" : "Bluetooth: the hub '%s' advertises %s", h.bleName, uuid);
    }
    advertised.put(h, uuid);
    if (uuid == null) return null;
    byte[] name = h.bleName.getBytes();
    int n = Math.min(name.length, 8);
    ByteBuffer b = ByteBuffer.allocate(23 + n).order(ByteOrder.LITTLE_ENDIAN);
    b.put(new byte[] {2, 1, 6, 17, 7}).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
    return b.put((byte) (n + 1)).put((byte) (n < name.length ? 8 : 9)).put(name, 0, n).array();
  }

  /** Runs on the main thread between looper idles: advertisements to running scans, ended GATT links. */
  static void tick() {
    long now = SystemClock.uptimeMillis();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (now - lastAdvertisement >= 1000 && adapter.isEnabled()) {
      List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans());
      List<BluetoothAdapter.LeScanCallback> leScans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
      lastAdvertisement = now;
      for (HubStub h : List.of(hub, second)) {
        byte[] advertisement = scans.isEmpty() && leScans.isEmpty() ? null : advertisement(h);
        if (advertisement == null) continue;
        BluetoothDevice device = adapter.getRemoteDevice(mac(h));
        int level = rssi.getOrDefault(h, RSSI);
        ScanResult seen = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), level,
            SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
          boolean match = scan.scanFilters().isEmpty();
          for (ScanFilter f : scan.scanFilters()) match |= f.matches(seen);
          if (match && scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
        }
        for (BluetoothAdapter.LeScanCallback scan : leScans) scan.onLeScan(device, level, advertisement);
      }
    }
    for (Link link : links) if (shadowOf(link.gatt).isClosed()) link.close();
  }

  private static int ipv4(String address) {
    try {
      return ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    } catch (IOException e) {
      throw new IllegalArgumentException(address, e);
    }
  }

  private static String unquote(String s) {
    return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
  }

  /** The phone's Wi-Fi: Robolectric's WifiManager, joining only the hub's network with the hub's password. */
  @Implements(WifiManager.class)
  public static class Wifi extends ShadowWifiManager {
    static final String HOME = "Home";
    private static int joined = -1, joining = -1;
    static HubStub on;  // the hub whose network the phone is on
    private static boolean home, atHome;  // the home Wi-Fi in range; the phone on it
    private static NetworkInfo mobile;  // the mobile network, active while the phone is not at home

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
      boolean enabled = super.enableNetwork(netId, attemptConnect);
      if (attemptConnect) join(netId);
      return enabled;
    }

    @Implementation
    @Override
    protected boolean reconnect() {
      Pair<Integer, Boolean> last = getLastEnabledNetwork();
      if (last != null) join(last.first);
      return last != null;
    }

    @Implementation
    @Override
    protected boolean disableNetwork(int netId) {
      if (netId == joined) leave();
      return super.disableNetwork(netId);
    }

    @Implementation
    @Override
    protected boolean removeNetwork(int netId) {
      if (netId == joined) leave();
      return super.removeNetwork(netId);
    }

    /** Wi-Fi switched on or off, with the state broadcast a phone sends; off leaves the network. */
    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
      if (!enabled) leave();
      boolean done = super.setWifiEnabled(enabled);
      if (enabled) homeAgain();
      app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
          enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
      return done;
    }

    @Implementation
    protected boolean disconnect() {
      leave();
      return true;
    }

    private void join(int netId) {
      if (netId == joining) return;
      joining = netId;
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        joining = -1;
        WifiConfiguration config = getWifiConfiguration(netId);
        if (config == null || netId == joined) return;
        String ssid = unquote(config.SSID);
        HubStub h = ssid.equals(second.ssid) ? second : hub;
        if (!h.ssid.equals(ssid) || away.contains(h)) {
          log("Wi-Fi: no network '%s' in range", ssid);
          return;
        }
        if (!h.password.equals(unquote(config.preSharedKey))) {
          log("Wi-Fi: '%s' refused the password", ssid);
          app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
              .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
              .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
          return;
        }
        if (joined != -1 || atHome) leave();
        serve(h);
        joined = netId;
        on = h;
        connected(ssid, mac.toLowerCase(), netId, h.address, false);
      }, 1000);
    }

    /** A hub back in range: the phone joins its network again if it is saved and enabled, as phones do. */
    void rejoin(HubStub h) {
      for (WifiConfiguration c : getConfiguredNetworks()) {
        if (joined == -1 && h.ssid.equals(unquote(c.SSID)) && c.status != WifiConfiguration.Status.DISABLED) join(c.networkId);
      }
    }

    void leave() {
      if (joined == -1 && !atHome) return;
      boolean wasHome = atHome;
      joined = -1;
      atHome = false;
      WifiInfo info = ShadowWifiInfo.newInstance();
      shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
      setConnectionInfo(info);
      setDhcpInfo(new DhcpInfo());
      log("Wi-Fi: left '%s'", wasHome ? HOME : on == null ? "" : on.ssid);
      on = null;
      network(NetworkInfo.DetailedState.DISCONNECTED, info, wasHome);
      new Handler(Looper.getMainLooper()).postDelayed(this::homeAgain, 1000);
    }

    /** The home Wi-Fi comes in range or goes ("wifi home on|off"). */
    void home(boolean inRange) {
      home = inRange;
      log("Wi-Fi: the home network '%s' is %s", HOME, inRange ? "in range" : "out of range");
      if (inRange) homeAgain(); else if (atHome) leave();
    }

    /** The phone joins its home Wi-Fi when it is in range, Wi-Fi is on and no hub's network is joined. */
    private void homeAgain() {
      if (!home || atHome || joined != -1 || joining != -1 || !isWifiEnabled()) return;
      atHome = true;
      connected(HOME, null, -1, null, true);
    }

    /** On that network, with the phone's address (and the hub's as the gateway), and the broadcasts a phone sends. */
    private void connected(String ssid, String bssid, int netId, String gateway, boolean internet) {
      String phone = System.getProperty("host.phone.address", "127.0.0.1");
      WifiInfo info = ShadowWifiInfo.newInstance();
      ShadowWifiInfo s = shadowOf(info);
      s.setSSID(ssid);
      s.setBSSID(bssid);
      s.setNetworkId(netId);
      s.setSupplicantState(SupplicantState.COMPLETED);
      s.setRssi(-50);
      s.setFrequency(2437);
      s.setLinkSpeed(65);
      try {
        s.setInetAddress(InetAddress.getByName(phone));
      } catch (IOException e) {
        throw new IllegalArgumentException(phone, e);
      }
      setConnectionInfo(info);
      DhcpInfo dhcp = new DhcpInfo();
      dhcp.ipAddress = ipv4(phone);
      if (gateway != null) {
        dhcp.gateway = dhcp.dns1 = dhcp.serverAddress = ipv4(gateway);
        dhcp.netmask = ipv4("255.255.255.0");
      }
      setDhcpInfo(dhcp);
      log("Wi-Fi: joined '%s' as %s%s", ssid, phone, internet ? " (internet, unmetered)" : "");
      app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
          .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
      network(NetworkInfo.DetailedState.CONNECTED, info, internet);
    }

    /** The Wi-Fi Network's state in ConnectivityManager (the home one, with internet, as the active network) and the broadcasts that tell it. */
    private static void network(NetworkInfo.DetailedState state, WifiInfo info, boolean internet) {
      boolean up = state == NetworkInfo.DetailedState.CONNECTED;
      NetworkInfo wifi = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
          up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
      if (up) shadowOf(wifi).setExtraInfo(info.getSSID());
      ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
      if (mobile == null) mobile = cm.getActiveNetworkInfo();
      if (internet) shadowOf(cm).setActiveNetworkInfo(up ? wifi : mobile);
      shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
      shadowOf(cm).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), wifi);
      app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
          .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi).putExtra(WifiManager.EXTRA_WIFI_INFO, info)
          .putExtra(WifiManager.EXTRA_BSSID, info.getBSSID()));
      app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
          .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
          .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
    }
  }

  /**
   * One GATT connection to the hub: Robolectric's BluetoothGatt with the hub's service, its
   * callbacks passed on to the app's, and the hub stand-in's BLE link behind the UART
   * characteristic. Callbacks from the link come on one thread of their own, as from a phone's
   * Bluetooth stack.
   */
  static final class Link extends BluetoothGattCallback {
    final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback app;
    private final ExecutorService stack = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "host bluetooth");
      t.setDaemon(true);
      return t;
    });
    private Socket socket;
    private DataOutputStream out;
    private volatile boolean closed;
    private final HubStub target;

    Link(BluetoothGatt gatt) {
      this.gatt = gatt;
      target = hub(gatt.getDevice().getAddress());
      if (!away.contains(target)) serve(target);
      shadow = shadowOf(gatt);
      app = shadow.getGattCallback();
      BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      BluetoothGattCharacteristic uart = uart();
      service.addCharacteristic(uart);
      shadow.addDiscoverableService(service);
      shadow.allowCharacteristicNotification(uart);
      shadow.setGattCallback(this);
      links.add(this);
      stack.execute(this::connect);
    }

    private static BluetoothGattCharacteristic uart() {
      BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UART,
          BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
              | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
          BluetoothGattCharacteristic.PERMISSION_WRITE);
      c.addDescriptor(new BluetoothGattDescriptor(CCC,
          BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
      return c;
    }

    private void connect() {
      Properties settings = new Properties();  // the hub stand-in's settings: -D, else -Dhub.settings=FILE
      String file = System.getProperty("hub.settings");
      if (file != null) {
        try (InputStream in = new FileInputStream(file)) {
          settings.load(in);
        } catch (IOException e) {
          log("cannot read %s: %s", file, e);
        }
      }
      int port = Integer.parseInt(System.getProperty("hub.ble.port", settings.getProperty("hub.ble.port", "19890")));
      try {
        if (away.contains(target)) throw new IOException("out of range");
        socket = new Socket(target.address, port);
        out = new DataOutputStream(socket.getOutputStream());
      } catch (IOException e) {
        log("Bluetooth: the hub's BLE link %s:%d is not there (%s)", target.address, port, e.getMessage());
        links.remove(this);
        app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        return;
      }
      Thread reader = new Thread(this::read, "host bluetooth link");
      reader.setDaemon(true);
      reader.start();
      log("Bluetooth: GATT connected to %s", gatt.getDevice().getAddress());
      shadow.notifyConnection(gatt.getDevice().getAddress());
    }

    private void read() {
      try {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
          byte[] chunk = new byte[in.readUnsignedShort()];
          in.readFully(chunk);
          stack.execute(() -> {
            BluetoothGattCharacteristic changed = uart();
            changed.setValue(chunk);
            app.onCharacteristicChanged(gatt, changed, chunk);
          });
        }
      } catch (IOException ended) {
        if (!closed) stack.execute(() -> shadow.notifyDisconnection(gatt.getDevice().getAddress()));
      }
    }

    private synchronized boolean send(byte[] chunk) {
      try {
        out.writeShort(chunk.length);
        out.write(chunk);
        out.flush();
        return true;
      } catch (IOException | NullPointerException e) {
        return false;
      }
    }

    synchronized void close() {
      if (closed) return;
      closed = true;
      links.remove(this);
      send(new byte[0]);
      try {
        if (socket != null) socket.close();
      } catch (IOException ignored) {
      }
      stack.shutdown();
      log("Bluetooth: GATT connection to %s closed", gatt.getDevice().getAddress());
    }

    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
      if (state == BluetoothProfile.STATE_DISCONNECTED) close();
      app.onConnectionStateChange(g, status, state);
    }

    @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      boolean sent = status == BluetoothGatt.GATT_SUCCESS && send(c.getValue());
      app.onCharacteristicWrite(g, c, sent ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
    }

    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      app.onDescriptorWrite(g, d, status);
    }

    @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      app.onMtuChanged(g, mtu, status);
    }
  }
}
