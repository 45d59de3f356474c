// Shared hub types. Error is declared to match the committed generated Java and is not generated
// again; DateTime, Host and CompositeValue are new.
namespace java com.ralrotor.firemarshal.thrift.generated.common

/** Error conditions */
enum Error {
  AppTransportNotAvailable = -1004, AppTransportSetupFailure = -1003, AppTransportTimeout = -1002,
  AppTransportException = -1001, AppStreamNotStarted = -309, CompositorError = -308, PTZError = -307,
  MapError = -306, BitrateError = -305, ResolutionError = -304, CannotStartStream = -303,
  CameraCrashed = -302, CameraNotBooted = -301, CameraError = -300, TemperatureTooHigh = -258,
  TemperatureTooLow = -257, Timeout = -256, BatteryTooLow = -255, BadParameters = -254,
  NotImplemented = -253, NetworkError = -252, VerificationFailed = -250, FileNotFound = -249,
  Interrupted = -248, Canceled = -247, NotSupported = -246, NotAllowed = -245, CheckinFailed = -244,
  ConnectionRefused = -243, InRecoveryMode = -242, ConnectionNotOpen = -241, EndOfFile = -240,
  CorruptedData = -239, ServiceNotVended = -150, CannotConnectToService = -149,
  ServiceAlreadyVended = -148, FailedToVendService = -147, InterfaceNotSupported = -146,
  NoEntity = -9, NoResultError = -3, SerialError = -2, GenericError = -1, NoError = 0
}

/** UTC calendar time; month is 1-12. */
struct DateTime {
  1: i32 year,
  2: byte month,
  3: byte day,
  4: byte hour,
  5: byte minute,
  6: byte second
}

/** A network endpoint the hub calls back (OTA file server, video sink). */
struct Host {
  1: string address,
  2: i32 port
}

/** One value of an event's userInfo map; exactly one member is set. */
struct CompositeValue {
  1: optional string stringValue,
  2: optional i32 integerValue,
  3: optional double doubleValue,
  4: optional bool boolValue
}
