// Firmware versions and external sensors (the RSM).
include "common.thrift"

namespace java com.ralrotor.firemarshal.thrift.generated.sensor

enum SensorId {
  Rsm = 0
}

enum BatteryStatus {
  Unknown = 0,
  Charging = 1,
  Discharging = 2,
  Full = 3
}

struct SWVersion {
  1: string branch,
  2: i32 number,
  3: string configuration,
  4: string commit,
  5: bool dirty,
  6: i32 minimumCompatibleNumber
}

struct SensorInfo {
  1: string uuid
}

/** SOC in percent, voltage in mV, current in mA. */
struct BatteryState {
  1: i16 SOC,
  2: BatteryStatus status,
  3: i16 voltage,
  4: i16 current,
  5: optional common.DateTime last_full_usb_charge
}

struct ExternalSensorInfo {
  1: SensorInfo info,
  2: BatteryState battery,
  3: SWVersion software_version
}
