/*
 * Gives a launcher icon a press effect: on touch down it grows its own LinearLayout weight and the
 * inner icon image's width and height together, and on release or cancel it shrinks them back with
 * the same short, eased timing. The down and up animator sets share baseline fields captured at
 * the start of a press, and each cancels the other so a quick tap reverses from wherever the first
 * stopped. Separately, moveIconForErrorUi shifts the icon, and resetIconLocationAnimation builds,
 * without starting, the animator that slides it back; call them in that order.
 */
package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;

/**
 * Custom view to represent a launcher app icon
 */
public class AppLauncherView extends LinearLayout {

    private static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();
    private static final int ANIMATION_DURATION_MS = 100;
    /**
     * Added to the view's layout weight while pressed; both orientations use the same 0.2.
     */
    private static final float PORTRAIT_WEIGHT_ADDITION = .2f;
    private static final float LANDSCAPE_WEIGHT_ADDITION = .2f;

    private ImageView iconImageView;
    /**
     * Weight before the press, recorded only when a press starts from rest; the up animation
     * returns to it.
     */
    private float startWeight;
    private float startTranslation;
    /**
     * Icon size at press start; the down animation targets it plus imageExpansionPx and the up
     * animation returns to it.
     */
    private int imageWidth;
    private int imageHeight;
    private int imageExpansionPx;
    /**
     * Both sets start empty so the running checks work before the first touch, and each is
     * replaced by a new set on every start.
     */
    private AnimatorSet downAnimation = new AnimatorSet();
    private AnimatorSet upAnimation = new AnimatorSet();
    private Context context;


    public AppLauncherView(Context context) {
        super(context);
        init(context);

    }

    public AppLauncherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppLauncherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AppLauncherView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The inflated layout must hold an ImageView with id item_image, which every later method
     * uses.
     */
    private void init(Context context) {
        this.context = context;
        inflate(context, R.layout.launcher_items_view, this);
        setGravity(Gravity.CENTER);
        requestLayout();
        iconImageView = (ImageView) findViewById(R.id.item_image);
        // 5 dp converted to pixels by ViewUtils; the icon grows by this much in each dimension
        // while pressed.
        imageExpansionPx = ViewUtils.dpToPixel(context, 5f);
    }

    public void setIcon(Drawable icon) {
        iconImageView.setImageDrawable(icon);
        postInvalidate();
    }

    public void setIcon(@DrawableRes int drawableIcon) {
        // Resolves the resource through the stored context and delegates to the Drawable overload.
        final Drawable icon = context.getResources().getDrawable(drawableIcon);
        setIcon(icon);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        // A disabled view plays neither animation but still hands the event to the base handling.
        if (!isEnabled()) {
            result = super.onTouchEvent(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startDownAnimation();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    startUpAnimation();
                    break;
            }
            // The animations run whatever the base handling returns, and its result is what
            // decides the rest of the gesture.
            result = super.onTouchEvent(event);
        }
        return result;
    }

    private void startDownAnimation() {
        // A second DOWN while the grow is running is ignored.
        if (!ViewUtils.isAnimationRunning(downAnimation)) {
            // When a shrink is interrupted, the baseline from the earlier press is kept instead of
            // sampling the half-shrunk size.
            if (ViewUtils.isAnimationRunning(upAnimation)) {
                upAnimation.cancel();
            } else {
                imageWidth = iconImageView.getWidth();
                imageHeight = iconImageView.getHeight();
                // The cast requires the parent to supply LinearLayout params, so the parent must
                // be a LinearLayout.
                startWeight = ((LayoutParams) getLayoutParams()).weight;
            }
            float weightAddition = getWeightAddition();
            // Starts from the present weight, not startWeight, so an interrupted shrink grows
            // again without a jump; e.g. startWeight 1 with the shrink at 1.1 animates 1.1 to 1.2.
            ValueAnimator weightAnimator = ValueAnimator.ofFloat(((LayoutParams) getLayoutParams()).weight, startWeight + weightAddition);
            // Weight only takes effect at the next layout pass, so each frame requests one.
            weightAnimator.addUpdateListener(animation -> {
                        ((LayoutParams) getLayoutParams()).weight = (float) animation.getAnimatedValue();
                        requestLayout();
                    }
            );
            // E.g. a 48 px icon with 10 px expansion animates from its current width to 58 px.
            ValueAnimator imageWidthAnimator = ValueAnimator.ofInt(iconImageView.getWidth(), imageWidth + imageExpansionPx);
            imageWidthAnimator.addUpdateListener(animation -> {
                        iconImageView.getLayoutParams().width = (int) animation.getAnimatedValue();
                        iconImageView.requestLayout();
                    }
            );
            ValueAnimator imageHeightAnimator = ValueAnimator.ofInt(iconImageView.getHeight(), imageHeight + imageExpansionPx);
            imageHeightAnimator.addUpdateListener(animation -> {
                        iconImageView.getLayoutParams().height = (int) animation.getAnimatedValue();
                        iconImageView.requestLayout();
                    }
            );

            downAnimation = new AnimatorSet();
            downAnimation.setInterpolator(INTERPOLATOR);
            downAnimation.playTogether(weightAnimator, imageHeightAnimator, imageWidthAnimator);
            downAnimation.setDuration(ANIMATION_DURATION_MS);
            downAnimation.start();
        }
    }

    private void startUpAnimation() {
        // Repeated UP or CANCEL during a shrink are ignored; a running grow is cancelled so the
        // two sets never write the params at once.
        if (!ViewUtils.isAnimationRunning(upAnimation)) {
            if (ViewUtils.isAnimationRunning(downAnimation)) {
                downAnimation.cancel();
            }
            // Returns from the current values to the baselines recorded at press start.
            ValueAnimator weightAnimator = ValueAnimator.ofFloat(((LayoutParams)
                    getLayoutParams()).weight, startWeight);
            weightAnimator.addUpdateListener(animation -> {
                        ((LayoutParams) getLayoutParams()).weight = (float) animation.getAnimatedValue();
                        requestLayout();
                    }
            );

            ValueAnimator imageWidthAnimator = ValueAnimator.ofInt(iconImageView.getWidth(), imageWidth);
            imageWidthAnimator.addUpdateListener(animation -> {
                        iconImageView.getLayoutParams().width = (int) animation.getAnimatedValue();
                        iconImageView.requestLayout();
                    }
            );
            ValueAnimator imageHeightAnimator = ValueAnimator.ofInt(iconImageView.getHeight(), imageHeight);
            imageHeightAnimator.addUpdateListener(animation -> {
                        iconImageView.getLayoutParams().height = (int) animation.getAnimatedValue();
                        iconImageView.requestLayout();
                    }
            );

            upAnimation = new AnimatorSet();
            upAnimation.setInterpolator(INTERPOLATOR);
            upAnimation.playTogether(weightAnimator, imageHeightAnimator, imageWidthAnimator);
            upAnimation.setDuration(ANIMATION_DURATION_MS);
            upAnimation.start();
        }
    }

    /**
     * Any orientation string other than landscape or portrait yields 0, so the press then changes
     * only the icon size.
     */
    private float getWeightAddition() {
        final String screenOrientation = ViewUtils.getScreenOrientation(context);
        float weightAddition = 0;
        switch (screenOrientation) {
            case "landscape":
                weightAddition = LANDSCAPE_WEIGHT_ADDITION;
                break;
            case "portrait":
                weightAddition = PORTRAIT_WEIGHT_ADDITION;
                break;
        }
        return weightAddition;
    }

    /**
     * Saves the translation before shifting so the reset animation can return to it. Landscape
     * moves right by a sixth of the width with integer division, e.g. 200 px gives 33 px; portrait
     * moves down by height / 3.5, e.g. 70 px gives 20 px. Other orientations change nothing.
     */
    public void moveIconForErrorUi() {
        final String screenOrientation = ViewUtils.getScreenOrientation(context);
        switch (screenOrientation) {
            case "landscape":
                startTranslation = iconImageView.getTranslationX();
                iconImageView.setTranslationX(startTranslation + (getWidth() / 6));
                break;
            case "portrait":
                startTranslation = iconImageView.getTranslationY();
                iconImageView.setTranslationY(startTranslation + ((float) getHeight() / 3.5f));
                break;
        }
    }

    /**
     * Returns null for any other orientation, so callers must null-check and start the result.
     * Without a prior moveIconForErrorUi, the target is 0.
     */
    public Animator resetIconLocationAnimation() {
        final String screenOrientation = ViewUtils.getScreenOrientation(context);
        ObjectAnimator objectAnimator = null;
        switch (screenOrientation) {
            case "landscape":
                objectAnimator = ObjectAnimator.ofFloat(iconImageView, "translationX", iconImageView.getTranslationX(), startTranslation);
                break;
            case "portrait":
                objectAnimator = ObjectAnimator.ofFloat(iconImageView, "translationY", iconImageView.getTranslationY(), startTranslation);
                break;
        }
        return objectAnimator;
    }

}
