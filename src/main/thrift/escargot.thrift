// Hub logging (escargot). IdentConfig is declared to match the committed generated Java and is not
// generated again; the enums and both services are new.
namespace java com.ralrotor.firemarshal.thrift.generated.escargot

/** Syslog-style levels; lower is more severe. */
enum Priority {
  ESC_EMERGENCY = 0,
  ESC_ERROR = 3,
  ESC_INFO = 6,
  ESC_DEBUG = 7
}
typedef Priority PriorityType

enum IdentSettingPersist {
  DEFAULT_PERSIST = 0
}
typedef IdentSettingPersist IdentSettingPersistType

enum LogArtifact {
  LOG_PACKAGE_ZIP = 0,
  THRIFT_BINARY_STRUCT = 1,
  JSON = 2
}

struct IdentConfig {
  1: string ident,
  2: optional PriorityType logPriority = Priority.ESC_INFO,
  3: optional bool includeThread = false,
  4: optional PriorityType watchPriority = Priority.ESC_EMERGENCY,
  5: optional IdentSettingPersistType persist = IdentSettingPersist.DEFAULT_PERSIST
}

/** Port 17143, framed. */
service DataEscrowControl {
  list<string> getFiles(1: list<string> identSpec, 2: LogArtifact artifact, 3: bool roll),
  void setConfigs(1: list<IdentConfig> configs, 2: bool persist),
  list<IdentConfig> getConfigs(),
  void checkpoint()
}

/** Port 17144, framed. Timestamps are epoch milliseconds. */
service DataLogger {
  void setSessionHostID(1: string hostId),
  void setIdentMetaData(1: i64 timestamp, 2: list<string> identSpec, 3: string typeName,
                        4: binary payload),
  void logString(1: i64 timestamp, 2: string ident, 3: Priority priority, 4: string message),
  void logData(1: i64 timestamp, 2: string ident, 3: Priority priority, 4: string tag,
               5: binary payload, 6: LogArtifact artifact)
}
