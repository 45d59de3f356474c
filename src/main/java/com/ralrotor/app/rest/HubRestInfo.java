/*
 * Carries a hub's serial number and Wi-Fi SSID and password, which Gson maps from hub_sn,
 * wifi_ssid and wifi_password. It flattens them into a Parcel so that HubRsmBundle can carry hub
 * entries between Android components.
 */
package com.ralrotor.app.rest;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HubRestInfo implements Parcelable {

  @SerializedName("hub_sn")
  public String hubSn;

  @SerializedName("wifi_password")
  public String wifiPassword;

  @SerializedName("wifi_ssid")
  public String wifiSsid;

  public HubRestInfo() {
  }

  public String getHubSn() {
    return hubSn;
  }

  public void setHubSn(String hubSn) {
    this.hubSn = hubSn;
  }

  public String getWifiPassword() {
    return wifiPassword;
  }

  public void setWifiPassword(String wifiPassword) {
    this.wifiPassword = wifiPassword;
  }

  public String getWifiSsid() {
    return wifiSsid;
  }

  public void setWifiSsid(String wifiSsid) {
    this.wifiSsid = wifiSsid;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order hubSn, wifiPassword, wifiSsid must match the reads in the Parcel
    // constructor; changing only one side swaps values between fields.
    dest.writeString(this.hubSn);
    dest.writeString(this.wifiPassword);
    dest.writeString(this.wifiSsid);
  }

  protected HubRestInfo(Parcel in) {
    this.hubSn = in.readString();
    this.wifiPassword = in.readString();
    this.wifiSsid = in.readString();
  }

  /**
   * Required by Parcelable; HubRsmBundle passes it to createTypedArray to rebuild its hubs.
   */
  public static final Parcelable.Creator<HubRestInfo> CREATOR =
      new Parcelable.Creator<HubRestInfo>() {
        @Override
        public HubRestInfo createFromParcel(Parcel source) {
          return new HubRestInfo(source);
        }

        @Override
        public HubRestInfo[] newArray(int size) {
          return new HubRestInfo[size];
        }
      };
}
