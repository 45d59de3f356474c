/*
 * Plain model of one GuestTable row: an id, a numeric hub and a user string, with column constants
 * shared by GuestDao's schema and GuestMapper.
 */
package com.ralrotor.app.db;

public class Guest {

  public static final String TABLE_NAME = "GuestTable";

  public static final String COLUMN_ID = "id";
  public static final String COLUMN_HUB = "hub";
  public static final String COLUMN_USER = "user";



  // columns
  long id;
  long hub;
  String user;


  public Guest() {
  }

  public Guest(long hub, String user) {
    this.hub = hub;
    this.user = user;
  }

  public long getId() {
    return id;
  }

  public long getHub() {
    return hub;
  }

  public String getUser() {
    return user;
  }
}
