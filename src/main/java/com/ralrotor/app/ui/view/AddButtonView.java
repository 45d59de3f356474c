/*
 * A round add button whose plus icon and circle share one tint, and whose circle animates through
 * three states: an endless pulse, an expansion and a contraction. Each state passes start and end
 * radius progress values and durations for the inner and outer circle to animateCircles. That
 * method cancels any running set, then starts a new AnimatorSet and stores it in the inherited
 * animatorSet field.
 */
package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.BindView;

import com.ralrotor.app.R;

public class AddButtonView extends BaseButtonView {

    @BindView(R.id.ivPlus)
    ImageView ivPlus;


    public AddButtonView(Context context) {
        super(context, R.layout.view_add_button);
    }

    public AddButtonView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.view_add_button);
    }

    public AddButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, R.layout.view_add_button);
    }

    @TargetApi(21)
    public AddButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes, R.layout.view_add_button);
    }

    @Override
    public void setVisualColor(int color) {
        // The color is stored in the inherited field as well as applied, and the same tint goes on
        // both the plus icon and the circle.
        this.color = color;
        ivPlus.setImageResource(R.drawable.ic_plus_white_24dp);
        ivPlus.setColorFilter(color);
        vCircle.setColor(color);
    }

    @Override
    protected void animatePulsing() {
        pulsing = true;

        // The inner circle moves between 0.93 and 0.9486 and the outer between 1.00 and 1.04, each
        // over 700 ms, reversing forever.
        animateCircles(
                0.93f,
                0.9486f,
                700,
                1.00f,
                1.04f,
                700,
                true);
    }

    @Override
    protected void animateExpansion() {
        pulsing = false;

        // The outer circle starts from its current progress, so an interrupted pulse grows on from
        // where it was, up to 1.20 in 200 ms.
        animateCircles(
                0.00f,
                0.00f,
                250,
                vCircle.getOuterCircleRadiusProgress(),
                1.20f,
                200,
                false);
    }

    @Override
    protected void animateContraction() {
        pulsing = false;

        animateCircles(
                vCircle.getInnerCircleRadiusProgress(),
                0.93f,
                250,
                vCircle.getOuterCircleRadiusProgress(),
                1.00f,
                200,
                false
        );
        // The listener is added to the set animateCircles just stored, so it follows only this
        // contraction run.
        animatorSet.addListener(contractionAnimationListener);
    }

    @Override
    protected void animateCircles(float innerFrom, float innerTo, long innerDuration,
                        float outerFrom, float outerTo, long outerDuration, boolean repeat) {
        // Cancelling fires the old set's cancel listener, which resets the radii to 0.93 and 1.00.
        // The two setters below run afterwards, so the requested start values win. Callers read
        // current progress as arguments before this cancel, so those values survive the reset.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        vCircle.setInnerCircleRadiusProgress(innerFrom);
        vCircle.setOuterCircleRadiusProgress(outerFrom);

        animatorSet = new AnimatorSet();

        ObjectAnimator outerCircleAnimator = ObjectAnimator.ofFloat(vCircle,
                CircleView.OUTER_CIRCLE_RADIUS_PROGRESS, outerFrom, outerTo);
        outerCircleAnimator.setDuration(outerDuration);
        outerCircleAnimator.setInterpolator(DECELERATE_INTERPOLATOR);

        ObjectAnimator innerCircleAnimator = ObjectAnimator.ofFloat(vCircle,
                CircleView.INNER_CIRCLE_RADIUS_PROGRESS, innerFrom, innerTo);
        innerCircleAnimator.setDuration(innerDuration);
        innerCircleAnimator.setInterpolator(DECELERATE_INTERPOLATOR);

        // With infinite reverse repeats the set never ends on its own; only the cancel in the next
        // animateCircles call stops it.
        if (repeat) {
            outerCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
            outerCircleAnimator.setRepeatMode(ValueAnimator.REVERSE);

            innerCircleAnimator.setRepeatMode(ValueAnimator.REVERSE);
            innerCircleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }

        animatorSet.playTogether(outerCircleAnimator, innerCircleAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                vCircle.setInnerCircleRadiusProgress(0.93f);
                vCircle.setOuterCircleRadiusProgress(1.00f);
                ivPlus.setScaleX(1f);
                ivPlus.setScaleY(1f);
            }
        });
        animatorSet.start();
    }

}
