package com.ralrotor.firemarshal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * The phone's link to a hub's WPA WiFi network, built on WifiManager, ConnectivityManager and
 * the WiFi broadcasts. Broadcasts are received between start() and release(), on the main
 * thread, and every subject here emits there.
 */
public class HubWifiManager {
    /**
     * How long a join waits for the target SSID to show up in a scan, and then for the
     * connection to complete.
     */
    private static final int SCAN_TIMEOUT_S = 10;
    private static final int CONNECT_TIMEOUT_S = 30;

    private static HubWifiManager sharedInstance;

    private final Context context;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    private final PublishSubject<List<ScanResult>> scanResultsSubject = PublishSubject.create();
    private final PublishSubject<WiFiConnection> connectionSubject = PublishSubject.create();
    /**
     * Authentication failures and WiFi being switched off, which end a join in progress.
     */
    private final PublishSubject<WifiException> wifiErrorSubject = PublishSubject.create();

    private WiFiConnection lastConnection;
    private boolean started;

    /**
     * A join already in flight for the same SSID and password is shared, so concurrent callers
     * do not re-issue the connection; one joining as it ends still gets its result (replayed).
     * Once it ends, a new subscription starts a fresh join.
     */
    private String connectingSsid;
    private String connectingPassword;
    private Observable<WiFiConnection> connectingObservable;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    scanResultsSubject.onNext(scanResults());
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // A dropped connection no longer reports its SSID, so the last one is kept.
                    WiFiConnection connection = networkInfo != null && networkInfo.isConnected()
                            ? readConnection(true)
                            : new WiFiConnection(false, lastConnection == null ? null : lastConnection.ssid, 0);
                    if (!connection.equals(lastConnection)) {
                        Timber.d("WiFi connection changed to %s", connection);
                        lastConnection = connection;
                        connectionSubject.onNext(connection);
                    }
                    break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                        Timber.w("Failed to authenticate wifi network");
                        wifiErrorSubject.onNext(new WifiException(WifiException.AUTHENTICATION_ERROR));
                    }
                    break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED) {
                        wifiErrorSubject.onNext(new WifiException(WifiException.WIFI_NOT_ENABLED));
                    }
                    break;
            }
        }
    };

    public static synchronized HubWifiManager getSharedInstance(@NonNull Context context) {
        if (sharedInstance == null) {
            sharedInstance = new HubWifiManager(context.getApplicationContext());
        }
        return sharedInstance;
    }

    private HubWifiManager(@NonNull Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        lastConnection = readConnection(false);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public synchronized void release() {
        if (started) {
            started = false;
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Joins the WPA network ssid with password. Emits the connection once the phone is on that
     * network, then completes. Errors with a WifiException: wifiNotEnabled, targetWifiNotFound
     * when no scan shows the SSID, authenticationError when the password is refused, and
     * connectionTimedOut or addNetworkFailed otherwise.
     */
    public synchronized Observable<WiFiConnection> connectToWpaSsid(@NonNull String ssid, @NonNull String password) {
        if (connectingObservable == null || !ssid.equals(connectingSsid) || !password.equals(connectingPassword)) {
            connectingSsid = ssid;
            connectingPassword = password;
            connectingObservable = Observable.defer(() -> join(ssid, password)).replay(1).refCount();
        }
        // Callers share a join in progress; one that subscribes just as it ends sees only the
        // completion, so it joins (or finds the phone already on the network) on its own.
        return connectingObservable.switchIfEmpty(Observable.defer(() -> join(ssid, password)));
    }

    private Observable<WiFiConnection> join(@NonNull String ssid, @NonNull String password) {
        if (!wifiManager.isWifiEnabled()) {
            return Observable.error(new WifiException(WifiException.WIFI_NOT_ENABLED));
        }
        WiFiConnection current = readConnection(false);
        if (current.connected && ssid.equals(current.ssid)) {
            return Observable.just(current);
        }
        // The subjects are subscribed before the connection is issued, so no broadcast is missed.
        return findScanResult(ssid).flatMap(scanResult -> Observable.merge(
                connectionSubject.filter(connection -> connection.connected && ssid.equals(connection.ssid)),
                wifiErrorSubject.flatMap(Observable::<WiFiConnection>error),
                Observable.defer(() -> issueConnection(ssid, password)))
                .first()
                .timeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS, Observable.defer(() -> {
                    Timber.w("Connection timed out to %s", ssid);
                    return Observable.error(new WifiException(WifiException.CONNECTION_TIMED_OUT));
                })));
    }

    /**
     * Looks through the last scan results, then a new scan, then the scans that follow.
     */
    private Observable<ScanResult> findScanResult(@NonNull String ssid) {
        return Observable.just(scanResults())
                .concatWith(requestScan())
                .concatWith(scanResultsSubject)
                .flatMap(scanResults -> {
                    Timber.d("WIFI-SCAN Got %d scan results", scanResults.size());
                    for (ScanResult scanResult : scanResults) {
                        if (ssid.equals(scanResult.SSID)) {
                            Timber.d("WIFI-SCAN Found target ssid %s", ssid);
                            return Observable.just(scanResult);
                        }
                    }
                    return Observable.<ScanResult>empty();
                })
                .first()
                .timeout(SCAN_TIMEOUT_S, TimeUnit.SECONDS, Observable.defer(() -> {
                    Timber.w("WIFI-SCAN Did not find target ssid %s", ssid);
                    return Observable.error(new WifiException(WifiException.TARGET_WIFI_NOT_FOUND));
                }));
    }

    private Observable<WiFiConnection> issueConnection(@NonNull String ssid, @NonNull String password) {
        WifiConfiguration config = findConfiguration(ssid);
        int networkId;
        if (config != null) {
            Timber.d("Found matching existing WiFiConfiguration %s", ssid);
            config.preSharedKey = quote(password);
            networkId = wifiManager.updateNetwork(config);
        } else {
            config = new WifiConfiguration();
            config.SSID = quote(ssid);
            config.preSharedKey = quote(password);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            networkId = wifiManager.addNetwork(config);
        }
        if (networkId == -1) {
            return Observable.error(new WifiException(WifiException.ADD_NETWORK_FAILED));
        }
        // Disabling the others selects this network and keeps the phone on the hub; disableSsid
        // enables them again.
        wifiManager.enableNetwork(networkId, true);
        Timber.d("Issued connection to %s", ssid);
        return Observable.empty();
    }

    /**
     * Emits the results of the next scan. When the system refuses to scan, the last results are
     * emitted at once. Starts listening for them if nothing has yet (a receiver's scan).
     */
    public Observable<List<ScanResult>> requestScan() {
        start();
        return Observable.merge(scanResultsSubject, Observable.defer(() -> wifiManager.startScan()
                ? Observable.<List<ScanResult>>empty()
                : Observable.just(scanResults())))
                .first();
    }

    /**
     * Every scan result the system reports, whoever asked for the scan.
     */
    public Observable<List<ScanResult>> observeScanResults() {
        return scanResultsSubject.asObservable();
    }

    /**
     * Every change of the phone's WiFi connection. A disconnect carries the SSID that was left.
     */
    public Observable<WiFiConnection> observeWifiConnections() {
        return connectionSubject.asObservable();
    }

    public boolean isConnectedToSsid(@NonNull String ssid) {
        WiFiConnection connection = readConnection(false);
        return connection.connected && ssid.equals(connection.ssid);
    }

    /**
     * Disables the network ssid and enables every other configured network again, so the phone
     * goes back to its usual WiFi.
     */
    public void disableSsid(@NonNull String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            if (ssid.equals(unquote(config.SSID))) {
                Timber.d("Disabling %s", ssid);
                wifiManager.disableNetwork(config.networkId);
            } else {
                wifiManager.enableNetwork(config.networkId, false);
            }
        }
    }

    /**
     * The connected WiFi network, for binding sockets to it, or null when WiFi is not connected.
     */
    @Nullable
    public Network getWifiNetwork() {
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                return network;
            }
        }
        return null;
    }

    /**
     * Formats an address as WifiInfo.getIpAddress gives it, lowest byte first.
     */
    public static String stringifyIpAddress(int ipAddress) {
        return (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "."
                + ((ipAddress >> 16) & 0xff) + "." + (ipAddress >>> 24);
    }

    /**
     * A broadcast that reported the connection passes true; otherwise ConnectivityManager tells
     * whether WiFi is connected.
     */
    private WiFiConnection readConnection(boolean reportedConnected) {
        WifiInfo info = wifiManager.getConnectionInfo();
        boolean connected = info != null && (reportedConnected || getWifiNetwork() != null);
        return new WiFiConnection(connected, connected ? unquote(info.getSSID()) : null,
                connected ? info.getIpAddress() : 0);
    }

    @Nullable
    private WifiConfiguration findConfiguration(@NonNull String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (ssid.equals(unquote(config.SSID))) {
                    return config;
                }
            }
        }
        return null;
    }

    private List<ScanResult> scanResults() {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        return scanResults == null ? new ArrayList<>() : scanResults;
    }

    private static String quote(@NonNull String s) {
        return '"' + s + '"';
    }

    @Nullable
    private static String unquote(@Nullable String s) {
        return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")
                ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * One state of the phone's WiFi link. ipAddress is the phone's own address, as
     * WifiInfo.getIpAddress gives it. Equal states compare equal.
     */
    public static class WiFiConnection {
        public final boolean connected;
        public final String ssid;
        public final int ipAddress;

        WiFiConnection(boolean connected, @Nullable String ssid, int ipAddress) {
            this.connected = connected;
            this.ssid = ssid;
            this.ipAddress = ipAddress;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WiFiConnection that = (WiFiConnection) o;
            return connected == that.connected && ipAddress == that.ipAddress && Objects.equals(ssid, that.ssid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(connected, ssid, ipAddress);
        }

        @Override
        public String toString() {
            return ssid + (connected ? " connected " : " disconnected ") + stringifyIpAddress(ipAddress);
        }
    }

    /**
     * Callers switch on the reason string, so these values must not change.
     */
    public static class WifiException extends Exception {
        public static final String AUTHENTICATION_ERROR = "authenticationError";
        public static final String TARGET_WIFI_NOT_FOUND = "targetWifiNotFound";
        public static final String WIFI_NOT_ENABLED = "wifiNotEnabled";
        public static final String CONNECTION_TIMED_OUT = "connectionTimedOut";
        public static final String ADD_NETWORK_FAILED = "addNetworkFailed";

        private final String wifiExceptionReason;

        public WifiException(@NonNull String wifiExceptionReason) {
            super(wifiExceptionReason);
            this.wifiExceptionReason = wifiExceptionReason;
        }

        public String getWifiExceptionReason() {
            return wifiExceptionReason;
        }
    }
}
