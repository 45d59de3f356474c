/*
 * Holds public static final constants for the visiond package: key strings, most of them dotted
 * names under the visiond prefix, and one default control port.
 */
package com.ralrotor.firemarshal.thrift.generated.visiond;

@SuppressWarnings("all") public class visiondConstants {

  /**
   * This key and AlertVolume use hyphens rather than dots, so a match on the "visiond." prefix
   * misses both.
   */
  public static final String WriteVideo = "visiond-write-video";

  public static final String Alert = "visiond.alert";

  public static final String AlertLevel = "visiond.alert.level";

  public static final String AlertAudioPlayed = "visiond.alert.audio.played";

  /**
   * The three zonal keys extend the AlertLevel string with ".zonal." and a side, so a prefix match
   * on AlertLevel also matches them.
   */
  public static final String AlertLevelZonalCenter = "visiond.alert.level.zonal.center";

  public static final String AlertLevelZonalLeft = "visiond.alert.level.zonal.left";

  public static final String AlertLevelZonalRight = "visiond.alert.level.zonal.right";

  public static final String AlertVolume = "visiond-alert-volume";

  public static final String AlertCrossTraffic = "visiond.cross_traffic";

  /**
   * Both looking keys and the audio-played key begin with the AlertCrossTraffic string followed by
   * a dot.
   */
  public static final String AlertCrossTrafficLookingLeftKey = "visiond.cross_traffic.looking.left";

  public static final String AlertCrossTrafficLookingRightKey = "visiond.cross_traffic.looking.right";

  public static final String AlertCrossTrafficAudioPlayed = "visiond.cross_traffic.audio.played";

  public static final String Guideline = "visiond.guideline";

  public static final String GuidelineCutoffLeft = "visiond.guideline.cutoff.left";

  public static final String GuidelineCutoffRight = "visiond.guideline.cutoff.right";

  public static final String Overheated = "visiond.overheated";

  public static final int ControlDefaultPort = 14529;

}
