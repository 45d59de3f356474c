/*
 * Holds public static final constants for the video package: dotted key strings under the visiond,
 * user.video and app.acquire.video prefixes, and three default port numbers, all read directly
 * without an instance.
 */
package com.ralrotor.firemarshal.thrift.generated.video;

@SuppressWarnings("all") public class videoConstants {

  public static final String AlertsEnabledKey = "visiond.alerts.enabled";

  public static final String AudioAlertsEnabledKey = "visiond.audio.alerts.enabled";

  public static final String CrossTrafficAlertsEnabledKey = "visiond.cross_traffic.alerts.enabled";

  public static final String AudioAlertsVolumeLevelKey = "visiond.audio.alert.level";

  public static final String AlertsOnlyModeEnabledKey = "user.video.alerts_only.enabled";

  /**
   * This value is also the leading text of the two device keys that follow, so a prefix match on
   * it matches all three.
   */
  public static final String AppAcquiringVideo = "app.acquire.video";

  public static final String AppAcquiringVideoDeviceDescriptionKey = "app.acquire.video.device.description";

  public static final String AppAcquiringVideoDeviceUUIDKey = "app.acquire.video.device.uuid";

  public static final String UserVideoStart = "user.video.start";

  public static final String UserVideoStop = "user.video.stop";

  public static final String UserVideoContinue = "user.video.continue";

  /**
   * The three default ports are consecutive, 9500 to 9502.
   */
  public static final int VideoSourceDefaultPort = 9500;

  public static final int VideoSinkDefaultPort = 9501;

  public static final int VideoSourceProxyDefaultPort = 9502;

}
