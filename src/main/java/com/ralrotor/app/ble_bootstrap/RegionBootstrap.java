package com.ralrotor.app.ble_bootstrap;

import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Client of BeaconService for one MonitorNotifier: while enabled it keeps the service bound and
 * has it monitor every added region, and the notifier hears when those regions are entered and
 * left. Regions added while disabled are monitored from the next enable.
 */
public class RegionBootstrap implements BeaconConsumer {

    /**
     * The ScanSettings scan mode the scanner runs in.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ScanSettings.SCAN_MODE_LOW_POWER, ScanSettings.SCAN_MODE_LOW_LATENCY})
    public @interface ScanPowerMode {}

    private final MonitorNotifier notifier;
    private final Context context;
    private final List<Region> regions = new ArrayList<>();
    @ScanPowerMode private int scanPowerMode = ScanSettings.SCAN_MODE_LOW_POWER;
    private boolean enabled;
    @Nullable private Messenger serviceMessenger;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.d("beacon service connected");
            serviceMessenger = new Messenger(service);
            onBeaconServiceConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.d("beacon service disconnected");
            serviceMessenger = null;
        }
    };

    public RegionBootstrap(MonitorNotifier notifier) {
        this.notifier = notifier;
        this.context = notifier.getApplicationContext();
    }

    /**
     * Binds the service, which then monitors every added region in this power mode.
     */
    public void enable(@ScanPowerMode int scanPowerMode) {
        this.scanPowerMode = scanPowerMode;
        MonitoringStatus.getInstance(context).setMonitorNotifier(notifier);
        if (!enabled) {
            enabled = true;
            bindService(new Intent(context, BeaconService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateScanPowerMode(scanPowerMode);
        }
    }

    /**
     * Stops monitoring every region and unbinds the service; the regions stay for the next enable.
     */
    public void disable() {
        if (!enabled) {
            return;
        }
        for (Region region : regions) {
            send(BeaconService.MSG_STOP_MONITORING, new StartRMData(region, context.getPackageName()));
        }
        enabled = false;
        serviceMessenger = null;
        unbindService(serviceConnection);
    }

    public void addRegion(Region region) {
        if (!regions.contains(region)) {
            regions.add(region);
            send(BeaconService.MSG_START_MONITORING, new StartRMData(region, context.getPackageName(), scanPowerMode));
        }
    }

    /**
     * A null region, or one not added, is ignored.
     */
    public void removeRegion(@Nullable Region region) {
        if (region != null && regions.remove(region)) {
            send(BeaconService.MSG_STOP_MONITORING, new StartRMData(region, context.getPackageName()));
        }
    }

    /**
     * Takes effect at once while regions are monitored, else with the next region added.
     */
    public void updateScanPowerMode(@ScanPowerMode int scanPowerMode) {
        this.scanPowerMode = scanPowerMode;
        if (!regions.isEmpty()) {
            send(BeaconService.MSG_UPDATE_SCAN_POWER, new StartRMData(scanPowerMode));
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        for (Region region : regions) {
            send(BeaconService.MSG_START_MONITORING, new StartRMData(region, context.getPackageName(), scanPowerMode));
        }
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
        return context.bindService(intent, connection, mode);
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        context.unbindService(connection);
    }

    /**
     * Only reaches the service while it is bound; otherwise onBeaconServiceConnect catches up.
     */
    private void send(int what, StartRMData data) {
        Messenger messenger = serviceMessenger;
        if (messenger == null) {
            return;
        }
        try {
            messenger.send(Message.obtain(null, what, data));
        } catch (RemoteException e) {
            Timber.w(e, "Failed to reach beacon service");
        }
    }
}
