// Hub OTA updater (port 8281); it pulls the bundle from the phone's Pigeon server.
include "common.thrift"
include "sensor.thrift"

namespace java com.ralrotor.firemarshal.thrift.generated.ota

service Hub {
  common.Error updateToBundle(1: common.Host host, 2: string filename, 3: sensor.SWVersion version,
                              4: bool force),
  map<string, common.CompositeValue> currentProgress(),
  bool isOtaRunning()
}
