/*
 * Draws an animated progress bar: diagonal stripes scroll endlessly across a background colour,
 * and a solid bar covers them from the left up to the progress fraction. All drawing goes into an
 * offscreen bitmap a quarter of the view's size, which onDraw scales up four times with filtering.
 * Geometry comes from onSizeChanged, so a start request made before the first size is remembered
 * in a flag and replayed once a size or window attach arrives; visibility changes and detaching
 * start and stop the stripe animation.
 */
package com.ralrotor.app.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;

public class BarberPoleProgressView extends View implements ProgressView {

    /**
     * drawLines reads each segment as x0, y0, x1, y1.
     */
    private static final int NUM_COORDS_PER_LINE = 4;
    private static final int BARBER_POLE_ANIMATION_PERIOD_MS = 800;
    protected static final Interpolator STRIPE_INTERPOLATOR = new LinearInterpolator();
    /**
     * The offscreen bitmap is this many times smaller than the view in each dimension, and
     * scalingMatrix enlarges it back.
     */
    private static final float SCALE_FACTOR = 4.0f;

    private Matrix scalingMatrix = new Matrix();
    private Paint barberStripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bitmapScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap tempBitmap;
    private Canvas tempCanvas;

    private ValueAnimator barberStripeAnimator; 

    private float progress;
    private int scaledWidth;
    private int scaledHeight;
    private int barberStripeThickness;
    private int barberStripeBgColor;
    private int numBarberStripes;
    private int barberStripeStartOffset;
    private float[] barberStripeCoords;
    private float barberStripeXThickness;
    private int barberStripeXPad;
    private int barberStripeYPad;
    /**
     * Set when a start is requested before sizing, or when detaching stops a running animation, so
     * the stripes can restart later.
     */
    private boolean animationRequestedPreOnSizeChange = false;


    public BarberPoleProgressView(Context context) {
        super(context);
        init();
    }

    public BarberPoleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarberPoleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BarberPoleProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        barberStripeBgColor = getResources().getColor(R.color.cold_loading_progress_bg);
        barberStripePaint.setStyle(Paint.Style.STROKE);
        barberStripePaint.setColor(getResources().getColor(R.color.resume_video_color));
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(getResources().getColor(R.color.cold_loading_progress));
        bitmapScalePaint.setFilterBitmap(true);
        bitmapScalePaint.setDither(true);
        animationRequestedPreOnSizeChange = false;
        scalingMatrix.preScale(SCALE_FACTOR, SCALE_FACTOR);
    }

    private void animateStripes() {
        if (barberStripeAnimator == null || !ViewUtils.isAnimationRunning(barberStripeAnimator)) {
            // Zero thickness means onSizeChanged has not run yet, so there is no geometry to
            // animate.
            if (barberStripeThickness == 0) {
                animationRequestedPreOnSizeChange = true; 
            } else {
                // Shift by one full stripe period so the repeating loop is seamless
                float unitStripeWidth = barberStripeXThickness * 2;
                // The range equals the gap between consecutive stripe starts in
                // makeBarberStripeCoords, 4 × barberStripeXThickness.
                barberStripeAnimator = ValueAnimator.ofInt(0, (int) (unitStripeWidth * 2)); 
                barberStripeAnimator.setDuration(BARBER_POLE_ANIMATION_PERIOD_MS);
                barberStripeAnimator.setRepeatCount(ValueAnimator.INFINITE);
                barberStripeAnimator.setRepeatMode(ValueAnimator.RESTART);
                barberStripeAnimator.setInterpolator(STRIPE_INTERPOLATOR);
                // Each frame rebuilds every line coordinate with the new offset and redraws.
                barberStripeAnimator.addUpdateListener(animation -> {
                    barberStripeStartOffset = (int) animation.getAnimatedValue();
                    makeBarberStripeCoords(numBarberStripes, barberStripeStartOffset);
                    invalidate();
                });
                barberStripeAnimator.start();
            }
        }
    }

    /**
     * Nulling the animator makes animateStripes build a new one from the current geometry.
     */
    private void cancelAnimation() {
        if (barberStripeAnimator != null && ViewUtils.isAnimationRunning(barberStripeAnimator)) {
            barberStripeAnimator.cancel();
            barberStripeAnimator = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // Example at 400 × 40 px: bitmap 100 × 10, stroke 5, stripes 100 / 10 + 2 = 12, yPad
            // 1, xPad 10; the two extra stripes cover the left pad and the scroll offset.
            scaledWidth = (int) ((float) w / SCALE_FACTOR);
            scaledHeight = (int) ((float) h / SCALE_FACTOR);
            tempBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            tempCanvas = new Canvas(tempBitmap);
            barberStripeThickness = scaledHeight / 2;
            barberStripePaint.setStrokeWidth(barberStripeThickness);
            numBarberStripes = (scaledWidth / (barberStripeThickness * 2)) + 2;
            barberStripeYPad = barberStripeThickness / 4;
            barberStripeXPad = barberStripeThickness * 2;
            // angleA is the slant of a stripe rising from yPad below the bitmap to yPad above it
            // over one stroke width; since cos(angleB) equals sin(angleA), the result is half the
            // horizontal span of a stroke at that slant. In the example cos(angleB) = 12/13,
            // giving about 2.71.
            double angleA = Math.atan2(scaledHeight + (barberStripeYPad * 2), barberStripeThickness);
            double angleB = Math.PI / 2 - angleA;
            barberStripeXThickness = (float) (barberStripeThickness / (2.0 * Math.cos(angleB)));
            makeBarberStripeCoords(numBarberStripes, barberStripeStartOffset);
            if (animationRequestedPreOnSizeChange) {
                animateStripes();
            }
        }
    }

    /**
     * Reuses the array unless the stripe count changes. Each stripe runs from yPad below the
     * bottom to yPad above the top, leaning right by barberStripeXThickness; starts are 4 ×
     * barberStripeXThickness apart, shifted left by xPad and right by the animated offset.
     */
    private void makeBarberStripeCoords(int numBarberLines, int offset) {
        if (barberStripeCoords == null || barberStripeCoords.length != (numBarberLines * NUM_COORDS_PER_LINE)) {
            barberStripeCoords = new float[numBarberLines * NUM_COORDS_PER_LINE];
        }
        float poleNum = 0f;
        for (int x = 0; x < (numBarberLines * NUM_COORDS_PER_LINE); x += NUM_COORDS_PER_LINE) {
            barberStripeCoords[x] = -barberStripeXPad + offset + (barberStripeXThickness * 2 * poleNum);
            barberStripeCoords[x + 1] = scaledHeight + barberStripeYPad;
            barberStripeCoords[x + 2] = barberStripeCoords[x] + barberStripeXThickness;
            barberStripeCoords[x + 3] = -barberStripeYPad;
            poleNum += 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until onSizeChanged has seen a non-zero size.
        if (tempCanvas != null && tempBitmap != null && barberStripeCoords != null) {
            // CLEAR mode wipes the bitmap to transparent whatever the colour argument, before the
            // background colour is painted.
            tempCanvas.drawColor(0x0DFFFFFF, PorterDuff.Mode.CLEAR);
            tempCanvas.drawColor(barberStripeBgColor);
            tempCanvas.drawLines(barberStripeCoords, barberStripePaint);
            // Drawn after the stripes so the filled part hides them; progress 0.5 in the example
            // covers 50 of 100 bitmap pixels.
            tempCanvas.drawRect(0f, 0f, ((float) scaledWidth * progress), (float) scaledHeight, progressPaint);
            canvas.drawBitmap(tempBitmap, scalingMatrix, bitmapScalePaint);
        }
    }

    @Override
    public void setProgress(float progress) {
        // Values outside 0 to 1 are ignored and the previous progress stays.
        if (progress > 1f || progress < 0f) {
            return;
        }
        this.progress = progress;
        postInvalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // INVISIBLE and GONE both stop the stripes.
        setBarberPoleAnimationEnabled(visibility == View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes an animation that was requested before sizing or stopped by detaching, but only
        // while visible.
        if (animationRequestedPreOnSizeChange && getVisibility() == View.VISIBLE) {
            animateStripes();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Records that the stripes were running, so onAttachedToWindow restarts them.
        if (barberStripeAnimator != null && ViewUtils.isAnimationRunning(barberStripeAnimator)) {
            animationRequestedPreOnSizeChange = true;
        }
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    private void setBarberPoleAnimationEnabled(boolean enabled) {
        if (enabled) {
            animateStripes();
        } else {
            cancelAnimation();
        }
    }
}
