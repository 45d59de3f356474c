/*
 * Hosts an OpenGL ES 2 renderer whose output surface feeds a SurfaceDecoder, and draws a three-way
 * horizontal pan selector over the region below the renderer's bottom texture. When the renderer
 * hands over an input surface, the view creates and prepares a decoder under surfaceDecoderLock
 * and reports the outcome through Callback. onPause first asks the renderer to keep a frame in
 * memory, stores it through LastFrameManager, and only then stops the decoder and pauses the GL
 * thread; onResume cancels that pending work and reinstalls the renderer callback. Taps pick a
 * third of the width, swipes step one third, and the indicator line slides to the chosen third.
 * setRenderer must run before onResume, onPause or any touch, because those use renderer directly.
 */
package com.ralrotor.app.ui;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.ViewOverlay;
import android.view.animation.DecelerateInterpolator;

import com.ralrotor.app.LastFrameManager;
import com.ralrotor.app.R;
import com.ralrotor.firemarshal.av.SurfaceDecoder;

import java.io.IOException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class RalroTorGLSurfaceView extends GLSurfaceView {

    /**
     * Length in milliseconds of the indicator slide run by animateToCurrentPan.
     */
    private static final int ANIM_DURATION_MS = 300;
    private static final float PANDICATOR_LINE_WIDTH_DP = 2;
    protected static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator();
    /**
     * The three pan values each index one third of the view width, in the order mapped by
     * getHorizPanBounds.
     */
    @IntDef({PAN_LEFT, PAN_CENTER, PAN_RIGHT})
    public @interface Pan {}
    public static final int PAN_LEFT = 0;
    public static final int PAN_CENTER = 1;
    public static final int PAN_RIGHT = 2;

    /**
     * Minimum horizontal swipe distance, in dp, that onSwipeVideoView needs before it changes the
     * pan.
     */
    public static final double SWIPE_DISTANCE_THRESHOLD = 20.0;
    /**
     * Minimum fling speed as a fraction of the system's maximum fling velocity; for example, with
     * a maximum of 8000 px/s a swipe needs at least 240 px/s.
     */
    public static final double SWIPE_VELOCITY_THRESHOLD = 0.03;

    /**
     * Guards surfaceDecoder between the renderer callback that creates decoders and
     * stopDecoderAndPause, which stops them.
     */
    private final Object surfaceDecoderLock = new Object();

    private Subscription saveFrameSubscription;

    private RalroTorGLRenderer renderer;
    private SurfaceDecoder surfaceDecoder;
    private ValueAnimator panAnimator;
    @Pan
    private int currentPan = PAN_CENTER;
    /**
     * Pan in effect before the current touch began; it is restored when a press does not end as a
     * committed tap.
     */
    private int previousPan = currentPan;
    private PanListener panListener;
    /**
     * width and height come from setCallback and are passed to SurfaceDecoder.prepare; they are
     * not the view's measured size.
     */
    private int width;
    private int height;
    private boolean panEnabled;
    private Paint pandicatorPaint;
    /**
     * One third of the view width, set in onSizeChanged, so the indicator spans exactly one pan
     * region.
     */
    private int pandicatorLength;
    /**
     * Left x of the indicator in pixels; the pan animator moves it between region edges.
     */
    private int currentPandicatorLeft;
    private Callback callback;
    private GestureDetector gestureDetector;
    /**
     * Set when a swipe both starts and ends below the bottom texture, so the ACTION_UP that
     * follows does not also count as a tap.
     */
    private boolean wasBottomViewSwiped = false;

    public RalroTorGLSurfaceView(Context context) {
        super(context);
        // Both constructors request an ES 2 context here because GLSurfaceView accepts the client
        // version only before a renderer is set.
        setEGLContextClientVersion(2);

        init();
    }

    public RalroTorGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);

        init();
    }

    @Override
    public void onResume() {
        // Drops the frame-save subscription from a prior onPause, so its handler cannot stop the
        // decoder after the view has resumed.
        cancelSaveLastFrameSub();

        renderer.shouldSaveFrameInMemory(false);

        // A decoder that is still present means the pause path's stop never ran, for example
        // because its subscription was just cancelled above; it is torn down here so the renderer
        // can hand over a fresh surface.
        if (surfaceDecoder != null) {
            stopDecoderAndPause();
        }
        // stopDecoderAndPause clears the renderer's callback, so it must be installed again before
        // the GL thread resumes.
        setRendererCallback();
        super.onResume();
    }

    /**
     * Touch events received by this surface view are forwarded to this gesture detector.
     */
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }


    private void init() {
        // GLSurfaceView skips onDraw by default; the indicator lines are drawn in onDraw.
        setWillNotDraw(false);
        pandicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pandicatorPaint.setStyle(Paint.Style.STROKE);
        pandicatorPaint.setColor(getContext().getResources().getColor(R.color.settingsButtonText));
        pandicatorPaint.setStrokeWidth(ViewUtils.dpToPixel(getContext(), PANDICATOR_LINE_WIDTH_DP));
    }

    @Override
    public void onPause() {
        cancelSaveLastFrameSub();

        // The first emission is taken on the main thread, and the decoder stop and GL pause happen
        // only after a frame is saved or the save fails. This lets the renderer keep drawing until
        // it has captured the frame.
        saveFrameSubscription = renderer.shouldSaveFrameInMemory(true)
                .observeOn(AndroidSchedulers.mainThread())
                .first()
                .subscribe(savedFrameInfo -> {
                    if (savedFrameInfo != null) {
                        Timber.d("Saved last frame");
                        // Both landscape rotations count as landscape for the saved frame.
                        boolean isLandscape = savedFrameInfo.rotation ==
                                RalroTorRect.SCREEN_ROTATION.LANDSCAPE ||
                                savedFrameInfo.rotation ==
                                        RalroTorRect.SCREEN_ROTATION.UPSIDEDOWN_LANDSCAPE;
                        LastFrameManager.Companion.getSharedInstance().saveLastFrame(
                                savedFrameInfo.bitmap, isLandscape);
                    } else {
                        Timber.d("Attempted to save last frame but was null");
                    }
                    stopDecoderAndPause();
                }, throwable -> {
                    Timber.w("Failed to save last frame");
                    stopDecoderAndPause();
                });
    }

    private void cancelSaveLastFrameSub() {
        if (saveFrameSubscription != null) {
            saveFrameSubscription.unsubscribe();
            saveFrameSubscription = null;
        }
    }

    public void setRenderer(RalroTorRect.SCREEN_ROTATION rotation) {
        // Built with the application context. GLSurfaceView allows setRenderer only once per view,
        // so this method can be called only once.
        renderer = new RalroTorGLRenderer(getContext().getApplicationContext(), rotation);
        setRendererCallback();
        setRenderer(renderer);
    }

    private void setRendererCallback() {
        if (renderer == null) {
            Timber.w("Can't set renderer callback. Renderer was null");
        } else {
            // The renderer passes the surface the decoder should render into. Under the lock, any
            // earlier decoder is stopped, a new one is created for that surface and prepared at
            // the size given to setCallback, and the result is reported through callback.
            renderer.setCallback(inputSurface -> {
                Timber.d("prepare decoder acquire lock");
                synchronized (surfaceDecoderLock) {
                    if (surfaceDecoder != null) {
                        surfaceDecoder.stop();
                    }
                    surfaceDecoder = new SurfaceDecoder(inputSurface);
                    renderer.setDecoder(surfaceDecoder);

                    Timber.d("Preparing decoder for surface view %s", this);
                    try {
                        surfaceDecoder.prepare(width, height);
                    } catch (IllegalStateException | IOException e) {
                        Timber.e(e, "Failed to prepare decoder");

                        if (callback != null) {
                            callback.onError(e);
                        }
                        // When prepare fails, onSurfaceDecoderReady is not sent; only onError
                        // reaches the callback.
                        return;
                    }

                    if (callback != null) {
                        callback.onSurfaceDecoderReady(surfaceDecoder);
                    }
                }
                Timber.d("preparing decoder releasing lock");
            });
        }
    }

    public void setPanListener(@Nullable PanListener panListener) {
        this.panListener = panListener;
    }

    public void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
        // Clears any shaded third so it does not stay on screen once panning is disabled.
        if (!panEnabled) removeTouchOverlay();
        invalidate();
    }

    /**
     * Cancels any running slide, then either animates the indicator from its current position or
     * jumps it to the new region's left edge. panListener is not notified.
     */
    public void setPan(@Pan int pan, boolean animate) {
        if (panAnimator != null) panAnimator.cancel();

        currentPan = pan;
        if (animate) {
            animateToCurrentPan();
        } else {
            currentPandicatorLeft = getHorizPanBounds(currentPan)[0];
            postInvalidate();
        }
    }


    /**
     * Do not manipulate any of the values within the renderer if possible due to threading
     * consequences.
     */
    public RalroTorGLRenderer getRenderer() {
        return renderer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector must be set before any touch arrives. Forwarding comes first so
        // that swipe handling triggered by this event runs before the ACTION_UP branch reads
        // wasBottomViewSwiped.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // previousPan is kept so that a swipe recognized later, or a release that is not a
                // tap, can undo this tentative selection.
                previousPan = currentPan;
                // Only presses below the bottom texture, with panning enabled, tentatively select
                // and shade the third under the finger.
                if (shouldHandlePanEvent(event)) {
                    currentPan = getPanDirectionForMotionEvent(event);
                    addTouchOverlayForPanDirection(currentPan);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The shading is cleared on every release, whatever the outcome.
                removeTouchOverlay();
                // A swipe already handled this gesture, so the flag is consumed and the tap logic
                // is skipped.
                if (wasBottomViewSwiped) {
                    wasBottomViewSwiped = false;
                    return false;
                }
                boolean panCommitted = false;
                if (shouldHandlePanEvent(event)) {
                    float x = event.getX();
                    int panLeft;
                    int panRight;
                    int[] horizPanBounds = getHorizPanBounds(currentPan);
                    panLeft = horizPanBounds[0];
                    panRight = horizPanBounds[1];

                    // A tap commits only if the finger lifts strictly inside the third it pressed;
                    // edges are excluded. With width 900, a press at x=400 selects center
                    // (300..600), and a release at x=650 does not commit, so the pan reverts to
                    // previousPan.
                    boolean eventIsWithinPanRegion = x > panLeft && x < panRight;
                    if (eventIsWithinPanRegion) {
                        panCommitted = true;
                        // With no listener, the selection is kept but the indicator does not
                        // animate.
                        if (panListener != null) {
                            animateToCurrentPan();
                            panListener.onPanRequested(currentPan);
                        }
                    }
                }
                if (!panCommitted) {
                    currentPan = previousPan;
                }
                // Keeps previousPan equal to the settled pan for the next gesture.
                previousPan = currentPan;
                break;

        }
        return true;
    }

    /**
     * Swipe event to change the pan in the video.
     * @return whether event was used
     */
    public boolean onSwipeVideoView(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        if (e1 != null && e2 != null) {
            // A swipe that starts and ends below the bottom texture is flagged for the coming
            // ACTION_UP and undoes the tentative tap selection. This happens before the direction
            // and threshold checks, so it also applies to vertical or short swipes.
            if (e1.getY() > getRenderer().getBottomTextureTop() &&
                    e2.getY() > getRenderer().getBottomTextureTop()) {
                wasBottomViewSwiped = true;
                currentPan = previousPan;
            }
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Mostly vertical swipes are left for other handlers.
            if (Math.abs(diffY) > Math.abs(diffX)) {
                return false;
            }
            float distanceDpX = ViewUtils.pixelsToDp(getContext(),diffX);

            int maxFlingVelocityPx = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
            // Velocity is normalised against the device's maximum fling velocity so that
            // SWIPE_VELOCITY_THRESHOLD works independently of screen density.
            float velocityPercentX = velocityX/maxFlingVelocityPx;

            if (Math.abs(distanceDpX) >= SWIPE_DISTANCE_THRESHOLD
                    && Math.abs(velocityPercentX) >= SWIPE_VELOCITY_THRESHOLD) {
                int stopPan = currentPan;
                // A right swipe moves the pan one step toward left, and a left swipe one step
                // toward right. At an edge nothing changes; for example, a right swipe at PAN_LEFT
                // keeps stopPan equal to currentPan, so the method returns false.
                if (diffX > 0) { //swipe right
                    if (currentPan == PAN_CENTER) {
                        stopPan = PAN_LEFT;
                    } else if (currentPan == PAN_RIGHT) {
                        stopPan = PAN_CENTER;
                    }
                } else { //swipe left
                    if (currentPan == PAN_CENTER) {
                        stopPan = PAN_RIGHT;
                    } else if (currentPan == PAN_LEFT) {
                        stopPan = PAN_CENTER;
                    }
                }

                if (stopPan != currentPan) {
                    currentPan = stopPan;
                    previousPan = currentPan;
                    animateToCurrentPan();
                    result = true;
                    if (panListener != null) {
                        panListener.onPanRequested(currentPan);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts from wherever the indicator is now, even mid-slide, and animates to the target
     * third's left edge.
     */
    private void animateToCurrentPan() {
        if (panAnimator != null) panAnimator.cancel();

        int panLeft = getHorizPanBounds(currentPan)[0];
        panAnimator = ValueAnimator.ofInt(currentPandicatorLeft, panLeft);
        panAnimator.addUpdateListener(animation -> {
            currentPandicatorLeft = (int) animation.getAnimatedValue();
            invalidate();
        });
        panAnimator.setInterpolator(INTERPOLATOR);
        panAnimator.setDuration(ANIM_DURATION_MS);
        panAnimator.start();
    }

    private boolean shouldHandlePanEvent(@NonNull MotionEvent motionEvent) {
        return panEnabled && isPanMotionEvent(motionEvent);
    }

    private boolean isPanMotionEvent(@NonNull MotionEvent motionEvent) {
        return motionEvent.getY() > renderer.getBottomTextureTop();
    }

    @Pan
    private int getPanDirectionForMotionEvent(@NonNull MotionEvent motionEvent) {
        float x = motionEvent.getX();
        //compare the event location with the width of the surface
        //there are three possible panning directions: left, center and right
        if (x < getWidth() / 3) {
            return PAN_LEFT;
        } else if (x < (getWidth() / 3) * 2) {
            return PAN_CENTER;
        } else {
            return PAN_RIGHT;
        }
    }

    private void addTouchOverlayForPanDirection(@Pan int currentPan) {
        // Translucent black shading over the pressed third, from the bottom texture's top down to
        // the view's bottom edge.
        Drawable overlay = new ColorDrawable(0x4f000000);
        int panLeft;
        int panRight;

        int[] horizPanBounds = getHorizPanBounds(currentPan);
        panLeft = horizPanBounds[0];
        panRight = horizPanBounds[1];
        overlay.setBounds(panLeft, renderer.getBottomTextureTop(), panRight, getHeight());
        ViewOverlay viewOverlay = getOverlay();
        viewOverlay.add(overlay);
    }

    /**
     * Returns {left, right} pixel edges of a pan region; with width 1000, center gives {333, 666}.
     * A value outside the three pans gives {0, 0}.
     */
    private int[] getHorizPanBounds(@Pan int pan) {
        int panLeft = 0;
        int panRight = 0;

        switch (pan) {
            case PAN_LEFT:
                panLeft = 0;
                panRight = getWidth() / 3;
                break;
            case PAN_CENTER:
                panLeft = getWidth() / 3;
                panRight = (getWidth() / 3) * 2;
                break;
            case PAN_RIGHT:
                panLeft = (getWidth() / 3) * 2;
                panRight = getWidth();
                break;
        }
        return new int[]{ panLeft, panRight };
    }

    private void removeTouchOverlay() {
        ViewOverlay overlay = getOverlay();
        // clear removes every drawable in the view overlay, not only the pan shading.
        overlay.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Timber.d("onSizeChanged %d x %d -> %d x %d", oldw, oldh, w, h);
        pandicatorLength = w / 3;
        // Snaps the indicator to the current region's edge for the new width.
        currentPandicatorLeft = getHorizPanBounds(currentPan)[0];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer != null && panEnabled) {
            // PorterDuff CLEAR zeroes the destination pixels whatever the colour is, so the
            // previous lines are erased before new ones are drawn.
            canvas.drawColor(0x0dffffff, PorterDuff.Mode.CLEAR);

            // A stroke is centred on its line, so the half-width offsets keep both lines above
            // their edges. With a 4 px stroke and a bottom texture top of 600, the line is drawn
            // at y=598 and covers 596 to 600.
            int topLineY = (int) (renderer.getBottomTextureTop() - (pandicatorPaint.getStrokeWidth() * 0.5f));
            int bottomLineY = (int) (getHeight() - (pandicatorPaint.getStrokeWidth() * 0.5f));
            int start = currentPandicatorLeft;
            int end = currentPandicatorLeft + pandicatorLength;

            canvas.drawLine(start, topLineY, end, topLineY, pandicatorPaint);
            canvas.drawLine(start, bottomLineY, end, bottomLineY, pandicatorPaint);
        }
    }

    /**
     * Stores the decoder size and the callback used the next time the renderer supplies a surface;
     * it must be called before that happens to take effect.
     */
    public void setCallback(final int width, final int height, final Callback callback) {
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    private void stopDecoderAndPause() {
        // Drawing is disabled and the renderer callback removed first, so no new decoder is
        // created after this point.
        if (renderer != null) {
            renderer.setDrawingEnabled(false);
            renderer.setCallback(null);
        }
        Timber.d("stop decoder acquire lock");
        // The decoder stop and the GL pause both happen under the lock, so a renderer callback
        // cannot install a decoder between them.
        synchronized (surfaceDecoderLock) {
            Timber.d("stopping decoder and pausing");
            if (surfaceDecoder != null) {
                surfaceDecoder.stop();
                surfaceDecoder = null;
            }
            super.onPause();
        }
        Timber.d("stop decoder release lock");
    }

    /**
     * Both methods are invoked from inside the renderer callback while surfaceDecoderLock is held:
     * onError after prepare fails and onSurfaceDecoderReady after it succeeds.
     */
    public interface Callback {
        void onError(Throwable throwable);
        void onSurfaceDecoderReady(SurfaceDecoder surfaceDecoder);
    }

    /**
     * Receives pans committed by a tap or a swipe; setPan does not call it.
     */
    public interface PanListener {
        void onPanRequested(@Pan int pan);
    }
}
