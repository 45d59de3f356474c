package com.ralrotor.firemarshal.thrift.generated.video;

/**
 * The wire numbers are the explicit values, not the declaration order, so reordering constants is
 * harmless but renumbering is not.
 */
public enum PanelUpdateMode implements org.apache.thrift.TEnum {
  All(0),
  Compositor(1),
  PTZ(2),
  Map(3),
  SupportedUpdateModes(4);

  private final int value;

  private PanelUpdateMode(int value) {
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
  public static PanelUpdateMode findByValue(int value) { 
    switch (value) {
      case 0:
        return All;
      case 1:
        return Compositor;
      case 2:
        return PTZ;
      case 3:
        return Map;
      case 4:
        return SupportedUpdateModes;
      default:
        // Unknown numbers map to null; callers must check.
        return null;
    }
  }
}
