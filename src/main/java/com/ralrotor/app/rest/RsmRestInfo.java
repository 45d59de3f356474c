/*
 * Holds one serial number read from JSON and lets it travel in a Parcel between Android
 * components. Writing and reading it from a Parcel rely on the same single field in the same
 * order.
 */
package com.ralrotor.app.rest;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class RsmRestInfo implements Parcelable {
    /**
     * Gson fills this from the JSON key rsm_sn.
     */
    @SerializedName("rsm_sn")
    public String rsmSn;

    public String getRsmSn() {
        return rsmSn;
    }

    public void setRsmSn(String rsmSn) {
        this.rsmSn = rsmSn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.rsmSn);
    }

    public RsmRestInfo() {
    }

    /**
     * Reads fields in the order writeToParcel wrote them; a new field must be added at the same
     * place in both.
     */
    protected RsmRestInfo(Parcel in) {
        this.rsmSn = in.readString();
    }

    public static final Parcelable.Creator<RsmRestInfo> CREATOR = new Parcelable.Creator<RsmRestInfo>() {
        @Override
        public RsmRestInfo createFromParcel(Parcel source) {
            return new RsmRestInfo(source);
        }

        @Override
        public RsmRestInfo[] newArray(int size) {
            return new RsmRestInfo[size];
        }
    };
}
