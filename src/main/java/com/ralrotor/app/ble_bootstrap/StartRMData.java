/*
 * Carries a beacon region, a callback package name and a scan power mode through an Android
 * Parcel. Each constructor fills a different subset, so fields it skips stay null or 0.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: region,
 * package name, then mode.
 */
package com.ralrotor.app.ble_bootstrap;

import android.os.Parcel;
import android.os.Parcelable;

public class StartRMData implements Parcelable {
    private Region region;
    private String callbackPackageName;
    @RegionBootstrap.ScanPowerMode
    private int scanPowerMode;

    /**
     * Region and callbackPackageName stay null here, so getRegionData returns null for objects
     * built this way.
     */
    public StartRMData(@RegionBootstrap.ScanPowerMode int scanPowerMode) {
        this.scanPowerMode = scanPowerMode;
    }

    /**
     * scanPowerMode is left at 0 because no mode is passed.
     */
    public StartRMData(Region region, String callbackPackageName) {
        this.region = region;
        this.callbackPackageName = callbackPackageName;
    }

    public StartRMData(Region region, String callbackPackageName, @RegionBootstrap.ScanPowerMode int scanPowerMode) {
        this.region = region;
        this.callbackPackageName = callbackPackageName;
        this.scanPowerMode = scanPowerMode;
    }

    public Region getRegionData() {
        return region;
    }

    @RegionBootstrap.ScanPowerMode
    public int getScanPowerMode() {
        return scanPowerMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in StartRMData(Parcel); swapping any two lines
        // would misread every later field.
        dest.writeParcelable(this.region, flags);
        dest.writeString(this.callbackPackageName);
        dest.writeInt(this.scanPowerMode);
    }

    protected StartRMData(Parcel in) {
        // Region's own class loader is passed so the nested Parcelable can be found when
        // unparcelling.
        this.region = in.readParcelable(Region.class.getClassLoader());
        this.callbackPackageName = in.readString();
        this.scanPowerMode = in.readInt();
    }

    public static final Parcelable.Creator<StartRMData> CREATOR = new Parcelable.Creator<StartRMData>() {
        @Override
        public StartRMData createFromParcel(Parcel source) {
            return new StartRMData(source);
        }

        @Override
        public StartRMData[] newArray(int size) {
            return new StartRMData[size];
        }
    };
}
