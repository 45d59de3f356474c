package com.ralrotor.firemarshal.thrift.generated.common;

import org.apache.thrift.TEnum;

/**
 * Only 0 to 4 are defined. Any other integer decodes to null, so a received power state can be
 * null.
 */
public enum PowerStateOption implements TEnum {
  Active(0),
  Ready(1),
  Monitor(2),
  Suspend(3),
  Off(4)
;

  private final int value;

  private PowerStateOption(int value) {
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
  public static PowerStateOption findByValue(int value) { 
    switch (value) {
      case 0:
        return Active;
      case 1:
        return Ready;
      case 2:
        return Monitor;
      case 3:
        return Suspend;
      case 4:
        return Off;
      default:
        return null;
    }
  }
}
