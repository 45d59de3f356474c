/*
 * Renders decoded video from a GL external texture, overlays guidelines and captures frames for
 * in-memory use or as JPEG files. onSurfaceCreated builds the texture, its SurfaceTexture and the
 * Surface that feeds it, and hands that Surface to the Callback on the main thread. It then
 * creates the quads: one full-screen quad in landscape, or a top quad plus a mirrored bottom quad
 * in portrait. onSurfaceChanged records the surface size, and onDrawFrame clears, draws video and
 * guidelines and services capture requests. Capture requests come from other threads through a
 * flag plus PublishSubject (in memory) or a lock-guarded request field (file), and both are taken
 * on the GL thread.
 */
package com.ralrotor.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.hub.GuidelineEvent;
import com.ralrotor.firemarshal.rx.Schedulers;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class RalroTorGLRenderer implements GLSurfaceView.Renderer {
    /**
     * Sentinel meaning no GL texture exists yet; onSurfaceCreated replaces it with a real texture
     * id.
     */
    private static final int TEXTURE_IDX_NO_TEXTURE = -1;

    /**
     * Set by shouldSaveFrameInMemory and cleared at the start of the next onDrawFrame, so each
     * request is answered once.
     */
    private boolean shouldSaveLastFrame = false;

    public static final int ANIMATE_TOP_VIDEO_TO_CENTER = 0;
    public static final int ANIMATE_TOP_VIDEO_FROM_CENTER = 1;

    @IntDef({ANIMATE_TOP_VIDEO_TO_CENTER, ANIMATE_TOP_VIDEO_FROM_CENTER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Animation {}

    private Context context;
    private RippleVideoDisplay mTopVideo;
    /**
     * Stays null in landscape, so every use checks for null or runs only on portrait paths.
     */
    private RalroTorRect mBottomVideo;
    /**
     * Screen rotation of the video display
     */
    private RalroTorRect.SCREEN_ROTATION mRotation;
    private SurfaceTexture glSurfaceTexture;
    private SurfaceDecoder surfaceDecoder;
    private int currentWidth;
    private int currentHeight;
    /**
     * Various FX filter
     */
    private int mFilter;
    private Callback callback;
    private int glTextureId;
    private boolean drawingEnabled = false;
    /**
     * Makes the "not ready" log print once per setDrawingEnabled call instead of on every frame.
     */
    private boolean didDisplayDrawingEnabledBlockedDrawLog;
    private boolean updateVideoEnabled = true;
    /**
     * True only if the latest onDrawFrame drew video; an in-memory save with no drawn frame emits
     * null.
     */
    private boolean hasDrawnFrame = false;

    private boolean guidelinesEnabled = false;
    /**
     * Guidelines are hidden while this is false; it only becomes true again when the from-center
     * brightness animation completes.
     */
    private boolean videoQuadsInHomePosition = true;
    /**
     * Texture transform, refreshed from the SurfaceTexture on every drawVideo.
     */
    private final float[] mSTMatrix = new float[16];

    private Guidelines guidelines;
    private PublishSubject<SavedFrameInfo> saveLastFrame;

    private HubPanel placeholderLandscapeCylinder;
    /**
     * Pending file-save request, written by callers and taken by the GL thread under this object's
     * lock; a newer request overwrites one not yet taken.
     */
    private FrameSaveToFileRequest frameSaveToFileRequest;

    public RalroTorGLRenderer(@NonNull Context context, @NonNull RalroTorRect.SCREEN_ROTATION rotation) {
        this.context = context;
        this.mRotation = rotation;
        this.glTextureId = TEXTURE_IDX_NO_TEXTURE;
        // Starting at 1 means updateFilters(1) is a no-op until another filter has been applied.
        this.mFilter = 1;
    }

    public void setDecoder(@NonNull final SurfaceDecoder decoder) {
        surfaceDecoder = decoder;
    }

    /**
     * Pixel y of the bottom quad's top edge; with height 1920 and a percentage of 0.5 this gives
     * 1920 - 960 = 960.
     */
    public int getBottomTextureTop() {
        return (int) (currentHeight - currentHeight * RalroTorDrawable.getBottomRectHeightPercentage());
    }

    public void setPlaceholderLandscapeCylinder(@NonNull HubPanel landscapeCylinder) {
        this.placeholderLandscapeCylinder = landscapeCylinder;
    }

    public void setGuidelinesEnabled(boolean enabled) {
        this.guidelinesEnabled = enabled;
    }

    public boolean areGuidelinesEnabled() {
        return guidelinesEnabled;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        Timber.d("OPENGL - onSurfaceCreated");

        guidelines = new Guidelines(context);
        if (isLandscape()) {
            guidelines.setGuidelineThickness(0.20833333f);
        }
        guidelines.setup();

        // The texture must exist before the SurfaceTexture, which streams images into this texture
        // id.
        glTextureId = RalroTorProgram.createTextureObject();

        glSurfaceTexture = new SurfaceTexture(glTextureId);
        Surface glSurface = new Surface(glSurfaceTexture);
        // onSurfaceCreated runs on the GL thread, so the Surface is delivered on the main thread;
        // callback is read at delivery time, and if it is null then the Surface is not handed
        // over.
        Observable.just(glSurface)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((surface) -> {
                    if (callback != null) callback.onInputSurfaceReady(surface);
                });

        // Quads are sized from the full display metrics, not the GL surface size, which arrives
        // later in onSurfaceChanged.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        if (isLandscape()) {
            mTopVideo = new RippleVideoDisplay(context, RalroTorRect.RectType.FULL_RECT, width, height);
        } else {
            mTopVideo = new RippleVideoDisplay(context, RalroTorRect.RectType.TOP_RECT, width, height);

            mBottomVideo = new RalroTorRect(new RalroTorProgram(RalroTorProgram.ProgramType.TEXTURE_EXT_MIRROR),
                    RalroTorRect.RectType.BOTTOM_RECT);
            mBottomVideo.getProgram().setTexSize(width, height);
        }

        // Reset so a recreated surface never reports a frame drawn on the old one.
        hasDrawnFrame = false;
        updateVideoEnabled = true;

        Timber.d("OPENGL - got a texture id, create a surface");
    }

    public void updateFilters(int filter) {
        // Reapplies only on change, to the top quad and, in portrait, the bottom quad.
        if (mFilter != filter) {
            mFilter = filter;
            RalroTorFilter.updateFilter(mTopVideo.getRect(), filter);
            if (mBottomVideo != null)
                RalroTorFilter.updateFilter(mBottomVideo, filter);
        }
    }

    public void setDrawingEnabled(boolean enabled) {
        // Re-arms the one-time blocked-draw log.
        this.didDisplayDrawingEnabledBlockedDrawLog = false;
        this.drawingEnabled = enabled;
        Timber.d("Set drawing %s", enabled ? "enabled" : "disabled");
    }

    public boolean isDrawingEnabled() {
        return drawingEnabled;
    }

    public void setUpdateVideoEnabled(boolean enabled) {
        this.updateVideoEnabled = enabled;
    }

    /**
     * Only portrait has a separate bottom quad, so landscape completes the listener at once and
     * callers waiting on it still proceed. To-center leaves the guidelines hidden until a
     * from-center animation finishes, and an unknown type also leaves them hidden.
     */
    public void performAnimation(@Animation int animation, int durationMillis, @Nullable RalroTorRect.AnimationListener listener) {
        if (isLandscape()) {
            Timber.w("No animations necessary in landscape orientation");
            if (listener != null) listener.onAnimationComplete();
            return;
        }

        this.videoQuadsInHomePosition = false;
        switch (animation) {
            case ANIMATE_TOP_VIDEO_TO_CENTER:
                mTopVideo.getRect().animateVertexArray(RalroTorDrawable.TOP_RECTANGLE_CENTERED_BUF, durationMillis, listener);
                mBottomVideo.animateBrightness(0.0f, durationMillis, null);
                break;
            case ANIMATE_TOP_VIDEO_FROM_CENTER:
                mTopVideo.getRect().animateVertexArray(RalroTorDrawable.TOP_RECTANGLE_BUF, durationMillis, listener);
                mBottomVideo.animateBrightness(1.0f, durationMillis, () -> videoQuadsInHomePosition = true);
                break;
            default:
                Timber.e("Unknown animation type %d. See @Animation annotation for valid types", animation);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Handled before the frame is drawn; the capture draws into its own scaled viewport, and
        // the viewport is then reset below.
        if (shouldSaveLastFrame) {
            shouldSaveLastFrame = false;
            if (hasDrawnFrame) {
                _saveFrameInMemory();
            } else {
                saveLastFrame.onNext(null); // tell the subscriber we don't have frame to return
            }
        }

        // Restored every frame because captures shrink the viewport.
        GLES20.glViewport(0, 0, currentWidth, currentHeight);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // While disabled the screen is only cleared to black, and in-memory saves report no frame.
        if (!drawingEnabled) {
            hasDrawnFrame = false;

            if (!didDisplayDrawingEnabledBlockedDrawLog) {
                Timber.d("OPENGL - not ready yet, don't draw frame");
                didDisplayDrawingEnabledBlockedDrawLog = true;
            }

        } else {
            hasDrawnFrame = true;

            // true latches the newest decoded image before drawing.
            drawVideo(true);
            drawGuidelines();

            // Take-and-clear under the lock, so a concurrent request is handled either now or on a
            // later frame, never twice.
            FrameSaveToFileRequest request;
            synchronized (this) {
                request = frameSaveToFileRequest;
                frameSaveToFileRequest = null;
            }
            if (request != null) {
                // Capture clears the framebuffer, so the same image is redrawn, without latching a
                // new one, to keep the visible frame intact.
                _saveFrameToFile(request);
                drawVideo(false);
                drawGuidelines();
            }
        }
    }

    private void drawVideo(boolean updateFrame) {
        if (glSurfaceTexture != null) {
            // updateTexImage latches the newest image; skipping it redraws the previous image with
            // its transform.
            if (updateVideoEnabled && updateFrame)
                glSurfaceTexture.updateTexImage();

            glSurfaceTexture.getTransformMatrix(mSTMatrix);

            // Bottom quad goes first so the top quad is blended over it.
            if (mBottomVideo != null)
                mBottomVideo.drawFrame(glTextureId, mSTMatrix);

            mTopVideo.drawFrame(glTextureId, mSTMatrix);

        }
    }

    private void drawGuidelines() {
        // Needs guidelines enabled, quads at home and a decoded frame with at least one panel; it
        // uses the first panel, or in landscape the placeholder panel when one is set.
        FrameInfo frameInfo = getLastDecodedFrame();
        if (guidelinesEnabled &&
                videoQuadsInHomePosition &&
                frameInfo != null &&
                frameInfo.getPanelsSize() > 0) {

            PanelInfo guidelinePanel = frameInfo.getPanels().get(0);
            if (isLandscape() && placeholderLandscapeCylinder != null) {
                guidelinePanel = placeholderLandscapeCylinder.panelInfo;
            }

            guidelines.updatePanel(guidelinePanel, frameInfo.isNightmode());
            guidelines.draw();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Timber.d("OPENGL - in onSurfaceChanged");

        currentWidth = width;
        currentHeight = height;

        // guidelines exists here because GLSurfaceView calls onSurfaceCreated before
        // onSurfaceChanged; it gets the size and the coordinates of the quad it overlays.
        guidelines.notifySizeChanged(width, height, isLandscape() ?
                RalroTorDrawable.FULL_RECTANGLE_COORDS :
                RalroTorDrawable.TOP_RECTANGLE_COORDS);
    }

    private FrameInfo getLastDecodedFrame() {
        // Null without a decoder, which suppresses guidelines.
        return surfaceDecoder != null ? surfaceDecoder.getLastDecodedFrameInfo() : null;
    }

    private boolean isLandscape() {
        return mRotation == RalroTorRect.SCREEN_ROTATION.LANDSCAPE ||
                mRotation == RalroTorRect.SCREEN_ROTATION.UPSIDEDOWN_LANDSCAPE;
    }

    /**
     * This and the following delegates drop calls made before onSurfaceCreated has created
     * guidelines or mTopVideo.
     */
    public void notifyGuidelineParametersChanged() {
        if (guidelines != null) guidelines.notifyGuidelineParametersChanged();
    }

    public void adjustGuidelinesForEvent(@NonNull GuidelineEvent event) {
        if (guidelines != null) {
            guidelines.adjustGuidelinesForEvent(event);
        }
    }

    public void headBackToTheFuture() {
        if (guidelines != null) {
            guidelines.headBackToTheFuture();
        }
    }

    public void revealGuidelines() {
        if (guidelines != null) {
            guidelines.revealGuidelines();
        }
    }

    public void displayAlertRipple(float xPosition) {
        if (mTopVideo != null) {
            mTopVideo.performRippleAnimation(xPosition);
        }
    }

    public void cancelAlertRipple() {
        if (mTopVideo != null) {
            mTopVideo.cancelRippleAnimation();
        }
    }

    /**
     * Pairs the captured bitmap, null if it would not fit in memory, with the rotation at capture
     * time.
     */
    class SavedFrameInfo {
        public final Bitmap bitmap;
        public final RalroTorRect.SCREEN_ROTATION rotation;

        SavedFrameInfo(Bitmap bitmap, RalroTorRect.SCREEN_ROTATION rotation) {
            this.bitmap = bitmap;
            this.rotation = rotation;
        }
    }

    /**
     * One lazily created subject is shared by all calls, and results are emitted on the GL thread.
     * Passing false cancels a request not yet serviced.
     */
    public PublishSubject<SavedFrameInfo> shouldSaveFrameInMemory(boolean save) {
        shouldSaveLastFrame = save;
        if (saveLastFrame == null) {
            saveLastFrame = PublishSubject.create();
        }
        return saveLastFrame;
    }

    private void _saveFrameInMemory() {
        // Captures at one eighth size, e.g. 1080x1920 becomes 135x240.
        int width = (int) (currentWidth / 8.0f);
        int height = (int) (currentHeight / 8.0f);

        ByteBuffer pixelBuffer = getVideoFrameByteBuffer(width, height);
        // glReadPixels returns rows bottom-up, so they are flipped before building the bitmap.
        reverseBuf(pixelBuffer, width, height);

        Timber.d("saved %dx%d frame in memory", width, height);

        saveLastFrame.onNext(new SavedFrameInfo(getFrameBitmap(pixelBuffer, width, height), mRotation));
    }

    /**
     * Swaps row r with row height-1-r in place through array(). After reading row r, position is
     * (r+1)*scanline and limit minus position is (height-1-r)*scanline, the mirror row's start.
     * With height 4, row 0 swaps with 3 and row 1 with 2; an odd middle row stays put.
     */
    private void reverseBuf(ByteBuffer pixelBuffer, int width, int height) {
        int scanline = width * 4;
        byte[] data = new byte[scanline];
        for (int rowIndex = 0; rowIndex < height / 2; rowIndex++) {
            pixelBuffer.get(data);
            System.arraycopy(pixelBuffer.array(), pixelBuffer.limit() - pixelBuffer.position(),
                    pixelBuffer.array(), pixelBuffer.position() - data.length, data.length);
            System.arraycopy(data, 0, pixelBuffer.array(), pixelBuffer.limit() - pixelBuffer.position(), data.length);
        }

        // Rewound so copyPixelsFromBuffer reads from the first row.
        pixelBuffer.rewind();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Scale factor 1 saves at full surface resolution.
     */
    public void saveFrameToFile(@NonNull File destination, FrameSavedCallback callback) {
        saveFrameToFile(destination, 1, callback);
    }

    /**
     * Only records the request; the GL thread reads pixels on the next frame drawn with drawing
     * enabled. An overwritten request's callback is never called.
     */
    public void saveFrameToFile(@NonNull File destination, int scalefactor,
                                FrameSavedCallback callback) {
        synchronized (this) {
            this.frameSaveToFileRequest = new FrameSaveToFileRequest(callback, destination, scalefactor);
        }
    }

    private void _saveFrameToFile(@NonNull FrameSaveToFileRequest request) {
        long start = System.currentTimeMillis();

        final FrameSavedCallback callback = request.callback;
        final int scalefactor = request.scalefactor;
        final File destination = request.destination;
        // Integer division, e.g. 1080x1920 with factor 2 gives 540x960; scalefactor must be
        // positive, and zero throws ArithmeticException.
        int width = currentWidth / scalefactor;
        int height = currentHeight / scalefactor;

        // Pixels must be read on the GL thread, which owns the context; bitmap building and JPEG
        // encoding move to the background scheduler.
        ByteBuffer buf = getVideoFrameByteBuffer(width, height);
        Observable.just(buf)
                .observeOn(Schedulers.background)
                .subscribe((buffer) -> {
                    BufferedOutputStream outputStream = null;
                    try {
                        try {
                            outputStream = new BufferedOutputStream(new FileOutputStream(destination));
                            Bitmap bitmap = getFrameBitmap(buffer, width, height);
                            if (bitmap != null) {
                                // Flips rows vertically with a matrix, because this path does not
                                // use reverseBuf.
                                Matrix flip = new Matrix();
                                flip.preScale(1, -1);
                                Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, true);
                                flippedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                                bitmap.recycle();
                            }

                            Timber.d("Saved " + width + "x" + height + " frame as '" + destination.getAbsolutePath() + "' in " + (System.currentTimeMillis() - start) + " ms");
                            if (callback != null) callback.onFrameSaved(destination);

                        } catch (FileNotFoundException e) {
                            // A destination that cannot be opened is reported as a null file.
                            if (callback != null) callback.onFrameSaved(null);
                        }
                    } finally {
                        // The stream is closed on success and on the not-found path alike.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                Timber.e(e, "Failed to close saveFrame BufferOutputStream");
                            }
                        }
                    }

                });

    }

    /**
     * Draws only the video, without guidelines, into the bottom-left width×height region and reads
     * it back as RGBA (4 bytes per pixel, 135x240 gives 129600 bytes). It then clears and restores
     * the full viewport, so callers must redraw the visible frame.
     */
    private ByteBuffer getVideoFrameByteBuffer(int width, int height) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, width, height);
        drawVideo(false);

        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, currentWidth, currentHeight);

        pixelBuffer.rewind();
        return pixelBuffer;
    }

    @Nullable
    private Bitmap getFrameBitmap(ByteBuffer byteBuffer, int width, int height) {
        // 4 bytes per pixel matches both the RGBA read and ARGB_8888, so the bytes copy across row
        // for row; null is returned when ViewUtils rejects the size.
        int bpp = 4;

        Bitmap bitmap = null;
        if (ViewUtils.checkBitmapFitsInMemory(width, height, bpp)) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(byteBuffer);
        }

        return bitmap;
    }


    /**
     * onInputSurfaceReady is called on the main thread with the Surface whose images feed the GL
     * texture.
     */
    public interface Callback {
        void onInputSurfaceReady(@NonNull final Surface surface);
    }

    /**
     * One pending file capture: where to write, how much to shrink and whom to notify.
     */
    public class FrameSaveToFileRequest {
        FrameSavedCallback callback;
        @NonNull
        File destination;
        int scalefactor;

        public FrameSaveToFileRequest(FrameSavedCallback callback, @NonNull File destination, int scalefactor) {
            this.callback = callback;
            this.destination = destination;
            this.scalefactor = scalefactor;
        }
    }

    /**
     * Receives the written file, or null when the destination could not be opened.
     */
    public interface FrameSavedCallback {
        void onFrameSaved(@Nullable File file);
    }
}
