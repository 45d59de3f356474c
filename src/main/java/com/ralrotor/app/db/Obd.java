/*
 * Holds one row of the obd table for a model: a location number plus the gear and brake fields,
 * with constants naming the table and its twelve columns for queries. Instances are filled whole
 * through the twelve-argument constructor or left empty by the no-argument one, and the getters
 * return each field as stored.
 */
package com.ralrotor.app.db;

public class Obd {

  public static final String TABLE_NAME = "obd";

  // Columns
  public static final String COLUMN_MODEL_ID = "model_id";
  public static final String COLUMN_LOCATION = "location";
  public static final String COLUMN_GEAR_PID = "gear_pid";
  public static final String COLUMN_GEAR_BIT_POSITION = "gear_bit_position";
  public static final String COLUMN_PARK_BIT = "park_bit";
  public static final String COLUMN_REVERSE_BIT = "reverse_bit";
  public static final String COLUMN_NEUTRAL_BIT = "neutral_bit";
  public static final String COLUMN_DRIVE_BIT = "drive_bit";
  public static final String COLUMN_PARKING_BRAKE_PID = "parking_brake_pid";
  public static final String COLUMN_BRAKE_BIT_POSITION = "brake_bit_position";
  public static final String COLUMN_BRAKE_ON_PID = "brake_on_pid";
  public static final String COLUMN_BRAKE_OFF_PID = "brake_off_pid";

  /**
   * model_id and location are numbers, while all gear and brake values are kept as strings exactly
   * as given.
   */
  long model_id, location;
  /**
   * Package-visible, so other classes in this package can set these directly; an Obd built with
   * the empty constructor keeps 0 and null until they do.
   */
  String gear_pid, gear_bit_position, park_bit, reverse_bit, neutral_bit, drive_bit, parking_brake_pid, brake_bit_position, brake_on_pid, brake_off_pid;

  public Obd() {

  }

  /**
   * Arguments follow the field order: the two longs, then the gear fields, then the brake fields;
   * all strings are stored without checks, so two swapped string arguments still compile.
   */
  public Obd(long model_id, long location, String gear_pid, String gear_bit_position, String park_bit, String reverse_bit, String neutral_bit, String drive_bit, String parking_brake_pid, String brake_bit_position, String brake_on_pid, String brake_off_pid) {

    this.model_id = model_id;
    this.location = location;
    this.gear_pid = gear_pid;
    this.gear_bit_position = gear_bit_position;
    this.park_bit = park_bit;
    this.reverse_bit = reverse_bit;
    this.neutral_bit = neutral_bit;
    this.drive_bit = drive_bit;
    this.parking_brake_pid = parking_brake_pid;
    this.brake_bit_position = brake_bit_position;
    this.brake_on_pid = brake_on_pid;
    this.brake_off_pid = brake_off_pid;
  }

  public long getModel_id() {
    return this.model_id;
  }

  public long getLocation() {
    return this.location;
  }

  public String getGear_pid() {
    return this.gear_pid;
  }

  public String getGear_bit_position() {
    return gear_bit_position;
  }

  public String getPark_bit() {
    return park_bit;
  }

  public String getReverse_bit() {
    return reverse_bit;
  }

  public String getNeutral_bit() {
    return neutral_bit;
  }

  public String getDrive_bit() {
    return drive_bit;
  }

  public String getParking_brake_pid() {
    return parking_brake_pid;
  }

  public String getBrake_bit_position() {
    return brake_bit_position;
  }

  public String getBrake_on_pid() {
    return brake_on_pid;
  }

  public String getBrake_off_pid() {
    return brake_off_pid;
  }

}
