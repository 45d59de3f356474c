package com.ralrotor.firemarshal.thrift.generated.common;

import org.apache.thrift.TEnum;

/**
 * Error conditions
 */
public enum Error implements TEnum {
  /**
   * Transport module unavailable
   */
  AppTransportNotAvailable(-1004),
  /**
   * The AppTransport codes occupy -1004 to -1001, far below every other block.
   */
  AppTransportSetupFailure(-1003),
  /**
   * Transport module timed out
   */
  AppTransportTimeout(-1002),
  /**
   * Transport module exception
   */
  AppTransportException(-1001),
  /**
   * App Stream Not Started
   */
  AppStreamNotStarted(-309),
  /**
   * Compositor error
   */
  CompositorError(-308),
  PTZError(-307),
  /**
   * Map error
   */
  MapError(-306),
  BitrateError(-305),
  ResolutionError(-304),
  CannotStartStream(-303),
  /**
   * Camera crashed
   */
  CameraCrashed(-302),
  /**
   * Camera's not booted
   */
  CameraNotBooted(-301),
  /**
   * This closes the -309 to -300 block. No constant uses -299 through -259, so findByValue returns
   * null for them.
   */
  CameraError(-300),
  /**
   * Device Temperature Too High
   */
  TemperatureTooHigh(-258),
  /**
   * Device Temperature Too Low
   */
  TemperatureTooLow(-257),
  /**
   * The operation timed out.
   */
  Timeout(-256),
  /**
   * The device is low on battery power
   */
  BatteryTooLow(-255),
  /**
   * A specified parameter is malformed, invalid, or out of range.
   */
  BadParameters(-254),
  /**
   * The operation is not implemented.
   */
  NotImplemented(-253),
  /**
   * -251 is skipped, so findByValue(-251) returns null even though its neighbours decode.
   */
  NetworkError(-252),
  /**
   * Verification of data failed
   */
  VerificationFailed(-250),
  /**
   * File not found.
   */
  FileNotFound(-249),
  Interrupted(-248),
  /**
   * The request was canceled.
   */
  Canceled(-247),
  /**
   * The operation is not supported.
   */
  NotSupported(-246),
  /**
   * The operation is not allowed.
   */
  NotAllowed(-245),
  CheckinFailed(-244),
  /**
   * Connection was refused.
   */
  ConnectionRefused(-243),
  /**
   * The device is in recovery mode
   */
  InRecoveryMode(-242),
  ConnectionNotOpen(-241),
  EndOfFile(-240),
  CorruptedData(-239),
  /**
   * The requested service is not vended.
   */
  ServiceNotVended(-150),
  /**
   * Cannot connect to requested service
   */
  CannotConnectToService(-149),
  /**
   * Service is already vended.
   */
  ServiceAlreadyVended(-148),
  /**
   * The -150 to -146 block ends here. Nothing between -145 and -10 has a constant.
   */
  FailedToVendService(-147),
  InterfaceNotSupported(-146),
  /**
   * This is the only value between -146 and -3. -8 through -4 decode to null.
   */
  NoEntity(-9),
  /**
   * No result when one was expected.
   */
  NoResultError(-3),
  /**
   * Error communicating with a serial device.
   */
  SerialError(-2),
  /**
   * Generic failure
   */
  GenericError(-1),
  /**
   * No error
   */
  NoError(0)
;

  /**
   * This is the wire value, not the ordinal. Constants are declared in ascending numeric order, so
   * NoError has ordinal 42 but value 0.
   */
  private final int value;

  private Error(int value) {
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
  public static Error findByValue(int value) { 
    // Each constant needs its own case here. A constant added without one would encode but decode
    // to null.
    switch (value) {
      case -1004:
        return AppTransportNotAvailable;
      case -1003:
        return AppTransportSetupFailure;
      case -1002:
        return AppTransportTimeout;
      case -1001:
        return AppTransportException;
      case -309:
        return AppStreamNotStarted;
      case -308:
        return CompositorError;
      case -307:
        return PTZError;
      case -306:
        return MapError;
      case -305:
        return BitrateError;
      case -304:
        return ResolutionError;
      case -303:
        return CannotStartStream;
      case -302:
        return CameraCrashed;
      case -301:
        return CameraNotBooted;
      case -300:
        return CameraError;
      case -258:
        return TemperatureTooHigh;
      case -257:
        return TemperatureTooLow;
      case -256:
        return Timeout;
      case -255:
        return BatteryTooLow;
      case -254:
        return BadParameters;
      case -253:
        return NotImplemented;
      case -252:
        return NetworkError;
      case -250:
        return VerificationFailed;
      case -249:
        return FileNotFound;
      case -248:
        return Interrupted;
      case -247:
        return Canceled;
      case -246:
        return NotSupported;
      case -245:
        return NotAllowed;
      case -244:
        return CheckinFailed;
      case -243:
        return ConnectionRefused;
      case -242:
        return InRecoveryMode;
      case -241:
        return ConnectionNotOpen;
      case -240:
        return EndOfFile;
      case -239:
        return CorruptedData;
      case -150:
        return ServiceNotVended;
      case -149:
        return CannotConnectToService;
      case -148:
        return ServiceAlreadyVended;
      case -147:
        return FailedToVendService;
      case -146:
        return InterfaceNotSupported;
      case -9:
        return NoEntity;
      case -3:
        return NoResultError;
      case -2:
        return SerialError;
      case -1:
        return GenericError;
      case 0:
        return NoError;
      default:
        // A null result means an unrecognised code, which is distinct from NoError (0) and
        // GenericError (-1).
        return null;
    }
  }
}
