/*
 * Covers the view with a black disc that grows from the center, then erases a second disc from the
 * same center so what lies beneath shows through, in one timed sequence. animateReveal builds two
 * animators that each set a progress value and request a redraw, and onDraw turns both values into
 * radii. The callback hears when the cover is complete and again when the hole has fully opened;
 * reset cancels any run in progress, drops its callbacks and clears the drawing.
 */
package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class RevealOverlayView extends View {

    private static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator();
    private static final int ANIM_IN_DURATION_MS = 400;
    private static final int ANIM_OUT_DURATION_MS = 400;

    public interface Callback {
        void onViewFullyRevealed();
        void onViewFullyObscured();
    }

    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float centerX;
    private float centerY;
    /**
     * Radius at progress 1: the larger half-dimension times 1.2, e.g. 960 * 1.2 = 1152px for a
     * 1080x1920 view.
     */
    private float maxDimension;

    /**
     * Both range from 0 to 1 and scale maxDimension; a value of 0 draws nothing.
     */
    private float innerCircleProgress = 0;
    private float outerCircleProgress = 0;

    /**
     * Only ever assigned an AnimatorSet, which reset relies on when it casts.
     */
    private Animator animator;

    public RevealOverlayView(Context context) {
        super(context);
        init();
    }

    public RevealOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RevealOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RevealOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(0xff000000);

        // Drawing with CLEAR erases pixels under the circle instead of painting a color. The view
        // draws into a layer of its own, so only its disc is erased and not the views beneath.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        centerX = w / 2;
        centerY = h / 2;

        maxDimension = Math.max(centerX, centerY) * 1.2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Order matters: the black disc is painted first and the clearing disc then erases its
        // center; reversed, the erase would hit empty pixels and have no effect.
        canvas.drawCircle(centerX, centerY, maxDimension * outerCircleProgress, circlePaint);
        canvas.drawCircle(centerX, centerY, maxDimension * innerCircleProgress, maskPaint);
    }

    public void reset() {
        if (animator != null) {
            // Cancelling fires the end listeners, so the old reveal's callback is dropped first.
            for (Animator child : ((AnimatorSet) animator).getChildAnimations()) {
                child.removeAllListeners();
            }
            animator.cancel();
        }
        // With both values at 0 neither disc has any radius, so the view draws nothing.
        innerCircleProgress = 0;
        outerCircleProgress = 0;
        postInvalidate();
    }

    public void animateReveal(Callback callback) {
        // Cancels any earlier run so two sets never write the progress fields together.
        reset();

        ValueAnimator innerAnim = ValueAnimator.ofFloat(0f, 1f);
        innerAnim.addUpdateListener(animation -> {
            innerCircleProgress = (float) animation.getAnimatedValue();
            postInvalidate();
        });
        // Waits for the outer disc's 400ms plus 30ms, so the hole only opens over a full cover; it
        // finishes at 830ms.
        innerAnim.setStartDelay(ANIM_OUT_DURATION_MS + 30);
        innerAnim.setDuration(ANIM_IN_DURATION_MS);
        innerAnim.setInterpolator(INTERPOLATOR);
        innerAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    // Fires about 830ms after start, after onViewFullyObscured; with a null
                    // callback both notifications are skipped.
                    callback.onViewFullyRevealed();
                }
            }
        });

        ValueAnimator outerAnim = ValueAnimator.ofFloat(0f, 1f);
        outerAnim.addUpdateListener(animation -> {
            outerCircleProgress = (float) animation.getAnimatedValue();
            postInvalidate();
        });
        outerAnim.setDuration(ANIM_OUT_DURATION_MS);
        outerAnim.setInterpolator(INTERPOLATOR);
        outerAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    // Fires at 400ms, when the cover reaches full size.
                    callback.onViewFullyObscured();
                }
            }
        });

        AnimatorSet set = new AnimatorSet();
        // Both start together; the sequencing comes only from innerAnim's start delay.
        set.playTogether(outerAnim, innerAnim);
        animator = set;
        animator.start();
    }
}
