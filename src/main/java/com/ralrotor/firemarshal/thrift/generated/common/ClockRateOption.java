package com.ralrotor.firemarshal.thrift.generated.common;

import org.apache.thrift.TEnum;

/**
 * Clock rate option
 */
public enum ClockRateOption implements TEnum {
  High(0),
  Medium(1),
  Low(2),
  XLow(3),
  Crystal(4)
;

  private final int value;

  private ClockRateOption(int value) {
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
  public static ClockRateOption findByValue(int value) { 
    // Any integer outside 0 to 4 maps to null rather than throwing, so a decoded clock rate must
    // be null-checked before use.
    switch (value) {
      case 0:
        return High;
      case 1:
        return Medium;
      case 2:
        return Low;
      case 3:
        return XLow;
      case 4:
        return Crystal;
      default:
        return null;
    }
  }
}
