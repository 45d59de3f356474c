/*
 * Draws one textured quad with a RalroTorProgram, choosing a full, top or bottom shape together
 * with the matching vertical slice of the texture. Brightness and vertex-array animations are
 * time-based and are advanced inside drawFrame, under a lock shared with the methods that start
 * and cancel them. Both animation kinds share one set of timing fields, so starting either
 * restarts the clock for both. When an animation finishes, its listener is posted to the main
 * thread and the animation state is cleared.
 */
package com.ralrotor.app.ui;

import android.animation.TimeInterpolator;
import android.opengl.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.DecelerateInterpolator;

import com.android.grafika.gles.GlUtil;

import java.nio.FloatBuffer;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Rectangle primitive. Class objects are bundles of GL programs and buffers that draw
 * textured quads in a full, top or bottom region of the screen, with optional brightness
 * and vertex array animations.
 */
public class RalroTorRect {

    /**
     * Sentinel for an unset brightness; real brightness lies between 0 and 1, so -1 is never a
     * real value.
     */
    private static final int BRIGHTNESS_NOT_SET = -1;
    private RalroTorDrawable mRectDrawable; // tweened object
    private RalroTorProgram mProgram;
    /**
     * Passed to the program as the transform, so quad positions are used exactly as the drawable
     * supplies them.
     */
    private float[] IDENTITY_MATRIX = new float[16];
    private FloatBuffer TEX_COORDS_BUF;
    private float brightnessStop = BRIGHTNESS_NOT_SET;
    private float brightnessStart = BRIGHTNESS_NOT_SET;
    private FloatBuffer vertAnimStopArray;
    private final Object mDrawLock = new Object();
    /**
     * Byte stride of one texture coordinate pair: two floats of four bytes each.
     */
    private int TEX_COORDS_STRIDE = 8;
    private long animStartTimeMs;
    private static float[] FULL_COORDS = new float[]{
            0.0f, 0.0f, // 0 bottom left
            1.0f, 0.0f, // 1 bottom right
            0.0f, 1.0f, // 2 top left
            1.0f, 1.0f  // 3 top right
    };

    /**
     * The top slice samples texture v from 0.375 to 1 and the bottom slice samples 0 to 0.375, so
     * together they cover the texture exactly.
     */
    private static float[] TOP_COORDS = new float[]{
            0.0f, 0.375f, // 0 bottom left
            1.0f, 0.375f, // 1 bottom right
            0.0f, 1.0f, // 2 top left
            1.0f, 1.0f  // 3 top right
    };

    private static float[] BOTTOM_COORDS = new float[]{
            0.0f, 0.0f, // 0 bottom left
            1.0f, 0.0f, // 1 bottom right
            0.0f, .375f, // 2 top left
            1.0f, .375f  // 3 top right
    };
    private int animDurationMs;
    private float animFraction;
    private AnimationListener animListener;
    /**
     * Shared by all instances; DecelerateInterpolator only computes from its input, so sharing it
     * carries no state between rectangles.
     */
    private static TimeInterpolator interpolator = new DecelerateInterpolator();

    public enum RectType {
        FULL_RECT,
        TOP_RECT,
        BOTTOM_RECT
    }

    public enum SCREEN_ROTATION {
        LANDSCAPE, PORTRAIT, UPSIDEDOWN_LANDSCAPE, UPSIDEDOWN_PORTRAIT
    }

    public interface AnimationListener {
        void onAnimationComplete();
    }
    /**
     * Prepares drawing.
     */
    public RalroTorRect(RalroTorProgram program, RectType type) {

        this.mProgram = program;

        //this is just an identity.
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);

        // Each rect type pairs a drawable shape with the texture slice it shows.
        switch (type) {
            case FULL_RECT:
                mRectDrawable = new RalroTorDrawable(RalroTorDrawable.Shape.FULL_RECTANGLE);
                this.TEX_COORDS_BUF = GlUtil.createFloatBuffer(FULL_COORDS);
                break;
            case TOP_RECT:
                mRectDrawable = new RalroTorDrawable(RalroTorDrawable.Shape.TOP_RECTANGLE);
                this.TEX_COORDS_BUF = GlUtil.createFloatBuffer(TOP_COORDS);
                break;
            case BOTTOM_RECT:
                mRectDrawable = new RalroTorDrawable(RalroTorDrawable.Shape.BOTTOM_RECTANGLE);
                this.TEX_COORDS_BUF = GlUtil.createFloatBuffer(BOTTOM_COORDS);
                break;
            default:
                throw new RuntimeException("OPENGL - unknown rect type specified: " + type);
        }
    }

    public int createTextureObject() {
        return RalroTorProgram.createTextureObject();
    }

    public RalroTorProgram getProgram() {
        return mProgram;
    }

    public RalroTorDrawable getDrawable() {
        return mRectDrawable;
    }

    /**
     * The old program is released before the swap; this does not take mDrawLock.
     */
    public void changeProgram(RalroTorProgram newProgram) {
        mProgram.release();
        mProgram = newProgram;
    }

    /**
     * Animates the brightness from its current value to the value you specified here
     *
     * @param brightness   brightness from 0 to 1
     * @param durationMs   duration for the animation
     */
    public void animateBrightness(float brightness, int durationMs,
                                  @Nullable AnimationListener listener) {
        synchronized (mDrawLock) {
            // Starting from the program's current brightness lets a new call continue smoothly
            // from a mid-animation value.
            brightnessStart = mProgram.getBrightness();
            brightnessStop = brightness;
            animStartTimeMs = System.currentTimeMillis();
            animDurationMs = durationMs;
            animFraction = 0;
            animListener = listener;
        }
    }

    public void animateVertexArray(@NonNull FloatBuffer toBuffer, int durationMs,
                                   @Nullable AnimationListener listener) {
        synchronized (mDrawLock) {
            vertAnimStopArray = toBuffer;
            animStartTimeMs = System.currentTimeMillis();
            animDurationMs = durationMs;
            animFraction = 0;
            animListener = listener;
            mRectDrawable.prepareForVertexArrayAnimation();
        }
    }

    /**
     * Cancels all animations running. This means all brightness and vertex array animations.
     */
    public void cancelAnimation() {
        synchronized (mDrawLock) {
            // Tweened values are not rolled back; brightness and vertices stay wherever the last
            // frame left them.
            brightnessStart = brightnessStop = BRIGHTNESS_NOT_SET;
            vertAnimStopArray = null;
            animStartTimeMs = 0l;
            animDurationMs = 0;
            animFraction = 0;
            animListener = null;
        }
    }

    /**
     * @return true if vertex array animation is in progress, false otherwise
     */
    private boolean isVertexArrayAnimationRunning() {
        // animFraction is reset to 0 on every start, so reaching 1 is what ends the animation.
        return vertAnimStopArray != null && animFraction < 1;
    }

    /**
     * @return true if brightness animation is in progress, false otherwise
     */
    private boolean isBrightnessAnimationRunning() {
        return brightnessStop != BRIGHTNESS_NOT_SET && animFraction < 1;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        // -1 marks no secondary texture, and the primary matrix is reused as the second one.
        drawFrame(textureId, texMatrix, -1, texMatrix);
    }


    /**
     * Draws the texture onto the current EGL surface, advancing any running animation first.
     */
    public void drawFrame(int textureId, float[] texMatrix,
                          int secondaryTextureId, float[] texMatrix2) {
        synchronized (mDrawLock) {
            if (isVertexArrayAnimationRunning() || isBrightnessAnimationRunning()) {
                long currentTime = System.currentTimeMillis();
                long elapsedAnimTime = currentTime - animStartTimeMs;
                // Elapsed time over duration, clamped to 1, then eased with 1-(1-t)^2; at 150 of
                // 300 ms, t is 0.5, giving 0.75. At t=1 the result is exactly 1, which the
                // completion check relies on.
                animFraction = interpolator.getInterpolation(Math.min(1,
                        (float) elapsedAnimTime / animDurationMs));

                // When both kinds are set, only the vertex tween advances, and completion then
                // clears the brightness animation too.
                if (isVertexArrayAnimationRunning()) {
                    mRectDrawable.tweenVertexArray(vertAnimStopArray, animFraction);
                } else if (isBrightnessAnimationRunning()) {

                    float delta = brightnessStop - brightnessStart;

                    // Linear blend: start 0.2, stop 1 and fraction 0.75 give 0.8.
                    float newBrightness = (delta * animFraction) + brightnessStart;
                    mProgram.setBrightness(newBrightness);
                }

                if (animFraction == 1) {
                    if (animListener != null) {
                        // notify the listener on the main thread
                        final AnimationListener listener = animListener;
                        // The listener is captured in a local because cancelAnimation nulls the
                        // field, and it is called on the main thread rather than the drawing
                        // thread.
                        Observable.just(listener)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(animationListener -> animationListener
                                        .onAnimationComplete());
                    }
                    // Clearing the state makes later frames skip the animation step.
                    cancelAnimation();
                }
            }
            // Drawing happens inside the lock, so a concurrent animation call cannot change the
            // vertex state mid-draw.
            mProgram.draw(IDENTITY_MATRIX, mRectDrawable.getVertexArray(), 0,
                    mRectDrawable.getVertexCount(), mRectDrawable.getCoordsPerVertex(),
                    mRectDrawable.getVertexStride(), texMatrix, TEX_COORDS_BUF, textureId,
                    texMatrix2, secondaryTextureId, TEX_COORDS_STRIDE);
        }
    }
}
