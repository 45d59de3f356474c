/*
 * Draws a ring-shaped progress bar: a full background circle with a progress arc over it, whose
 * sweep is the stored fraction and which starts at the top. Each draw paints both arcs into an
 * offscreen bitmap built in onSizeChanged, then copies it onto the view canvas turned a quarter
 * turn. setProgress stores the fraction and starts a repeating opacity pulse whose frames write
 * progressArcOpacity and redraw. Detaching cancels the pulse and reattaching restarts it.
 */
package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;

/**
 * A customizable ring shaped progress bar.
 * The size of this view should be set by the parent to a square bound.
 */
public class CircularProgressView extends View implements ProgressView {

    /* --- constants --- */
    private static final long PULSE_DURATION_MS = 800;
    private static final float PROGRESS_PADDING_DP = 2;
    private static final float PROGRESS_LINE_THICKNESS_DP = 6f;
    /**
     * Bounds of the pulse; the arc's opacity swings between 0.3 and 1.
     */
    private static final float PROGRESS_PULSE_MAX_OPACITY = 1f;
    private static final float PROGRESS_PULSE_MIN_OPACITY = 0.3f;
    protected static final Interpolator PULSE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    /* --- fields --- */

    private ValueAnimator pulseAnimator;
    /** Opacity of progress arc */
    private float progressArcOpacity;
    /** The completed part of the progress arc from 0 to 1 */
    private float progress;

    /**
     * Both sizes are converted from dp to pixels once, in init.
     */
    private float progressPadding;
    private float progressLineThickness;
    /**
     * Set true by init, but no animator exists until the first valid setProgress call.
     */
    private boolean pulsing;

    /** Holds the temp bitmap for drawing the arcs into, before drawing their result onto the screen. */
    private Bitmap tempBitmap;
    private Canvas tempCanvas;
    private Paint arcBgPaint;
    private Paint arcProgressPaint;
    private RectF arcRect;

    public CircularProgressView(final Context context) {
        super(context);
        arcBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public CircularProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        arcBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public CircularProgressView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }
    public CircularProgressView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        arcBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    /**
     * Runs after the constructors create both paints, which it configures; only the progress arc
     * gets round caps.
     */
    private void init() {
        progressPadding = ViewUtils.dpToPixel(getContext(), PROGRESS_PADDING_DP);
        progressLineThickness = ViewUtils.dpToPixel(getContext(), PROGRESS_LINE_THICKNESS_DP);

        arcProgressPaint.setStyle(Paint.Style.STROKE);
        arcProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        arcBgPaint.setStyle(Paint.Style.STROKE);

        arcProgressPaint.setStrokeWidth(progressLineThickness);
        arcBgPaint.setStrokeWidth(progressLineThickness);

        arcBgPaint.setColor(getResources().getColor(R.color.grey_text_border));
        arcProgressPaint.setColor(getResources().getColor(R.color.colorPrimary));
        progressArcOpacity = 1;

        pulsing = true;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // The bitmap is square and sized by the width, so it relies on the parent giving square
        // bounds; it is rebuilt on every size change.
        tempBitmap = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
        tempCanvas = new Canvas(tempBitmap);

        // needed so that lines are not cut off
        float arcBoundsBuffer = progressPadding + (progressLineThickness/2);

        // With 2 dp padding and 6 dp stroke the buffer is 5 dp; at 2 px per dp a 100 px view gets
        // a rect from 10 to 90.
        arcRect = new RectF(arcBoundsBuffer, arcBoundsBuffer,
                w - arcBoundsBuffer, h - arcBoundsBuffer);
    }

    /**
     * Sets the progress, values outside 0-1 are ignored
     * @param progress completed part of the arc (value from 0-1)
     */
    @Override
    public void setProgress(final float progress) {
        // Out-of-range values return early, leaving both progress and the pulse untouched.
        if (progress > 1 || progress < 0) {
            return;
        }
        this.progress = progress;
        // Re-applies the current pulsing flag, which starts a new pulse animator when the flag is
        // set and none is running.
        setPulsingEnabled(pulsing);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // These are null until the first onSizeChanged, so nothing is drawn before layout.
        if (tempCanvas == null || tempBitmap == null || arcRect == null) {
            return;
        }

        // CLEAR mode wipes every pixel of the temp bitmap from the last frame.
        tempCanvas.drawColor(0x0dffffff, PorterDuff.Mode.CLEAR);
        // Maps opacity to an alpha byte, for example 0.3 gives 76.
        arcProgressPaint.setAlpha((int) (255 * progressArcOpacity));

        // progress in degrees
        float progressDeg = 360 * this.progress;

        // The background ring is drawn first so the progress arc lies on top; a progress of 0.25
        // sweeps 90 degrees.
        tempCanvas.drawArc(arcRect, 0, 360, false, arcBgPaint);
        tempCanvas.drawArc(arcRect, 0, progressDeg, false, arcProgressPaint);

        canvas.save();
        // start drawing from top
        canvas.rotate(-90, getWidth() / 2, getHeight() / 2);
        canvas.drawBitmap(tempBitmap, 0, 0, null);
        canvas.restore();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts a pulse that onDetachedFromWindow cancelled.
        if (pulsing && pulseAnimator != null && !pulseAnimator.isStarted()) {
            pulseAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pulseAnimator != null) {
            // Cancelling fires the cancel listener, which resets the arc to full opacity.
            pulseAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void setPulsingEnabled(final boolean enabled) {
        if (!enabled && pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
            pulsing = false;
        } else if (enabled && !ViewUtils.isAnimationRunning(pulseAnimator)) {
            // Goes from 0.3 to 1 in 800 ms and, with REVERSE, back again, so one full cycle takes
            // 1.6 seconds and repeats until cancelled.
            pulseAnimator = ValueAnimator.ofFloat(PROGRESS_PULSE_MIN_OPACITY, PROGRESS_PULSE_MAX_OPACITY);
            pulseAnimator.setDuration(PULSE_DURATION_MS);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
            pulseAnimator.setInterpolator(PULSE_INTERPOLATOR);
            pulseAnimator.addUpdateListener(animation -> {
                // Each frame stores the new opacity and invalidates, so onDraw applies it as the
                // arc's alpha.
                progressArcOpacity = (float) animation.getAnimatedValue();
                invalidate();
            });
            pulseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(final Animator animation) {
                    // A cancelled pulse leaves the arc fully opaque instead of frozen mid-fade.
                    progressArcOpacity = PROGRESS_PULSE_MAX_OPACITY;
                    invalidate();
                }
            });
            pulseAnimator.start();
            pulsing = true;
        }
    }
}
