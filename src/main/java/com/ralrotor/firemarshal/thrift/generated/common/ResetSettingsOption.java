package com.ralrotor.firemarshal.thrift.generated.common;

import org.apache.thrift.TEnum;

/**
 * Type of settings to reset.
 */
public enum ResetSettingsOption implements TEnum {
  /**
   * Customer resettable settings.
   */
  Customer(0),
  /**
   * Factory resettable settings.
   */
  Factory(1)
;

  private final int value;

  private ResetSettingsOption(int value) {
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
  public static ResetSettingsOption findByValue(int value) { 
    // Only 0 and 1 are known. Any other integer yields null, which must be checked before choosing
    // which settings to reset.
    switch (value) {
      case 0:
        return Customer;
      case 1:
        return Factory;
      default:
        return null;
    }
  }
}
