/*
 * Base of the scan cycler: it keeps the current filters and power mode, and subclasses drive a
 * platform scan API through startScan and stopScan. Every start stops any active scan first, then
 * scanLeDevice checks the adapter, the enabled state and, on Android M and later, location
 * permission before it scans and starts a repeating timer. The timer calls onCycleEnd every 10
 * seconds until cancelled. Timer methods are synchronized because the service calls them from
 * executor threads while start and stop run on the handler thread.
 */
package com.ralrotor.app.ble_bootstrap;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.Build;

import com.ralrotor.firemarshal.PermissionManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

@TargetApi(18)
public abstract class CycledLeScanner {

  /**
   * Observable.interval first fires 10 seconds after subscribing, then every 10 seconds.
   */
  private static final int SCAN_CYCLES_S = 10;

  final CycledLeScanCallback cycledLeScanCallback;

  private Subscription cycleEndTimerSubscription;

  protected final Context context;

  /**
   * It records the last requested state, not whether a scan really runs: it is true even after a
   * start skipped because Bluetooth was off or permission was missing.
   */
  private boolean scanCyclerStarted = false;

  List<ScanFilter> scanFilters;
  @RegionBootstrap.ScanPowerMode int scanPowerMode;

  CycledLeScanner(Context context, CycledLeScanCallback cycledLeScanCallback) {
    this.context = context;
    this.cycledLeScanCallback = cycledLeScanCallback;
  }

  static CycledLeScanner createScanner(Context context, CycledLeScanCallback cycledLeScanCallback) {
    CycledLeScanner scanner;
    // Below API 21 the older adapter-level LeScanCallback API is used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      Timber.i("This is not Android L.  We are using old scanning APIs");
      scanner = new CycledLeScannerForJellyBeanMr2(context, cycledLeScanCallback);
    } else {
      Timber.i("This Android L.  We are using new scanning APIs");
      scanner = new CycledLeScannerForLollipop(context, cycledLeScanCallback);
    }
    return scanner;
  }

  public void start(List<ScanFilter> scanFilters, @RegionBootstrap.ScanPowerMode int scanPowerMode) {
    Timber.d("start called");
    this.scanFilters = scanFilters;
    this.scanPowerMode = scanPowerMode;
    // Stopping first makes the platform scan restart, since the new filters and mode take effect
    // only when startScan is called again.
    if (scanCyclerStarted) {
      stop();
    }
    scanLeDevice(true);
  }

  public void start(@RegionBootstrap.ScanPowerMode int scanPowerMode) {
    this.scanPowerMode = scanPowerMode;
    if (scanCyclerStarted) {
      stop();
    }
    scanLeDevice(true);
  }

  @SuppressLint("NewApi")
  public void stop() {
      Timber.d("stop called");
      if (scanCyclerStarted) {
        scanLeDevice(false);
      }
  }

  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  private void scanLeDevice(final boolean enable) {
    // It is set before the adapter checks, so a later stop still calls stopScan even if this start
    // never scanned.
    scanCyclerStarted = enable;
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      Timber.e("No Bluetooth adapter.  beaconService cannot scan.");
    }
    else if (!bluetoothAdapter.isEnabled()) {
      Timber.e("Bluetooth is not enabled");
      cancelScanCycleStop(); // if we have a stop schedule, ignore it because we are off anyway
    }
    else {
      if (enable) {
        Timber.d("starting a new scan cycle");
        // Without location permission on M and later, neither the scan nor the timer starts, and
        // nothing is logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionManager.hasLocationPermission(context)) {
          Timber.d("Scan started");
          startScan();
          scheduleScanCycleStop();
        }
      }
      else {
        Timber.d("disabling scan");
        stopScan();
        cancelScanCycleStop();
      }
    }
  }

  /**
   * Start a timer that ends a scan cycle every 10 seconds
   */
  private synchronized void scheduleScanCycleStop() {
      // Cancel any previous timer
      cancelScanCycleStop();
      // The interval emits on RxJava's computation scheduler, so onCycleEnd runs off the thread
      // that started the scan.
      cycleEndTimerSubscription = Observable.interval(SCAN_CYCLES_S, TimeUnit.SECONDS)
        .subscribe(time -> cycledLeScanCallback.onCycleEnd(),
          throwable -> Timber.w("Failed to start cycle end timer"));
  }

  synchronized void scheduleScanCycleStopIfNotStarted() {
    // A running timer is left alone here so its 10-second phase is not reset by each new packet.
    if (cycleEndTimerSubscription == null) {
      scheduleScanCycleStop();
    }
  }

  /**
   * Cancel the scan cycle timer
   */
  synchronized void cancelScanCycleStop() {
    if (cycleEndTimerSubscription != null) {
      cycleEndTimerSubscription.unsubscribe();
      // Clearing the field is what lets scheduleScanCycleStopIfNotStarted see that no timer runs.
      cycleEndTimerSubscription = null;
    }
  }

  protected abstract void stopScan();

  protected abstract void startScan();

  interface CycledLeScanCallback {

    /**
     * Called when a new BLE packet is seen during a scan cycle
     */
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Called when the scan cycle ends
     */
    void onCycleEnd();
  }
}
