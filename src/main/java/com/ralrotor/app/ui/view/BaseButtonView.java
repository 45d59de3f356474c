package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralrotor.app.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * BaseButtonView.java <br>
 * <br>
 * <i>This class encapsulates common functionality for animated circle buttons.</i>
 */
public abstract class BaseButtonView extends FrameLayout {
    // Interpolator
    protected static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    // Constants
    protected static final float restingInnerRadiusProgress = 0.93f;
    /**
     * Resting radii applied in init: the inner circle sits at 0.93 of full size and the outer at
     * full size, so the two leave a thin ring between them.
     */
    protected static final float restingOuterRadiusProgress = 1f;

    // Views
    @BindView(R.id.vCircle)
    CircleView vCircle;

    // Animations
    protected AnimatorSet animatorSet;
    /**
     * Stays white when the view is built without attributes or the attribute is absent.
     */
    protected int color = android.graphics.Color.WHITE;

    // State
    protected AtomicBoolean clicked = new AtomicBoolean(false);
    /**
     * ACTION_UP treats a running animatorSet as an expand or contract animation only while this is
     * false.
     */
    protected boolean pulsing = false;

    public BaseButtonView(final Context context, @LayoutRes int layoutRes) {
        super(context);
        // Every constructor passes 0 for style arguments it does not receive, so init has a single
        // code path.
        init(context, null, 0, 0, layoutRes);
    }

    public BaseButtonView(final Context context, final AttributeSet attrs, @LayoutRes int layoutRes) {
        super(context, attrs);
        init(context, attrs, 0, 0, layoutRes);
    }

    public BaseButtonView(final Context context, final AttributeSet attrs, final int defStyleAttr, @LayoutRes int layoutRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0, layoutRes);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseButtonView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes, @LayoutRes int layoutRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes, layoutRes);
    }

    /**
     * Inflate before binding, because ButterKnife finds vCircle among the inflated children.
     * vCircle must be bound before the radii are set. animatePulsing and setVisualColor run inside
     * the base constructor, before subclass field initializers, so overrides cannot rely on their
     * own fields yet.
     */
    protected void init(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes, @LayoutRes int layoutRes) {
        LayoutInflater.from(context).inflate(layoutRes, this, true);
        ButterKnife.bind(this);
        vCircle.setInnerCircleRadiusProgress(restingInnerRadiusProgress);
        vCircle.setOuterCircleRadiusProgress(restingOuterRadiusProgress);
        animatePulsing();

        if (attrs != null) {
            // Index 0 is the first attribute declared in R.styleable.BaseButtonView.
            final TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BaseButtonView, defStyleAttr, defStyleRes);
            color = styled.getColor(0, android.graphics.Color.WHITE);
            styled.recycle();
        }
        setVisualColor(color);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Enabling restarts the pulse. Disabling cancels whatever animation animatorSet holds.
        if (enabled) {
            animatePulsing();
        } else {
            animatorSet.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pulse stopped on detach starts again when the view is shown again.
        if (pulsing && isEnabled() && (animatorSet == null || !animatorSet.isStarted())) {
            animatePulsing();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pulsing && animatorSet != null) {
            animatorSet.cancel();
        }
        super.onDetachedFromWindow();
    }

    public void setVisualColorRes(final @ColorRes int color) {
        final Context context = getContext();
        int colorInt;

        // From API 23 the colour is resolved against the current theme. Older APIs only have the
        // theme-less call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorInt = context.getResources().getColor(color, context.getTheme());
        } else {
            //noinspection deprecation
            colorInt = context.getResources().getColor(color);
        }
        setVisualColor(colorInt);
    }

    /**
     * Set the color of the border / transition effect <br>
     * @param color color int to apply
     */
    public abstract void setVisualColor(final int color);

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // When disabled, events are still consumed below, so nothing underneath receives them.
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animateExpansion();
                    clicked.set(true);
                    break;
                // The click stays armed only while the pointer is strictly inside the view. For a
                // width of 100, x = 0 or x = 100 counts as outside.
                case MotionEvent.ACTION_MOVE:
                    final float x = event.getX();
                    final float y = event.getY();
                    final boolean clickedX = x > 0 && x < getWidth();
                    final boolean clickedY = y > 0 && y < getHeight();
                    clicked.set(clickedX && clickedY);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture contracts like a release but never clicks.
                    clicked.set(false);
                case MotionEvent.ACTION_UP:
                    // If an expand or contract animation is still running, contraction waits for
                    // it to end. The listener removes itself so the contraction runs only once.
                    if (animatorSet != null && animatorSet.isRunning() && !pulsing) {
                        // we're in expand / contract animation, add listener to make sure contract animation runs
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                animatorSet.removeListener(this);
                                animateContraction();
                            }
                        });
                    } else {
                        animateContraction();
                    }

                    if (isPressed()) {
                        setPressed(false);
                    }
                    break;
            }
        }
        // Always consumes the event, enabled or not.
        return true;
    }

    /**
     * Animates the inner and outer circles <br>
     * @param startInnerRadius where inner circle begins on the range {@code (0f - 1f)} <br>
     * @param endInnerRadius where inner circle ends on the range {@code (0f - 1f)} <br>
     * @param innerDuration duration for inner circle animation <br>
     * @param startOuterRadius where outer circle begins on the range {@code (0f - 1f)} <br>
     * @param endOuterRadius where outer circle ends on the range {@code (0f - 1f)} <br>
     * @param outerDuration duration for outer circle animation <br>
     * @param reverse whether or not the animation should reverse once completed <br>
     */
    protected abstract void animateCircles(float startInnerRadius, float endInnerRadius, long innerDuration, float startOuterRadius, float endOuterRadius, long outerDuration, boolean reverse);

    protected abstract void animateExpansion();
    protected abstract void animateContraction();
    protected abstract void animatePulsing();

    /**
     * Fires performClick after a contraction ends, but only if the touch ended inside the view and
     * more than 250 ms have passed since the last click. Otherwise it detaches itself and resumes
     * pulsing.
     */
    protected AnimatorListenerAdapter contractionAnimationListener = new AnimatorListenerAdapter() {

        // Starts at 0, so the first click always passes the throttle.
        private long lastClickTimeMs;
        private final int CLICK_THROTTLE_MS = 250;

        @Override
        public void onAnimationEnd(final Animator animation) {
            final long nowTime = System.currentTimeMillis();
            // The time check runs first. A throttled end leaves clicked set: a click at 1000 ms
            // followed by an end at 1200 ms (200 < 250) neither clicks nor clears the flag.
            // compareAndSet clears the flag, so a repeated end event cannot click twice.
            if (nowTime - lastClickTimeMs > CLICK_THROTTLE_MS && clicked.compareAndSet(true, false)) {
                lastClickTimeMs = nowTime;
                performClick();
            } else {
                if (animatorSet != null) {
                    animatorSet.removeListener(this);
                }
                animatePulsing();
            }
        }
    };
}
