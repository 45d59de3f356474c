/*
 * Runs BLE region monitoring as a bound Android service. Clients send Messages whose obj is a
 * StartRMData to the Messenger binder, and IncomingHandler turns them into start, stop or
 * power-mode calls. Starting adds the region to the shared MonitoringStatus, rebuilds the scan
 * filters from every monitored region and restarts the cycled scanner with them. Each reported
 * packet is matched against regions on the executor, a newly-inside match makes sure the cycle-end
 * timer runs, and each cycle end asks MonitoringStatus for regions newly left. onCreate must run
 * before any message is handled, since it builds the executor, scanner and status.
 */
package com.ralrotor.app.ble_bootstrap;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.ralrotor.app.autolaunch.BleMonitorNotifier;
import com.ralrotor.firemarshal.ble.scanner.IBeacon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * BeaconService is a service component of the ble_bootstrap system.
 * It receives monitoring requests through its {@link Messenger} and drives the BLE scanner.
 */
public class BeaconService extends Service {

    public static final int MSG_START_MONITORING = 0;
    public static final int MSG_STOP_MONITORING = 1;
    public static final int MSG_UPDATE_SCAN_POWER = 3;

    /**
     * The handler keeps only a weak reference to this service, so messages still queued do not
     * keep it reachable; once it is gone they are dropped.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    MonitoringStatus monitoringStatus;

    ExecutorService executor;

    CycledLeScanner cycledScanner;

    public BeaconService() {
        super();
    }

    @Override
    public void onCreate() {
        Timber.i("beaconService version %s is starting up", "1.0");
        // Pool size is the core count plus one; for example, 4 cores give 5 threads. Packet
        // parsing and region matching run here rather than on the Bluetooth callback thread.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);

        // The callback field is set by its initializer before onCreate runs, so it is non-null
        // here; its lambda reads executor only when a packet arrives.
        cycledScanner = CycledLeScanner.createScanner(this, cycledLeScanCallback);

        monitoringStatus = MonitoringStatus.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i(intent == null ? "starting with null intent" : "starting with intent " + intent.toString());

        BleMonitorNotifier.getInstance(getApplicationContext()).start();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.i("binding");
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.i("unbinding");
        // Returning false means Android will not call onRebind when clients bind again later.
        return false;
    }

    @Override
    public void onDestroy() {
        Timber.i("onDestroy called.  stopping scanning");
        cycledScanner.stop();
        executor.shutdown();
    }

    // implements beaconService api method
    public void startMonitoringBeaconsInRegion(Region region, @RegionBootstrap.ScanPowerMode int scanPowerMode) {
        Timber.d("startMonitoring called with region %s", region);

        // Filters are gathered from all monitored regions, not just the new one, because start
        // replaces the scanner's whole filter list; for example, regions with 2 and 1 filters give
        // a list of 3.
        monitoringStatus.addRegion(region);
        Timber.d("Currently monitoring %s regions.", monitoringStatus.regionsCount());

        List<ScanFilter> scanFilterList = new ArrayList();
        for (Region r : monitoringStatus.regions()) {
          scanFilterList.addAll(r.getScanFilters());
        }

        cycledScanner.start(scanFilterList, scanPowerMode);
    }

    public void stopMonitoringBeaconsInRegion(Region region) {
        Timber.d("stopMonitoring called");
        monitoringStatus.removeRegion(region);

      Timber.d("Currently monitoring %s regions.", monitoringStatus.regionsCount());
        // Scanning stops only when the last region is removed; otherwise the scanner keeps the
        // filter list it was last started with.
        if (monitoringStatus.regionsCount() == 0) {
            //If no regions are monitored stop scanning
            cycledScanner.stop();
        }
    }

  /**
   * Restarts with the filters stored by the last start call and changes only the power mode.
   */
  public void updateScanPowerMode(@RegionBootstrap.ScanPowerMode int scanPowerMode) {
    cycledScanner.start(scanPowerMode);
  }

  static class IncomingHandler extends Handler {
    private final WeakReference<BeaconService> mService;

    IncomingHandler(BeaconService service) {
      mService = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
      BeaconService service = mService.get();
      // The cast runs before the null check and the switch, so every message's obj must be a
      // StartRMData; a null obj reaches the calls below and throws there.
      StartRMData startRMData = (StartRMData) msg.obj;
      if (service != null) {
        switch(msg.what) {
          case MSG_START_MONITORING:
            Timber.i("start monitoring received");
            service.startMonitoringBeaconsInRegion(startRMData.getRegionData(), startRMData.getScanPowerMode());
            // Start and stop return at once, while power-mode updates and unknown codes go on to
            // Handler's default handleMessage.
            return;
          case MSG_STOP_MONITORING:
            Timber.i("stop monitoring received");
            service.stopMonitoringBeaconsInRegion(startRMData.getRegionData());
            return;
          case MSG_UPDATE_SCAN_POWER:
            Timber.i("Update scan power mode received");
            service.updateScanPowerMode(startRMData.getScanPowerMode());
            break;
        }
        super.handleMessage(msg);
      }
    }
  }

  protected final CycledLeScanner.CycledLeScanCallback cycledLeScanCallback = new CycledLeScanner.CycledLeScanCallback() {
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      if (device != null) {
        // Each packet is scheduled on a new worker over the executor, so matches for different
        // packets may run at the same time.
        Schedulers.from(executor).createWorker().schedule(() -> {
          boolean foundNew;
          IBeacon iBeacon = IBeacon.parseIBeacon(scanRecord, device);
          // Packets that do not parse as an iBeacon are matched by the device's address instead.
          if (iBeacon == null) {
            foundNew = monitoringStatus.updateNewlyInsideInRegionsContaining(device.getAddress(), rssi);
          } else {
            foundNew = monitoringStatus.updateNewlyInsideInRegionsContaining(iBeacon, rssi);
          }
          if (foundNew) {
            // If a device is found inside a region, make sure the cycle timer is running
            cycledScanner.scheduleScanCycleStopIfNotStarted();
          }
        });
      }
    }

    @Override
    public void onCycleEnd() {
      // A true result cancels the repeating timer; the next newly-inside match starts it again
      // through scheduleScanCycleStopIfNotStarted.
      if (monitoringStatus.updateNewlyOutside()) {
        cycledScanner.cancelScanCycleStop();
      }
    }
  };
}
