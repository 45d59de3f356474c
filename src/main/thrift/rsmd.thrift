// RSM daemon control (port 14528).
namespace java com.ralrotor.firemarshal.thrift.generated.rsmd

service Control {
  bool is_rsm_up()
}
