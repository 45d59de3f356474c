package com.ralrotor.firemarshal.thrift.generated.video;

public enum VideoStream implements org.apache.thrift.TEnum {
  App(0),
  Algo(1),
  JPEG1(2),
  JPEG2(3),
  YUV(4),
  /**
   * VideoStreamCount's value, 5, equals the number of constants declared before it, so 0 to 4 can
   * index a five-slot array.
   */
  VideoStreamCount(5);

  private final int value;

  private VideoStream(int value) {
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
  public static VideoStream findByValue(int value) { 
    switch (value) {
      case 0:
        return App;
      case 1:
        return Algo;
      case 2:
        return JPEG1;
      case 3:
        return JPEG2;
      case 4:
        return YUV;
      case 5:
        return VideoStreamCount;
      default:
        // Other numbers return null.
        return null;
    }
  }
}
