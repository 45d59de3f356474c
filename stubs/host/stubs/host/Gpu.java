/*
 * Stand-in for the graphics and video hardware of the phone that hosts the app (the host's part;
 * see Phone): this machine has no GPU for Robolectric, so a GLSurfaceView's GL thread is played
 * here. While the view is attached, laid out, resumed and has a renderer, a thread of its own gives
 * the renderer its surface (onSurfaceCreated, onSurfaceChanged) and then a frame every 33 ms
 * (onDrawFrame); a pause or detach loses the surface, as the EGL context is lost on a phone. The
 * H.264 decoder (decoder()) is Robolectric's MediaCodec with a codec that passes each access unit
 * on to its output (counting the pictures), so the app's decoder runs its own input/output loop.
 */
package stubs.host;

import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@Implements(GLSurfaceView.class)
public class Gpu extends ShadowGLSurfaceView {
  @RealObject private GLSurfaceView view;
  private volatile boolean paused;
  private volatile Thread gl;
  private String failed;

  /** Access units the decoder has passed on, less codec configuration (SPS, PPS). */
  static final AtomicInteger pictures = new AtomicInteger();

  /** The phone's H.264 decoder. */
  static void decoder() {
    ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17, (in, out) -> {
      int i = in.position();
      while (i < in.limit() - 1 && in.get(i) == 0) i++;
      int nal = i < in.limit() - 1 ? in.get(i + 1) & 0x1f : 7;
      if (nal != 7 && nal != 8) pictures.incrementAndGet();
      out.put(in);
    }));
  }

  @Implementation
  @Override
  protected void onResume() {
    paused = false;
    if (gl != null) return;
    gl = new Thread(this::run, "GLThread");
    gl.setDaemon(true);
    gl.start();
  }

  @Implementation
  @Override
  protected void onPause() {
    paused = true;
  }

  private void run() {
    boolean surface = false, attached = false;
    try {
      while (!(attached && !view.isAttachedToWindow())) {
        attached |= view.isAttachedToWindow();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        if (renderer == null || paused || !view.isAttachedToWindow() || view.getWidth() == 0) {
          surface = false;
        } else {
          if (!surface) {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
            surface = true;
          }
          try {
            renderer.onDrawFrame(null);
          } catch (RuntimeException e) {  // e.g. array() of a direct buffer, which Android allows and this JVM does not
            if (!String.valueOf(e).equals(failed)) Radios.log("GL: a frame failed on this machine: %s", failed = String.valueOf(e));
          }
        }
        Thread.sleep(33);
      }
    } catch (InterruptedException e) {
      // the phone is off
    } finally {
      gl = null;
    }
  }
}
