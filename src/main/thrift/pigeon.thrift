// File server the phone runs for OTA (port 8282).
namespace java com.ralrotor.firemarshal.thrift.generated.pigeon

service Pigeon {
  i64 getFileSize(1: string filename),
  binary getChunk(1: string filename, 2: i32 chunkSize, 3: i32 chunkId),
  string getFileHash(1: string filename)
}
