/*
 * Exposes one public string constant, ErrorDomain, for other code to share.
 */
package com.ralrotor.firemarshal.thrift.generated.common;

public class commonConstants {

  public static final String ErrorDomain = "com.pearlautomation.FireMarshal.Common";

}
