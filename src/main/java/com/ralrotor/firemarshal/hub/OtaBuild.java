/*
 * Describes one OTA build as read from JSON by Gson, with each field bound to a snake_case key
 * through @SerializedName and exposed through read-only getters. The nested Metadata carries
 * per-component firmware versions, sizes and SHA-256 strings, plus format and app compatibility
 * numbers. Keys absent from the JSON leave fields at Java defaults: 0, false or null. Both classes
 * implement Serializable so a build can go through Java serialization.
 */
package com.ralrotor.firemarshal.hub;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OtaBuild implements Serializable {

  @SerializedName("id")
  private int id;

  @SerializedName("devices")
  private ArrayList<String> devices;

  @SerializedName("binary_filename")
  private String binaryFilename;

  @SerializedName("binary_url")
  private String binaryUrl;

  @SerializedName("number")
  private int number;

  @SerializedName("branch")
  private String branch;

  @SerializedName("minimum_compatible_number")
  private int minimumCompatibleNumber;

  @SerializedName("metadata")
  private Metadata metadata;

  @SerializedName("released")
  private boolean released;

  @SerializedName("livable")
  private boolean livable;

  // Getter Methods

  public int getId() {
    return id;
  }

  /**
   * Returns the list held by this build itself, so changes made by the caller alter this object.
   */
  public ArrayList<String> getDevices() {
    return devices;
  }

  public String getBinaryFilename() {
    return binaryFilename;
  }

  public String getBinaryUrl() {
    return binaryUrl;
  }

  public int getNumber() {
    return number;
  }

  public String getBranch() {
    return branch;
  }

  public int getMinimumCompatibleNumber() {
    return minimumCompatibleNumber;
  }

  @Nullable
  public Metadata getMetadata() {
    return metadata;
  }

  public boolean isReleased() {
    return released;
  }

  public boolean isLivable() { return livable;}

  /**
   * Each rsm_* and hub_* group pairs a firmware version with a byte size and a SHA-256 string for
   * that image.
   */
  public class Metadata implements Serializable {
    @SerializedName("format_version")
    private int formatVersion;

    @SerializedName("rsm_fw_version")
    private int rsmFWVersion;

    @SerializedName("rsm_size")
    private int rsmSize;

    @SerializedName("rsm_sha256")
    private String rsmSHA256;

    @SerializedName("hub_fw_version")
    private int hubFWVersion;

    @SerializedName("hub_size")
    private int hubSize;

    @SerializedName("hub_sha256")
    private String hubSHA256;

    @SerializedName("app_compat_version")
    private int appCompatVersion;

    public int getAppCompatVersion() {
      return appCompatVersion;
    }

    public int getFormatVersion() {
      return formatVersion;
    }

    public int getHubFWVersion() {
      return hubFWVersion;
    }

    public String getHubSHA256() {
      return hubSHA256;
    }

    public int getHubSize() {
      return hubSize;
    }

    public int getRsmFWVersion() {
      return rsmFWVersion;
    }

    public String getRsmSHA256() {
      return rsmSHA256;
    }

    public int getRsmSize() {
      return rsmSize;
    }
  }
}
