/*
 * Groups the RSM and hub entries of one response, which Gson reads from the RSMs and hubs keys,
 * and parcels both arrays so the whole bundle can pass between Android components.
 */
package com.ralrotor.app.rest;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class HubRsmBundle implements Parcelable {
  @SerializedName("RSMs")
  public RsmRestInfo[] rsms;

  @SerializedName("hubs")
  public HubRestInfo[] hubs;

  public HubRsmBundle() {
  }

  public RsmRestInfo[] getRsms() {
    return rsms;
  }

  public void setRsms(RsmRestInfo[] rsms) {
    this.rsms = rsms;
  }

  public HubRestInfo[] getHubs() {
    return hubs;
  }

  public void setHubs(HubRestInfo[] hubs) {
    this.hubs = hubs;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // rsms is written before hubs, and the Parcel constructor reads them in the same order. Each
    // element is written through its own writeToParcel, and a null array is written as length -1
    // and read back as null.
    dest.writeTypedArray(this.rsms, flags);
    dest.writeTypedArray(this.hubs, flags);
  }

  protected HubRsmBundle(Parcel in) {
    this.rsms = in.createTypedArray(RsmRestInfo.CREATOR);
    this.hubs = in.createTypedArray(HubRestInfo.CREATOR);
  }

  public static final Parcelable.Creator<HubRsmBundle> CREATOR =
      new Parcelable.Creator<HubRsmBundle>() {
        @Override
        public HubRsmBundle createFromParcel(Parcel source) {
          return new HubRsmBundle(source);
        }

        @Override
        public HubRsmBundle[] newArray(int size) {
          return new HubRsmBundle[size];
        }
      };
}
