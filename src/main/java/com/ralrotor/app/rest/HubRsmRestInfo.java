/*
 * Holds a hub–RSM pairing with its Wi-Fi credentials. The constructor sets only the four request
 * values, so createdAt, id and modifiedAt stay null or 0 unless Gson fills them from a response.
 */
package com.ralrotor.app.rest;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class HubRsmRestInfo {

  public static String HUB_SN = "hub_sn";
  public static String RSM_SN = "rsm_sn";
  public static String WIFI_PASSWORD = "wifi_password";
  public static String WIFI_SSID = "wifi_ssid";

  @SerializedName("created_at")
  public String createdAt;

  @SerializedName("id")
  public int id;

  @SerializedName("modified_at")
  public String modifiedAt;

  @SerializedName("hub_sn")
  public String hubSn;

  @SerializedName("rsm_sn")
  public String rsmSn;

  @SerializedName("wifi_password")
  public String wifiPassword;

  @SerializedName("wifi_ssid")
  public String wifiSsid;

  public HubRsmRestInfo(@NonNull String hubSn, @NonNull String rsmSn,
      @NonNull String wifiPassword, @NonNull String wifiSsid) {

    this.hubSn = hubSn;
    this.rsmSn = rsmSn;
    this.wifiPassword = wifiPassword;
    this.wifiSsid = wifiSsid;
  }

  /**
   * Builds a request body whose keys equal the SerializedName values, so it mirrors the JSON form;
   * the created_at, id and modified_at fields are left out.
   */
  public HashMap<String, String> getHashMap() {

    HashMap<String, String> body = new HashMap<>();
    body.put(HUB_SN, hubSn);
    body.put(RSM_SN, rsmSn);
    body.put(WIFI_PASSWORD, wifiPassword);
    body.put(WIFI_SSID, wifiSsid);

    return body;
  }
}
