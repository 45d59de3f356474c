package com.ralrotor.firemarshal.thrift.generated.video;

/**
 * Each constant's number is its wire value, as returned by getValue and read back by findByValue,
 * so renumbering one changes what peers decode.
 */
public enum CompositorMode implements org.apache.thrift.TEnum {
  PanelOff(0),
  PanelOn(1),
  Select(2),
  Unselect(3),
  SupportedPanelModes(4);

  private final int value;

  private CompositorMode(int value) {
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
  public static CompositorMode findByValue(int value) { 
    switch (value) {
      case 0:
        return PanelOff;
      case 1:
        return PanelOn;
      case 2:
        return Select;
      case 3:
        return Unselect;
      case 4:
        return SupportedPanelModes;
      default:
        // Numbers outside 0 to 4 yield null, not an exception; callers must check.
        return null;
    }
  }
}
