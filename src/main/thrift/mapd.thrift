// Dewarp map parameters. ThreePanelParams and MapParams are declared to match the committed
// generated Java and are not generated again; the rest is new.
namespace java com.ralrotor.firemarshal.thrift.generated.mapd

enum InputProjection {
  Fisheye = 0,
  Rect = 1
}
typedef InputProjection InputProjectionType

enum OutputProjection {
  Rect = 0,
  Equi = 1,
  Cyl = 2,
  ThreePanel = 3
}
typedef OutputProjection OutputProjectionType

/** Rectilinear output; angles in radians. */
struct RectParams {
  1: double hfov
}

/** Equirectangular output; angles in radians. */
struct EquiParams {
  1: double hfov,
  2: double vfov
}

/** Cylindrical output; radius and centre offset in pixels. */
struct CylParams {
  1: double cyl_radius,
  2: i32 cyl_x,
  3: i32 cyl_y
}

/** Fisheye input lens parameters (none used by the app). */
struct FisheyeParams {
}

struct ThreePanelParams {
  1: i32 left_width,
  2: i32 center_width,
  3: i32 right_width,
  4: double focal_len
}

struct MapParams {
  1: optional i32 mapn,
  2: optional double hpan,
  3: optional double vpan,
  4: optional double rotation,
  10: OutputProjectionType out_type,
  11: optional i32 out_width,
  12: optional i32 out_height,
  13: optional RectParams rect_params,
  14: optional EquiParams equi_params,
  15: optional CylParams cyl_params,
  16: optional ThreePanelParams threepanel_params,
  17: optional i32 max_out_width,
  18: optional i32 max_out_height,
  19: optional i32 dewarp_alignment,
  20: InputProjectionType in_type,
  21: optional i32 in_width,
  22: optional i32 in_height,
  23: optional FisheyeParams fisheye_params
}
