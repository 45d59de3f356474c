package com.ralrotor.app.ble_bootstrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.ralrotor.app.ble_bootstrap.distance.DistanceCalculator;
import com.ralrotor.firemarshal.ble.scanner.IBeacon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Which monitored regions have a device in range. A sighting puts its regions inside; a region
 * none of whose devices was seen during a whole scan cycle goes outside again. Enter and exit
 * events reach the MonitorNotifier on the main thread.
 */
public class MonitoringStatus {

    /** Received signal strength at 1 m, used when the advertisement does not state it. */
    private static final int DEFAULT_TX_POWER = -59;

    private static MonitoringStatus instance;

    private final Map<Region, RegionState> regionStates = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DistanceCalculator distanceCalculator = new DistanceCalculator(0.42093, 6.9476, 0.54992);
    @Nullable private MonitorNotifier monitorNotifier;

    private static class RegionState {
        boolean inside;
        boolean seenThisCycle;
        @Nullable MatchedRegionInfo lastMatch;
    }

    /**
     * The last sighting that matched a region: the device, its iBeacon data if it sent any, and
     * its signal strength.
     */
    public static class MatchedRegionInfo {
        private final String bleAddress;
        @Nullable private final IBeacon iBeacon;
        private final int rssi;
        private final double distanceInM;

        MatchedRegionInfo(String bleAddress, @Nullable IBeacon iBeacon, int rssi, double distanceInM) {
            this.bleAddress = bleAddress;
            this.iBeacon = iBeacon;
            this.rssi = rssi;
            this.distanceInM = distanceInM;
        }

        public String getBleAddress() {
            return bleAddress;
        }

        @Nullable
        public IBeacon getiBeacon() {
            return iBeacon;
        }

        public int getRssi() {
            return rssi;
        }

        /**
         * Estimated from the signal strength; -1 when there was no reading.
         */
        public double getDistanceInM() {
            return distanceInM;
        }
    }

    public static synchronized MonitoringStatus getInstance(Context context) {
        if (instance == null) {
            instance = new MonitoringStatus();
        }
        return instance;
    }

    private MonitoringStatus() {
    }

    synchronized void setMonitorNotifier(@Nullable MonitorNotifier monitorNotifier) {
        this.monitorNotifier = monitorNotifier;
    }

    /**
     * A region already monitored keeps its state.
     */
    public synchronized void addRegion(Region region) {
        if (!regionStates.containsKey(region)) {
            regionStates.put(region, new RegionState());
        }
    }

    public synchronized void removeRegion(Region region) {
        regionStates.remove(region);
    }

    public synchronized int regionsCount() {
        return regionStates.size();
    }

    public synchronized Iterable<Region> regions() {
        return new ArrayList<>(regionStates.keySet());
    }

    /**
     * Records a sighting of a device; returns true when it put a region inside that was outside.
     */
    public boolean updateNewlyInsideInRegionsContaining(String bleAddress, int rssi) {
        return updateInside(bleAddress, null, rssi, DEFAULT_TX_POWER);
    }

    public boolean updateNewlyInsideInRegionsContaining(IBeacon iBeacon, int rssi) {
        return updateInside(iBeacon.getDevice().getAddress(), iBeacon, rssi, iBeacon.getPower());
    }

    private synchronized boolean updateInside(String bleAddress, @Nullable IBeacon iBeacon, int rssi, int txPower) {
        boolean newlyInside = false;
        for (Map.Entry<Region, RegionState> entry : regionStates.entrySet()) {
            Region region = entry.getKey();
            if (!region.matchesBleAddress(bleAddress)) {
                continue;
            }
            RegionState state = entry.getValue();
            MatchedRegionInfo match = new MatchedRegionInfo(bleAddress, iBeacon, rssi,
                    distanceCalculator.calculateDistance(txPower, rssi));
            state.seenThisCycle = true;
            state.lastMatch = match;
            if (!state.inside) {
                state.inside = true;
                newlyInside = true;
                Timber.d("entered %s with %s rssi %d", region, bleAddress, rssi);
                notifyEnter(region, match);
            } else if (!region.isNotifyOnEntryOnly()) {
                notifyEnter(region, match);
            }
        }
        return newlyInside;
    }

    /**
     * Ends a scan cycle: regions not seen during it go outside. Returns true when no region is
     * inside any more, so no cycle needs to be timed until the next sighting.
     */
    public synchronized boolean updateNewlyOutside() {
        boolean anyInside = false;
        for (Map.Entry<Region, RegionState> entry : regionStates.entrySet()) {
            RegionState state = entry.getValue();
            if (state.inside && !state.seenThisCycle) {
                state.inside = false;
                Timber.d("left %s", entry.getKey());
                notifyExit(entry.getKey(), state.lastMatch);
            }
            state.seenThisCycle = false;
            anyInside |= state.inside;
        }
        return !anyInside;
    }

    private void notifyEnter(Region region, MatchedRegionInfo match) {
        MonitorNotifier notifier = monitorNotifier;
        if (notifier != null) {
            mainHandler.post(() -> notifier.didEnterRegion(region, match));
        }
    }

    private void notifyExit(Region region, @Nullable MatchedRegionInfo match) {
        MonitorNotifier notifier = monitorNotifier;
        if (notifier != null) {
            mainHandler.post(() -> notifier.didExitRegion(region, match));
        }
    }
}
