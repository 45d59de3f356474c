/*
 * Runs the BluetoothLeScanner scan available from API 21 and sorts results by advertised service
 * UUID. On API 23 and later startScanning first checks the coarse location permission. It then
 * creates a new ScanCallback and starts an unfiltered low-latency scan. Results are matched
 * against the unconfigured and then the configured UUID and passed to the base class hooks. The
 * callback instance is kept so stopScanning can hand the same one to stopScan.
 */
package com.ralrotor.firemarshal.ble.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopBluetoothLeScanner extends HubBluetoothLeScanner
{

    /**
     * Replaced on each start, which happens only while not scanning, so stopScan receives the
     * instance the running scan was started with.
     */
    private ScanCallback scanCallback;
    /**
     * Fetched from the adapter on the first start and reused afterwards.
     */
    private BluetoothLeScanner scanner;

    private boolean scanning = false;

    public LollipopBluetoothLeScanner(@NonNull Context aContext, @NonNull ScannerCallback aPeripheralCallback)
    {
        super(aContext, aPeripheralCallback);
    }

    @Override
    public boolean isScanning()
    {
        return this.scanning;
    }

    @Override
    void startScanning()
    {
        if (btAdapter != null && btAdapter.isEnabled() && !scanning)
        {

            // On API 23 and later, a missing coarse location grant returns early and leaves the
            // flag clear, so a restart tick or a later call tries again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                //Make sure we have the "ACCESS_COARSE_LOCATION" permission
                int permissionCheck = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                {
                    Timber.w("startScanning called without ACCESS_COARSE_LOCATION permission. Scanning will not start. Obtain permission and call again.");
                    return;
                }
            }

            if (scanner == null)
            {
                scanner = btAdapter.getBluetoothLeScanner();
            }

            scanCallback = new ScanCallback()
            {

                @Override
                public void onScanResult(int aCallbackType, ScanResult aResult)
                {
                    processScanResults(aResult);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> aResults)
                {
                    for (ScanResult result : aResults)
                    {
                        processScanResults(result);
                    }
                }

                @Override
                public void onScanFailed(int aErrorCode)
                {
                    Timber.e("Scan failed with error " + aErrorCode);
                    // Clearing the flag lets the next restart tick or start call begin a new scan
                    // instead of being ignored.
                    scanning = false;
                }

                /**
                 * Reports a device advertising the unconfigured or configured service uuid.
                 */
                private void processScanResults(@NonNull ScanResult aResult)
                {
                    // A result whose record has no service UUID list is ignored. The record's
                    // UUIDs are compared with ParcelUuid values built from the base class
                    // constants.
                    ScanRecord record = aResult.getScanRecord();
                    if (record != null && record.getServiceUuids() != null)
                    {
                        List<ParcelUuid> uuids = record.getServiceUuids();

                        // Unconfigured is tested first, so a device advertising both is reported
                        // only as unconfigured.
                        if (uuids.contains(ParcelUuid.fromString(UNCONFIGURED_ADV_SERVICE_UUID.toString())))
                        {
                            onUnConfiguredDeviceFound(aResult.getDevice(), aResult.getRssi(), record.getDeviceName());
                        }
                        else if (uuids.contains(ParcelUuid.fromString(CONFIGURED_ADV_SERVICE_UUID.toString())))
                        {
                            onConfiguredDeviceFound(aResult.getDevice(), aResult.getRssi(), record.getDeviceName());
                        }
                    }
                }
            };

            //Start scanner
            scanner.startScan(createScanFilters(), createScanSettings(), scanCallback);
            // The flag is set as soon as startScan returns; a later failure arrives through
            // onScanFailed.
            scanning = true;
            Timber.d("Scanning started successfully");
        }
        else if (btAdapter == null || !btAdapter.isEnabled())
        {
            Timber.e("Cannot start scan. Bluetooth is unavailable or disabled");
        }
    }

    @Override
    void stopScanning()
    {
        if (btAdapter != null && scanning)
        {
            Timber.d("Stop Scanning");
            scanner.stopScan(scanCallback);
            scanning = false;
        }
        else
        {
            Timber.w("StopScanning requested, but already stopped");
        }
    }

    /**
     * Returns an empty list, so the platform applies no filter and every advertisement reaches
     * processScanResults.
     */
    private List<ScanFilter> createScanFilters()
    {
        ArrayList<ScanFilter> scanFilters = new ArrayList<>();

        return scanFilters;
    }

    /**
     * Uses low-latency mode. On API 23 and later it also asks for every matching advertisement to
     * be reported, with as many advertisements tracked as the controller allows.
     */
    private ScanSettings createScanSettings()
    {
        ScanSettings.Builder builder = new ScanSettings.Builder();

        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        }

        return builder.build();
    }
}
