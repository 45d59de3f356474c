/*
 * One row of SessionTable: a hub string with start and end values and a database id.
 */
package com.ralrotor.app.db;

public class Session {
  public static final String TABLE_NAME = "SessionTable";
  public static final String COLUMN_ID = "id";
  public static final String COLUMN_HUB = "hub";
  public static final String COLUMN_START = "start";
  public static final String COLUMN_END = "end";
  long id;
  String hub;
  long start;
  long end;

  /**
   * Leaves id at 0; the table assigns the real id, and the object gets it only when SessionMapper
   * reads the row back.
   */
  public Session(String hub, long start, long end) {
    this.hub = hub;
    this.start = start;
    this.end = end;
  }

  public Session() {
  }

  public long getId() {
    return id;
  }

  public String getHub() {
    return hub;
  }

  public long getStart() {
    return start;
  }

  public long getEnd() {
    return end;
  }
}
