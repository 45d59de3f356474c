/*
 * Stream source that also saves every received frame to a timestamped file under the app's
 * "video_logs" directory while playing. start() opens the file and then starts the base source.
 * handleFrame() forwards each frame to the base class first and then appends the same bytes to the
 * file. stop() stops the base source first, then closes and forgets the file. If the file cannot
 * be opened, streaming continues with no logging.
 */
package com.ralrotor.firemarshal.av;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.VideoStallMonitor;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.thrift.TException;

import timber.log.Timber;

public class LoggingThriftStreamSource extends ThriftStreamSource {

  private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
  private static final String VIDEO_LOGGING_DIRECTORY = "video_logs";

  private File logFile;

  private FileOutputStream logFileOutputStream;

  public LoggingThriftStreamSource(@NonNull HubFrame initialFrameInfo, @NonNull Context context,
      @NonNull SurfaceDecoder surfaceDecoder,
      @NonNull VideoStallMonitor.OnVideoStallListener listener) {
    super(context, initialFrameInfo, surfaceDecoder, listener);
  }

  /**
   * Stopping the base source before closing the stream means the stall monitor ends first. The
   * file reference is cleared so a later start() opens a new file.
   */
  @Override public void stop() {
    super.stop();
    if (logFileOutputStream != null) {
      try {
        logFileOutputStream.close();
        logFileOutputStream = null;
      } catch (IOException e) {
        Timber.e(e, "Failed to close video log after writing");
      }
    }
    if (logFile != null) {
      Timber.d("Wrote video to %s", logFile.getAbsolutePath());
      logFile = null;
    }
  }

  @Override public void start() {
    // Add a file output stream to store the stream on disk while watching
    File logFileDir = new File(context.getFilesDir(), VIDEO_LOGGING_DIRECTORY);
    // The mkdirs() result is not checked; a missing directory shows up as the
    // FileNotFoundException caught below.
    logFileDir.mkdirs();
    logFile = new File(logFileDir, createLogFilename());
    try {
      logFileOutputStream = new FileOutputStream(logFile);
    } catch (FileNotFoundException e) {
      Timber.e(e, "Failed to create video logging file. Will not log video");
    }
    super.start();
  }

  @Override public void handleFrame(ByteBuffer frame, FrameInfo config) throws TException {
    // Position and limit are captured before the base class runs, because the decoder moves the
    // position past any SPS/PPS units. Logging from the saved position keeps those configuration
    // units in the file.
    int initialFramePos = frame.position();
    int initialFrameLimit = frame.limit();
    super.handleFrame(frame, config);

    if (logFileOutputStream != null) {
      try {
        // Reads the backing array directly, so frames must be array-backed; the offsets are array
        // indices and assume an array offset of zero.
        logFileOutputStream.write(frame.array(), initialFramePos, initialFrameLimit - initialFramePos);
      } catch (IOException e) {
        Timber.e(e, "Failed to log video frame");
      }
    }
  }

  /**
   * The timestamp has one-second resolution, so two starts within the same second reuse the name
   * and the second FileOutputStream truncates the earlier file.
   */
  private String createLogFilename() {
    return String.format("appvid_%s.m4v", sdf.format(new Date()));
  }
}
