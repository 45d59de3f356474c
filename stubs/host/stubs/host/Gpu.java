/*
 * Stand-in for the graphics and video hardware of the phone that hosts the app (the host's part;
 * see Phone): an H.264 decoder that hands each buffer on to the surface it was configured with
 * (Robolectric's MediaCodec, counting the pictures it passes), and a GPU for GLSurfaceView. There
 * is no GL here (the GLES calls do nothing), so each GLSurfaceView gets a GL thread of this
 * stand-in that runs its renderer as GLSurfaceView's own thread does: once the view is laid out,
 * onSurfaceCreated and onSurfaceChanged, then onDrawFrame every 33 ms; after onPause no drawing,
 * and after onResume the surface is made anew (the GL context was lost); it ends when the view
 * leaves its window.
 */
package stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GLSurfaceView.class)
public class Gpu extends ShadowGLSurfaceView {
  private static final AtomicInteger pictures = new AtomicInteger();
  private static volatile boolean toSurface;

  @RealObject private GLSurfaceView view;
  private volatile boolean paused, lost = true;

  /** The phone's H.264 decoder. Runs once the Application started. */
  static void install() {
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17,
        new ShadowMediaCodec.CodecConfig.Codec() {
          @Override public void process(ByteBuffer in, ByteBuffer out) {
            int i = in.position();
            while (i < in.limit() - 1 && in.get(i) == 0) i++;
            if (i < in.limit() - 1 && in.get(i) == 1 && (in.get(i + 1) & 0x1f) <= 5) pictures.incrementAndGet();  // a slice
            out.put(in);
          }

          @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            toSurface = surface != null && (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) == 0;
          }
        }));
  }

  /** Pictures the decoder has passed on to a surface so far. */
  public static int pictures() {
    return toSurface ? pictures.get() : 0;
  }

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    reflector(Real.class, view).setRenderer(renderer);
    Thread gl = new Thread(() -> {
      boolean attached = false;
      while (!attached || view.isAttachedToWindow()) {
        attached |= view.isAttachedToWindow();
        try {
          if (!paused && attached && view.getHeight() > 0) {
            if (lost) {
              lost = false;
              renderer.onSurfaceCreated(null, null);
              renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            }
            renderer.onDrawFrame(null);
          }
        } catch (RuntimeException e) {
          // a renderer reading what the missing GL would give (e.g. a direct buffer's array): that frame is lost
        }
        try {
          Thread.sleep(33);
        } catch (InterruptedException e) {
          return;
        }
      }
    }, "GLThread (host)");
    gl.setDaemon(true);
    gl.start();
  }

  @Implementation
  @Override
  protected void onPause() {
    paused = true;
    lost = true;
  }

  @Implementation
  @Override
  protected void onResume() {
    paused = false;
  }

  @ForType(GLSurfaceView.class)
  interface Real {
    @Direct
    void setRenderer(GLSurfaceView.Renderer renderer);
  }
}
