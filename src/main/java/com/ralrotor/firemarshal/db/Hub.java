/*
 * Holds one row of the hub table. The static strings name the table and its columns for HubDao and
 * HubMapper. The package-private fields are filled by HubMapper and read through the getters.
 */
package com.ralrotor.firemarshal.db;

/**
 * POJO class for a hub
 * <p>
 */
public class Hub {

    public static final String TABLE_NAME = "hub";

    /**
     * The beacon UUID column
     */
    public static final String COLUMN_BEACON_UUID = "b_uuid";

    /**
     * BTLE MAC address column
     */
    public static final String COLUMN_BTLE_MAC = "btle_mac";

    /**
     * THe time and date this hub was added
     */
    public static final String COLUMN_DATE_ADDED = "date_added";

    /**
     * THe ssid column
     */
    public static final String COLUMN_WIFI_SSID = "wifi_ssid";

    /**
     * The wifi password column
     */
    public static final String COLUMN_WIFI_PASS = "wifi_pass";

    /**
     * Id of data variable
     */
    public static final String COLUMN_ID = "id";

    /**
     * Kept as a long, while setId and HubMapper supply an int that is widened.
     */
    protected long id;
    String btleMac;
    String beaconUuid;
    String wifiSsid;
    String wifiPass;
    /**
     * Milliseconds from System.currentTimeMillis when a row is added via addHub; rows created
     * before the version 2 upgrade hold no stored value.
     */
    long dateAdded;

    /**
     * HubMapper builds each row with this constructor and then fills the fields one by one.
     */
    public Hub() {
        // empty constructor needed
    }

    /**
     * wifiPass has no parameter here and stays null until assigned.
     */
    public Hub(long id, String btleMac, String beaconUuid, String wifiSsid, long dateAdded) {
        this.id = id;
        this.btleMac = btleMac;
        this.beaconUuid = beaconUuid;
        this.wifiSsid = wifiSsid;
        this.dateAdded = dateAdded;
    }


    public void setId(int id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getBeaconUuid() {
        return beaconUuid;
    }

    public String getBtleMac() {
        return btleMac;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }


    public String getWiFiPass() {
        return wifiPass;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    @Override
    public String toString() {
        return "Hub{" +
                "id=" + id +
                ", btleMac='" + btleMac + '\'' +
                ", beaconUuid='" + beaconUuid + '\'' +
                ", wifiSsid='" + wifiSsid + '\'' +
                ", wifiPass='" + wifiPass + '\'' +
                ", dateAdded=" + dateAdded +
                '}';
    }
}
