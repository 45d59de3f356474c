/*
 * Declares two public int constants usable as compile-time values.
 */
package com.ralrotor.firemarshal.thrift.generated.mapd;

public class mapdConstants {

  public static final int MapNDefault = 64;

  public static final int MapdDefaultPort = 37231;

}
