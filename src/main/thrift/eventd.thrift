// Hub event bus: the phone calls EventServer (port 36331) and serves EventSubscriber.
include "common.thrift"

namespace java com.ralrotor.firemarshal.thrift.generated.eventd

service EventServer {
  i32 addSubscriber(1: string ip, 2: i32 port),
  bool subscribe(1: i32 subscriberId, 2: string event),
  void fireEvent(1: string event, 2: map<string, common.CompositeValue> userInfo)
}

service EventSubscriber {
  bool hello(),
  void handleEvent(1: string event, 2: map<string, common.CompositeValue> userInfo)
}
