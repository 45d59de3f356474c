/*
 * Works out why rear vision is unavailable and packs that verdict, along with Wi-Fi and BLE scan
 * snapshots, into a RearVisionUnavailable analytics record. Callers feed in state through
 * setTargetSsid, setCurrentSsid and addWifiScanInfo. scanBleForRvuState then runs a two-second BLE
 * scan, stores its results and builds the record for the primary hub. getRvuData turns the stored
 * lists into maps and sets, asks getRvuReason for the verdict and copies the raw counts. Every
 * input stays in mutable fields of one shared instance until clearRvuData resets them, so earlier
 * data stays visible to later builds.
 */
package com.ralrotor.firemarshal

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager

import com.ralrotor.firemarshal.hub.HubManager
import com.ralrotor.firemarshal.thrift.generated.analytics.RearVisionUnavailable

import java.util.concurrent.TimeUnit

import rx.Observable

import timber.log.Timber

/**
 * Rearvision Unavailable state calculation manager
 */
class RvuStateManager(private val context: Context) {

    private val dpm: DeveloperPreferenceManager = DeveloperPreferenceManager.getInstance(context)
    /**
     * SSID that getRvuReason looks for among scanned networks; null until setTargetSsid is called.
     */
    private var targetSsid: String? = null
    private var currentSsid: String? = null
    private var bleScanResults: List<HubManager.BleDeviceScan>? = null
    /**
     * Last list passed to addWifiScanInfo; it is read when getRvuData runs, not when it is added.
     */
    private var wifiScanResults: List<ScanResult>? = null

    /**
     * Clear what was set in the manager.
     */
    fun clearRvuData() {
        // Resets all four inputs, so the next reason falls back to the null cases until new data
        // arrives.
        wifiScanResults = null
        bleScanResults = null
        currentSsid = null
        targetSsid = null
    }

    /**
     * Scans for BLE devices for 2 seconds, then builds the rearvision unavailable
     * analytics data for the primary hub from the collected scan results.
     */
    fun scanBleForRvuState(lastStreamTimeS: Long): Observable<RearVisionUnavailable> {
        // The BLE scan lists are cleared before subscribing, so the collected lists hold only
        // devices found during this scan.
        val hubManager = HubManager.getSharedInstance(context)
        hubManager.clearBleScanLists()
        val configuredHubs = ArrayList<HubManager.BleDeviceScan>()
        val unConfiguredHubs = ArrayList<HubManager.BleDeviceScan>()

        // Each emission replaces the whole list rather than appending, so the list always holds
        // the latest snapshot from the hub manager.
        hubManager.observeConfiguredScannedBleDevices().subscribe(
            { configuredBleDevices ->
                configuredHubs.clear()
                configuredHubs.addAll(configuredBleDevices)
            },
            { Timber.w("Failed to get configured devices %s", it.message) })

        hubManager.observeUnConfiguredScannedBleDevices().subscribe(
            { unConfiguredBleDevices ->
                unConfiguredHubs.clear()
                unConfiguredHubs.addAll(unConfiguredBleDevices)
            },
            { Timber.w("Failed to get unConfigured devices %s", it.message) })

        hubManager.startScanningBleDevices()
        // The timer defines the scan window. After two seconds the primary hub is fetched and the
        // scan is stopped before the results are read.
        return Observable.timer(2, TimeUnit.SECONDS)
            .flatMap { HubManager.getSharedInstance(context).primaryHub }
            .map { hub ->
                hubManager.stopScanningBleDevices()
                // Unconfigured hubs are appended after configured ones, so one list holds every
                // hub seen and is stored for getRvuData.
                configuredHubs.addAll(unConfiguredHubs)
                bleScanResults = configuredHubs
                // The Long is narrowed with toInt, which keeps only the low 32 bits.
                getRvuData(hub, lastStreamTimeS.toInt())
            }
    }

    private fun getRvuData(hub: HubManager.Hub, logDurationSinceLastStreamS: Int): RearVisionUnavailable {
        val rearVisionUnavailable = RearVisionUnavailable()

        val wifiOn = (context.applicationContext.getSystemService(
            Context.WIFI_SERVICE
        ) as WifiManager).isWifiEnabled
        // Null when no Wi-Fi results were added, so wifiSsids is null too, which getRvuReason
        // treats as "target not seen".
        val wifiSsidRssiMap = generateWifiRssiMap(wifiScanResults)
        val wifiSsids = wifiSsidRssiMap?.keys
        val bleAddresses = generateBleAddressSet(bleScanResults)
        val htpMac = hub.btleMac

        rearVisionUnavailable.reason = getRvuReason(
            wifiOn,
            wifiSsids,
            bleAddresses,
            htpMac,
            logDurationSinceLastStreamS.toLong()
        )
        rearVisionUnavailable.current_ssid = currentSsid
        rearVisionUnavailable.duration_since_last_stream = logDurationSinceLastStreamS
        rearVisionUnavailable.wifi_on = wifiOn
        // Counts raw scan entries, so duplicate SSIDs are counted even though the map keeps one
        // entry per SSID.
        rearVisionUnavailable.wifi_ssid_count = wifiScanResults?.size ?: 0
        rearVisionUnavailable.wifi_ssid_rssi = wifiSsidRssiMap
        rearVisionUnavailable.bt_on = BluetoothAdapter.getDefaultAdapter().isEnabled
        rearVisionUnavailable.hub_btle_count = bleScanResults?.size ?: 0
        rearVisionUnavailable.hub_btle_rssi = generateBleRssiMap(bleScanResults)

        return rearVisionUnavailable
    }

    private fun generateBleAddressSet(bleDeviceScans: List<HubManager.BleDeviceScan>?): Set<String>? {
        // Empty and null inputs both give null, so the reason logic cannot tell "scanned, nothing
        // found" from "no scan".
        return if (bleDeviceScans == null || bleDeviceScans.isEmpty()) {
            null
        } else {
            val bleAddresses = HashSet<String>()
            for (bleDevice in bleDeviceScans) {
                bleAddresses.add(bleDevice.address)
            }
            bleAddresses
        }
    }

    private fun getRvuReason(
        isWifiEnabled: Boolean,
        wifiSsids: Set<String>?,
        bleAddresses: Set<String>?,
        bleMacAddress: String,
        durationSinceLastStreamS: Long
    ): String {
        val reason: String
        when {
            // wifi is turned off on phone
            !isWifiEnabled -> reason = "rearvision_unavailable.no_transport"

            else -> {
                // Null means no Wi-Fi data. The check below uses != true, so null is handled the
                // same as false.
                val wifiDeviceFound: Boolean? = if (wifiSsids != null) wifiSsids.contains(targetSsid) else null

                val bleHubFound: Boolean? = if (bleAddresses != null) bleAddresses.contains(bleMacAddress) else null

                // Allow hubs to halt for 2 weeks without this being treated as a hard-shutdown
                val hubHaltDelayS = 20160 * 60 // 14d * 24h/d * 60m/h

                // Example: Wi-Fi on, target SSID not scanned, hub MAC seen over BLE gives
                // wifi_not_found. If the MAC is not seen and the last stream was 1,300,000 s ago,
                // that is at least 1,209,600 s, so the result is hub_shutdown.
                reason = when {
                    wifiDeviceFound != true ->
                        when (bleHubFound) {
                            true -> "rearvision_unavailable.wifi_not_found"
                            // hub not seen over BLE (or no BLE scan results)
                            else -> {
                                Timber.d(
                                    "durationSinceLastStreamS %s vs. hubHaltDelayS %s",
                                    durationSinceLastStreamS,
                                    hubHaltDelayS
                                )
                                // The value being compared is 20160 * 60 = 1,209,600 seconds.
                                // Shorter gaps are reported as away_from_car.
                                if (durationSinceLastStreamS >= hubHaltDelayS)
                                    "rearvision_unavailable.hub_shutdown"
                                else
                                    "rearvision_unavailable.away_from_car"
                            }
                        }
                    // now wifiDeviceFound = true
                    currentSsid != targetSsid ->
                        "rearvision_unavailable.wifi_join_failed"
                    else ->
                        "rearvision_unavailable.no_transport"
                }
            }
        }
        return reason
    }

    fun setTargetSsid(targetSsid: String) {
        this.targetSsid = targetSsid
    }

    fun setCurrentSsid(currentSsid: String) {
        this.currentSsid = currentSsid
    }

    fun addWifiScanInfo(wifiScanResults: List<ScanResult>) {
        this.wifiScanResults = wifiScanResults
    }

    private fun generateWifiRssiMap(wifiScanResults: List<ScanResult>?): Map<String, Double>? {
        return if (wifiScanResults == null || wifiScanResults.isEmpty()) {
            null
        } else {
            val wifiRssiMap = HashMap<String, Double>()
            for (scanResult in wifiScanResults) {
                // A later result with the same SSID overwrites an earlier one, so the last level
                // in the list wins.
                wifiRssiMap[scanResult.SSID] = scanResult.level.toDouble()
            }
            wifiRssiMap
        }
    }

    private fun generateBleRssiMap(bleScanResults: List<HubManager.BleDeviceScan>?): Map<String, Int>? {
        return if (bleScanResults == null || bleScanResults.isEmpty()) {
            null
        } else {
            val bleRssiMap = HashMap<String, Int>()
            for (scanResult in bleScanResults) {
                // Every scan result must have a non-null deviceName here. Devices that share a
                // name collapse to the last one's RSSI.
                bleRssiMap[scanResult.deviceName!!] = scanResult.rssi
            }
            bleRssiMap
        }
    }

    companion object {
        private var instance: RvuStateManager? = null

        /**
         * Lazily creates one instance from the first context passed; later contexts are ignored.
         */
        fun getSharedInstance(context: Context): RvuStateManager {
            if (instance == null) {
                instance = RvuStateManager(context)
            }
            return instance as RvuStateManager
        }
    }
}
