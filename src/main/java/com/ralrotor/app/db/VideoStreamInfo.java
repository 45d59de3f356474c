package com.ralrotor.app.db;

/**
 * A Stream row as StreamDao reads it back: the same columns and getters as {@link Stream}, plus
 * the setters its mapper fills them through.
 */
public class VideoStreamInfo extends Stream {

  public void setTime(long time) {
    this.time = time;
  }

  public void setYear(int year) {
    this.year = year;
  }

  public void setMonth(int month) {
    this.month = month;
  }

  public void setDay(int day) {
    this.day = day;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public void setHubUuid(String hubUuid) {
    this.hubBleUuid = hubUuid;
  }
}
