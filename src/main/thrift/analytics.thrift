// Payloads the app logs to escargot as THRIFT_BINARY_STRUCT.
namespace java com.ralrotor.firemarshal.thrift.generated.analytics
namespace py firemarshal.analytics

struct AppIdentMetadata {
  1: string platform,
  2: string device_system_name,
  3: string device_system_version,
  4: string device_model_identifier,
  5: string app_marketing_version,
  6: string app_logging_uuid,
  7: string app_version_branch,
  8: i32 app_version_number,
  9: i32 app_utc_offset
}

/** Why rear vision could not start; RSSI maps are keyed by SSID / BLE address. */
struct RearVisionUnavailable {
  1: string reason,
  2: optional string current_ssid,
  3: i32 duration_since_last_stream,
  4: bool wifi_on,
  5: i32 wifi_ssid_count,
  6: optional map<string, double> wifi_ssid_rssi,
  7: bool bt_on,
  8: i32 hub_btle_count,
  9: optional map<string, i32> hub_btle_rssi
}
