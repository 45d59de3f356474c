/*
 * Stand-in for the phone's download service behind android.app.DownloadManager (the host's part;
 * see Phone): Robolectric's DownloadManager keeps each request, and this fetches its URL on a
 * thread of its own into the request's destination file, with the status and byte counts the
 * app's queries read (pending, running, successful or failed).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class Downloads extends ShadowDownloadManager {
  @Implementation
  @Override
  protected long enqueue(DownloadManager.Request request) {
    long id = super.enqueue(request);
    ShadowRequest r = shadowOf(request);
    r.setStatus(DownloadManager.STATUS_PENDING);
    Thread t = new Thread(() -> fetch(r), "download " + id);
    t.setDaemon(true);
    t.start();
    return id;
  }

  private static void fetch(ShadowRequest r) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
      if (c.getResponseCode() != 200) {
        Radios.log("download of %s failed: HTTP %d", r.getUri(), c.getResponseCode());
        r.setStatus(DownloadManager.STATUS_FAILED);
        return;
      }
      r.setTotalSize(c.getContentLengthLong());
      r.setStatus(DownloadManager.STATUS_RUNNING);
      File file = new File(r.getDestination().getPath());
      byte[] buffer = new byte[8192];
      long done = 0;
      try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
          r.setBytesSoFar(done += n);
        }
      }
      Radios.log("downloaded %s (%d bytes)", r.getUri(), done);
      r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    } catch (Exception e) {
      Radios.log("download of %s failed: %s", r.getUri(), e);
      r.setStatus(DownloadManager.STATUS_FAILED);
    }
  }
}
