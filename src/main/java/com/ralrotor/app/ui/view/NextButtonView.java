/*
 * Shows one of four glyphs (a star, OK text, retry or check) inside the circle held by vCircle,
 * and drives that circle's inner and outer radius through pulsing, expansion and contraction
 * animations. A rotating loading image replaces the glyph during setLoading(true). currentType
 * remembers the chosen glyph, so setToState can restore it after loading or the show animation has
 * hidden everything. The rotation animator is built once in init; it is cancelled on detach and
 * resumed on reattach if it was running.
 */
package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.ralrotor.app.R;

public class NextButtonView extends BaseButtonView {

  @IntDef({STAR, OK, RETRY, CHECK})
  private @interface NextButtonType {}
  private static final int STAR = 0;
  private static final int OK = 1;
  private static final int RETRY = 2;
  private static final int CHECK = 3;

  private static final int ROTATION_DURATION_MS = 2000;
  /**
   * The animator counts 0 to 48 over 2000 ms in 7.5 degree steps, so the image turns once every 2
   * s in discrete jumps rather than smoothly.
   */
  private static final float SPINNER_INTERVAL_DEGREES = 360f / 48;
  private static final int TOTAL_INTERVALS = 48;
  private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

  @BindView(R.id.ivStar) ImageView ivStar;
  @BindView(R.id.tvOk) TextView tvOk;
  @BindView(R.id.ivRetry) ImageView ivRetry;
  @BindView(R.id.ivCheck) ImageView ivCheck;
  @BindView(R.id.loading_ui) ImageView loadingUi;

  @NextButtonType private int currentType = STAR;
  private ValueAnimator rotateAnimator;
  /**
   * Records whether the spinner was running at detach, so onAttachedToWindow restarts it only in
   * that case.
   */
  private boolean resumeRotation;

  public NextButtonView(Context context) {
    super(context, R.layout.view_next_button);
    init();
  }
  public NextButtonView(Context context, AttributeSet attrs) {
    super(context, attrs, R.layout.view_next_button);
    init();
  }
  public NextButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr, R.layout.view_next_button);
    init();
  }
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public NextButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes, R.layout.view_next_button);
    init();
  }

  private void init() {
    setupNextButtonLoadingAnimation();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Restarts only if the spinner was running at detach and the loading image is still visible;
    // the flag is then cleared either way.
    if (resumeRotation && loadingUi.getVisibility() == VISIBLE && !rotateAnimator.isStarted()) {
      rotateAnimator.start();
    }
    resumeRotation = false;
  }

  @Override protected void onDetachedFromWindow() {
    // Read before cancel, because cancel stops the animator and isStarted would then be false.
    resumeRotation = rotateAnimator.isStarted();
    rotateAnimator.cancel();
    super.onDetachedFromWindow();
  }

  /**
   * Tints every glyph and the circle; the loading image keeps its own colour.
   */
  @Override public void setVisualColor(int color) {
    this.color = color;
    ivStar.setColorFilter(color);
    vCircle.setColor(color);
    tvOk.setTextColor(color);
    ivRetry.setColorFilter(color);
    ivCheck.setColorFilter(color);
  }

  /**
   * Each glyph setter records the type and shows exactly its own glyph while hiding the other
   * three.
   */
  public void setOk() {
    currentType = OK;
    ivStar.setVisibility(View.GONE);
    tvOk.setVisibility(View.VISIBLE);
    ivRetry.setVisibility(View.GONE);
    ivCheck.setVisibility(View.GONE);
  }

  public void setStar() {
    currentType = STAR;
    tvOk.setVisibility(View.GONE);
    ivStar.setVisibility(View.VISIBLE);
    ivRetry.setVisibility(View.GONE);
    ivCheck.setVisibility(View.GONE);
  }

  public void setRetry() {
    currentType = RETRY;
    tvOk.setVisibility(View.GONE);
    ivStar.setVisibility(View.GONE);
    ivRetry.setVisibility(View.VISIBLE);
    ivCheck.setVisibility(View.GONE);
  }

  public void setCheck() {
    currentType = CHECK;
    tvOk.setVisibility(View.GONE);
    ivStar.setVisibility(View.GONE);
    ivRetry.setVisibility(View.GONE);
    ivCheck.setVisibility(View.VISIBLE);
  }

  /**
   * Both radii oscillate forever with reverse repeat: inner 0.93 to 0.9486 and outer 1.0 to 1.04,
   * each leg 700 ms.
   */
  @Override protected void animatePulsing() {
    pulsing = true;
    final float innerCircleRadiusStart = 0.93f;
    final float innerCircleRadiusStop = 0.9486f;
    final float outerCircleRadiusStart = 1.0f;
    final float outerCircleRadiusStop = 1.04f;
    final long outerCircleAnimationDurationMs = 700L;
    final long innerCircleAnimationDurationMs = 700L;
    animateCircles(
      innerCircleRadiusStart, innerCircleRadiusStop, innerCircleAnimationDurationMs,
      outerCircleRadiusStart, outerCircleRadiusStop, outerCircleAnimationDurationMs,
      true);
  }

  /**
   * Holds the inner radius at 0 and grows the outer radius from its current value to 1.2 over 200
   * ms.
   */
  @Override protected void animateExpansion() {
    pulsing = false;
    final float innerCircleRadiusStart = 0.0f;
    final float innerCircleRadiusStop = 0.0f;
    final float outerCircleRadiusStart = vCircle.getOuterCircleRadiusProgress();
    final float outerCircleRadiusStop = 1.2f;
    final long outerCircleAnimationDurationMs = 200L;
    final long innerCircleAnimationDurationMs = 250L;
    animateCircles(
      innerCircleRadiusStart, innerCircleRadiusStop, innerCircleAnimationDurationMs,
      outerCircleRadiusStart, outerCircleRadiusStop, outerCircleAnimationDurationMs,
      false);
  }

  /**
   * Returns to the resting radii 0.93 and 1.0, the same values the cancel listener restores.
   */
  @Override protected void animateContraction() {
    pulsing = false;
    final float innerCircleRadiusStart = vCircle.getInnerCircleRadiusProgress();
    final float innerCircleRadiusStop = 0.93f;
    final float outerCircleRadiusStart = vCircle.getOuterCircleRadiusProgress();
    final float outerCircleRadiusStop = 1.0f;
    final long outerCircleAnimationDurationMs = 200L;
    final long innerCircleAnimationDurationMs = 250L;
    animateCircles(
      innerCircleRadiusStart, innerCircleRadiusStop, innerCircleAnimationDurationMs,
      outerCircleRadiusStart, outerCircleRadiusStop, outerCircleAnimationDurationMs,
      false);
    // Attached after animateCircles because that call replaces animatorSet; the listener is added
    // to the set already started there.
    animatorSet.addListener(contractionAnimationListener);
  }

  @Override protected void animateCircles(final float innerCircleRadiusStart, final float innerCircleRadiusStop,
    final long innerCircleAnimationDurationMs, final float outerCircleRadiusStart,
    final float outerCircleRadiusStop, final long outerCircleAnimationDurationMs, boolean isLoopedAnimation) {

    // Cancelling the previous set fires its cancel listener, which snaps the radii to rest. The
    // new start values are then applied at once so the first frame does not jump.
    if (animatorSet != null) {
      animatorSet.cancel();
    }

    vCircle.setInnerCircleRadiusProgress(innerCircleRadiusStart);
    vCircle.setOuterCircleRadiusProgress(outerCircleRadiusStart);
    animatorSet = new AnimatorSet();

    ObjectAnimator outerCircleAnimation = ObjectAnimator.ofFloat(vCircle, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS, new float[]{outerCircleRadiusStart, outerCircleRadiusStop});
    outerCircleAnimation.setDuration(outerCircleAnimationDurationMs);
    outerCircleAnimation.setInterpolator(DECELERATE_INTERPOLATOR);

    ObjectAnimator innerCircleAnimation = ObjectAnimator.ofFloat(vCircle, CircleView.INNER_CIRCLE_RADIUS_PROGRESS, new float[]{innerCircleRadiusStart, innerCircleRadiusStop});
    innerCircleAnimation.setDuration(innerCircleAnimationDurationMs);
    innerCircleAnimation.setInterpolator(DECELERATE_INTERPOLATOR);

    // Infinite repeats in REVERSE mode make the circles swing back and forth; only cancelling the
    // set ends them.
    if (isLoopedAnimation) {
      outerCircleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
      outerCircleAnimation.setRepeatMode(ObjectAnimator.REVERSE);
      innerCircleAnimation.setRepeatMode(ObjectAnimator.REVERSE);
      innerCircleAnimation.setRepeatCount(ObjectAnimator.INFINITE);
    }

    animatorSet.playTogether(outerCircleAnimation, innerCircleAnimation);

    // On cancel, the circle returns to its resting radii and the star to full scale, whatever
    // point the animation had reached.
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationCancel(Animator animation) {
        vCircle.setInnerCircleRadiusProgress(0.93f);
        vCircle.setOuterCircleRadiusProgress(1.0f);
        ivStar.setScaleX(1.0f);
        ivStar.setScaleY(1.0f);
      }
    });

    animatorSet.start();
  }

  /**
   * While loading, the button is disabled and only the spinner shows. Ending the load re-enables
   * it, restores the current glyph and the circle, then hides and stops the spinner.
   */
  public void setLoading(boolean inProgress) {
    if (inProgress) {
      setEnabled(false);
      loadingUi.setVisibility(VISIBLE);
      rotateAnimator.start();

      // Turn off every other visual
      tvOk.setVisibility(GONE);
      ivStar.setVisibility(GONE);
      vCircle.setVisibility(GONE);
      ivRetry.setVisibility(GONE);
      ivCheck.setVisibility(GONE);
    } else {
      setEnabled(true);
      setToState();
      vCircle.setVisibility(VISIBLE);

      loadingUi.setVisibility(GONE);
      rotateAnimator.cancel();
    }
  }

  private void setupNextButtonLoadingAnimation() {
    rotateAnimator = ValueAnimator.ofInt(0, TOTAL_INTERVALS);
    rotateAnimator.addUpdateListener(valueAnimator -> {
      int animatedValue = (int) valueAnimator.getAnimatedValue();
      loadingUi.setRotation(animatedValue * SPINNER_INTERVAL_DEGREES);
    });
    rotateAnimator.setDuration(ROTATION_DURATION_MS);
    rotateAnimator.setInterpolator(LINEAR_INTERPOLATOR);
    rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
  }

  /**
   * Everything stays hidden and disabled while the circle's show animation plays; the view becomes
   * visible at its start, and the glyph for currentType returns at its end.
   */
  public void animateVisibility() {
    vCircle.animateShow(new AnimatorListenerAdapter() {
      @Override public void onAnimationStart(Animator animation) {
        setEnabled(false);
        tvOk.setVisibility(GONE);
        ivRetry.setVisibility(GONE);
        ivStar.setVisibility(GONE);
        ivCheck.setVisibility(GONE);
        setVisibility(VISIBLE);
      }

      @Override public void onAnimationEnd(Animator animation) {
        setEnabled(true);
        setToState();
      }
    });
  }

  /**
   * Only makes the current glyph visible and leaves the others as they are, so callers hide them
   * first. STAR and any unknown value fall to the star.
   */
  private void setToState() {
    switch (currentType) {
      case OK:
        tvOk.setVisibility(VISIBLE);
        break;
      case RETRY:
        ivRetry.setVisibility(VISIBLE);
        break;
      case CHECK:
        ivCheck.setVisibility(VISIBLE);
        break;
      default:
        ivStar.setVisibility(VISIBLE);
        break;
    }
  }
}
