/*
 * Drives HubWifiManager through a full WiFi join against Robolectric's WifiManager and
 * ConnectivityManager shadows, with the test acting as the hub's access point. A scan result makes
 * the hub's SSID visible, and connectToWpaSsid asks to join it. actAsHubAccessPoint then checks
 * the requested configuration and reports a connected WiFi network by broadcast. The second part
 * nests one join inside another's onNext, covering a subscriber that arrives while a shared join
 * is ending.
 */
package com.ralrotor.firemarshal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import rx.observers.TestSubscriber;

/**
 * Joins a hub's WiFi through HubWifiManager, the test playing the hub's access point on top of
 * Robolectric's WifiManager, then joins again as a shared join ends.
 */
@RunWith(RobolectricTestRunner.class)
public class HubWifiManagerTest {
    /**
     * Compared below wrapped in double quotes, the form WifiConfiguration holds SSIDs and keys in.
     */
    private static final String SSID = "RVHUB-1234";
    private static final String PASSWORD = "hub-passcode";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowWifiManager wifi = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

    @Test
    public void aCallerJoiningAsASharedJoinEndsGetsTheConnection() throws Exception {
        ScanResult hubScan = new ScanResult();
        hubScan.SSID = SSID;
        // The shadow then reports this single network as the scan results.
        wifi.setScanResults(Collections.singletonList(hubScan));
        HubWifiManager hubWifi = HubWifiManager.getSharedInstance(context);
        hubWifi.start();

        TestSubscriber<HubWifiManager.WiFiConnection> joined = new TestSubscriber<>();
        hubWifi.connectToWpaSsid(SSID, PASSWORD).subscribe(joined);
        actAsHubAccessPoint();
        // The join completes only after the connection broadcast has been processed.
        joined.assertCompleted();

        // A caller that subscribes as a shared join ends (after its connection, before its end)
        // still gets the connection, as the hub's many parallel calls need.
        TestSubscriber<HubWifiManager.WiFiConnection> late = new TestSubscriber<>();
        hubWifi.connectToWpaSsid(SSID, PASSWORD)
                .doOnNext(first -> hubWifi.connectToWpaSsid(SSID, PASSWORD).first().subscribe(late)).subscribe();
        // The late caller must receive exactly one connection.
        late.assertValueCount(1);
    }

    private void actAsHubAccessPoint() throws Exception {
        // The id of the last network the manager enabled leads to the configuration it added.
        WifiConfiguration config = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
        assertEquals('"' + SSID + '"', config.SSID);
        assertEquals('"' + PASSWORD + '"', config.preSharedKey);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        // The hub network's connection info needs an SSID and an address to look connected.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.5.20"));
        wifi.setConnectionInfo(info);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Registers a connected WiFi network with the connectivity shadow under network id 42.
        connectivity.addNetwork(ShadowNetwork.newInstance(42), networkInfo);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
        // The broadcast's receivers run on the main looper, so idling it delivers the connection
        // before the caller checks its subscriber.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
