/*
 * Draws a toggle button as a FrameLayout holding an ImageView icon and, for the task toggle type,
 * a white-tinted ProgressBar, over a circle or rounded rectangle painted into an offscreen bitmap.
 * init reads the drawables, padding, shape and toggle type from styled attributes, and
 * onSizeChanged allocates the bitmap that onDraw redraws on every pass. onTouchEvent turns a
 * release inside the bounds into an instant toggle, a task start or a plain click. For task
 * toggles the caller later calls notifyTogglingTaskComplete, and the transition animators swap
 * icon and spinner by scale and alpha while sharing bgExpansionProgress with onDraw.
 */
package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import timber.log.Timber;

public class IconButtonView extends FrameLayout {

  /**
   * Marks a drawable attribute as absent, so toggleState and resetView skip setImageResource for
   * it.
   */
  private static final int DRAWABLE_RES_ID_EMPTY = -1;

  // toggle types
  public static final int TYPE_INSTANT_TOGGLE = 0;
  public static final int TYPE_TASK_TOGGLE = 1;
  public static final int TYPE_NO_TOGGLE = 2;
  @IntDef({TYPE_INSTANT_TOGGLE, TYPE_TASK_TOGGLE, TYPE_NO_TOGGLE})
  @Retention(RetentionPolicy.SOURCE)
  public @interface ToggleType {}
  /**
   * Inset for the spinner, chosen by background shape in init and converted from dp to pixels
   * there.
   */
  private static final int TASK_TOGGLE_PROGRESS_PADDING_CIRCULAR_DP = 16;
  private static final int TASK_TOGGLE_PROGRESS_PADDING_RECTANGULAR_DP = 8;
  private static final long ANIMATE_PROGRESS_DURATION_MS = 200L;
  /**
   * Used both as animator endpoints and as scale values: 1 means fully shown, 0 means shrunk away.
   */
  private static final float ANIMATE_PROGRESS_TOGGLED = 1.0f;
  private static final float ANIMATE_PROGRESS_NOT_TOGGLED = 0.0f;
  private static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator();

  // Shape types
  public static final int BG_CIRCULAR = 0;
  public static final int BG_RECTANGULAR = 1;
  @IntDef({BG_CIRCULAR, BG_RECTANGULAR})
  @Retention(RetentionPolicy.SOURCE)
  public @interface BackgroundShape {
  }

  private ImageView imageView;
  private ProgressBar taskProgressBar;

  private int notToggledDrawableResId;
  private int toggledDrawableResId;
  /**
   * Fill used while not toggled; onDraw switches to bgPaintSelectedColor while toggled.
   */
  private int bgPaintColor = 0x7F000000;
  private int bgPaintSelectedColor;
  private Paint bgPaint = new Paint();

  /**
   * Offscreen buffer allocated in onSizeChanged; onDraw clears it, paints the background shape
   * into it, then copies it onto the view canvas.
   */
  private Bitmap tempBitmap;
  private Canvas tempCanvas;

  private Animator animator;
  /**
   * Fraction from 0 to 1 of the full background size that onDraw paints, written by
   * setTaskInProgress, resetView and the image animator.
   */
  private float bgExpansionProgress = 1.0f;
  private static final float BG_START_DIMEN_RATIO = 0.0f;
  private static final float BG_STOP_DIMEN_RATIO = 1.0f;

  private boolean taskInProgress;
  private CornerPathEffect cornerPathEffect;

  private boolean toggled;
  private boolean clicked;
  /**
   * While true, onTouchEvent ignores every event but still consumes it.
   */
  private boolean locked = false;

  private int toggleType;
  private int bgShape;

  public IconButtonView(Context context) {
    super(context);
    init(context, null);
  }
  public IconButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }
  public IconButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public IconButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  private void init(@NonNull Context context, @NonNull AttributeSet attrs) {
    setWillNotDraw(false);
    int padding;

    // The TypedArray is recycled in the finally block even when a lookup throws.
    TypedArray attr = context.getTheme().obtainStyledAttributes(
      attrs, R.styleable.IconButtonView, 0, 0);
    try {
      bgPaintSelectedColor = attr.getColor(R.styleable.IconButtonView_bgPaintColorSelected, Color.BLACK);
      int staticDrawable = attr.getResourceId(R.styleable.IconButtonView_staticDrawable, DRAWABLE_RES_ID_EMPTY);
      toggledDrawableResId = attr.getResourceId(R.styleable.IconButtonView_toggledDrawable, DRAWABLE_RES_ID_EMPTY);
      notToggledDrawableResId = attr.getResourceId(R.styleable.IconButtonView_notToggledDrawable, DRAWABLE_RES_ID_EMPTY);
      padding = attr.getDimensionPixelSize(R.styleable.IconButtonView_innerMargin, 0);

      // A static drawable overrides both state drawables, so toggling never changes the icon.
      if (staticDrawable != DRAWABLE_RES_ID_EMPTY) {
        notToggledDrawableResId = staticDrawable;
        toggledDrawableResId = staticDrawable;
      }
      bgShape = attr.getInt(R.styleable.IconButtonView_bgShape, BG_CIRCULAR);
      toggleType = attr.getInt(R.styleable.IconButtonView_toggleType, TYPE_INSTANT_TOGGLE);
    } finally {
      attr.recycle();
    }

    bgPaint.setStyle(Paint.Style.FILL);
    bgPaint.setAntiAlias(true);
    bgPaint.setColor(bgPaintColor);

    imageView = new ImageView(getContext());
    imageView.setImageResource(notToggledDrawableResId);
    imageView.setPadding(padding, padding, padding, padding);
    addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // Only the task toggle type gets a spinner; setTaskInProgress(false, false) starts it at scale
    // 0 with the icon at full scale. isBg reads bgShape, so this block must run after the
    // attributes are read.
    if (toggleType == TYPE_TASK_TOGGLE) {
      taskProgressBar = new ProgressBar(getContext());
      taskProgressBar.getIndeterminateDrawable().setColorFilter(
        getContext().getResources().getColor(android.R.color.white),
        PorterDuff.Mode.SRC_IN);
      taskProgressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

      final int progressPadding;
      if (isBg(BG_CIRCULAR)) {
        progressPadding = ViewUtils.dpToPixel(getContext(), TASK_TOGGLE_PROGRESS_PADDING_CIRCULAR_DP);
      } else {
        progressPadding = ViewUtils.dpToPixel(getContext(), TASK_TOGGLE_PROGRESS_PADDING_RECTANGULAR_DP);
      }
      taskProgressBar.setPadding(progressPadding, progressPadding, progressPadding, progressPadding);

      addView(taskProgressBar);
      setTaskInProgress(false, false);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Bitmap.createBitmap rejects zero sizes, so the buffer keeps its previous size until the view
    // has real dimensions. The corner radius is a quarter of the shorter side in integer pixels:
    // 96x48 gives 12.
    if (w > 0 && h > 0) {
      Timber.d("onSizeChanged - width %s height %s", w, h);
      tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      tempCanvas = new Canvas(tempBitmap);
      cornerPathEffect = new CornerPathEffect(Math.min(w, h) / 4);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // PorterDuff CLEAR zeroes every pixel whatever colour is passed, removing the previous frame's
    // shape.
    tempCanvas.drawColor(0x0DFFFFFF, PorterDuff.Mode.CLEAR);
    bgPaint.setColor(toggled ? bgPaintSelectedColor : bgPaintColor);

    // The start ratio is 0 and the stop ratio 1, so the radius is half the shorter side times the
    // progress. For a 100x80 view at progress 0.5, the radius is 20, centred at (50,40).
    if (isBg(BG_CIRCULAR)) {
      float startRadius = Math.min(getWidth(), getHeight()) * BG_START_DIMEN_RATIO / 2;
      float stopRadius = Math.min(getWidth(), getHeight()) * BG_STOP_DIMEN_RATIO / 2;
      bgPaint.setPathEffect(null);
      tempCanvas.drawCircle(getWidth() / 2, getHeight() / 2,
        startRadius + (stopRadius - startRadius) * bgExpansionProgress, bgPaint);
    } else if (isBg(BG_RECTANGULAR)) {
      // The rectangle is scaled by the progress and centred. For a width of 200 at progress 0.5,
      // left is 50 and right is 150.
      float left = (getWidth() - (getWidth() * (BG_START_DIMEN_RATIO + BG_STOP_DIMEN_RATIO * bgExpansionProgress))) / 2;
      float top = (getHeight() - (getHeight() * (BG_START_DIMEN_RATIO + BG_STOP_DIMEN_RATIO * bgExpansionProgress))) / 2;
      float right = getWidth() - left;
      float bottom = getHeight() - top;
      // The paint is shared, so the circle branch clears this effect and the rectangle branch sets
      // it again.
      bgPaint.setPathEffect(cornerPathEffect);
      tempCanvas.drawRect(left, top, right, bottom, bgPaint);
    }
    canvas.drawBitmap(tempBitmap, 0, 0, null);
    super.onDraw(canvas);
  }
  public void lockButton() {
    locked = true;
  }
  public void unlockButton() {
    locked = false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!locked) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          setAlpha(0.75f);
          clicked = true;
          break;
        case MotionEvent.ACTION_MOVE:
          float x = event.getX();
          float y = event.getY();
          // Recomputed on each move with exclusive edges, so dragging out disarms the click and
          // dragging back in re-arms it.
          clicked = x > 0 && x < getWidth() && y > 0 && y < getHeight();
          break;
        case MotionEvent.ACTION_UP:
          if (clicked) {
            if (toggleType == TYPE_INSTANT_TOGGLE) {
              toggleState(true);
              performClick();
            } else if (toggleType == TYPE_TASK_TOGGLE && !taskInProgress) {
              setTaskInProgress(true, true);
              performClick();
            } else if (toggleType == TYPE_NO_TOGGLE) {
              performClick();
            }
          }
          setAlpha(1.0f);
          break;
        case MotionEvent.ACTION_CANCEL:
          clicked = false;
          setAlpha(1.0f);
          break;
      }
    }
    return true;
  }

  /**
   * Only an animated call cancels the current transition. A non-animated call jumps straight to
   * the end state, and both branches leave the background at full size.
   */
  public void setTaskInProgress(boolean taskInProgress, boolean animate) {
    this.taskInProgress = taskInProgress;

    if (animate && animator != null) {
      animator.cancel();
    }

    if (taskInProgress) {
      if (animate) {
        animator = createTransitionAnimatorWithListener(ANIMATE_PROGRESS_NOT_TOGGLED, ANIMATE_PROGRESS_TOGGLED);
        animator.start();
      } else {
        bgExpansionProgress = ANIMATE_PROGRESS_TOGGLED;
        taskProgressBar.setScaleX(ANIMATE_PROGRESS_TOGGLED);
        taskProgressBar.setScaleY(ANIMATE_PROGRESS_TOGGLED);
        imageView.setScaleX(ANIMATE_PROGRESS_NOT_TOGGLED);
        imageView.setScaleY(ANIMATE_PROGRESS_NOT_TOGGLED);
      }
    } else {
      if (animate) {
        animator = createTransitionAnimatorWithListener(ANIMATE_PROGRESS_TOGGLED, ANIMATE_PROGRESS_NOT_TOGGLED);
        animator.start();
      } else {
        bgExpansionProgress = ANIMATE_PROGRESS_TOGGLED;
        taskProgressBar.setScaleX(ANIMATE_PROGRESS_NOT_TOGGLED);
        taskProgressBar.setScaleY(ANIMATE_PROGRESS_NOT_TOGGLED);
        imageView.setScaleX(ANIMATE_PROGRESS_TOGGLED);
        imageView.setScaleY(ANIMATE_PROGRESS_TOGGLED);
      }
    }
  }

  /**
   * Creates animator that expands bg, animates {@link ImageView} and task progress {@link ProgressBar}.
   */
  public Animator createTransitionAnimatorWithListener(final float start, final float end) {
    // Start values within 0.1 of 0 mean entering progress. Entering shows the background at full
    // size at once. Leaving starts it at 0, and the image animator grows it as 1 - value: at value
    // 0.25 the background is 0.75 and the icon scale is 0.75.
    boolean startExpanding = Math.abs(start - ANIMATE_PROGRESS_NOT_TOGGLED) < 0.1f;
    bgExpansionProgress = startExpanding ? ANIMATE_PROGRESS_TOGGLED : ANIMATE_PROGRESS_NOT_TOGGLED;
    postInvalidate();
    // The icon's scale and alpha are 1 - value, so going from 0 to 1 shrinks and fades the icon
    // out; the reverse run brings it back.
    ValueAnimator imageAnimator = ValueAnimator.ofFloat(start, end);
    imageAnimator.setInterpolator(INTERPOLATOR);
    imageAnimator.addUpdateListener(animation -> {
      float animatedValue = (Float) animation.getAnimatedValue();
      imageView.setScaleX(ANIMATE_PROGRESS_TOGGLED - animatedValue);
      imageView.setScaleY(ANIMATE_PROGRESS_TOGGLED - animatedValue);
      imageView.setAlpha(ANIMATE_PROGRESS_TOGGLED - animatedValue);
      if (!startExpanding) {
        bgExpansionProgress = ANIMATE_PROGRESS_TOGGLED - animatedValue;
        postInvalidate();
      }
    });
    imageAnimator.setDuration(ANIMATE_PROGRESS_DURATION_MS);

    // The spinner's scale and alpha follow the value directly, the mirror of the icon animation.
    ValueAnimator progressAnimator = ValueAnimator.ofFloat(start, end);
    progressAnimator.setInterpolator(INTERPOLATOR);
    progressAnimator.addUpdateListener(animation -> {
      float animatedValue = (Float) animation.getAnimatedValue();
      if (taskProgressBar != null) {
        taskProgressBar.setScaleX(animatedValue);
        taskProgressBar.setScaleY(animatedValue);
        taskProgressBar.setAlpha(animatedValue);
      }
    });
    progressAnimator.setDuration(ANIMATE_PROGRESS_DURATION_MS);

    AnimatorSet animator = new AnimatorSet();
    // Entering shrinks the icon, then grows the spinner, for 400 ms in total. Leaving shrinks the
    // spinner over 550 ms, then regrows the icon over 200 ms. The set is returned unstarted for
    // the caller to start.
    if (startExpanding) {
      animator.playSequentially(imageAnimator, progressAnimator);
    } else {
      progressAnimator.setDuration(progressAnimator.getDuration() + 350);
      animator.playSequentially(progressAnimator, imageAnimator);
    }
    return animator;
  }

  /**
   * <p>
   *   Notify that progress has finished, reset all states and invert image
   *   if button is now in on state ({@link #isToggled()}).
   * </p>
   *
   * <p>
   *   Should be only called when using {@link #TYPE_TASK_TOGGLE}
   * </p>
   */
  public void notifyTogglingTaskComplete() {
    // The state is toggled only after the exit animation has started. If this turns the button
    // off, toggleState leaves the animator started here running.
    if (taskInProgress) {
      setTaskInProgress(false, true);
      toggleState(true);
    } else {
      // Nothing changes when no task is running.
      Timber.w("notifyTogglingTaskComplete without button in progress state");
    }
  }

  /**
   * <p>
   *   See if animation is running.
   * </p>
   *
   * @return true if animation is running, false otherwise
   */
  public boolean isAnimating() {
    // Covers only the task transition animator, not touch alpha or background redraws.
    return animator != null && animator.isRunning();
  }

  /**
   * Toggle internal state and invert image if needed.
   *
   * @param invalidate true to redraw the view afterwards
   */
  private void toggleState(boolean invalidate) {
    // The spinner is tinted black while toggled and white otherwise. Turning off during a running
    // task also starts the animated exit from progress.
    toggled = !toggled;
    if (toggled) {
      if (toggledDrawableResId != DRAWABLE_RES_ID_EMPTY) {
        imageView.setImageResource(toggledDrawableResId);
      }
      if (toggleType == TYPE_TASK_TOGGLE) {
        taskProgressBar.getIndeterminateDrawable().setColorFilter(
          getContext().getResources().getColor(android.R.color.black),
          PorterDuff.Mode.SRC_IN);
      }
    } else {
      if (notToggledDrawableResId != DRAWABLE_RES_ID_EMPTY) {
        imageView.setImageResource(notToggledDrawableResId);
      }
      if (toggleType == TYPE_TASK_TOGGLE) {
        if (taskInProgress) {
          setTaskInProgress(false, true);
        }
        taskProgressBar.getIndeterminateDrawable().setColorFilter(
          getContext().getResources().getColor(android.R.color.white),
          PorterDuff.Mode.SRC_IN);
      }
    }
    if (invalidate) {
      postInvalidate();
    }
  }

  public boolean isToggled() {
    return toggled;
  }

  /**
   * Sets toggled state without animation
   *
   * @param toggled state of button
   */
  public void setToggled(boolean toggled) {
    // Calls that match the current state do nothing.
    if (this.toggled != toggled) {
      toggleState(true);
    }
  }

  /**
   * <p>
   *   Reset progress and icon visuals to match the current toggled state
   * </p>
   * <p>
   *   Call whenever view setup is needed
   * </p>
   */
  public void resetView() {
    // Restores the not-in-progress layout: full background, hidden spinner, and the icon at full
    // scale and alpha for the current toggled state.
    taskInProgress = false;
    if (toggled) {
      if (toggledDrawableResId != DRAWABLE_RES_ID_EMPTY) {
        imageView.setImageResource(toggledDrawableResId);
      }
    } else {
      if (notToggledDrawableResId != DRAWABLE_RES_ID_EMPTY) {
        imageView.setImageResource(notToggledDrawableResId);
      }
    }
    bgExpansionProgress = ANIMATE_PROGRESS_TOGGLED;
    taskProgressBar.setScaleX(ANIMATE_PROGRESS_NOT_TOGGLED);
    taskProgressBar.setScaleY(ANIMATE_PROGRESS_NOT_TOGGLED);
    imageView.setScaleX(ANIMATE_PROGRESS_TOGGLED);
    imageView.setScaleY(ANIMATE_PROGRESS_TOGGLED);
    imageView.setAlpha(1f);
  }

  public boolean isBg(@BackgroundShape int bgShape) {
    return bgShape == this.bgShape;
  }

  public boolean isType(@ToggleType int toggleType) {
    return toggleType == this.toggleType;
  }
}
