// Accelerometer service (port 16589).
namespace java com.ralrotor.firemarshal.thrift.generated.acceld

/** RSM tilt in radians; mean is unset when no measurement is available. */
struct TiltMeasurement {
  1: optional double mean,
  2: optional double variance
}

service Acceld {
  TiltMeasurement rsmTilt()
}
