// Video streaming. The enums and PanelInfo are declared to match the committed generated Java and
// are not generated again; FrameInfo, VideoSource and VideoSink are new.
include "common.thrift"
include "mapd.thrift"

namespace java com.ralrotor.firemarshal.thrift.generated.video

enum VideoStream { App = 0, Algo = 1, JPEG1 = 2, JPEG2 = 3, YUV = 4, VideoStreamCount = 5 }
enum CompositorMode { PanelOff = 0, PanelOn = 1, Select = 2, Unselect = 3, SupportedPanelModes = 4 }
typedef CompositorMode CompositorModeType
enum DewarpMode {
  Disabled = 0, SinglePanelEPTZ = 1, Equiwide = 2, Equistretch = 3, Cylindrical = 4, ThreePanel = 5,
  SupportedDewarpModes = 6
}
typedef DewarpMode DewarpModeType
enum PanelUpdateMode { All = 0, Compositor = 1, PTZ = 2, Map = 3, SupportedUpdateModes = 4 }

struct PanelInfo {
  1: i16 width,
  2: i16 height,
  3: i16 xOffset,
  4: i16 yOffset,
  5: CompositorModeType mode,
  6: DewarpModeType dewarpMode,
  7: optional string dewarpMap,
  8: optional double hpan,
  9: optional double vpan,
  10: optional double rotation,
  11: optional mapd.RectParams rect_params,
  12: optional mapd.EquiParams equi_params,
  13: optional mapd.CylParams cyl_params,
  14: optional mapd.ThreePanelParams threepanel_params
}

/** Stream configuration, and the description the hub sends with each frame. */
struct FrameInfo {
  1: i32 number,
  2: i16 width,
  3: i16 height,
  4: i16 bitrate,
  5: list<PanelInfo> panels,
  6: optional bool nightmode,
  7: optional i32 maxframesize,
  8: optional i64 timestamp,
  9: optional i64 playback_ts,
  10: optional i32 last_iframe,
  11: optional double scaleFactor
}

/** Served by the hub (port 9500). */
service VideoSource {
  common.Error startStream(1: common.Host phone, 2: VideoStream stream, 3: FrameInfo config),
  common.Error configureStream(1: VideoStream stream, 2: FrameInfo config),
  oneway void ptzAnimate(1: VideoStream stream, 2: byte panelIndex, 3: PanelInfo panel, 4: i32 duration),
  oneway void configurePanel(1: VideoStream stream, 2: byte panelIndex, 3: PanelInfo panel,
                             4: PanelUpdateMode mode)
}

/** Served by the phone over one-way UDP (port 9501). */
service VideoSink {
  oneway void handleFrame(1: binary frame, 2: FrameInfo config)
}
