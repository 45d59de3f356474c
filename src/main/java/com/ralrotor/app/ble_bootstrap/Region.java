package com.ralrotor.app.ble_bootstrap;

import android.bluetooth.le.ScanFilter;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A set of BLE devices, named by their addresses, whose presence is monitored as one region.
 * A region that notifies only on entry hears didEnterRegion once when one of its devices comes
 * into range; otherwise every sighting of its devices is reported with its reading, so their
 * signal strengths can be compared. Regions are equal when id, mode and addresses are equal.
 */
public class Region implements Parcelable {

    private final String uniqueId;
    private final boolean notifyOnEntryOnly;
    private final List<String> bleAddresses;

    public Region(String uniqueId, boolean notifyOnEntryOnly, String bleAddress) {
        this(uniqueId, notifyOnEntryOnly, Collections.singletonList(bleAddress));
    }

    public Region(String uniqueId, boolean notifyOnEntryOnly, List<String> bleAddresses) {
        this.uniqueId = uniqueId;
        this.notifyOnEntryOnly = notifyOnEntryOnly;
        this.bleAddresses = Collections.unmodifiableList(new ArrayList<>(bleAddresses));
    }

    /**
     * One filter per device address.
     */
    public Collection<ScanFilter> getScanFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        for (String address : bleAddresses) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(address).build());
        }
        return filters;
    }

    boolean matchesBleAddress(String bleAddress) {
        for (String address : bleAddresses) {
            if (address.equalsIgnoreCase(bleAddress)) {
                return true;
            }
        }
        return false;
    }

    boolean isNotifyOnEntryOnly() {
        return notifyOnEntryOnly;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Region)) {
            return false;
        }
        Region region = (Region) o;
        return notifyOnEntryOnly == region.notifyOnEntryOnly && uniqueId.equals(region.uniqueId)
                && bleAddresses.equals(region.bleAddresses);
    }

    @Override
    public int hashCode() {
        return (uniqueId.hashCode() * 31 + (notifyOnEntryOnly ? 1 : 0)) * 31 + bleAddresses.hashCode();
    }

    @Override
    public String toString() {
        return "Region{" + uniqueId + (notifyOnEntryOnly ? ", on entry " : ", every sighting ") + bleAddresses + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueId);
        dest.writeInt(notifyOnEntryOnly ? 1 : 0);
        dest.writeStringList(bleAddresses);
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            String uniqueId = in.readString();
            boolean notifyOnEntryOnly = in.readInt() == 1;
            return new Region(uniqueId, notifyOnEntryOnly, in.createStringArrayList());
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
