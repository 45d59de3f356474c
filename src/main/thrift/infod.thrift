// Hub information service (port 19896, over Wi-Fi or BLE).
include "common.thrift"
include "sensor.thrift"

namespace java com.ralrotor.firemarshal.thrift.generated.infod

struct HubInfo {
  1: string uuid,
  2: string beacon_uuid,
  3: string state,
  4: sensor.SWVersion sw_version,
  5: optional string obd_state
}

struct WifiInfo {
  1: string ssid,
  2: string password
}

struct Phone {
  1: string uuid
}

/** Rear-view guideline calibration; lengths in the app's units, tilt in degrees. */
struct GuidelineMetrics {
  1: double height,
  2: double tilt,
  3: double horizontal_offset,
  4: optional common.DateTime time_set
}

struct VehicleInfo {
  1: optional string vin,
  2: optional GuidelineMetrics user_guideline_metrics
}

service Infod {
  common.Error hola(),
  HubInfo getHubInfo(),
  WifiInfo getWifiInfo(),
  string getBeaconUUID(),
  string getSerialNumber(),
  common.Error led_pulse(1: i32 durationMs, 2: i32 rateMs),
  common.Error registerPhone(1: Phone phone),
  common.Error setTime(1: i64 timeS, 2: i32 gmtOffsetS),
  VehicleInfo getVehicleInfo(),
  common.Error setGuidelineMetrics(1: GuidelineMetrics metrics, 2: bool persist),
  common.Error resetGuidelineMetrics(),
  sensor.ExternalSensorInfo getExternalSensorInfo(1: sensor.SensorId id),
  string getRsmSerialNumber(),
  string getOBDInterfaceState(),
  common.Error setOBDInterfaceState(1: string state)
}
