/*
 * Scans with the Lollipop BluetoothLeScanner, passing the stored filters and power mode on every
 * start. Single and batch results that carry a scan record are passed on as raw bytes with the
 * device and RSSI to the shared cycle callback.
 */
package com.ralrotor.app.ble_bootstrap;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.List;

import timber.log.Timber;

@TargetApi(21)
public class CycledLeScannerForLollipop extends CycledLeScanner {

    private BluetoothLeScanner scanner;

    public CycledLeScannerForLollipop(Context context, CycledLeScanCallback cycledLeScanCallback) {
      super(context, cycledLeScanCallback);

      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      // The scanner is looked up once here; getBluetoothLeScanner returns null while Bluetooth is
      // off, and with a null scanner both startScan and stopScan do nothing.
      scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
    }

    private final ScanCallback leScanCallback = new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult scanResult) {
        // Results without a scan record are dropped, since the callback needs the raw bytes.
        if (scanResult.getScanRecord() != null) {
          cycledLeScanCallback.onLeScan(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
        }
      }

      @Override
      public void onBatchScanResults(List<ScanResult> results) {
        // Batched results are each handled like a single result.
        for (ScanResult scanResult : results) {
          if (scanResult.getScanRecord() != null) {
            cycledLeScanCallback.onLeScan(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
          }
        }
      }

      @Override
      public void onScanFailed(int errorCode) {
        Timber.e("Scan Failed");
      }
    };

    @Override
    protected void stopScan() {
        try {
            if (this.scanner != null) {
              try {
                // The inner catch handles a NullPointerException from the platform, while the
                // outer one handles the IllegalStateException thrown when the adapter is off.
                this.scanner.stopScan(leScanCallback);
              }
              catch (NullPointerException npe) {
                Timber.e(npe, "Cannot stop scan.  Unexpected NPE.");
              }
            }
        }
        catch (IllegalStateException e) {
            Timber.w("Cannot stop scan.  Bluetooth may be turned off.");
        }
    }

    @Override
    protected void startScan() {
        try {
          if (this.scanner != null) {
            try {
              this.scanner.startScan(getScanFilters(), getScanSettings(), leScanCallback);
            }
            catch (NullPointerException npe) {
              Timber.w(npe, "Cannot start scan.  Unexpected NPE.");
            }
          }
        }
        catch (IllegalStateException e) {
        Timber.w("Cannot start scan.  Bluetooth may be turned off.");
      }
    }


    private ScanSettings getScanSettings() {
      Timber.d("scanPowerMode %s", scanPowerMode);

      // The power mode is passed as the scan mode unchanged, so it must be one of ScanSettings'
      // SCAN_MODE values; the builder rejects any other value with IllegalArgumentException.
      return new ScanSettings.Builder().setScanMode(scanPowerMode).build();
  }

    private List<ScanFilter> getScanFilters() {
      Timber.d("scanFilters %s", scanFilters);

      return scanFilters;
    }
}
