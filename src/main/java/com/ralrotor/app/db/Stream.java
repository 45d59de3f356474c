/*
 * One row of the Stream table: a time value, the year, month and day derived from it, a code, and
 * the hub string the row belongs to, with the names StreamDao queries by.
 */
package com.ralrotor.app.db;

public class Stream {
  public static final String TABLE_NAME = "Stream";
  public static final String COLUMN_ID = "id";
  public static final String COLUMN_TIME = "time";
  public static final String COLUMN_YEAR = "year";
  public static final String COLUMN_MONTH = "month";
  public static final String COLUMN_DAY = "day";
  public static final String COLUMN_CODE = "code";
  public static final String COLUMN_HUB_BLE_UUID = "hubBleUuid";
  long id;
  long time;
  int year;
  int month;
  int day;
  int code;
  String hubBleUuid;

  /**
   * StreamDao.addStream stores month 1-based, with January as 1, not as Calendar's zero-based
   * value.
   */
  public Stream(long time, int year, int month, int day, int code, String hubBleUuid) {
    this.time = time;
    this.year = year;
    this.month = month;
    this.day = day;
    this.code = code;
    this.hubBleUuid = hubBleUuid;
  }

  public Stream() {
  }

  public long getId() {
    return id;
  }

  public long getTime() {
    return time;
  }

  public int getYear() {
    return year;
  }

  public int getMonth() {
    return month;
  }

  public int getDay() {
    return day;
  }

  public int getCode() {
    return code;
  }

  public String getHubBleUuid() {
    return hubBleUuid;
  }
}
