package com.ralrotor.firemarshal.thrift.generated.common;

import org.apache.thrift.TEnum;

public enum Security implements TEnum {
  Open(0),
  WEP_PSK(1),
  WEP_Shared(2),
  WPA_TKIP(3),
  WPA_AES(4),
  WPA2_AES(5),
  WPA2_TKIP(6),
  WPA2_Mixed(7),
  WPS_Open(8),
  WPS_Secure(9),
  /**
   * Invalid is an actual constant with value 10. It is distinct from the null that findByValue
   * returns for unknown values such as 11 or -1.
   */
  Invalid(10)
;

  /**
   * Here values match ordinals, but the explicit number is what is encoded, so renumbering changes
   * the wire format.
   */
  private final int value;

  private Security(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static Security findByValue(int value) { 
    switch (value) {
      case 0:
        return Open;
      case 1:
        return WEP_PSK;
      case 2:
        return WEP_Shared;
      case 3:
        return WPA_TKIP;
      case 4:
        return WPA_AES;
      case 5:
        return WPA2_AES;
      case 6:
        return WPA2_TKIP;
      case 7:
        return WPA2_Mixed;
      case 8:
        return WPS_Open;
      case 9:
        return WPS_Secure;
      case 10:
        return Invalid;
      default:
        return null;
    }
  }
}
