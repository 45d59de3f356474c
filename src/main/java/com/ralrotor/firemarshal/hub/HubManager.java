/*
 * Finds hubs over Bluetooth LE, bootstraps them into the local hub database using WiFi credentials
 * read over BLE or WiFi, and exposes each known hub as an inner Hub object that drives video
 * streaming, OTA updates, settings and hub events over Thrift. Scanner callbacks push scans and
 * connection events into publish subjects, and scan bookkeeping runs on one shared BLE/Thrift
 * thread. A connection event for a device triggers an infod session over a HubSocket on the shared
 * BleHub, whose bytes travel through bluetoothLeDataOutlet and onDataReceivedFromPeripheral. After
 * bootstrap, notifyFoundPrimaryHub builds a Hub, stores it in nearbyHubMap and as the primary hub,
 * and emits on nearbyHubsSubject, which completes any waiting discovery observable. Hub methods
 * start with connectHubWiFi, which joins and probes the hub network, then run Thrift tasks through
 * HubClientManager.
 */
package com.ralrotor.firemarshal.hub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralrotor.firemarshal.Analytics;
import com.ralrotor.firemarshal.Analytics.ConfigureVideoEvent;
import com.ralrotor.firemarshal.Analytics.EventType;
import com.ralrotor.firemarshal.DataOutlet;
import com.ralrotor.firemarshal.DataUtil;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.InstallationIdentifier;
import com.ralrotor.firemarshal.PreferencesManager;
import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.RssiUtil;
import com.ralrotor.firemarshal.VideoStallMonitor;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.av.ThriftStreamSource;
import com.ralrotor.firemarshal.av.VideoSinkServer;
import com.ralrotor.firemarshal.ble.BluetoothLePeripheralManager;
import com.ralrotor.firemarshal.ble.scanner.HubBluetoothLeScanner;
import com.ralrotor.firemarshal.ble.scanner.LollipopBluetoothLeScanner;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.db.HubDao;
import com.ralrotor.firemarshal.rx.Schedulers;
import com.ralrotor.firemarshal.thrift.PrettyPrinter;
import com.ralrotor.firemarshal.thrift.TSafeBinaryProtocol;
import com.ralrotor.firemarshal.thrift.generated.acceld.TiltMeasurement;
import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;
import com.ralrotor.firemarshal.thrift.generated.common.Host;
import com.ralrotor.firemarshal.thrift.generated.escargot.Priority;
import com.ralrotor.firemarshal.thrift.generated.infod.GuidelineMetrics;
import com.ralrotor.firemarshal.thrift.generated.infod.Infod;
import com.ralrotor.firemarshal.thrift.generated.infod.Phone;
import com.ralrotor.firemarshal.thrift.generated.infod.VehicleInfo;
import com.ralrotor.firemarshal.thrift.generated.infod.WifiInfo;
import com.ralrotor.firemarshal.thrift.generated.sensor.BatteryState;
import com.ralrotor.firemarshal.thrift.generated.sensor.ExternalSensorInfo;
import com.ralrotor.firemarshal.thrift.generated.sensor.SWVersion;
import com.ralrotor.firemarshal.thrift.generated.sensor.SensorId;
import com.ralrotor.firemarshal.thrift.generated.video.DewarpMode;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;
import com.ralrotor.firemarshal.thrift.generated.video.PanelUpdateMode;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

import static rx.Observable.error;
import static rx.Observable.just;

@SuppressWarnings("LogConditional")
public class HubManager implements
        HubBluetoothLeScanner.ScannerCallback,
        HubBluetoothLeScanner.ConnectionGovernor {
    /**
     * Upper bound in seconds for waiting on a matching nearby hub or on WiFi scan results; when it
     * passes, those observables end with a TimeoutException instead of hanging.
     */
    private static final int HUB_OPERATION_TIMEOUT_S = 15;
    /**
     * Created lazily by getSharedInstance and then returned to every later caller.
     */
    private static HubManager sharedInstance;

    private static boolean DEBUG_FEEDBACK = false;
    /**
     * Static, so every HubManager and Hub shares this one thread: scan bookkeeping and each BLE
     * infod session over the single BleHub run one at a time, in the order they were queued.
     */
    private static final Scheduler bleThriftScheduler = Schedulers.newSingleThreadScheduler();
    /**
     * Kept so that a new WiFi connect request for a different device can cancel the previous
     * pending BLE-to-WiFi chain before starting its own.
     */
    private Subscription connectToHubWifiSubscription;
    /**
     * Pending BLE discovery chain from discoverHubFromBleDevice; a new discovery or
     * disconnectFromDevice unsubscribes it.
     */
    private Subscription connectSubscription;

    /**
     * Subscription of the unconfigured scan subject; replaced on each startScanningBleDevices so
     * scans are not handled twice.
     */
    private Subscription unConfiguredScanSubscription;
    /**
     * Fed by onUnConfiguredPeripheralDiscovered on the scanner's callback thread; the subscription
     * moves handling onto bleThriftScheduler.
     */
    private PublishSubject<BleDeviceScan> unConfiguredScanSubject = PublishSubject.create();

    private Subscription configuredScanSubscription;
    /**
     * Same role as the unconfigured subject, fed by onConfiguredPeripheralDiscovered.
     */
    private PublishSubject<BleDeviceScan> configuredScanSubject = PublishSubject.create();
    /**
     * Carries connect and disconnect events for GATT peripherals. Chains filter it by device
     * address and take the first connected event. onError terminates it and swaps in a fresh
     * subject, so chains built earlier see the error while later calls read the new one.
     */
    private PublishSubject<BleConnection> connectionSubject = PublishSubject.create();

    /**
     * Maps a device address to the wall-clock millis it was last scanned; also used as the lock
     * for updates to the unconfigured device map.
     */
    private final ConcurrentHashMap<String, Long> nearbyUnConfiguredAddresses = new ConcurrentHashMap<>();
    /**
     * Configured counterpart of the timestamp map above, and the lock for the configured device
     * map.
     */
    private final ConcurrentHashMap<String, Long> nearbyConfiguredAddresses = new ConcurrentHashMap<>();
    // cache narrowly for optimization of reusing Hub instances
    private final HashMap<String /*hub btle*/, Hub> nearbyHubMap = new HashMap<>();
    /**
     * Emits the live values view of nearbyHubMap each time a hub is added or removed;
     * nextNearbyHubWithBtleMac and observePrimaryHubWiFiConnection search these emissions.
     */
    private PublishSubject<Collection<Hub>> nearbyHubsSubject = PublishSubject.create();

    /**
     * Latest scan per address for unconfigured devices; an entry is overwritten on each new scan
     * of the same address.
     */
    private final HashMap<String, BleDeviceScan> unConfiguredNearbyBleDeviceMap = new HashMap<>();
    private final HashMap<String, BleDeviceScan> configuredNearbyBleDeviceMap = new HashMap<>();
    /**
     * Emits the live values view of the unconfigured map, but only when a device is new or its
     * signal level changes (see notifyNearbyBleAddressAdded).
     */
    private PublishSubject<Collection<BleDeviceScan>> unConfiguredNearbyBleDevicesSubject = PublishSubject.create();
    /**
     * Emits the configured map's values when a device is new or its raw RSSI changes at all.
     */
    private PublishSubject<Collection<BleDeviceScan>> configuredNearbyBleDevicesSubject = PublishSubject.create();

    /**
     * Guards start and release; start only starts the WiFi manager on a false-to-true transition,
     * and release sets it back so a later start runs again.
     */
    private final AtomicBoolean hasStarted = new AtomicBoolean(false);

    Context context;
    HubClientManager hubClientManager;
    private HubWifiManager wifiManager;

    private HubDao hubDao;

    /**
     * The one GATT connection in use; onPeripheralConnected closes the previous one before
     * replacing it, and bluetoothLeDataOutlet writes every outgoing BLE byte to whatever this
     * holds at write time.
     */
    private BluetoothGatt hubGatt;
    /**
     * Shared byte pipe for every BLE HubSocket; each BLE session closes it when done, so only one
     * session may use it at a time, which bleThriftScheduler provides.
     */
    private BleHub bleHub;
    private HubBluetoothLeScanner scanner;

    /**
     * In-memory copy of the primary hub. getPrimaryHub trusts it only while its beacon UUID
     * matches the stored preference, and bootstrap paths set it to null so the next hub found
     * replaces it.
     */
    private Hub primaryHubCache;

    /**
     * Field initializers run before this body, so bluetoothLeDataOutlet already exists when BleHub
     * is built with it and with the peripheral manager's MTU. The manager registers itself as both
     * scanner callback and connection governor, so scan results and connect decisions both come
     * back here.
     */
    private HubManager(@NonNull Context appContext) {
        context = appContext;
        wifiManager = HubWifiManager.getSharedInstance(appContext);
        hubClientManager = HubClientManager.getSharedInstance(appContext);

        hubDao = DatabaseManager.getHubDao(appContext);
        scanner = new LollipopBluetoothLeScanner(appContext, this);
        scanner.setConnectionGovernor(this);
        bleHub = new BleHub(bluetoothLeDataOutlet, scanner.getPeripheralManager().getMtu());
    }

    /**
     * Stores the application context rather than the caller's, so the singleton does not hold on
     * to an activity. Later calls ignore their context argument.
     */
    public static HubManager getSharedInstance(@NonNull Context context) {
        if (sharedInstance == null) {
            sharedInstance = new HubManager(context.getApplicationContext());
        }
        return sharedInstance;
    }

    /**
     * Starts the scanner, then resubscribes both scan subjects, unsubscribing any earlier
     * subscription first so repeated calls do not deliver each scan twice. Each scan is logged and
     * recorded on bleThriftScheduler; the boolean passed on selects which map and subject are
     * updated.
     */
    public void startScanningBleDevices() {
        scanner.start();
        Timber.d("Monitoring Bluetooth device connections");

        if (unConfiguredScanSubscription != null) {
            unConfiguredScanSubscription.unsubscribe();
        }
        unConfiguredScanSubscription = unConfiguredScanSubject
                .observeOn(bleThriftScheduler)
                .doOnNext(bleDeviceScan -> Timber.d("Scanned unconfigured %s", bleDeviceScan.getAddress()))
                .subscribe(device -> notifyNearbyBleAddressAdded(device, false/*configured*/),
                        throwable -> Timber.e(throwable, "Hub discovery failed"));
        if (configuredScanSubscription != null) {
            configuredScanSubscription.unsubscribe();
        }
        configuredScanSubscription = configuredScanSubject
                .observeOn(bleThriftScheduler)
                .doOnNext(bleDeviceScan -> Timber.d("Scanned configured %s", bleDeviceScan.getAddress()))
                .subscribe(device -> notifyNearbyBleAddressAdded(device, true/*configured*/),
                        throwable -> Timber.e(throwable, "Hub discovery failed"));

    }

    /**
     * Empties only the per-address scan maps; no emission follows, and the timestamp maps keep
     * their entries, so observers keep their last collection until the next scan arrives.
     */
    public void clearBleScanLists() {
        configuredNearbyBleDeviceMap.clear();
        unConfiguredNearbyBleDeviceMap.clear();
    }

    /**
     * If the device is already in nearbyHubMap, it becomes the primary hub and is returned at
     * once. Otherwise the chain reads the hub's SSID over BLE, joins that network with the given
     * password, waits for the first connection that passes the Thrift probe, bootstraps the hub
     * into the database and announces it.
     */
    public Observable<Hub> connectToHubWifi(@NonNull BluetoothDevice device, @NonNull String wifiPassword) {
        Observable<Hub> discoveryObservable;
        if (nearbyHubMap.containsKey(device.getAddress())) {
            Hub discoveredHub = nearbyHubMap.get(device.getAddress());
            setPrimaryHub(discoveredHub);
            discoveryObservable = Observable.just(nearbyHubMap.get(device.getAddress()));
        } else {
            if (connectToHubWifiSubscription != null) {
                connectToHubWifiSubscription.unsubscribe();
            }

            PublishSubject<Hub> discoveryExceptionSubject = PublishSubject.create();
            // Any earlier pending chain was cancelled just above; this chain starts running right
            // away, not when the caller subscribes to the returned observable.
            connectToHubWifiSubscription = observeHubSsid(device)
                    .flatMap(wifiSsid ->
                            wifiManager.connectToWpaSsid(wifiSsid, wifiPassword)
                                    .filter(wiFiConnection -> wiFiConnection.connected)
                                    .flatMap(this::testHubWifiConnection)
                                    .first()
                                    .flatMap(wiFiConnection -> bootstrapOverWifi(device.getAddress(), wifiPassword))
                    ).subscribe(
                            deviceAddress -> {
                                Timber.d("Connected hub connection over WiFi!");
                                // Since this hub is probably different than the current primary
                                // one we just discovered, unset the cache
                                primaryHubCache = null;
                                // Builds the Hub for this address, makes it primary and emits
                                // nearbyHubsSubject, which lets the observable returned below
                                // complete.
                                notifyFoundPrimaryHub(deviceAddress);
                            },
                            throwable -> {
                                Timber.e(throwable, "Failed to connect over WiFi");
                                // Passes the failure to the caller through the subject merged into
                                // the returned observable, since the chain itself is not returned.
                                discoveryExceptionSubject.onError(throwable);
                            });
            // The caller receives either the hub with this BLE address once it appears among
            // nearby hubs, within the timeout, or the bootstrap error.
            discoveryObservable = nextNearbyHubWithBtleMac(device.getAddress()).mergeWith(discoveryExceptionSubject);
        }
        return discoveryObservable;
    }


    /**
     * Emits the WiFi SSID the hub reports over BLE. The chain waits for the first connected event
     * for this address, then on bleThriftScheduler opens an infod session, reconciles the database
     * entry by beacon UUID, reads WiFi info and closes the socket, BleHub and transport. An empty
     * SSID becomes an IllegalStateException; a Thrift failure also disconnects GATT and is passed
     * on as an error.
     */
    public Observable<String> observeHubSsid(BluetoothDevice device) {

        Observable<String> observable = connectionSubject
                .filter(bleConnection -> bleConnection.connected && bleConnection.gatt.getDevice().getAddress().equals(device.getAddress()))
                .first()
                .observeOn(bleThriftScheduler)
                .flatMap(bleConnection -> {
                    String deviceAddress = bleConnection.gatt.getDevice().getAddress();
                    Timber.d("Connected to device %s. Attempting Bluetooth Hub discovery", deviceAddress);
                    HubSocket infoSocket = new HubSocket(bleHub);
                    infoSocket.connectOnPort(19896); // infod port
                    TTransport transport = new TIOStreamTransport(infoSocket.getHubInputStream(), infoSocket.getHubOutputStream());
                    TProtocol protocol = new TSafeBinaryProtocol(transport);
                    Infod.Client infoClient = new Infod.Client.Factory().getClient(protocol);
                    try {
                        com.ralrotor.firemarshal.thrift.generated.infod.HubInfo hubInfo = infoClient.getHubInfo();
                        String beaconUuid = hubInfo.getBeacon_uuid();
                        // Passing true removes any replaced placeholder address from the
                        // configured address map; the boolean result is not used here, since the
                        // SSID is needed either way.
                        checkAndRemoveIfHubBleExists(deviceAddress, beaconUuid, true/*configuredAddress*/);
                        Timber.d("Issuing getWiFiSSID for device %s", bleConnection.gatt.getDevice().getAddress());
                        WifiInfo wifiInfo = infoClient.getWifiInfo();
                        Timber.d("Storing WiFiSSID %s for device %s", wifiInfo.getSsid(), bleConnection.gatt.getDevice().getAddress());
                        // Socket, BleHub and transport are closed before the result is returned so
                        // the next BLE session starts from a closed pipe.
                        infoSocket.close();
                        bleHub.close();
                        transport.close();

                        if (TextUtils.isEmpty(wifiInfo.ssid)) {
                            return Observable.error(new IllegalStateException("Hub has no WiFi credentials set. Is the hub properly configured?"));
                        }
                        // Drops the BLE link once the SSID is in hand.
                        bleConnection.gatt.disconnect();
                        return Observable.just(wifiInfo.ssid);
                    } catch (TException e) {
                        Timber.e(e, "Failed to query hub over BLE connection");
                        infoSocket.close();
                        bleHub.close();
                        transport.close();
                        bleConnection.gatt.disconnect();
                        return Observable.error(e);
                    }
                });
        // The connection is requested as the chain is returned; the chain only sees connection
        // events emitted after it is subscribed.
        scanner.connectDevice(device);
        return observable;
    }
    /**
     * Unlike observeHubSsid, subscribes before asking the scanner to connect, so the connection
     * event is not missed. The result of the LED pulse call is only logged; nothing is returned to
     * the caller.
     */
    public void blinkRsmLight(BluetoothDevice device) {

        connectionSubject
                .filter(bleConnection -> bleConnection.connected && bleConnection.gatt.getDevice().getAddress().equals(device.getAddress()))
                .first()
                .observeOn(bleThriftScheduler)
                .subscribe(
                        bleConnection -> {
                                // Durations are in milliseconds: a 10000 ms pulse at a 333 ms rate
                                // gives roughly 30 blinks.
                                int pulseDurationMs=10000;
                                int pulseRateMs=333;
                            String deviceAddress = bleConnection.gatt.getDevice().getAddress();
                            Timber.d("Connected to device %s. Attempting to blink led", deviceAddress);
                            HubSocket infoSocket = new HubSocket(bleHub);
                            infoSocket.connectOnPort(19896); // infod port
                            TTransport transport = new TIOStreamTransport(infoSocket.getHubInputStream(), infoSocket.getHubOutputStream());
                            TProtocol protocol = new TSafeBinaryProtocol(transport);
                            Infod.Client infoClient = new Infod.Client.Factory().getClient(protocol);
                            try {
                                    com.ralrotor.firemarshal.thrift.generated.common.Error error = infoClient.led_pulse(pulseDurationMs, pulseRateMs);

                                    // Any error code other than NoError is logged with its numeric
                                    // value; socket, BleHub, transport and GATT are closed on both
                                    // this path and the exception path.
                                    if(error == com.ralrotor.firemarshal.thrift.generated.common.Error.NoError) {
                                        Timber.d("Successfully blinked led");
                                    } else {
                                        Timber.w("Failed to blink led: %s", error.getValue());
                                    }
                                    infoSocket.close();
                                    bleHub.close();
                                    transport.close();
                                bleConnection.gatt.disconnect();
                            } catch (TException e) {
                                Timber.w(e, "Failed to blink led: %s", e.getMessage());
                                infoSocket.close();
                                bleHub.close();
                                transport.close();
                                bleConnection.gatt.disconnect();

                            }
                        },
                        throwable -> Timber.w("Failed to blink led %s", throwable.getMessage()));
        scanner.connectDevice(device);


    }
    /**
     * WiFi-only bootstrap for when SSID and password are already known: no BLE session is opened.
     * The given BLE address is stored for a new hub and is the key the returned observable waits
     * for.
     */
    public Observable<Hub> connectToHubWiFi(@NonNull String wifiSsid,
                                            @NonNull String wifiPassword,
                                            @NonNull String btleMacAddress) {
        PublishSubject<Hub> discoveryExceptionSubject = PublishSubject.create();
        wifiManager.connectToWpaSsid(wifiSsid, wifiPassword)
                .filter(wiFiConnection -> wiFiConnection.connected)
                .flatMap(this::testHubWifiConnection)
                .first()
                .flatMap(conn -> bootstrapOverWifi(btleMacAddress, wifiPassword))
                .subscribe(
                        bootstrappedBtleMac -> {
                            // Cleared so notifyFoundPrimaryHub makes the bootstrapped hub primary
                            // instead of keeping an older cached one.
                            primaryHubCache = null;
                            notifyFoundPrimaryHub(bootstrappedBtleMac);
                        },
                        throwable -> {
                            Timber.e(throwable, "Failed to connect to Hub Wifi");
                            discoveryExceptionSubject.onError(throwable);
                        }
                );
        return nextNearbyHubWithBtleMac(btleMacAddress).mergeWith(discoveryExceptionSubject);
    }

    /**
     * Searches each nearbyHubsSubject emission for a hub with exactly this BLE address and emits
     * the first match. Non-matching emissions produce nothing, so if no match arrives within
     * HUB_OPERATION_TIMEOUT_S the result fails with a timeout.
     */
    private Observable<Hub> nextNearbyHubWithBtleMac(@NonNull String btleMacAddress) {
        return nearbyHubsSubject
                .flatMap(hubs -> {
                    for (Hub hub : hubs) {
                        if (hub.btleMac.equals(btleMacAddress)) {
                            return Observable.just(hub);
                        }
                    }
                    return Observable.empty();
                })
                .timeout(HUB_OPERATION_TIMEOUT_S, TimeUnit.SECONDS)
                .first();
    }

    /**
     * Bootstraps a hub reachable via WiFi.
     *
     * @param btleMacAddress The BluetoothLE address of the hub to save in the connection db
     * @param wifiPassword   The Wifi password of the hub to save in the connection db
     * @return Observable emitting the BluetoothLE address of the discovered hub
     */
    private Observable<String> bootstrapOverWifi(@NonNull String btleMacAddress,
                                                 @NonNull String wifiPassword) {
        // Runs on whatever connection HubClientManager's infod task uses, so the phone must
        // already be on the hub's WiFi.
        return hubClientManager.sendInfodClientTask(infodClient -> {
            try {
                Timber.d("Attempting WiFi Hub discovery");
                com.ralrotor.firemarshal.thrift.generated.infod.HubInfo hubInfo = infodClient.getHubInfo();
                Timber.d("Hub is %s", hubInfo.getState());
                Timber.d("Issuing getWiFiSSID over WiFi :)");
                WifiInfo wifiInfo = infodClient.getWifiInfo();
                Timber.d("Storing WiFiSSID %s for device with btle mac address %s",
                        wifiInfo.getSsid(),
                        btleMacAddress);

                if (TextUtils.isEmpty(wifiInfo.ssid)) {
                    return Observable.error(new IllegalStateException("Hub has no WiFi " +
                            "credentials set. Is the hub properly configured?"));
                }

                // test if it exists in our db
                com.ralrotor.firemarshal.db.Hub discoveredHub = hubDao
                        .getHubByBeaconUuid(hubInfo.getBeacon_uuid())
                        .firstOrDefault(null)
                        .toBlocking()
                        .first();
                if (discoveredHub != null) {
                    Timber.d("WiFi discovery returned existing hub %s", discoveredHub.toString());
                    // A hub already stored under this beacon UUID keeps its stored BLE address,
                    // which may differ from the address passed in; the caller then waits for the
                    // stored one.
                    return Observable.just(discoveredHub.getBtleMac());
                }

                Timber.d("WiFi discovery returned new hub!");

                // A new hub is stored with the caller's BLE address and the password the caller
                // supplied, not one read from the hub, and that address is emitted once the insert
                // completes.
                return hubDao.addHub(
                        btleMacAddress,
                        hubInfo.getBeacon_uuid(),
                        wifiInfo.getSsid(),
                        wifiPassword).map(hubId -> btleMacAddress);
            } catch (TException e) {
                return Observable.error(e);
            }
        });
    }


    /**
     * Probes the current hub WiFi with a cheap infod call. Every Throwable, including runtime
     * ones, becomes an error, so a half-working network is never reported as connected; on success
     * the same connection object is re-emitted, which lets it be chained with flatMap.
     */
    final Observable<HubWifiManager.WiFiConnection> testHubWifiConnection(@NonNull HubWifiManager.WiFiConnection connection) {
        return hubClientManager.sendInfodClientTask(infodClient -> {
            Timber.d("Testing WiFi connection with hub");
            Throwable exception = null;
            try {
                Timber.d("Opening probe videoSocket");
                // Issue simple call on the newly connected hub WiFi to ensure connection succeeded
                Timber.d("Issuing probe Thrift call on new hub WiFi connection");
                String beaconUUID = infodClient.getBeaconUUID();
                Timber.d("Probe Thrift call completed. Got Beacon uuid %s", beaconUUID);
            } catch (Throwable e) {
                exception = e;
            }

            return (exception == null)
                    ? just(connection)
                    : error(exception);
        });
    }

    /**
     * Starts with the hubs already nearby, then follows each update. For each collection it emits
     * the hub whose SSID equals the cached primary hub's, and only while the phone is connected to
     * that SSID. Nothing is emitted while primaryHubCache is null.
     */
    public Observable<Hub> observePrimaryHubWiFiConnection() {
        return nearbyHubsSubject
                .asObservable().startWith(nearbyHubMap.values())
                .flatMap(hubs -> {
                    if (primaryHubCache != null) {
                        for (Hub hub : hubs) {
                            if (hub.wifiSsid.equals(primaryHubCache.wifiSsid)) {
                                return just(hub);
                            }
                        }
                    }
                    return Observable.<Hub>empty();
                }).filter(hub -> hub != null && wifiManager.isConnectedToSsid(hub.wifiSsid));
    }


    /**
     * Stops only the scanner; scan subscriptions stay in place and resume handling when scanning
     * restarts.
     */
    public void stopScanningBleDevices() {
        scanner.stop();
    }


    /**
     * startWith hands new subscribers the map's current values first, so they need not wait for
     * the next change.
     */
    public Observable<Collection<BleDeviceScan>> observeUnConfiguredScannedBleDevices() {
        return unConfiguredNearbyBleDevicesSubject.asObservable().startWith(unConfiguredNearbyBleDeviceMap.values());
    }

    public Observable<Collection<BleDeviceScan>> observeConfiguredScannedBleDevices() {
        return configuredNearbyBleDevicesSubject.asObservable().startWith(configuredNearbyBleDeviceMap.values());
    }


    /**
     * Same short-circuit for hubs already nearby as connectToHubWifi. Otherwise a BLE session
     * reads hub info; a beacon UUID already in the database only has its address reconciled, while
     * a new hub is stored with the SSID and password the hub reports. Either way the address is
     * announced through notifyFoundPrimaryHub, and the caller waits for it among nearby hubs or
     * receives the error.
     */
    public Observable<Hub> discoverHubFromBleDevice(@NonNull BluetoothDevice device) {
        Observable<Hub> discoveryObservable;
        PublishSubject<Hub> discoveryExceptionSubject = PublishSubject.create();
        if (nearbyHubMap.containsKey(device.getAddress())) {
            Hub discoveredHub = nearbyHubMap.get(device.getAddress());
            setPrimaryHub(discoveredHub);
            discoveryObservable = Observable.just(nearbyHubMap.get(device.getAddress()));
        } else {
            if (connectSubscription != null) {
                connectSubscription.unsubscribe();
            }
            connectSubscription = connectionSubject
                    .filter(bleConnection -> bleConnection.connected && bleConnection.gatt.getDevice().getAddress().equals(device.getAddress()))
                    .first()
                    .observeOn(bleThriftScheduler)
                    .flatMap(bleConnection -> {
                        String deviceAddress = bleConnection.gatt.getDevice().getAddress();
                        Timber.d("Connected to device %s. Attempting Bluetooth Hub discovery", deviceAddress);
                        HubSocket infoSocket = new HubSocket(bleHub);
                        infoSocket.connectOnPort(19896); // infod port
                        TTransport transport = new TIOStreamTransport(infoSocket.getHubInputStream(), infoSocket.getHubOutputStream());
                        TProtocol protocol = new TSafeBinaryProtocol(transport);
                        Infod.Client infoClient = new Infod.Client.Factory().getClient(protocol);
                        try {
                            com.ralrotor.firemarshal.thrift.generated.infod.HubInfo hubInfo = infoClient.getHubInfo();
                            String beaconUuid = hubInfo.getBeacon_uuid();
                            // True means the beacon UUID is already stored (its address has just
                            // been updated if it differed), so the session ends early without
                            // reading WiFi info.
                            if (checkAndRemoveIfHubBleExists(deviceAddress, beaconUuid, false)) {
                                bleConnection.gatt.disconnect();
                                infoSocket.close();
                                bleHub.close();
                                transport.close();
                                return Observable.just(deviceAddress);
                            }
                            Timber.d("Hub is %s", hubInfo.getState());
                            Timber.d("Issuing getWiFiSSID for device %s", bleConnection.gatt.getDevice().getAddress());
                            WifiInfo wifiInfo = infoClient.getWifiInfo();
                            Timber.d("Storing WiFiSSID %s for device %s", wifiInfo.getSsid(), bleConnection.gatt.getDevice().getAddress());
                            infoSocket.close();
                            bleHub.close();
                            transport.close();
                            if (TextUtils.isEmpty(wifiInfo.ssid)) {
                                return Observable.error(new IllegalStateException("Hub has no WiFi " +
                                        "credentials set. Is the hub properly configured?"));
                            }
                            bleConnection.gatt.disconnect();
                            // The hub's own WiFi password is stored here, unlike
                            // bootstrapOverWifi, which stores the user's.
                            return hubDao.addHub(
                                    deviceAddress,
                                    hubInfo.getBeacon_uuid(),
                                    wifiInfo.getSsid(),
                                    wifiInfo.getPassword()).map(hubId -> deviceAddress);
                        } catch (TException e) {
                            Timber.e(e, "Failed to query hub over BLE connection");
                            infoSocket.close();
                            bleHub.close();
                            transport.close();
                            bleConnection.gatt.disconnect();
                            return Observable.error(e);
                        }
                    })
                    .subscribe(nearbyAddress -> {
                        primaryHubCache = null;
                        notifyFoundPrimaryHub(nearbyAddress);
                    }, throwable -> {
                        Timber.e(throwable, "Hub discovery failed");
                        discoveryExceptionSubject.onError(throwable);
                    });
            // Connection is requested after the subscription above exists, so the connected event
            // reaches it.
            scanner.connectDevice(device);
            discoveryObservable = nextNearbyHubWithBtleMac(device.getAddress())
                    .first()
                    .mergeWith(discoveryExceptionSubject);
        }
        return discoveryObservable;
    }


    /**
     * Turns a BLE hostname into a substring and returns the scanned networks whose SSID contains
     * it. For example, hostname "PRLAB12" gives "AB12", which matches an SSID such as "X-AB12-Y".
     * A null hostname yields an empty list at once, with no scan.
     */
    public Observable<List<ScanResult>> scanWiFiNetworkMatchingBleHostName(@Nullable String bluetoothHostname) {
        String ssidSubstring = getWiFiSsidSubstringFromBleHostname(bluetoothHostname);
        Timber.d("WIFI-SCAN Searching for ssid substring %s from hostname %s", ssidSubstring, bluetoothHostname);
        HubWifiManager hubWifiManager = HubWifiManager.getSharedInstance(context);
        if (ssidSubstring == null) {
            return just(new ArrayList<>());
        }
        return hubWifiManager.requestScan().flatMap(scanResults -> {
            List<ScanResult> potentialResults = new ArrayList<>();
            for (ScanResult scanResult : scanResults) {
                Timber.d("WIFI-SCAN scanned ssid %s", scanResult.SSID);
                if (scanResult.SSID.contains(ssidSubstring)) {
                    potentialResults.add(scanResult);
                }
            }
            Timber.d("WIFI-SCAN Got %d scan results. %d containing substring %s",
                    scanResults.size(),
                    potentialResults.size(),
                    ssidSubstring);
            return just(potentialResults);
        }).timeout(HUB_OPERATION_TIMEOUT_S, TimeUnit.SECONDS);
    }

    /**
     * Pairs the primary hub with one scan result list and emits true when any SSID equals the
     * hub's SSID exactly. If there is no primary hub, getPrimaryHub is empty, so zip completes
     * without emitting.
     */
    public Observable<Boolean> scanPrimaryHubWiFi() {
        HubWifiManager hubWifiManager = HubWifiManager.getSharedInstance(context);

        return Observable.zip(
                getPrimaryHub(),
                hubWifiManager.requestScan(),
                (hub, scanResults) -> {
                    for (ScanResult scanResult : scanResults) {
                        Timber.d("WIFI-SCAN scanned ssid %s target %s", scanResult.SSID, hub.wifiSsid);
                        if (scanResult.SSID.equals(hub.wifiSsid)) {
                            return true;
                        }
                    }
                    return false;
                }).timeout(HUB_OPERATION_TIMEOUT_S, TimeUnit.SECONDS);
    }

    /**
     * Returns true when the database already holds a hub with this beacon UUID. If that hub's
     * stored address differs from the one just connected over BLE, the address is rewritten; when
     * exactly one row changes, the old address is removed from the nearby hub map and from the
     * address map selected by configuredAddress. Example: stored address A, device address B: row
     * updated to B, and A is announced as no longer nearby.
     */
    private boolean checkAndRemoveIfHubBleExists(String deviceAddress, String beaconUuid, boolean configuredAddress) {
        com.ralrotor.firemarshal.db.Hub existingHub = hubDao
                .getHubByBeaconUuid(beaconUuid)
                .firstOrDefault(null).toBlocking().first();

        if (existingHub != null) {
            Timber.d("BTLE discovery returned existing hub %s", existingHub.toString());
            // Look for a nearby wifi-discovered hub that should be manually removed due
            // to having the real btle address now.
            if (!existingHub.getBtleMac().equals(deviceAddress)) {
                Timber.d("Attempting to update Wifi-bootstrapped hub's BTLE MAC Address");
                int updateResult = hubDao.updateBtleMacForBeacon(beaconUuid, deviceAddress)
                        .toBlocking()
                        .first();
                if (updateResult != 1) {
                    Timber.w("Received unexpected result from BTLE MAC Address update: %d", updateResult);
                } else {
                    Timber.d("Successfully updated Wifi-bootstrapped hub's BTLE MAC Address");
                    // The WiFi-bootstrapped address was replaced, so notify of its removal.
                    String fakedBtleMacAddress = existingHub.getBtleMac();
                    notifyNearbyHubAddressRemoved(configuredAddress, fakedBtleMacAddress);
                }
            }
            return true;
        }
        Timber.d("BTLE discovery returned new hub");
        return false;
    }



    /**
     * Cancels the pending BLE discovery chain and any ongoing connection attempt to this device;
     * other BLE chains keep their own subscriptions.
     */
    public void disconnectFromDevice(BluetoothDevice device) {
        if (connectSubscription != null) {
            connectSubscription.unsubscribe();
        }
        scanner.stopConnectionAttempt(device);
    }


    /**
     * Only checks the stored beacon UUID preference; the hub row itself may or may not exist.
     */
    public boolean isPrimaryHubSet() {
        PreferencesManager prefs = PreferencesManager.getInstance(context);
        return prefs.getPrimaryHubBeaconUuid() != null;
    }

    /**
     * Takes the first database emission for this UUID, wraps it as a Hub and, as a side effect,
     * makes it the cached primary hub, so any lookup through here replaces the cache.
     */
    public Observable<Hub> getHubByUuid(String uuid) {
        return hubDao
                .getHubByBeaconUuid(uuid)
                .first()
                .map(hub -> new Hub(
                        hub.getBtleMac(),
                        hub.getBeaconUuid(),
                        hub.getWifiSsid(),
                        hub.getWiFiPass(),
                        hub.getDateAdded()))
                .doOnNext(hub -> primaryHubCache = hub);
    }

    /**
     * Three cases: cache matches the stored UUID, return the cache; no stored UUID, complete
     * empty; otherwise look it up in the database, which also refreshes the cache. A cache with a
     * stored null UUID falls to the empty case because equals(null) is false.
     */
    public Observable<Hub> getPrimaryHub() {
        PreferencesManager prefs = PreferencesManager.getInstance(context);
        String primaryHubBeaconUuid = prefs.getPrimaryHubBeaconUuid();

        if (primaryHubCache != null && primaryHubCache.bleBeaconUuid.equals(primaryHubBeaconUuid)) {
            return just(primaryHubCache);
        } else {
            // Preference not set
            if (primaryHubBeaconUuid == null) {
                return Observable.empty();
            }
        }

        return getHubByUuid(primaryHubBeaconUuid);
    }

    /**
     * Takes one snapshot of the hub table and converts each row to a new Hub, so the instances are
     * not the ones held in nearbyHubMap or the cache.
     */
    public Observable<ArrayList<Hub>> getAllHubs() {
        return hubDao
                .getAllHubs()
                .first()
                .map(hubList -> {
                    ArrayList<Hub> allHubs = new ArrayList<>(hubList.size());
                    for (com.ralrotor.firemarshal.db.Hub hub : hubList) {
                        allHubs.add(new Hub(
                                hub.getBtleMac(),
                                hub.getBeaconUuid(),
                                hub.getWifiSsid(),
                                hub.getWiFiPass(),
                                hub.getDateAdded()));
                    }
                    return allHubs;
                });
    }

    /**
     * Deletes from the database only; nearbyHubMap and the primary hub preference are left
     * unchanged.
     */
    public Observable<Integer> removeHubByBtleMac(String btleMac) {
        return hubDao.deleteHubByBtleMac(btleMac);
    }

    /**
     * Clears both the cache and the preference so getPrimaryHub completes empty until another hub
     * is set.
     */
    public void clearPrimaryHub() {
        Timber.d("clearPrimaryHub");
        primaryHubCache = null;
        PreferencesManager prefs = PreferencesManager.getInstance(context);
        prefs.clearPrimaryHubBeaconUuid();
    }

    /**
     * Held under the same lock as start so a start cannot interleave with teardown. Stops
     * scanning, releases the WiFi manager, cancels the unconfigured scan subscription and closes
     * the BleHub, then allows start to run again.
     */
    public void release() {
        synchronized (hasStarted) {
            hasStarted.set(false);
            stopScanningBleDevices();
            if (wifiManager != null) {
                wifiManager.release();
            }
            if (unConfiguredScanSubscription != null) {
                unConfiguredScanSubscription.unsubscribe();
            }
            if (bleHub != null) {
                bleHub.close();
            }
        }
    }

    /**
     * The compare-and-set makes repeated calls harmless: the WiFi manager is started once until
     * release resets the flag.
     */
    public void start() {
        Timber.d("Start");
        synchronized (hasStarted) {
            if (hasStarted.compareAndSet(false, true)) {
                wifiManager.start();
            }
        }
    }


    private Observable<Collection<Hub>> observeMockedNearbyHubs() {
        Hub fakeHub1 = new Hub("fake", "fake", "fake", "fake", 0);
        Hub fakeHub2 = new Hub("fake2", "fake2", "fake2", "fake2", 0);
        @SuppressWarnings("unchecked")
        Collection<Hub>[] hubCollections = (Collection<Hub>[]) new Collection[]{
                new ArrayList<Hub>(),
                new ArrayList<Hub>() {{
                    add(fakeHub1);
                    add(fakeHub2);
                }}
        };

        return Observable
                .interval(0, 2, TimeUnit.SECONDS)
                .flatMap(time -> {
                    int tick = (int) (time / 2);

                    if (tick < hubCollections.length) {
                        return just(hubCollections[tick]);
                    }
                    return Observable.empty();
                });
    }

    private Observable<Collection<BleDeviceScan>> observeMockedNearbyBleDevices() {
        Constructor[] declaredConstructors = BluetoothDevice.class.getDeclaredConstructors();
        Constructor constructor = null;
        for (Constructor currConstructor : declaredConstructors) {
            constructor = currConstructor;
            if (constructor.getGenericParameterTypes().length == 1) // Create BTL device with mac address, only
                break;
        }
        Collection<BleDeviceScan> noHubs = new ArrayList<>();
        Collection<BleDeviceScan> twoHubs = new ArrayList<>();
        try {
            constructor.setAccessible(true);
            BluetoothDevice btDevice1 = (BluetoothDevice) constructor.newInstance("00:43:A8:23:10:F0");
            BluetoothDevice btDevice2 = (BluetoothDevice) constructor.newInstance("00:43:A8:23:10:00");
            twoHubs.add(new BleDeviceScan(btDevice1, 42, "test1"));
            twoHubs.add(new BleDeviceScan(btDevice2, 42, "test2"));
        } catch (Exception e) {
            Timber.e("Failed to create fake Bluetooth devices");
        }
        Collection<BleDeviceScan>[] hubCollections = (Collection<BleDeviceScan>[]) new Collection[]{
                noHubs,
                twoHubs
        };

        return Observable
                .interval(0, 2, TimeUnit.SECONDS)
                .flatMap(time -> {
                    int tick = (int) (time / 2);

                    if (tick < hubCollections.length) {
                        return just(hubCollections[tick]);
                    }
                    return Observable.empty();
                });
    }

    /**
     * Updates the cache and persists its beacon UUID, which is what getPrimaryHub and
     * isPrimaryHubSet read later.
     */
    public void setPrimaryHub(@NonNull Hub hub) {
        primaryHubCache = hub;
        PreferencesManager prefs = PreferencesManager.getInstance(context);
        prefs.setPrimaryHubBeaconUuid(hub.bleBeaconUuid);
    }

    /**
     * One hub known by BLE address, beacon UUID and WiFi credentials. It holds that hub's video
     * streaming state, event subscription and WiFi-disconnect watcher, all torn down by close.
     */
    public class Hub {
        public final String btleMac;
        public final String bleBeaconUuid;
        public final String wifiSsid;
        public final String wifiPassword;
        public final long dateAdded;

        /**
         * Emits the disconnection event seen by listenForDisconnect; observers get it through
         * observeDisconnect.
         */
        private PublishSubject<HubWifiManager.WiFiConnection> disconnectedSubject = PublishSubject.create();
        @Nullable
        private Subscription disconnectSubscription;

        /**
         * Periodic "user.video.continue" events while video runs; stopped by performStopStream.
         */
        private Subscription videoHeartbeatSubscription;

        /**
         * Last connection that passed the Thrift probe; connectHubWiFi skips the probe while a new
         * connection equals it, and Thrift failures set it to null to force a re-probe.
         */
        private HubWifiManager.WiFiConnection lastTestedWifiConnection;
        /**
         * Created once and shared by every observeHubEvents subscriber of this hub.
         */
        private PublishSubject<HubEvent> hubEventSubject;

        /**
         * Set lazily by bleHola; when present, issueStartStream stops the BLE connection attempt
         * to it once video starts.
         */
        private BluetoothDevice bluetoothDevice;

        private HubEventCenter.HubEventObserver hubEventObserver;


        /**
         * Weak, so a client that started a stream can be garbage collected; stopStream only
         * honours the client stored here while it is still alive.
         */
        private WeakReference<Object> lastStreamRequestingClient;
        /**
         * Frame description the hub last accepted for a stream; used to decide whether an already
         * running stream can be reused. Cleared by performStopStream.
         */
        private FrameInfo streamFrame;
        private VideoSinkServer videoServer;
        private ThriftStreamSource streamSource;
        /**
         * True from the start of startStream until performStopStream; configureStream refuses to
         * run while it is false.
         */
        private AtomicBoolean startStreamInitiated = new AtomicBoolean(false);

        private DeveloperPreferenceManager dpm = DeveloperPreferenceManager.getInstance(context);
        /**
         * Event names subscribed to on the hub event center when event observation begins and
         * unsubscribed from on close.
         */
        private final String[] hubCenterSubscribedEventTypes = {
                "escargot.logger.watch",
                "visiond.alert",
                "visiond.alert.audio.played",
                "visiond.overheated",
                "monzad.speed",
                "visiond.guideline",
                "rsmd.battery",
                "app.acquire.video",
                "visiond.cross_traffic",
                "visiond.cross_traffic.audio.played",
                "ota.progress"
        };


        /**
         * Per-hub single thread so stream start, configure and stop run one at a time and see each
         * other's field updates in order.
         */
        private final Scheduler streamScheduler = Schedulers.newSingleThreadScheduler();

        public Hub(@NonNull String btleMac, @NonNull String bleBeaconUuid,
                   @NonNull String wifiSsid, @NonNull String wifiPassword, long dateAdded) {
            Timber.d("Constructing Hub %s", wifiSsid);
            this.btleMac = btleMac;
            this.bleBeaconUuid = bleBeaconUuid;
            this.wifiSsid = wifiSsid;
            this.wifiPassword = wifiPassword;
            this.dateAdded = dateAdded;
        }

        /**
         * Delegates to the current stream source; before a stream source exists the result is an
         * immediate error.
         */
        public Observable<FrameInfo> observeFirstUsableFrame(FrameInfo frameInfo) {
            if (streamSource != null) {
                Timber.d("Observing first frame from source %d", streamSource.hashCode());
                return streamSource.observeFirstUsableFrame(frameInfo);
            } else {
                return Observable.error(new Throwable("No streamSource to observe first usable frame"));
            }
        }

        @Override
        public boolean equals(Object o) {
            // Identity is the beacon UUID alone, so two Hub objects built from the same database
            // row compare equal even when other fields differ; notifyFoundPrimaryHub relies on
            // this to reuse the cached instance.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Hub hub = (Hub) o;

            // NB ok since beacon uuid and mac address aren't updated
            return bleBeaconUuid.equals(hub.bleBeaconUuid);
        }

        @Override
        public int hashCode() {
            // NB everything is immutable but we shouldn't depend on this
            return bleBeaconUuid.hashCode();
        }

        /**
         * Joins the hub WiFi, asks rsmd once, and delivers the boolean or the Thrift error on the
         * main thread.
         */
        public Observable<Boolean> isRsmUp() {
            return connectHubWiFi()
                    .first()
                    .flatMap(wiFiConnection ->
                            hubClientManager.sendRsmdClientTask(controlClient -> {
                                try {
                                    boolean result = controlClient.is_rsm_up();
                                    Timber.d("is_rsm_up - result: " + result);
                                    return Observable.just(result);
                                } catch (TException te) {
                                    Timber.d("is_rsm_up - caught TException: " + te.getMessage());
                                    return Observable.error(te);
                                }
                            })
                    )
                    .observeOn(AndroidSchedulers.mainThread());
        }


        /**
         * Fire-and-forget registration of this installation's UUID; on success the preference is
         * set so connectHubWiFi stops requesting registration, while a Thrift failure clears the
         * tested connection so the next connect re-probes.
         */
        public void registerPhone(String uuid) {
            // Registration failures are logged and swallowed; the task always emits true.
            connectHubWiFi().first()
                    .flatMap(wiFiConnection ->
                            hubClientManager.sendInfodClientTask(infodClient -> {
                                Timber.d("Registering phone");
                                try {
                                    Timber.d("Opening Infod client socket to register phone");
                                    com.ralrotor.firemarshal.thrift.generated.common.Error
                                            error = infodClient.registerPhone(new Phone(uuid));
                                    Timber.d("Finished registering phone with result %s", error);
                                    PreferencesManager.getInstance(context).setDidRegisterPhoneWithHub(true);
                                } catch (TException e) {
                                    Timber.e(e, "Failed to register phone");
                                    lastTestedWifiConnection = null;
                                }
                                return just(true);
                            })
                    )
                    .subscribe(ignored -> Timber.d("Successfully registered phone"),
                            throwable -> Timber.d(throwable, "Failed to register phone"));
        }

        /**
         * The flag is read on streamScheduler, so the answer reflects any stream work queued
         * before this call.
         */
        public Observable<Boolean> didStartStream() {
            return just(true)
                    .observeOn(streamScheduler)
                    .map(ignored -> startStreamInitiated.get());
        }

        /**
         * True only while a video server exists and reports that it is serving.
         */
        public boolean isStreaming() {
            return (videoServer != null && videoServer.isServing());
        }

        /**
         * Starts the hub's stream without a stream source or decoder, for example so a later
         * startStream with the same frame width can reuse it. Only runs when no video server
         * exists; otherwise it fails with IllegalStateException. A failed start or any exception
         * tears everything down through performStopStream.
         */
        public Observable<Result> startStreamHeadless(@NonNull VideoStream videoStream,
                                                      @NonNull HubFrame hubFrame,
                                                      VideoSinkServer.Callback analyticsCallback) {
            return connectHubWiFi().first()
                    .observeOn(streamScheduler)
                    .flatMap(wiFiConnection -> {
                        Timber.d("startStreamHeadless - WiFi connected");
                        if (videoServer == null) {
                            videoServer = new VideoSinkServer(context);
                            try {
                                videoServer.start();
                                videoServer.setCallback(analyticsCallback);
                                Result result = issueStartStream(wiFiConnection, hubFrame, videoStream)
                                        .toBlocking()
                                        .first();
                                if (!result.isSuccessful()) {
                                    performStopStream();
                                }
                                return just(result);
                            } catch (Exception e) {
                                Timber.e(e, "Failed to start video server");
                                performStopStream();
                                return error(e);
                            }
                        }
                        return error(new IllegalStateException("Stream is already started"));
                    })
                .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Starts a FIRE MARSHAL video stream to this Hub.
         * <br><br>
         * <b>Precondations:</b> A {@link SurfaceDecoder} has valid surfaces.<br>
         *
         * @param videoStream      The entry descriptor for the stream to receive.
         * @param hubFrame         The frame/panel information requested by this stream.
         * @param decoder          The decoder to configure.
         * @param stallListener The listener to video stall violations.
         * @return On receipt of a Thrift video{@code startStream} response.
         */
        public Observable<Result> startStream(@NonNull VideoStream videoStream,
                                              @NonNull HubFrame hubFrame,
                                              @NonNull SurfaceDecoder decoder,
                                              @NonNull VideoStallMonitor.OnVideoStallListener stallListener,
                                              @NonNull Object requestingClient) {
            // Called with a weak reference so a requesting client that goes away while the
            // blocking hub call runs can be detected afterwards.
            WeakReference<Object> weakRequestingClient = new WeakReference<>(requestingClient);
            return connectHubWiFi().first()
                    .observeOn(streamScheduler)
                    .flatMap(wiFiConnection -> {
                        Timber.d("startStream - WiFi connected %s", streamFrame != null ? "with pre-started stream" : "");
                        // A pre-started stream of another width is stopped first; this also clears
                        // streamFrame, so the start call below is issued to the hub.
                        if (streamFrame != null && !matchesStreamFrame(hubFrame)) {
                            Timber.w("Pre-started stream is of wrong dimensions. Restarting stream.");
                            performStopStream();
                        }
                        startStreamInitiated.set(true);
                        Timber.d("Initiate startStream");

                        // A previous source still bound to the video server is stopped before the
                        // new one takes over, and the stop reason is recorded as unknown for
                        // analytics.
                        if (streamSource != null) {
                            Timber.w("startStream called with existing StreamSource... May produce EADDRINUSE");
                            Analytics analytics = Analytics.getSharedInstance();
                            analytics.setStoppedVideoReason(EventType.Unknown);
                            streamSource.stop();
                        }
                        streamSource = new ThriftStreamSource(context, hubFrame, decoder, stallListener);

                        // The video server is reused if one is already running; if it cannot
                        // start, the field is reset so a later call tries again.
                        if (videoServer == null) {
                            videoServer = new VideoSinkServer(context);
                            try {
                                videoServer.start();
                            } catch (TTransportException e) {
                                Timber.e(e, "Failed to start video server");
                                videoServer = null;
                                return error(e);
                            }
                        }
                        // The new source must be the server's sink before it starts, so incoming
                        // video reaches it.
                        videoServer.setVideoSink(streamSource);
                        Timber.d("Connecting source %d to video server", streamSource.hashCode());

                        streamSource.start();

                        // When the hub already streams at this width (for example after
                        // startStreamHeadless), no start call is sent and success is reported at
                        // once.
                        if (matchesStreamFrame(hubFrame)) {
                            Timber.d("Using pre-started stream");
                            return just(Result.createWithSuccess());
                        } else {
                            try {
                                Result result = issueStartStream(wiFiConnection, hubFrame, videoStream)
                                        .toBlocking()
                                        .first();

                                // Three outcomes: success but the client is gone, so the stream is
                                // stopped; client still alive, so it becomes the stream's owner
                                // for stopStream; any unsuccessful result also stops the stream.
                                if (result.isSuccessful() && weakRequestingClient.get() == null) {
                                    Timber.d("Requesting client is not available on startStream result. Stopping stream");
                                    performStopStream();
                                } else if (weakRequestingClient.get() != null) {
                                    // Guard against cleaning up a stream that was already
                                    // replaced by this client having more than one call to
                                    // startStream while another client's startStream hasn't finished
                                    Timber.d("Setting lastStreamRequestingClient after startStream %s", weakRequestingClient.get());
                                    lastStreamRequestingClient = weakRequestingClient;
                                }

                                if (!result.isSuccessful()) {
                                    performStopStream();
                                }

                                return just(result);
                            } catch (Exception e) {
                                performStopStream();
                                return error(e);
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Blocking body run through HubClientManager's video task: sends startStream with this
         * frame, records the frame only when the hub answers NoError, ends any BLE connection
         * attempt to this hub, announces the acquiring phone on the event center and starts a
         * background refresh of hub and RSM info. The hub's error code is wrapped in the returned
         * Result; transport failures become an error.
         */
        private Observable<Result> issueStartStream(HubWifiManager.WiFiConnection wiFiConnection, HubFrame hubFrame, VideoStream videoStream) {
            return hubClientManager.sendVideoClientTask(wiFiConnection, videoConnectionInfo -> {
                try {
                    Analytics.getSharedInstance().addTimelineEvent(EventType.InitTransport);
                    FrameInfo frameInfo = hubFrame.createFrameInfo();

                    Timber.d("Issuing startStream call with frame %s:\n%s",
                            hubFrame.type,
                            PrettyPrinter.toString(frameInfo));
                    // Current screen orientation is logged together with the frame configuration
                    // for analytics.
                    int orientation = context.getResources().getConfiguration().orientation;
                    Analytics.logVideoConfiguration(frameInfo, orientation);

                    com.ralrotor.firemarshal.thrift.generated.common.Error error =
                            videoConnectionInfo.client.startStream(videoConnectionInfo.host, videoStream, frameInfo);

                    if (error == com.ralrotor.firemarshal.thrift.generated.common.Error.NoError) {
                        streamFrame = frameInfo;
                    }

                    if(bluetoothDevice != null) {
                        disconnectFromDevice(bluetoothDevice);
                    }

                    Analytics.getSharedInstance().addTimelineEvent(EventType.AwaitFrame);

                    String message = String.format("startStream result: %s", describeError(error));


                    HubEventCenter eventCenter = HubEventCenter.getSharedInstance(context);
                    // Event payload carries the phone's Bluetooth adapter name and build serial
                    // under the keys the hub expects for the video acquisition event.
                    HashMap<String, CompositeValue> secondPhoneInfo = new HashMap<>();
                    CompositeValue secondPhoneName = new CompositeValue();
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    secondPhoneName.setStringValue(adapter.getName());
                    secondPhoneInfo.put("app.acquire.video.device.description", secondPhoneName);

                    CompositeValue secondPhoneUuid = new CompositeValue();
                    secondPhoneUuid.setStringValue(android.os.Build.SERIAL);
                    secondPhoneInfo.put("app.acquire.video.device.uuid", secondPhoneUuid);
                    eventCenter.fireEvent("app.acquire.video", secondPhoneInfo );

                    Timber.d(message);

                    // Refresh runs independently; its outcome is only logged and does not affect
                    // the start result.
                    getHubAndRsmInfo().subscribe(
                            response -> Timber.d("Populated hub and rsm info"),
                            throwable -> Timber.e(throwable, "Failed to populate hub and rsm"));
                    return Observable.just(Result.createWithThriftError(error));
                } catch (TException e) {
                    Analytics.getSharedInstance().addTimelineEvent(EventType.Error);
                    Timber.w(e, "Error transmitting startStream call. Awaiting response...");
                    return error(e);
                }
            });
        }

        /**
         * Issues a video {@code configureStream} call updating the existing
         * {@link ThriftStreamSource}. If there is no stream source, this method delegates
         * execution to {@link #startStream}.
         * <br><br>
         * <b>Precondations:</b> A {@link SurfaceDecoder} has valid surfaces.<br>
         *
         * @param videoStream      The entry descriptor for the stream to receive.
         * @param hubFrame         The frame/panel information requested by this stream.
         * @param decoder          The decoder to configure.
         * @param stallListener The listener to video stall violations.
         * @return On receipt of a Thrift video{@code configureStream} response.
         */
        public Observable<Result> configureStream(@NonNull VideoStream videoStream,
                                                  @NonNull HubFrame hubFrame,
                                                  @Nullable SurfaceDecoder decoder,
                                                  @Nullable VideoStallMonitor.OnVideoStallListener stallListener,
                                                  @NonNull Object requestingClient) {
            // Runs on streamScheduler so it cannot overlap a start or stop. It fails with
            // StreamNotStartedException unless a stream was initiated, blocks on the chosen
            // configure path, and stops the stream when the result is unsuccessful or an exception
            // escapes.
            return just(true)
                    .observeOn(streamScheduler)
                    .flatMap(ignored -> {
                        if (!startStreamInitiated.get()) {
                            Timber.w("configureStream before stream started");
                            return error(new StreamNotStartedException());
                        }

                        try {
                            Result result = configureStreamPicker(videoStream, hubFrame, decoder, stallListener, requestingClient)
                                    .toBlocking()
                                    .first();

                            if (!result.isSuccessful()) {
                                performStopStream();
                            }

                            return just(result);
                        } catch (Exception e) {
                            performStopStream();
                            return error(e);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * No decoder: only the hub configuration changes. Decoder without a stall listener: error,
         * since a new decoder needs one. Both present: the stream source is rebuilt around the new
         * decoder.
         */
        private Observable<Result> configureStreamPicker(@NonNull VideoStream videoStream,
                                                         @NonNull HubFrame hubFrame,
                                                         @Nullable SurfaceDecoder decoder,
                                                         @Nullable VideoStallMonitor.OnVideoStallListener stallListener,
                                                         @NonNull Object requestingClient) {
            return decoder == null
                    ? configureStreamWithoutDecoder(videoStream, hubFrame, requestingClient)
                    : stallListener == null
                    ? Observable.error(new Exception("Failed to configure stream with new deocoder. Missing videoStallMonitor"))
                    : configureStreamWithDecoder(videoStream, hubFrame, decoder, stallListener, requestingClient);

        }

        /**
         * Swaps decoder and frame on the existing source and reconfigures the hub, logged as a
         * rotation event. Without a source it falls back to a full startStream. Afterwards the
         * requesting client becomes the stream owner, or the stream is stopped if the client has
         * been collected.
         */
        private Observable<Result> configureStreamWithDecoder(@NonNull VideoStream videoStream,
                                                              @NonNull HubFrame hubFrame,
                                                              @NonNull SurfaceDecoder decoder,
                                                              @NonNull VideoStallMonitor.OnVideoStallListener stallListener,
                                                              @NonNull Object requestingClient) {

            WeakReference<Object> weakRequestingClient = new WeakReference<>(requestingClient);

            Timber.d("Initiate configureStreamWithDecoder");
            return connectHubWiFi().first()
                    .flatMap(wiFiConnection -> {
                        Timber.d("configureStreamWithDecoder - WiFi connected");
                        if (streamSource == null) {
                            Timber.w("Attempt to configure stream with null StreamSource. Calling startStream. May produce EADDRINUSE");
                            return startStream(videoStream, hubFrame, decoder, stallListener, requestingClient);
                        }
                        streamSource.setDecoder(decoder);
                        streamSource.setHubFrame(hubFrame);
                        return issueConfigureStream(wiFiConnection, hubFrame, videoStream, Analytics.EVENT_ROTATION);
                    })
                    .doOnNext(ignored -> {
                        if (weakRequestingClient.get() == null) {
                            Timber.d("Requesting client is not available on configureStream result. Stopping stream");
                            stopStream();
                        } else {
                            Timber.d("Setting lastStreamRequestingClient after configureStreamWithDecoder %s", weakRequestingClient.get());
                            lastStreamRequestingClient = weakRequestingClient;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Reconfigures the hub only, keeping the current decoder, and logs it as a night mode
         * toggle; ownership is then updated as in the decoder path.
         */
        private Observable<Result> configureStreamWithoutDecoder(@NonNull VideoStream videoStream,
                                                                 @NonNull HubFrame hubFrame,
                                                                 @NonNull Object requestingClient) {

            WeakReference<Object> weakRequestingClient = new WeakReference<>(requestingClient);

            return connectHubWiFi().first()
                    .flatMap(wifiConnection -> {
                        Timber.d("configureStream - WiFi connected");
                        return issueConfigureStream(wifiConnection, hubFrame, videoStream, Analytics.EVENT_NIGHT_MODE_TOGGLE);
                    })
                    .doOnNext(ignored -> {
                        if (weakRequestingClient.get() == null) {
                            Timber.d("Requesting client is not available on configureStream result. Stopping stream");
                            stopStream();
                        } else {
                            Timber.d("Setting lastStreamRequestingClient after configureStreamWithoutDecoder %s", weakRequestingClient.get());
                            lastStreamRequestingClient = weakRequestingClient;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Stall monitoring is paused while the hub reconfigures, since frames may briefly stop,
         * and resumed after a reply. streamFrame is updated only on NoError while a stream is
         * still initiated, so a configure racing a stop does not revive a stale frame.
         */
        private Observable<Result> issueConfigureStream(HubWifiManager.WiFiConnection wiFiConnection, HubFrame hubFrame, VideoStream videoStream, @ConfigureVideoEvent int event) {
            return hubClientManager.sendVideoClientTask(wiFiConnection, videoConnectionInfo -> {
                try {
                    streamSource.pauseStallMonitoring();
                    FrameInfo frameInfo = hubFrame.createFrameInfo();
                    Timber.d("Issuing configureStream call with frame %s:\n%s",
                            hubFrame.type,
                            PrettyPrinter.toString(frameInfo));
                    Analytics.getSharedInstance().addVideoTransitionTimelineEvent(EventType.ConfigureStreamStart, event);
                    com.ralrotor.firemarshal.thrift.generated.common.Error error =
                            videoConnectionInfo.client.configureStream(videoStream, frameInfo);

                    if (error == com.ralrotor.firemarshal.thrift.generated.common.Error.NoError &&
                            startStreamInitiated.get()) {
                        streamFrame = frameInfo;
                    }

                    String message = String.format("configureStream '%s' result: %s",
                            hubFrame.type,
                            describeError(error));

                    // Shown only when the debug feedback flag is on; the message is always logged.
                    showDebugToast(message);
                    Timber.d(message);

                    streamSource.resumeStallMonitoring();
                    return Observable.just(Result.createWithThriftError(error));
                } catch (TException e) {
                    Timber.w(e, "Error transmitting configureStream call.");
                    return error(e);
                }
            });
        }

        /**
         * Compares width only. Example: stored frame 1280 wide and requested frame 1280 wide count
         * as a match even if heights differ; with no stored frame the answer is false.
         */
        private boolean matchesStreamFrame(@NonNull HubFrame hubFrame) {
            return streamFrame != null && streamFrame.getWidth() == hubFrame.getFrameWidth();
        }


        /**
         * Replaces any earlier watcher, then waits on a background thread for the first
         * disconnected event whose SSID equals this hub's. When it arrives, observers of
         * observeDisconnect are told and the hub is closed.
         */
        private void listenForDisconnect() {
            if (disconnectSubscription != null) {
                disconnectSubscription.unsubscribe();
                disconnectSubscription = null;
            }
            disconnectSubscription = HubWifiManager.getSharedInstance(context)
                    .observeWifiConnections()
                    .filter(wiFiConnection -> !wiFiConnection.connected && Objects.equals(wiFiConnection.ssid, wifiSsid))
                    .observeOn(Schedulers.background)
                    .first()
                    .subscribe(
                            wiFiConnection -> {
                                Timber.d("Disconnected from hub");
                                disconnectedSubject.onNext(wiFiConnection);
                                close();
                            },
                            throwable -> Timber.e(throwable, "Failed to listen for wifi disconnects"));
        }

        public void pauseStallMonitoring() {
            if (streamSource != null) {
                streamSource.pauseStallMonitoring();
            }
        }

        /**
         * The stream keeps running through a rotation while its surface goes away until the new
         * fragment's startStream, so that gap is not counted as a stall.
         */
        public void videoWillStopOnRotation() {
            pauseStallMonitoring();
        }

        public Observable<HubWifiManager.WiFiConnection> observeDisconnect() {
            return disconnectedSubject.asObservable();
        }

        /**
         * Sends a PTZ animation toward the target panel over the given duration. The panel index
         * is narrowed to a byte, so indexes above 127 wrap to negative values. Success is reported
         * once the call is sent.
         */
        public Observable<Result> animatePanel(@NonNull VideoStream videoStream,
                                               @NonNull HubPanel targetPanel,
                                               @NonNull int duration) {
            PanelInfo targetInfo = targetPanel.panelInfo;
            byte targetIndex = (byte) targetPanel.index;

            return connectHubWiFi().first()
                    .flatMap(wiFiConnection ->
                            hubClientManager.sendVideoClientTask(wiFiConnection, videoConnectionInfo -> {
                                Timber.d("PTZ - ptzAnimate - WiFi connected");
                                try {

                                    Timber.d("PTZ - sending ptzAnimate call with panel %d:\n%s",
                                            targetIndex,
                                            PrettyPrinter.toString(targetInfo));
                                    videoConnectionInfo.client.ptzAnimate(videoStream,
                                            targetIndex,
                                            targetPanel.panelInfo,
                                            duration);
                                    Timber.d("PTZ - ptzAnimate call sent");

                                    return just(Result.createWithSuccess());
                                } catch (TException e) {
                                    Timber.w(e, "PTZ - exception while sending ptzAnimate call.");
                                    return error(e);
                                }
                            })
                    )
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * <b>NB</b> configurePanel returns no result, so success is reported once the call is sent.
         */
        public Observable<Result> configurePanel(@NonNull VideoStream videoStream,
                                                 @NonNull HubPanel adjustedPanel) {
            PanelInfo panelInfo = adjustedPanel.panelInfo;
            int panelIndex = adjustedPanel.index;
            return connectHubWiFi().first()
                    .flatMap(wiFiConnection ->
                            hubClientManager.sendVideoClientTask(wiFiConnection, videoConnectionInfo -> {
                                Timber.d("configurePanel - WiFi connected");
                                try {
                                    Timber.d("Issuing configurePanel call with panel %d:\n%s",
                                            panelIndex,
                                            PrettyPrinter.toString(panelInfo));
                                    // Electronic PTZ panels are updated in PTZ mode; cylindrical
                                    // and three-panel layouts are updated in map mode. Any other
                                    // dewarp mode is logged and no call is sent, yet success is
                                    // still returned below.
                                    if (adjustedPanel.panelInfo.dewarpMode == DewarpMode.SinglePanelEPTZ) {
                                        videoConnectionInfo.client.configurePanel(videoStream,
                                                (byte) panelIndex,
                                                adjustedPanel.panelInfo, PanelUpdateMode.PTZ);
                                        Timber.d("PTZ - configured eptz panel with ptz mode argument");
                                    } else if (adjustedPanel.panelInfo.dewarpMode == DewarpMode.Cylindrical) {
                                        videoConnectionInfo.client.configurePanel(videoStream,
                                                (byte) panelIndex,
                                                adjustedPanel.panelInfo, PanelUpdateMode.Map);
                                        Timber.d("PTZ - configured cylindrical panel with map mode argument");
                                    } else if (adjustedPanel.panelInfo.dewarpMode == DewarpMode.ThreePanel) {
                                        videoConnectionInfo.client.configurePanel(videoStream,
                                                (byte) panelIndex,
                                                adjustedPanel.panelInfo, PanelUpdateMode.Map);
                                        Timber.d("PTZ - configured 3panel panel with map mode argument");
                                    } else {
                                        Timber.e("PTZ - don't know how to configure panel with dewarp mode " + adjustedPanel.panelInfo.dewarpMode.toString());
                                    }
                                    String message = "configurePanel sent (returns no result)";

                                    Timber.d(message);

                                    return just(Result.createWithSuccess());
                                } catch (TException e) {
                                    Timber.w(e, "Error transmitting configurePanel call.");
                                    return error(e);
                                }
                            })
                    )
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Stops the Thrift client and frees resources.
         */
        public void stopStream(@NonNull Object requestingClient) {

            // Queued on streamScheduler so it runs after any start or configure already in
            // progress and sees the owner they recorded.
            streamScheduler.createWorker().schedule(() -> {
                // Only the client that last requested the stream may stop it
                Object lastRequestingClient = (lastStreamRequestingClient == null) ? null : lastStreamRequestingClient.get();
                if (lastRequestingClient == null) {
                    // No live requesting client remains, so let the stop pass
                    performStopStream();
                } else if (Objects.equals(lastRequestingClient, requestingClient)) {
                    performStopStream();
                } else {
                    Timber.w("Ignoring stopStream request from %s that does not match lastStreamRequestingClient %s", requestingClient, lastStreamRequestingClient);
                }
            });
        }

        /**
         * Unconditional stop used when the requesting client has been collected; still queued on
         * streamScheduler.
         */
        private void stopStream() {
            streamScheduler.createWorker().schedule(this::performStopStream);
        }

        /**
         * Must run on streamScheduler. Order: clear the started flag so configureStream refuses
         * new work, stop the heartbeat, tell the hub video stopped, then stop the source before
         * the server that feeds it, and forget the frame so the next start issues a fresh hub
         * call.
         */
        final void performStopStream() {
            Timber.d("stopStream");

            startStreamInitiated.set(false);
            stopVideoHeartbeat();
            HubEventCenter eventCenter = HubEventCenter.getSharedInstance(context);
            eventCenter.fireEvent("user.video.stop", null);

            if (streamSource != null) {
                streamSource.stop();
                streamSource = null;
            }
            if (videoServer != null) {
                videoServer.stop();
                videoServer = null;
            }
            streamFrame = null;
        }

        /**
         * Serves the OTA file from a local server while asking the hub to update to that bundle
         * name and version, then stops the server. The shared OTA state always comes back,
         * carrying success (with the version saved and progress advanced) or the hub error or
         * exception as its result, rather than failing the observable.
         */
        public Observable<OtaProgressManager.OtaUpdateState> sendOtaToHubAndUpdate(
                @NonNull File otaFile,
                @NonNull int otaVersion,
                @NonNull String otaBranch,
                boolean forceUpdate) {
            Timber.d("Connecting to hub wifi for sending over the OTA file");
            return connectHubWiFi().first()
                    .flatMap(wiFiConnection ->
                            hubClientManager.sendPigeonClientTask(wiFiConnection, 0, pigeonConnectionInfo -> {
                                Timber.d("sendOtaToHubAndUpdate observable created");
                                // get OTA progress manager instance and record our success/failure
                                OtaProgressManager.OtaUpdateState otaUpdateState = OtaProgressManager
                                        .getSharedInstance(context)
                                        .getOtaUpdateState();
                                otaUpdateState.setProgressStateIdx(OtaJobStateHelper.OtaJobStateSendingOtaToHub);
                                OtaFileServer server = pigeonConnectionInfo.server;
                                try {
                                    Timber.d("Sending OTA File: " + otaFile.getAbsolutePath());
                                    server.addServedFile(otaFile);
                                    server.start();

                                    Host host = pigeonConnectionInfo.host;
                                    com.ralrotor.firemarshal.thrift.generated.ota.Hub.Client client = pigeonConnectionInfo.client;
                                    SWVersion swVersion = new SWVersion();
                                    swVersion.number = otaVersion;
                                    swVersion.branch = otaBranch;

                                    // Marked in progress before the blocking update call, since
                                    // the hub fetches the file while this call runs.
                                    OtaProgressManager.getSharedInstance(context).setOtaInProgress(true);
                                    com.ralrotor.firemarshal.thrift.generated.common.Error
                                            error = client.updateToBundle(host, otaFile.getName(), swVersion, forceUpdate);
                                    server.stop();
                                    Timber.d("OTA Hub.Client updateBundle result %s", error.name());
                                    if (error == com.ralrotor.firemarshal.thrift.generated.common.Error.NoError) {
                                        PreferencesManager prefs = PreferencesManager.getInstance(context);
                                        prefs.setCurrHubOtaFileNumber(otaVersion);
                                        otaUpdateState.setProgress(OtaProgressManager.PROGRESS_WITHOUT_HUB_REBOOT);
                                        otaUpdateState.setResult(Result.createWithSuccess());
                                        OtaProgressManager.getSharedInstance(context).setLastCompletedProgressState(OtaProgressManager.PROGRESS_WITHOUT_HUB_REBOOT);

                                    } else {
                                        otaUpdateState.setResult(Result.createWithThriftError(error));
                                    }
                                } catch (Exception e) {
                                    Timber.e(e, "Error sending OTA file to hub");
                                    otaUpdateState.setResult(Result.createWithThrowable(e));
                                    server.stop();
                                }
                                return just(otaUpdateState);
                            })
                    )
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Joins the hub WiFi, then subscribes to the shared event subject; the hub event
         * subscription is set up only once per Hub.
         */
        public Observable<HubEvent> observeHubEvents() {
            return connectHubWiFi()
                    .first()
                    .flatMap(wiFiConnection -> registerForHubEvents());
        }

        /**
         * Reads serial, UUID, OBD state and firmware version over infod and saves them to
         * preferences on success; a Thrift failure forces a WiFi re-probe next time.
         */
        public Observable<HubInfo> getHubInfo() {
            return connectHubWiFi()
                    .first()
                    .flatMap(wifiConnection ->
                            hubClientManager.sendInfodClientTask(infodClient -> {
                                Timber.d("Querying hub info");
                                try {
                                    HubInfo info = extractHubInfo(infodClient);
                                    return just(info);
                                } catch (TException e) {
                                    Timber.e(e, "Failed to get hub info");
                                    lastTestedWifiConnection = null;
                                    return error(e);
                                }
                            })
                    )
                    .doOnNext(info -> PreferencesManager.getInstance(context).updatePrefsWithHubInfo(info));
        }

        /**
         * A hub that has no user guideline metrics yields a new, empty GuidelineMetrics instead of
         * an error, so callers always receive an object.
         */
        public Observable<GuidelineMetrics> pullGuidelinesInfo() {
            return connectHubWiFi()
                    .first()
                    .flatMap(wifiConnection ->
                            hubClientManager.sendInfodClientTask(infodClient -> {
                                try {
                                    Timber.d("guidelines - getting guidelines settings from hub");
                                    VehicleInfo vi = infodClient.getVehicleInfo();
                                    GuidelineMetrics gm = vi.getUser_guideline_metrics();
                                    if (gm == null) {
                                        Timber.d("guidelines - no guidelines found on hub");
                                        GuidelineMetrics defaultMetrics = new GuidelineMetrics();
                                        return just(defaultMetrics);
                                    }
                                    Analytics.logGetGuidelinesEvent(gm);
                                    return just(gm);
                                } catch (Exception ex) {
                                    Timber.e(ex,"guidelines - failed to get guidelines settings from hub");
                                    return error(ex);
                                }
                            })
                    );
        }

        /**
         * Emits the mean RSM tilt cast to float; a measurement without a mean fails with a plain
         * Exception, as does any call failure.
         */
        public Observable<Float> getTiltAngle() {
            return connectHubWiFi()
                    .first()
                    .flatMap(wiFiConnection ->
                            hubClientManager.sendAcceldClientTask(acceldClient -> {
                                try {
                                    Timber.d("guidelines - getting current angle from hub");
                                    PreferencesManager.getInstance(context);
                                    TiltMeasurement tm = acceldClient.rsmTilt();
                                    if (!tm.isSetMean()) {
                                        Timber.e("guidelines - failed to get current angle from hub");
                                        Exception ex = new Exception();
                                        return error(ex);
                                    }
                                    Analytics.logGetGuidelinesAngleEvent(tm);
                                    Float f = (float)tm.mean;
                                    return just(f);
                                } catch (Exception ex) {
                                    Timber.e(ex,"guidelines - failed to get current angle from hub");
                                    return error(ex);
                                }
                            })
                    );
        }

        /**
         * Emits the hub's error code for the set call; only exceptions become observable errors.
         * The second argument passed is true.
         */
        public Observable<com.ralrotor.firemarshal.thrift.generated.common.Error> pushGuidelinesInfo(
                GuidelineMetrics gm) {
            return connectHubWiFi()
                    .first()
                    .flatMap(wifiConnection ->
                            hubClientManager.sendInfodClientTask(infodClient -> {
                                try {
                                    Timber.d("guidelines - setting guidelines settings on hub");
                                    com.ralrotor.firemarshal.thrift.generated.common.Error e =
                                            infodClient.setGuidelineMetrics(gm,true);
                                    Analytics.logSetGuidelinesEvent(gm);
                                    return just(e);
                                } catch (Exception ex) {
                                    Timber.e(ex,"guidelines - failed to set guidelines settings on hub");
                                    return error(ex);
                                }
                            })
                    );
        }

        /**
         * Emits the hub's error code after resetting guideline metrics; exceptions become
         * observable errors.
         */
        public Observable<com.ralrotor.firemarshal.thrift.generated.common.Error> resetGuidelinesInfo() {
            return connectHubWiFi()
                    .first()
                    .flatMap(wiFiConnection ->
                            hubClientManager.sendInfodClientTask(infodClient -> {
                                try {
                                    Timber.d("guidelines - resetting guidelines settings on hub");
                                    PreferencesManager.getInstance(context);
                                    com.ralrotor.firemarshal.thrift.generated.common.Error e =
                                            infodClient.resetGuidelineMetrics();
                                    Analytics.logResetGuidelinesEvent();
                                    return just(e);
                                } catch (Exception ex) {
                                    Timber.e(ex,"guidelines - failed to reset guidelines settings on hub");
                                    return error(ex);
                                }
                            })
                    );
        }


        /**
         * The VIN is best effort: every failure while reading it is logged and skipped, and a
         * non-empty VIN is saved to preferences. The remaining hub and RSM calls are required, and
         * a Thrift failure there fails the observable and forces a WiFi re-probe.
         */
        public Observable<HubRsmInfo> getHubAndRsmInfo() {
            return connectHubWiFi()
                    .first()
                    .flatMap(wifiConnection ->
                            hubClientManager.sendInfodClientTask(infodClient -> {
                                Timber.d("Querying hub info");
                                try {
                                    try {
                                        VehicleInfo vInfo = infodClient.getVehicleInfo();
                                        if (vInfo != null) {
                                            if (vInfo.isSetVin()) {
                                                String vin = vInfo.getVin();
                                                if (vin != null && !TextUtils.isEmpty(vin)) {
                                                    Timber.d("got vin: " + vin);
                                                    PreferencesManager.getInstance(context).setHubVin(vin);
                                                } else {
                                                    Timber.d("vin was blank");
                                                }
                                            } else {
                                                Timber.d("vin was not set");
                                            }
                                        } else {
                                            Timber.d("vehicle info was null");
                                        }
                                    } catch(TTransportException tte) {
                                        Timber.e(tte,"TTransportException thrown while retrieving vin");
                                    } catch(Exception e) {
                                        Timber.e(e,"generic Exception thrown while retrieving vin");
                                    }


                                    HubRsmInfo info = new HubRsmInfo(extractHubInfo(infodClient));

                                    ExternalSensorInfo rsmInfo = infodClient.getExternalSensorInfo(SensorId.Rsm);
                                    BatteryState rsmBattery = rsmInfo.battery;
                                    info.rsmSerial = infodClient.getRsmSerialNumber();
                                    info.rsmBatteryStateOfCharge = rsmBattery.getSOC();
                                    info.rsmBatteryStatus = rsmBattery.getStatus().name();
                                    info.rsmUuid = rsmInfo.getInfo().getUuid();
                                    SWVersion swVersionR = rsmInfo.getSoftware_version();
                                    info.rsmFwVersion = new HubVersion(
                                            swVersionR.branch,
                                            swVersionR.number,
                                            swVersionR.configuration,
                                            swVersionR.commit,
                                            swVersionR.dirty,
                                            swVersionR.minimumCompatibleNumber);
                                    info.rsmBatteryVoltage = rsmBattery.getVoltage();
                                    info.rsmBatteryCurrent = rsmBattery.getCurrent();

                                    Timber.d("Got RSM Info. S/N %s, Uuid %s, FW %s, %d, SOC %d, batt status %s, last full charge %s",
                                            info.rsmSerial,
                                            info.rsmUuid,
                                            info.rsmFwVersion.branch,
                                            info.rsmFwVersion.number,
                                            info.rsmBatteryStateOfCharge,
                                            info.rsmBatteryStatus,
                                            rsmBattery.getLast_full_usb_charge());
                                    return just(info);
                                } catch (TException e) {
                                    Timber.e(e, "Failed to get hub info");
                                    lastTestedWifiConnection = null;
                                    return error(e);
                                }
                            })
                    )
                    .doOnNext(info -> PreferencesManager.getInstance(context).updatePrefsWithHubRsmInfo(info));
        }

        /**
         * True only when the hub reports the state string "disabled"; any other state or any
         * exception gives false.
         */
        public Observable<Boolean> getOBDInterfaceDisabled() {
            return connectHubWiFi()
                    .first()
                    .flatMap(wifiConnection ->
                            hubClientManager.sendInfodClientTask(infodClient -> {
                                Timber.d("Querying OBD Interface State");
                                try {
                                    String obdState = infodClient.getOBDInterfaceState();
                                    Timber.d("OBD Interface State: " + obdState);
                                    if (obdState.equals("disabled")) {
                                        return just(true);
                                    }
                                } catch(TTransportException tte) {
                                    Timber.e(tte,"TTransportException thrown while getting OBD Interface State");
                                } catch(Exception e) {
                                    Timber.e(e,"generic Exception thrown while getting OBD Interface State");
                                }
                                return just(false);
                            })
                    )
                    .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Makes two infod calls, getHubInfo and getSerialNumber; a missing OBD state becomes an
         * empty string so isObdStateDisabled never sees null.
         */
        private HubInfo extractHubInfo(Infod.Client infodClient) throws TException {
            HubInfo info = new HubInfo();
            com.ralrotor.firemarshal.thrift.generated.infod.HubInfo infodHubInfo = infodClient.getHubInfo();
            info.hubSerial = infodClient.getSerialNumber();
            info.hubUuid = infodHubInfo.uuid;
            info.hubObdState = (infodHubInfo.obd_state == null) ? "" : infodHubInfo.obd_state;
            SWVersion swVersionH = infodHubInfo.getSw_version();
            info.hubFwVersion = new HubVersion(
                    swVersionH.branch,
                    swVersionH.number,
                    swVersionH.configuration,
                    swVersionH.commit,
                    swVersionH.dirty,
                    swVersionH.minimumCompatibleNumber);

            Timber.d("Got Hub Info. S/N %s, Uuid %s, FW %s, %d, OBD state %s",
                    info.hubSerial,
                    info.hubUuid,
                    info.hubFwVersion.branch,
                    info.hubFwVersion.number,
                    info.hubObdState);
            return info;
        }

        public class HubInfo {
            public String hubUuid;
            public String hubSerial;
            public String hubObdState;
            public HubVersion hubFwVersion;

            /**
             * Matches the exact string "disabled"; null or any other value is false.
             */
            public boolean isObdStateDisabled() {
                return Objects.equals(hubObdState,"disabled");
            }
        }

        public class HubRsmInfo {
            public HubInfo hubInfo;

            public String rsmUuid;
            public String rsmSerial;
            public int rsmBatteryStateOfCharge;
            public String rsmBatteryStatus;
            public HubVersion rsmFwVersion;
            public int rsmBatteryVoltage;
            public int rsmBatteryCurrent;

            public HubRsmInfo(HubInfo hubInfo) {
                this.hubInfo = hubInfo;
            }

            public HubRsmInfo() {}
        }

        public void close() {
            close(false);
        }

        /**
         * Tears down the log manager, Thrift clients, hub event subscription and disconnect
         * watcher, and forgets the tested connection. Then the hub SSID is disabled unless the
         * stick-to-hub-WiFi preference is on and the caller did not force it. With sticking and
         * the internet option both on, an internet check decides instead: no internet, or a failed
         * check, disables the SSID. Example: stick on, internet option on, not forced, internet
         * present: the phone stays on the hub network.
         */
        public void close(boolean forceHubDisconnect) {
            Timber.d("Closing hub");
            HubLogManager.getSharedInstance(context).close();
            hubClientManager.close();

            if (context != null) {
                toggleEventSubscriptions(hubEventObserver, false);
                hubEventObserver = null;
            }

            if (disconnectSubscription != null) {
                disconnectSubscription.unsubscribe();
                disconnectSubscription = null;
            }

            lastTestedWifiConnection = null;
            boolean shouldStickToHubWifi = false;
            boolean whenInternetAvailable = false;
            if (context != null) {
                shouldStickToHubWifi = dpm.getStickToHubWifi();
                whenInternetAvailable = dpm.getStickToWifiWhenInternet();
            }
            if (wifiManager != null &&
                    (!shouldStickToHubWifi || forceHubDisconnect)) {
                wifiManager.disableSsid(wifiSsid);
            }


            if (shouldStickToHubWifi && whenInternetAvailable) {
                hasInternet()
                        .subscribeOn(Schedulers.background)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(hasInternet -> {
                            Timber.d("Device %s internet", hasInternet ? "has" : "doesn't have");
                            if (!hasInternet && wifiManager != null) {
                                wifiManager.disableSsid(wifiSsid);
                            }
                        }, throwable -> {
                            Timber.w("Failed to determine internet connection");
                            if (wifiManager != null) {
                                wifiManager.disableSsid(wifiSsid);
                            }
                        });
            }
        }

        /**
         * Unlike the other calls there is no first(), so each connection event from connectHubWiFi
         * is probed again and mapped to its connected flag.
         */
        public Observable<Boolean> pingHub() {
            return connectHubWiFi()
                    .flatMap(HubManager.this::testHubWifiConnection)
                    .flatMap(wiFiConnection -> Observable.just(wiFiConnection.connected));
        }

        /**
         * Emits each connected state of the hub's SSID. A connection equal to the last tested one
         * is passed through; otherwise it is probed, and on success remembered, the hub clock is
         * set and the phone is registered if it never was. Each emission then, on a background
         * thread, announces this hub as nearby and (re)arms the disconnect watcher.
         */
        public Observable<HubWifiManager.WiFiConnection> connectHubWiFi() {
            return wifiManager.connectToWpaSsid(wifiSsid, wifiPassword)
                    .filter(wifiConnection -> wifiConnection.connected)
                    .flatMap(wiFiConnection -> {
                        if (Objects.equals(lastTestedWifiConnection, wiFiConnection)) {
                            Timber.d("Already tested WiFi connection to %s. Skipping test", wiFiConnection.ssid);
                            return just(wiFiConnection);
                        }

                        return testHubWifiConnection(wiFiConnection)
                                .doOnNext(testedConnection -> {
                                    lastTestedWifiConnection = testedConnection;
                                    setHubTime();
                                    if (!PreferencesManager.getInstance(context).didRegisterPhoneWithHub()) {
                                        registerPhone(InstallationIdentifier.getUuid(context));
                                    }
                                });
                    })
                    .observeOn(Schedulers.background)
                    .doOnNext(wifiConnection -> {
                        Timber.d("Established WiFi connection with hub");

                        // Watch for the hub WiFi connection dropping
                        notifyFoundPrimaryHub(btleMac);
                        listenForDisconnect();
                    });
        }

        /**
         * Sends the start event with the current alert flags, then repeats a continue event every
         * 2 seconds. The flags map is rebuilt on every tick, so a preference change reaches the
         * hub within one interval.
         */
        public void startVideoHeartbeat() {
            HubEventCenter eventCenter = HubEventCenter.getSharedInstance(context);
            // send a start video event to the hub so that it can start the requested alerts
            eventCenter.fireEvent("user.video.start", getAudioAlertsMap());
            Timber.d("startVideoHeartbeat");
            videoHeartbeatSubscription = Observable.interval(2, TimeUnit.SECONDS)
                    .subscribe(time -> {
                        eventCenter.fireEvent("user.video.continue",getAudioAlertsMap());
                    });
        }

        /**
         * Audio alerts are reported enabled when alerts are on or audio-only mode is on; for
         * example alerts off with audio-only on still sends true for audio alerts and true for
         * alerts-only.
         */
        private HashMap<String, CompositeValue> getAudioAlertsMap() {
            boolean isAudioOnlyEnabled = dpm.getIsAudioOnlyMode();
            CompositeValue audioAlertValue = new CompositeValue();
            audioAlertValue.setBoolValue(AlertsManager.Companion.getInstance(context).areAlertsEnabled() || isAudioOnlyEnabled );
            CompositeValue crosstrafficAlertValue = new CompositeValue();
            crosstrafficAlertValue.setBoolValue(dpm.areCrossTrafficAlertsEnabled());
            CompositeValue audioOnlyValue = new CompositeValue();
            audioOnlyValue.setBoolValue(isAudioOnlyEnabled);
            HashMap<String, CompositeValue> audioAlertMap = new HashMap<>();
            audioAlertMap.put("visiond.audio.alerts.enabled", audioAlertValue);
            audioAlertMap.put("visiond.cross_traffic.alerts.enabled", crosstrafficAlertValue);
            audioAlertMap.put("user.video.alerts_only.enabled", audioOnlyValue);
            return audioAlertMap;
        }

        private void stopVideoHeartbeat() {
            if (videoHeartbeatSubscription != null) {
                Timber.d("stopVideoHeartbeat");
                videoHeartbeatSubscription.unsubscribe();
                videoHeartbeatSubscription = null;
            }
        }

        /**
         * Joins the hub WiFi, rolls logs with the large ident specs, then runs the default roll;
         * only the second roll's result is emitted.
         */
        public Observable<List<String>> rollLogs() {
            HubLogManager hlm = HubLogManager.getSharedInstance(context.getApplicationContext());
            return connectHubWiFi()
                    .first()
                    .flatMap(wiFiConnection ->
                            hlm.roll(HubLogManager.LARGE_IDENT_SPECS)
                    )
                    .flatMap(ignoredLrgRollResult ->
                            hlm.roll()
                    );
        }

        /**
         * Subscribes to the Hub's event types and wraps each received event in a {@link HubEvent}.
         * <br>
         * <b>Precondations:</b> Current WiFi connected network is the Hub's SSID
         * <br>
         *
         * @return On receipt of a {@link HubEvent}
         */
        private synchronized Observable<HubEvent> registerForHubEvents() {
            // Subject and observer are created lazily under this method's lock, so concurrent
            // first calls set up a single hub event subscription.
            if (hubEventSubject == null) {
                hubEventSubject = PublishSubject.create();
            }
            if (hubEventObserver == null) {
                // prepare client to receive events
                hubEventObserver = new HubEventCenter.HubEventObserver() {
                    @Override
                    public void handleEvent(String event, Map<String, CompositeValue> userInfo) {
                        HubEvent hubEvent;
                        // Known event names get typed subclasses that parse their user info; every
                        // other subscribed name arrives as a plain HubEvent.
                        if (event.equals("visiond.alert")) {
                            hubEvent = new VisionAlertEvent(event, userInfo);
                        } else if (event.equals("visiond.guideline")) {
                            hubEvent = new GuidelineEvent(event, userInfo);
                        } else if (event.equals("ota.progress")) {
                            hubEvent = new OtaProgressEvent(event, userInfo);
                        } else {
                            hubEvent = new HubEvent(event, userInfo);
                        }
                        hubEventSubject.onNext(hubEvent);
                    }
                };

                toggleEventSubscriptions(hubEventObserver, true);

                HubLogManager logManager = HubLogManager.getSharedInstance(context);
                // Also asks the hub log watch to add the RSM power log at info priority while
                // retaining debug; the outcome is only logged.
                logManager
                        .config("rsm_powerlog", Priority.ESC_INFO, true /*add */, Priority.ESC_DEBUG /* retain*/)
                        .subscribe(
                                result -> Timber.d("Set Log Watch level with success %b", result),
                                throwable -> Timber.e(throwable, "Failed to set Log Watch Level"));
            }

            return hubEventSubject
                    .asObservable()
                    .onBackpressureBuffer(15, () -> {
                        Timber.e("Hub Events buffer overflowed");
                    });
        }

        /**
         * Unsubscribing also stops the event center from listening for Thrift events altogether,
         * not just for this observer.
         */
        private synchronized void toggleEventSubscriptions(@NonNull HubEventCenter.HubEventObserver observer, boolean subscribe) {
            HubEventCenter center = HubEventCenter.getSharedInstance(context);
            if (subscribe) {
                center.subscribe(Arrays.asList(hubCenterSubscribedEventTypes), observer);
            } else {
                center.unsubscribe(Arrays.asList(hubCenterSubscribedEventTypes), observer);
                // stop listening for thrift events
                center.stopListening();
            }
            Timber.d("%s hub events: %s", subscribe ? "Subscribed to " : "Unsubscribed from ", Arrays.toString(hubCenterSubscribedEventTypes));
        }

        /**
         * Sends current epoch seconds and the zone's raw offset in seconds, which excludes
         * daylight saving. Example: a raw offset of -28800000 ms is sent as -28800. Only runs when
         * the primary hub's WiFi is connected; a Thrift failure forces a WiFi re-probe.
         */
        private void setHubTime() {
            observePrimaryHubWiFiConnection()
                    .first()
                    .flatMap(wifiConnection ->
                            hubClientManager.sendInfodClientTask(infodClient -> {
                                Timber.d("Setting hub time");
                                try {
                                    Timber.d("Opening Infod client socket to set hub time");
                                    long currTimeS = System.currentTimeMillis() / 1000;
                                    TimeZone currTimeZone = TimeZone.getDefault();
                                    int gmtOffsetS = currTimeZone.getRawOffset() / 1000;
                                    infodClient.setTime(currTimeS, gmtOffsetS);
                                } catch (TException e) {
                                    Timber.e(e, "Failed to set time on hub");
                                    lastTestedWifiConnection = null;
                                }
                                return just(true);
                            })
                    )
                    .subscribe(ignored -> Timber.d("Successfully set hub time"),
                            throwable -> Timber.e(throwable, "Failed to set time on hub"));
        }
        /**
         * Null becomes "Unknown error", NoError becomes "Success", and any other code uses the
         * enum's own name.
         */
        private String describeError(com.ralrotor.firemarshal.thrift.generated.common.Error error) {
            if (error == null) {
                return "Unknown error";
            }
            return (error == com.ralrotor.firemarshal.thrift.generated.common.Error.NoError)
                    ? "Success"
                    : error.toString();
        }

        /**
         * The SSID is what log lines show wherever a Hub is formatted as a string.
         */
        @Override
        public String toString() {
            return wifiSsid;
        }

        public long getVin() {
            long vin = 2000;
            return vin;
        }

        /**
         * A Thrift failure is returned as a Result carrying the exception rather than as an
         * observable error, and forces a WiFi re-probe.
         */
        public Observable<Result> updateObdInterfaceState(String newState) {
            return connectHubWiFi()
                    .first()
                    .flatMap(wiFiConnection ->
                            hubClientManager.sendInfodClientTask(infodClient -> {
                                try {
                                    Timber.d("Opening Infod client socket for updating OBD Interface State (CAN) with new state: %s.", newState);
                                    com.ralrotor.firemarshal.thrift.generated.common.Error
                                            error = infodClient.setOBDInterfaceState(newState);
                                    return just(Result.createWithThriftError(error));
                                } catch (TException e) {
                                    Timber.e(e, "Failed to set OBD Interface State (CAN)");
                                    lastTestedWifiConnection = null;
                                    return just(Result.createWithThrowable(e));
                                }
                            })
                    );
        }

        /**
         * Asks the OTA client on the hub once, after joining its WiFi; a Thrift failure becomes an
         * error.
         */
        public Observable<Boolean> isOtaInProgress() {
            return connectHubWiFi()
                    .first()
                    .flatMap(wifiConnection ->
                            hubClientManager.sendOtaClientTask(wifiConnection,
                                    otaConnectionInfo -> {
                                        try {
                                            Timber.d("isOtaInProgress returning");
                                            boolean isOtaInProgress = otaConnectionInfo.client.isOtaRunning();
                                            Timber.d("Escargot - isOtaInProgress: " + isOtaInProgress);
                                            return Observable.just(isOtaInProgress);
                                        } catch (TException te) {
                                            Timber.d("Escargot -  isOtaInProgress, caught TException: " + te.getMessage());
                                            return Observable.error(te);
                                        }
                                    }
                        )
                    );


        }

        /**
         * Sends hola to the hub over Bluetooth Low Energy.
         *
         * @return Emits whether the hub answered hola without error.
         */
        public Observable<Boolean> bleHola() {
            // With no device yet, a BluetoothDevice is built through its declared String
            // constructor from this hub's BLE address; if that fails, no connection is requested
            // below.
            if(bluetoothDevice == null) {
                Constructor<BluetoothDevice> cons;
                try {
                    cons = BluetoothDevice.class.getDeclaredConstructor(String.class);
                    cons.setAccessible(true);
                    bluetoothDevice = cons.newInstance(btleMac);

                } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                    Timber.w("Failed to generate bluetooth device: %s", e.getMessage());
                }
            }

            // Waits for the first connected event for this hub's address, then sends hola over an
            // infod BLE session on bleThriftScheduler and maps the reply to true only for NoError.
            // Timeline events record initiation, success and failure, and all BLE resources are
            // closed and GATT disconnected on each path.
            Observable<Boolean> observable = connectionSubject
                    .filter(bleConnection -> bleConnection.connected && bleConnection.gatt.getDevice().getAddress().equals(btleMac))
                    .first()
                    .observeOn(bleThriftScheduler)
                    .map(bleConnection -> {
                        Analytics.getSharedInstance().addTimelineEvent(EventType.HolaBleConnectSucess);
                        String deviceAddress = bleConnection.gatt.getDevice().getAddress();
                        Timber.d("Connected to device %s. Attempting hola", deviceAddress);
                        HubSocket infoSocket = new HubSocket(bleHub);
                        infoSocket.connectOnPort(19896); // infod port
                        TTransport transport = new TIOStreamTransport(infoSocket.getHubInputStream(), infoSocket.getHubOutputStream());
                        TProtocol protocol = new TSafeBinaryProtocol(transport);
                        Infod.Client infoClient = new Infod.Client.Factory().getClient(protocol);
                        boolean success = false;
                        try {
                            Analytics.getSharedInstance().addTimelineEvent(EventType.HolaInitiated);
                            com.ralrotor.firemarshal.thrift.generated.common.Error error = infoClient.hola();
                            Timber.d("Sent hola with result %s", error);
                            if(error == com.ralrotor.firemarshal.thrift.generated.common.Error.NoError) {
                                success = true;
                            }
                            if(success) {
                                Analytics.getSharedInstance().addTimelineEvent(EventType.HolaSuccess);
                            } else {
                                Analytics.getSharedInstance().addTimelineEvent(EventType.HolaFailed);
                            }
                            infoSocket.close();
                            bleHub.close();
                            transport.close();
                            bleConnection.gatt.disconnect();
                        } catch (TException e) {
                            Timber.w("Failed to send hola to hub over ble %s", e.getMessage());
                            Analytics.getSharedInstance().addTimelineEvent(EventType.HolaFailed);
                            infoSocket.close();
                            bleHub.close();
                            transport.close();
                            bleConnection.gatt.disconnect();
                            Observable.error(e);
                        }
                        return success;
                    });
            // Emptying the nearby hub map makes shouldConnectDevice treat this hub as unknown, so
            // the scanner is allowed to connect to it.
            if(bluetoothDevice != null) {
                // Clear the nearby hub list so the hub is treated as unknown when connecting
                synchronized (HubManager.this.nearbyHubMap) {
                    HubManager.this.nearbyHubMap.clear();
                }
                Analytics.getSharedInstance().addTimelineEvent(EventType.HolaBleConnectInit);
                scanner.connectDevice(bluetoothDevice);
            }

            return observable;
        }
    }

    /**
     * Runs on bleThriftScheduler under the lock of the matching timestamp map. It stamps the
     * address, stores the newest scan and emits the whole map when the device is new or its signal
     * changed. Configured devices compare raw RSSI, so -60 to -61 emits; unconfigured devices
     * compare the RssiUtil signal level, so a change inside one level does not.
     */
    private void notifyNearbyBleAddressAdded(@NonNull BleDeviceScan bleDeviceScan,
                                             boolean configured) {
        final String address = bleDeviceScan.getAddress();
        if (configured) {
            synchronized (nearbyConfiguredAddresses) {
                nearbyConfiguredAddresses.put(address /*mac addr*/, System.currentTimeMillis());
                BleDeviceScan prevBleDeviceScan = configuredNearbyBleDeviceMap.get(address);
                configuredNearbyBleDeviceMap.put(address, bleDeviceScan);
                if (prevBleDeviceScan == null || prevBleDeviceScan.rssi != bleDeviceScan.rssi) {
                    Timber.d("New nearby configured ble device %s", bleDeviceScan.deviceName);
                    configuredNearbyBleDevicesSubject.onNext(configuredNearbyBleDeviceMap.values());
                }
            }
        } else {
            synchronized (nearbyUnConfiguredAddresses) {
                nearbyUnConfiguredAddresses.put(address /*mac addr*/, System.currentTimeMillis());
                BleDeviceScan prevBleDeviceScan = unConfiguredNearbyBleDeviceMap.get(address);
                unConfiguredNearbyBleDeviceMap.put(address, bleDeviceScan);
                if (prevBleDeviceScan == null || RssiUtil.getSignalFromRssi(prevBleDeviceScan.rssi) != RssiUtil.getSignalFromRssi(bleDeviceScan.rssi)) {
                    Timber.d("New nearby unconfigured ble device %s", bleDeviceScan.deviceName);
                    unConfiguredNearbyBleDevicesSubject.onNext(unConfiguredNearbyBleDeviceMap.values());
                }
            }
        }
    }

    /**
     * Returns at once for an address already in nearbyHubMap. Otherwise it looks the address up in
     * the database, reuses the cached primary Hub when the beacon UUIDs match so consumers keep
     * one instance, makes the result primary if it differs, stores it under the address and emits
     * the updated collection.
     */
    private void notifyFoundPrimaryHub(@NonNull final String nearbyHubAddress) {
        // minor optimization
        synchronized (nearbyHubMap) {
            if (nearbyHubMap.containsKey(nearbyHubAddress)) {
                return;
            }
        }
        Observable.just(nearbyHubAddress)
                .flatMap(btleMac -> hubDao.getHubByBtleMac(btleMac))
                .map(hub -> {
                    // Try to reuse the primary hub to avoid consumer overhead
                    Hub potentialNewHub = new Hub(
                            hub.getBtleMac(),
                            hub.getBeaconUuid(),
                            hub.getWifiSsid(),
                            hub.getWiFiPass(),
                            hub.getDateAdded());
                    if (primaryHubCache != null && primaryHubCache.equals(potentialNewHub)) {
                        potentialNewHub = primaryHubCache;
                    } else {
                        Timber.w("Emitting new Hub instance from notifyNearbyHubAddressAdded. primaryHubCache null? %b", primaryHubCache == null);
                    }
                    return potentialNewHub;
                })
                .subscribe(
                        hub -> {
                            synchronized (nearbyHubMap) {
                                Timber.d("Notifying added nearby hub %s", hub.wifiSsid);
                                // update primary hub cache
                                if (!hub.equals(primaryHubCache)) {
                                    setPrimaryHub(hub);
                                }
                                nearbyHubMap.put(
                                        nearbyHubAddress /*btleMac*/,
                                        hub);
                                nearbyHubsSubject.onNext(nearbyHubMap.values());
                            }
                        },
                        throwable -> Timber.w(throwable, "Error adding nearby hub"));
    }

    /**
     * For each address, drops it from nearbyHubMap and emits the remaining hubs (even when it was
     * not present), then removes it from the configured or unconfigured timestamp map chosen by
     * the flag.
     */
    private void notifyNearbyHubAddressRemoved(boolean configured, final @NonNull String... removedHubAddresses) {
        Observable.from(removedHubAddresses)
                .subscribe(
                        removedAddress -> {
                            synchronized (nearbyHubMap) {
                                if (nearbyHubMap.containsKey(removedAddress)) {
                                    Timber.d("Notifying hub %s is no longer nearby", nearbyHubMap.get(removedAddress));
                                }
                                nearbyHubMap.remove(removedAddress);
                                nearbyHubsSubject.onNext(nearbyHubMap.values());
                            }
                            if (configured) {
                                nearbyConfiguredAddresses.remove(removedAddress);
                            } else {
                                nearbyUnConfiguredAddresses.remove(removedAddress);
                            }
                        },
                        throwable -> Timber.w(throwable, "Error removing nearby hubs"));
    }

    /**
     * Only acts while the debug feedback flag is set; the toast is shown on the main thread
     * because callers run on worker threads.
     */
    private void showDebugToast(String logMessage) {
        if (DEBUG_FEEDBACK) {
            Observable.just(logMessage)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ignored -> {
                        Toast.makeText(context, logMessage, Toast.LENGTH_LONG).show();
                    });
        }
    }

    /**
     * Strips the "PRL" prefix from a hub's BTLE hostname to get the part expected in its WiFi SSID.
     *
     * @param bluetoothHostname Bluetooth hostname
     * @return WiFi SSID substring, or null if the hostname is null
     */
    @Nullable
    public static String getWiFiSsidSubstringFromBleHostname(@Nullable String bluetoothHostname) {
        // Example: "PRLHUB7" gives "HUB7", "HUB7" is returned unchanged, and null stays null.
        String ssidSubstring;
        if (bluetoothHostname == null) {
            ssidSubstring = null;
        } else {
            ssidSubstring = bluetoothHostname;
            if (bluetoothHostname.startsWith("PRL")) {
                ssidSubstring = bluetoothHostname.substring(3, bluetoothHostname.length());
            }
        }
        return ssidSubstring;
    }

    /**
     * Hub Bluetooth LE Scanner callbacks and helpers
     */

    @Override
    public boolean shouldConnectDevice(@NonNull BluetoothDevice device) {
        // Connection governor: the scanner connects only to addresses not yet in nearbyHubMap, so
        // hubs already known nearby are not reconnected over BLE.
        boolean isUnknownHub = !nearbyHubMap.containsKey(device.getAddress());
        Timber.d("Scanned device %s is %s", device.getAddress(), isUnknownHub ? "unknown" : "known");
        return isUnknownHub;
    }

    @Override
    public void onPeripheralConnected(@NonNull BluetoothGatt peripheral) {
        Timber.d("Connected to device %s", peripheral.getDevice().getAddress());
        // Only one GATT connection is kept; the previous one is closed so bluetoothLeDataOutlet
        // never writes to a stale peripheral.
        if (hubGatt != null) {
            Timber.d("Dropping existing connection to %s on new connection with %s", hubGatt.getDevice().getAddress(), peripheral.getDevice().getAddress());
            hubGatt.close();
        }
        hubGatt = peripheral;
        connectionSubject.onNext(BleConnection.createConnectionEventForDevice(peripheral));
    }

    @Override
    public void onPeripheralDisconnected(@NonNull BluetoothGatt peripheral) {
        // Cleared before the event is emitted, so observers reacting to the disconnection see no
        // current GATT.
        hubGatt = null;
        connectionSubject.onNext(BleConnection.createDisconnectionEventForDevice(peripheral));
    }

    @Override
    public void onDataReceivedFromPeripheral(@NonNull BluetoothGatt peripheral, @NonNull byte[] data) {
        Timber.d("Received bytes from peripheral: %s", DataUtil.bytesToHex(data, true /* abbrev */));
        // All received bytes go to the BleHub, which feeds the input stream of the HubSocket
        // currently open on it.
        bleHub.handleIncomingData(data, 0, data.length);
    }

    @Override
    public void onError(BluetoothDevice device, int error) {
        Throwable connectionThrowable;
        String logMessage = null;
        // Stalled connections carry the device in a StalledConnectionException so callers can
        // retry it; disabled Bluetooth and other failures become IllegalStateException, and only
        // the first two are logged and toasted.
        if (error == BluetoothLePeripheralManager.ERROR_CONNECTION_STALLED /* Bluetooth Stalled */) {
            logMessage = "Bluetooth Stack Error. Retrying...";
            connectionThrowable = new StalledConnectionException(device);
        } else if (error == BluetoothLePeripheralManager.ERROR_BLUETOOTH_DISABLED /* Bluetooth Disabled */) {
            logMessage = "Bluetooth is disabled";
            connectionThrowable = new IllegalStateException("Bluetooth is disabled");
        } else {
            connectionThrowable = new IllegalStateException("Connection failed");
        }
        if (logMessage != null) {
            Timber.e(logMessage);
            showDebugToast(logMessage);
        }
        // Terminates every chain currently waiting on a connection, then installs a fresh subject
        // for future requests, since a terminated subject emits nothing more.
        connectionSubject.onError(connectionThrowable);
        connectionSubject = PublishSubject.create();
    }

    @Override
    public void onUnConfiguredPeripheralDiscovered(@NonNull BluetoothDevice device,
                                                   int rssi, @Nullable String deviceName) {
        // Only wraps the scan and hands it to the subject; bookkeeping happens on
        // bleThriftScheduler.
        unConfiguredScanSubject.onNext(new BleDeviceScan(device, rssi, deviceName));
    }

    @Override
    public void onConfiguredPeripheralDiscovered(@NonNull BluetoothDevice device,
                                                 int rssi, @Nullable String deviceName) {
        configuredScanSubject.onNext(new BleDeviceScan(device, rssi, deviceName));
    }

    /**
     * A GATT handle plus whether this event is a connection or a disconnection; built only through
     * the two factories.
     */
    public static class BleConnection {
        public final BluetoothGatt gatt;
        public final boolean connected;

        public static BleConnection createDisconnectionEventForDevice(@NonNull BluetoothGatt disconnectedGatt) {
            return new BleConnection(disconnectedGatt, /*connected*/false);
        }

        public static BleConnection createConnectionEventForDevice(@NonNull BluetoothGatt connectedGatt) {
            return new BleConnection(connectedGatt, /*connected*/true);
        }

        private BleConnection(@NonNull BluetoothGatt gatt, boolean connected) {
            this.gatt = gatt;
            this.connected = connected;
        }

    }

    /**
     * Represents a Bluetooth device scan by wrapping a {@link BluetoothDevice}, its rssi
     * and its advertised name.
     */
    public static class BleDeviceScan implements Parcelable, Comparable<BleDeviceScan> {
        public final BluetoothDevice device;
        public final int rssi;
        @Nullable
        public final String deviceName;

        BleDeviceScan(@NonNull BluetoothDevice device, int rssi, @Nullable String deviceName) {
            this.device = device;
            this.rssi = rssi;
            this.deviceName = deviceName;
        }

        public String getAddress() {
            return this.device.getAddress();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the Parcel constructor's read order: device, then RSSI, then
            // name.
            dest.writeParcelable(this.device, flags);
            dest.writeInt(this.rssi);
            dest.writeString(this.deviceName);
        }

        protected BleDeviceScan(Parcel in) {
            this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
            this.rssi = in.readInt();
            this.deviceName = in.readString();
        }

        //noinspection UnusedDeclaration
        public static final Parcelable.Creator<BleDeviceScan> CREATOR = new Parcelable.Creator<BleDeviceScan>() {
            @Override
            public BleDeviceScan createFromParcel(Parcel source) {
                return new BleDeviceScan(source);
            }

            @Override
            public BleDeviceScan[] newArray(int size) {
                return new BleDeviceScan[size];
            }
        };

        @Override
        public int compareTo(BleDeviceScan other) {
            // Sorts by descending RSSI, so stronger signals come first: this -40 against other -70
            // returns -1.
            return (other.rssi < this.rssi) ? -1
                    : (other.rssi == this.rssi) ? 0
                    : 1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BleDeviceScan that = (BleDeviceScan) o;

            if (rssi != that.rssi) return false;
            // Equality uses device, RSSI and name, so two scans of the same device with different
            // RSSI are unequal; hashCode combines the same three fields.
            if (device != null ? !device.equals(that.device) : that.device != null) return false;
            return deviceName != null ? deviceName.equals(that.deviceName) : that.deviceName == null;

        }

        @Override
        public int hashCode() {
            int result = device != null ? device.hashCode() : 0;
            result = 31 * result + rssi;
            result = 31 * result + (deviceName != null ? deviceName.hashCode() : 0);
            return result;
        }
    }

    private static void ping() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process   ipProcess = runtime.exec("/system/bin/ping -c 1 192.168.5.1");
            int exitValue = ipProcess.waitFor();
            Timber.d("Pinged hub %s", exitValue == 0 ? "success!" : "failure");

            ipProcess = runtime.exec("/system/bin/ping -c 1 192.168.5.2");
            exitValue = ipProcess.waitFor();
            Timber.d("Pinged rsm %s", exitValue == 0 ? "success!" : "failure");

        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
            Timber.e(e, "Exception executing ping");
        }
    }

    private Observable<Boolean> hasInternet() {
        // Emits exactly one value and completes: true only when the check URL answers 204 with an
        // empty body, false on any IOException. The connection has a 500 ms connect timeout and is
        // always disconnected in the finally block.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                HttpURLConnection urlConnection = null;
                boolean reachable;
                try {
                    urlConnection = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204")
                            .openConnection());
                    urlConnection.setRequestProperty("User-Agent", "Android");
                    urlConnection.setRequestProperty("Connection", "close");
                    urlConnection.setConnectTimeout(500);
                    urlConnection.connect();
                    reachable = (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlConnection.getContentLength() == 0);
                } catch (IOException e) {
                    Timber.e("Error while checking for network: " + e.getMessage());
                    reachable = false;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                subscriber.onNext(reachable);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Every BLE write goes to the UART characteristic of whatever hubGatt holds when write is
     * called; the result reports whether the peripheral manager accepted the write.
     */
    DataOutlet bluetoothLeDataOutlet = new DataOutlet() {
        @Override
        public boolean write(@NonNull byte[] data) {
            return scanner.getPeripheralManager().writeToGatt(hubGatt,
                    HubBluetoothLeScanner.GATT_SERVICE_UUID,
                    HubBluetoothLeScanner.UART_CHARACTERISTIC_UUID,
                    data);
        }
    };

    /**
     * Signals configureStream called before any startStream, or after the stream was stopped.
     */
    public static final class StreamNotStartedException extends IllegalStateException {}

    /**
     * Carries the device whose BLE connection stalled, so a subscriber can retry it.
     */
    public static class StalledConnectionException extends Exception {
        BluetoothDevice device;
        public StalledConnectionException(BluetoothDevice device) {
            this.device = device;
        }
        public BluetoothDevice getDevice() { return this.device; }
    }
}
