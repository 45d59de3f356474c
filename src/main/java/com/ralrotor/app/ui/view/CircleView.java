package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * The circle of the round buttons: a disc of one colour with a round hole in its middle. Both radii
 * are set as a progress of the view's resting radius, so 1 is the resting outer edge. An inner
 * progress of 0 gives a full disc; the resting ring is inner 0.93, outer 1. The view keeps room for
 * an outer progress of MAX_PROGRESS, the size of the pressed button.
 */
public class CircleView extends View {

    private static final float MAX_PROGRESS = 1.2f;
    private static final float SHOWN_INNER_PROGRESS = 0.93f;
    private static final long SHOW_DURATION_MS = 400;

    public static final Property<CircleView, Float> INNER_CIRCLE_RADIUS_PROGRESS =
            new Property<CircleView, Float>(Float.class, "innerCircleRadiusProgress") {
                @Override
                public Float get(CircleView view) {
                    return view.getInnerCircleRadiusProgress();
                }

                @Override
                public void set(CircleView view, Float value) {
                    view.setInnerCircleRadiusProgress(value);
                }
            };

    public static final Property<CircleView, Float> OUTER_CIRCLE_RADIUS_PROGRESS =
            new Property<CircleView, Float>(Float.class, "outerCircleRadiusProgress") {
                @Override
                public Float get(CircleView view) {
                    return view.getOuterCircleRadiusProgress();
                }

                @Override
                public void set(CircleView view, Float value) {
                    view.setOuterCircleRadiusProgress(value);
                }
            };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path ringPath = new Path();
    private float innerCircleRadiusProgress = 0f;
    private float outerCircleRadiusProgress = 1f;
    private AnimatorSet showAnimator;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        ringPath.setFillType(Path.FillType.EVEN_ODD);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public float getInnerCircleRadiusProgress() {
        return innerCircleRadiusProgress;
    }

    public void setInnerCircleRadiusProgress(float progress) {
        innerCircleRadiusProgress = progress;
        invalidate();
    }

    public float getOuterCircleRadiusProgress() {
        return outerCircleRadiusProgress;
    }

    public void setOuterCircleRadiusProgress(float progress) {
        outerCircleRadiusProgress = progress;
        invalidate();
    }

    /**
     * Grows the circle from nothing to its resting ring: the disc appears with a small overshoot,
     * then its hole opens. The listener gets the set's start and end.
     */
    public void animateShow(Animator.AnimatorListener listener) {
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        setInnerCircleRadiusProgress(0f);
        setOuterCircleRadiusProgress(0f);

        ObjectAnimator outer = ObjectAnimator.ofFloat(this, OUTER_CIRCLE_RADIUS_PROGRESS, 0f, 1f);
        outer.setDuration(SHOW_DURATION_MS);
        outer.setInterpolator(new OvershootInterpolator());

        ObjectAnimator inner = ObjectAnimator.ofFloat(this, INNER_CIRCLE_RADIUS_PROGRESS, 0f, SHOWN_INNER_PROGRESS);
        inner.setDuration(SHOW_DURATION_MS / 2);
        inner.setStartDelay(SHOW_DURATION_MS / 2);
        inner.setInterpolator(new DecelerateInterpolator());

        showAnimator = new AnimatorSet();
        showAnimator.playTogether(outer, inner);
        if (listener != null) {
            showAnimator.addListener(listener);
        }
        showAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float restingRadius = Math.min(cx, cy) / MAX_PROGRESS;
        float outerRadius = Math.max(0f, outerCircleRadiusProgress * restingRadius);
        float innerRadius = Math.max(0f, innerCircleRadiusProgress * restingRadius);
        if (outerRadius <= 0f || innerRadius >= outerRadius) {
            return;
        }
        // Even-odd filling leaves the inner circle empty, so whatever is behind shows through.
        ringPath.reset();
        ringPath.addCircle(cx, cy, outerRadius, Path.Direction.CW);
        if (innerRadius > 0f) {
            ringPath.addCircle(cx, cy, innerRadius, Path.Direction.CW);
        }
        canvas.drawPath(ringPath, paint);
    }
}
