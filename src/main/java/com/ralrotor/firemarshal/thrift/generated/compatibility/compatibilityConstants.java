/*
 * Exposes one public integer constant, CompatibilityVersion, currently set to 11.
 */
package com.ralrotor.firemarshal.thrift.generated.compatibility;

public class compatibilityConstants {

  public static final int CompatibilityVersion = 11;

}
