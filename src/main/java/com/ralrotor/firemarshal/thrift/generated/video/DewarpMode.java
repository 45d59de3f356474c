package com.ralrotor.firemarshal.thrift.generated.video;

/**
 * Values 0 to 6 must match the switch in findByValue; a constant added without a matching case
 * makes findByValue return null for its number.
 */
public enum DewarpMode implements org.apache.thrift.TEnum {
  Disabled(0),
  SinglePanelEPTZ(1),
  Equiwide(2),
  Equistretch(3),
  Cylindrical(4),
  ThreePanel(5),
  SupportedDewarpModes(6);

  private final int value;

  private DewarpMode(int value) {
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
  public static DewarpMode findByValue(int value) { 
    switch (value) {
      case 0:
        return Disabled;
      case 1:
        return SinglePanelEPTZ;
      case 2:
        return Equiwide;
      case 3:
        return Equistretch;
      case 4:
        return Cylindrical;
      case 5:
        return ThreePanel;
      case 6:
        return SupportedDewarpModes;
      default:
        // Any unlisted number, negative included, gives null.
        return null;
    }
  }
}
