package com.ralrotor.firemarshal.thrift.generated.visiond;

/**
 * findByValue covers exactly 0 to 3; there is no trailing count constant here.
 */
public enum AlertType implements org.apache.thrift.TEnum {
  Ok(0),
  Caution(1),
  Warning(2),
  Stop(3);

  private final int value;

  private AlertType(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static AlertType findByValue(int value) { 
    switch (value) {
      case 0:
        return Ok;
      case 1:
        return Caution;
      case 2:
        return Warning;
      case 3:
        return Stop;
      default:
        // Anything else, such as 4, returns null.
        return null;
    }
  }
}
