/*
 * Makes a panel inside a LinearLayout swell while pressed and spring back on release by animating
 * its layout weight with an overshooting interpolator. Touches drive two animators that cancel
 * each other, and a release inside the bounds calls the listener set through
 * setCustomClickListener. setInitialWeight or setUpErrorView records the resting weight that
 * shrinking returns to, so one of them should be called before touches arrive. setUpErrorView sets
 * a given weight and disables touch; getExpandAfterErrorAnimation gives an animator back to the
 * resting weight.
 */
package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralrotor.app.ui.ViewUtils;

public class ReturnToVideoView extends RelativeLayout {
    // Constants
    private static final float PORTRAIT_WEIGHT_ADDITION = 0.2f;
    private static final float LANDSCAPE_WEIGHT_ADDITION = 0.1f;
    private static final int RETURN_VIDEO_ANIMATION_DURATION_MS = 300;
    /**
     * Tension 5 makes the weight swing well past its target before settling, which gives the
     * bounce.
     */
    private static final Interpolator BOUNCE_INTERPOLATOR =
            new OvershootInterpolator(5f);

    // Members
    private Context context;
    private ValueAnimator returnToVideoDownAnimation;
    private ValueAnimator returnToVideoUpAnimation;
    /**
     * Resting weight; stays 0 until setInitialWeight or setUpErrorView reads it from the layout
     * params.
     */
    private float returnToVideoStartWeight;
    /**
     * Separate from View's own click listener; only onTouchEvent calls it, without going through
     * performClick.
     */
    private OnClickListener onClickListener;
    private boolean clicked;

    public ReturnToVideoView(Context context) {
        super(context);
        init(context);
    }

    public ReturnToVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReturnToVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReturnToVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, as after setUpErrorView, touches go to the default View handling and no
        // animation runs.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animateReturnToVideoTouchDown();
                clicked = true;
                break;

            case MotionEvent.ACTION_UP:
                animateReturnToVideoTouchUp();
                // Calls the listener only if the last move stayed inside the bounds.
                if (clicked) {
                    if (onClickListener != null) {
                        onClickListener.onClick(this);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                animateReturnToVideoTouchUp();
                clicked = false;
                break;

            case MotionEvent.ACTION_MOVE:
                clicked = x > 0 && x < getWidth()
                        && y > 0 && y < getHeight();
                break;
        }
        // Returns true for every event while enabled so the whole gesture is delivered here.
        return true;
    }

    private void animateReturnToVideoTouchDown() {
        // A repeated DOWN while growing is ignored, and a running shrink is cancelled so two
        // animators never write the weight at once.
        if (ViewUtils.isAnimationRunning(returnToVideoDownAnimation)) {
            return;
        }

        if (ViewUtils.isAnimationRunning(returnToVideoUpAnimation)) {
            returnToVideoUpAnimation.cancel();
        }

        float weightAddition = getReturnToVideoWeightAddition();
        // Always grows from the resting weight rather than the current one: with a resting weight
        // of 1.0 in portrait it animates 1.0 to 1.2, overshooting on the way.
        returnToVideoDownAnimation = ValueAnimator.ofFloat(
                returnToVideoStartWeight,
                returnToVideoStartWeight + weightAddition);
        // Each frame writes the weight into the LinearLayout params and asks for layout; a parent
        // of another layout type would make this cast fail.
        returnToVideoDownAnimation.addUpdateListener(animation -> {
            ((LinearLayout.LayoutParams)getLayoutParams()).weight =
                    (float)animation.getAnimatedValue();
            requestLayout();
        });
        returnToVideoDownAnimation.setInterpolator(BOUNCE_INTERPOLATOR);
        returnToVideoDownAnimation.setDuration(RETURN_VIDEO_ANIMATION_DURATION_MS);
        returnToVideoDownAnimation.start();
    }

    private void animateReturnToVideoTouchUp() {
        if (ViewUtils.isAnimationRunning(returnToVideoUpAnimation)) {
            return;
        }

        if (ViewUtils.isAnimationRunning(returnToVideoDownAnimation)) {
            returnToVideoDownAnimation.cancel();
        }

        // Shrinks from wherever the weight is now, so a release mid-grow continues smoothly back
        // to the resting weight.
        float currentWeight = ((LinearLayout.LayoutParams)getLayoutParams()).weight;
        returnToVideoUpAnimation = ValueAnimator.ofFloat(
                currentWeight,
                returnToVideoStartWeight);
        returnToVideoUpAnimation.addUpdateListener(animation -> {
            ((LinearLayout.LayoutParams)getLayoutParams()).weight =
                    (float)animation.getAnimatedValue();
            requestLayout();
        });
        returnToVideoUpAnimation.setInterpolator(BOUNCE_INTERPOLATOR);
        returnToVideoUpAnimation.setDuration(RETURN_VIDEO_ANIMATION_DURATION_MS);
        returnToVideoUpAnimation.start();
    }

    private float getReturnToVideoWeightAddition() {
        float weightAddition = 0f;
        // An orientation string other than these two leaves the addition at 0, so a press animates
        // from the resting weight to itself.
        switch (ViewUtils.getScreenOrientation(context)) {
            case "portrait":
                weightAddition = PORTRAIT_WEIGHT_ADDITION;
                break;

            case "landscape":
                weightAddition = LANDSCAPE_WEIGHT_ADDITION;
                break;
        }
        return weightAddition;
    }

    public void setInitialWeight() {
        returnToVideoStartWeight = ((LinearLayout.LayoutParams) getLayoutParams()).weight;
    }

    public void setUpErrorView(float errorWeight) {
        // Saves the current weight as the resting one before replacing it, so the expand animation
        // can return to it.
        returnToVideoStartWeight = ((LinearLayout.LayoutParams) getLayoutParams()).weight;
        ((LinearLayout.LayoutParams)getLayoutParams()).weight =
                errorWeight;
        requestLayout();
        // Later touches then fall through to super, so the press animation stays off while the
        // error weight is shown.
        setEnabled(false);
    }

    /**
     * Returns an unstarted animator with default duration and interpolator for the caller to
     * start; it does not change the enabled state.
     */
    public Animator getExpandAfterErrorAnimation() {
        final float currWeight = ((LinearLayout.LayoutParams)getLayoutParams()).weight;
        ValueAnimator weightAnimator =
                ValueAnimator.ofFloat(currWeight, returnToVideoStartWeight);
        weightAnimator.addUpdateListener(animation -> {
            ((LinearLayout.LayoutParams)getLayoutParams()).weight =
                    (Float)animation.getAnimatedValue();
            requestLayout();
        });

        return weightAnimator;
    }

    public void setCustomClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }
}
