/*
 * A custom Android view draws a two-state toggle icon and animates between the states on tap.
 * Touch events drive two animators: a short touch-feedback animator that sets tdProgress, and a
 * toggle AnimatorSet that sets strokeProgress, the background geometry and the paint colours. Each
 * setter stores its progress and posts an invalidate, and onDraw renders the background and the
 * arrows into two offscreen bitmaps sized in onSizeChanged, then layers them onto the view canvas.
 * When a toggle finishes, the state flips and performClick notifies listeners, so getState already
 * returns the new value inside a click listener.
 */
package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.ralrotor.app.ui.ViewUtils;

/**
 * A toggle view that draws an animated expand/contract icon.
 */
public class WideToggleView extends View {

    public static final int STATE_EXPAND = 0;
    public static final int STATE_CONTRACT = 1;

    @IntDef({STATE_EXPAND, STATE_CONTRACT})
    public @interface State {}

    private static final int DIRECTION_LEFT = 0;
    private static final int DIRECTION_RIGHT = 1;

    @IntDef({DIRECTION_LEFT, DIRECTION_RIGHT})
    public @interface Direction {}

    private Bitmap arrowBitmap;
    private Bitmap bgBitmap;

    private Canvas arrowCanvas;
    private Canvas bgCanvas;

    private Paint whiteArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint blackArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Opacity, corner radius and vertical inset of the background rectangle; they are recomputed
     * by the progress setters and read only in drawBackgroundRect.
     */
    private int bgOpacity;
    private int bgCornerRadius;
    private float bgMarginY;

    /**
     * Vertical extent of the two side lines, centred on the view; set in onSizeChanged.
     */
    private float verticalLineTop;
    private float verticalLineBottom;

    private static final float LINE_THICKNESS_DP = 2f;
    private static final float ARROW_THICKNESS_DP = 2f;
    private float lineThickness;

    private static final float OUTWARD_ARROW_ORIGIN_DIST_FROM_CENTER_DP = 3.5f;
    private static final float OUTWARD_ARROW_TIP_DIST_TO_LINE_DP = 7.5f;
    private float outwardArrowOriginDistFromCenter;
    private float outwardArrowTipDistToLine;

    private static final float INWARD_ARROW_ORIGIN_DIST_FROM_CENTER_DP = 12f;
    private float inwardArrowOriginDistFromCenter;

    private float tdProgress = 0; // 0 -> 1, touch down from 0, touch up from 1
    private float strokeProgress = 0; // 0 -> 1, white to black

    /**
     * Layout values derived from the view size in onSizeChanged; they stay zero until the view is
     * first sized.
     */
    private float topThirdY = 0;
    private float centerY = 0;
    private float centerX = 0;

    private float arrowSize = 0;
    private float bgMarginX = 0, bgMinMarginY, bgMaxMarginY;
    private int bgMaxCornerRadius, bgMinCornerRadius;


    private static final float ANIMATE_PROGRESS_START = 0f;
    private static final float ANIMATE_PROGRESS_STOP = 1f;
    private static final float ANIMATE_PROGRESS_MIDPT = 0.5f;

    private ValueAnimator tdAnimator;
    private AnimatorSet toggleAnimators;

    private static final long ANIMATE_TOUCH_DURATION_MS = 150;
    private static final long ANIMATE_TOGGLE_DURATION_MS = 300;

    protected final static TimeInterpolator ACCELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private static final int WHITE_COLOR = 0xffffffff;
    private static final int BLACK_COLOR = 0xff000000;
    private static final int TD_MAX_OPACITY = 180;

    /**
     * Current state; STATE_EXPAND means strokeProgress rests at 0 and the inward arrows are fully
     * transparent.
     */
    private int state = STATE_EXPAND;

    /**
     * True while the pointer is strictly inside the view during a gesture; decides on ACTION_UP
     * whether the gesture counts as a tap.
     */
    private boolean clicked = true;

    public WideToggleView(Context context) {
        super(context);
        init();
    }

    public WideToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public WideToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WideToggleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the view keeps receiving the MOVE, UP and CANCEL events of a
        // gesture it saw start.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch-down is ignored while any animation runs, so a second finger tap
                // cannot restart feedback mid-toggle.
                if (!isAnimatingTouch() && !isAnimatingToggle()) {
                    animateTouchDown();
                }
                clicked = true;
                break;
            case MotionEvent.ACTION_UP:
                // Releases during a toggle are dropped; the toggle's own end listener settles the
                // state.
                if (isAnimatingToggle()) {
                    break;
                }
                if (isAnimatingTouch()) {
                    tdAnimator.cancel();
                }

                if (clicked) {
                    performToggleAnimation();
                } else {
                    animateTouchUp();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // Bounds are exclusive, so a pointer exactly on the edge (x == 0) counts as
                // leaving the view.
                clicked = x > 0 && x < getWidth() && y > 0 && y < getHeight();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isAnimatingTouch()) {
                    tdAnimator.cancel();
                }
                if (!isAnimatingToggle()) {
                    animateTouchUp();
                }
                break;
        }

        return true;
    }

    private boolean isAnimatingTouch() {
        return tdAnimator != null && tdAnimator.isRunning();
    }

    private boolean isAnimatingToggle() {
        return toggleAnimators != null && toggleAnimators.isRunning();
    }

    private boolean willExpand() {
        return state == STATE_EXPAND;
    }

    private void animateTouchDown() {
        animateTouchFeedback(true);
    }

    private void animateTouchUp() {
        animateTouchFeedback(false);
    }

    /**
     * Replaces tdAnimator on every call; the touch-up direction always starts from 1, not from
     * wherever the cancelled touch-down stopped.
     */
    private void animateTouchFeedback(boolean isTouchDown) {
        if (isTouchDown)
            tdAnimator = ValueAnimator.ofFloat(ANIMATE_PROGRESS_START, ANIMATE_PROGRESS_STOP);
        else
            tdAnimator = ValueAnimator.ofFloat(ANIMATE_PROGRESS_STOP, ANIMATE_PROGRESS_START);

        tdAnimator.setDuration(ANIMATE_TOUCH_DURATION_MS);
        tdAnimator.setInterpolator(ACCELERATE_INTERPOLATOR);
        tdAnimator.addUpdateListener(animation -> setBgTouchdownProgress((float) animation.getAnimatedValue()));
        tdAnimator.start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void performToggleAnimation() {
        toggleAnimators = new AnimatorSet();

        // Expanding runs the shared progress from 0 to 1, contracting runs it from 1 back to 0, so
        // both directions reuse the same geometry formulas.
        float curAnimationStart = willExpand() ? ANIMATE_PROGRESS_START : ANIMATE_PROGRESS_STOP;
        float curAnimationStop = willExpand() ? ANIMATE_PROGRESS_STOP : ANIMATE_PROGRESS_START;

        int bgColorStart = willExpand() ? BLACK_COLOR : WHITE_COLOR;
        int bgColorStop = willExpand() ? WHITE_COLOR : BLACK_COLOR;
        int lineColorStart = willExpand() ? WHITE_COLOR : BLACK_COLOR;
        int lineColorStop = willExpand() ? BLACK_COLOR : WHITE_COLOR;

        ValueAnimator mainAnim = ValueAnimator.ofFloat(curAnimationStart, curAnimationStop);
        mainAnim.setDuration(ANIMATE_TOGGLE_DURATION_MS);
        mainAnim.setInterpolator(ACCELERATE_INTERPOLATOR);
        mainAnim.addUpdateListener(animation -> {
            setStrokeProgress((float) animation.getAnimatedValue());
            setBgToggleProgress((float) animation.getAnimatedValue());
        });

        ValueAnimator bgColorAnim = ValueAnimator.ofArgb(bgColorStart, bgColorStop);
        // The background colour waits one touch duration (150 ms) and then runs for the remaining
        // 150 ms, so it ends together with the 300 ms main and line animators.
        bgColorAnim.setDuration(ANIMATE_TOGGLE_DURATION_MS - ANIMATE_TOUCH_DURATION_MS);
        bgColorAnim.setStartDelay(ANIMATE_TOUCH_DURATION_MS);
        bgColorAnim.setInterpolator(ACCELERATE_INTERPOLATOR);
        bgColorAnim.addUpdateListener(animation -> backgroundPaint.setColor((int) animation.getAnimatedValue()));

        ValueAnimator lineColorAnim = ValueAnimator.ofArgb(lineColorStart, lineColorStop);
        lineColorAnim.setDuration(ANIMATE_TOGGLE_DURATION_MS);
        lineColorAnim.setInterpolator(ACCELERATE_INTERPOLATOR);
        lineColorAnim.addUpdateListener(animation -> linePaint.setColor((int) animation.getAnimatedValue()));

        // All three animators run in parallel; ValueAnimator.ofArgb is why this method needs API
        // 21.
        toggleAnimators.playTogether(mainAnim, bgColorAnim, lineColorAnim);
        toggleAnimators.start();

        toggleAnimators.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // clicked is reset before the state flips, and performClick runs last so listeners
                // observe the new state.
                clicked = false;
                toggleState();
                performClick();
            }
        });
    }

    @State
    public int getState() {
        return state;
    }

    /**
     * Assigning the current state does nothing; otherwise the UI jumps to the new state with no
     * animation, or waits for onSizeChanged if the view is not sized yet.
     */
    public void setState(@State int state) {
        if (this.state != state) {
            this.state = state;

            // If the state changed before the view was sized, apply it once sized
            if (!didGetOnSizeChange) {
                stateChangedBeforeSize = true;
            } else {
                updateUiWithoutAnimation();
            }
        }
    }

    /**
     * Touch-down progress is reset to 0 before the toggle progress is applied, because
     * setBgToggleProgress reads tdProgress and must overwrite the opacity, inset and radius
     * written by setBgTouchdownProgress.
     */
    private void updateUiWithoutAnimation() {
        backgroundPaint.setColor(willExpand() ? BLACK_COLOR : WHITE_COLOR);
        linePaint.setColor(willExpand() ? WHITE_COLOR : BLACK_COLOR);

        float toggleProgress = willExpand() ? ANIMATE_PROGRESS_START : ANIMATE_PROGRESS_STOP;

        setBgTouchdownProgress(ANIMATE_PROGRESS_START);
        setBgToggleProgress(toggleProgress);
        setStrokeProgress(toggleProgress);
    }

    private void toggleState() {
        state = state == STATE_EXPAND ? STATE_CONTRACT : STATE_EXPAND;
    }

    /**
     * Together these defer a setState call made before sizing, since the inset and radius limits
     * are still zero until onSizeChanged runs.
     */
    private boolean stateChangedBeforeSize;
    private boolean didGetOnSizeChange;

    /**
     * Stroke widths and distances come from the *_DP constants through ViewUtils.dpToPixel;
     * maskPaint uses CLEAR so any shape drawn with it erases pixels.
     */
    private void init() {
        whiteArrowPaint.setStyle(Paint.Style.STROKE);
        whiteArrowPaint.setColor(WHITE_COLOR);
        whiteArrowPaint.setStrokeJoin(Paint.Join.ROUND);
        whiteArrowPaint.setStrokeWidth(ViewUtils.dpToPixel(getContext(), ARROW_THICKNESS_DP));

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(WHITE_COLOR);
        linePaint.setStrokeWidth(ViewUtils.dpToPixel(getContext(), LINE_THICKNESS_DP));

        blackArrowPaint.setStyle(Paint.Style.STROKE);
        blackArrowPaint.setColor(BLACK_COLOR);
        blackArrowPaint.setStrokeJoin(Paint.Join.ROUND);
        blackArrowPaint.setStrokeWidth(ViewUtils.dpToPixel(getContext(), ARROW_THICKNESS_DP));

        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(BLACK_COLOR);

        bgMarginX = 0;
        bgMinMarginY = 0;

        lineThickness = ViewUtils.dpToPixel(getContext(), LINE_THICKNESS_DP);
        outwardArrowOriginDistFromCenter = ViewUtils.dpToPixel(getContext(), OUTWARD_ARROW_ORIGIN_DIST_FROM_CENTER_DP);
        outwardArrowTipDistToLine = ViewUtils.dpToPixel(getContext(), OUTWARD_ARROW_TIP_DIST_TO_LINE_DP);
        inwardArrowOriginDistFromCenter = ViewUtils.dpToPixel(getContext(), INWARD_ARROW_ORIGIN_DIST_FROM_CENTER_DP);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Integer division: for a 300 x 90 view, centerY is 45, centerX 150, arrowSize 90 / 6.5 ≈
        // 13.85, and the side lines span about 22.15 px from y ≈ 33.92 to 56.08.
        topThirdY = getHeight() / 3;
        centerY = getHeight() / 2;
        centerX = w / 2;

        arrowSize = Math.min(getWidth(), getHeight()) / 6.5f;

        // sqrt(arrowSize²) equals arrowSize, so the line length is 1.6 × arrowSize.
        float verticalLineLength = (float) Math.sqrt(Math.pow(arrowSize, 2)) * 1.6f;
        verticalLineTop = (getHeight() - verticalLineLength) / 2;
        verticalLineBottom = getHeight() - verticalLineTop;

        // For the same 300 x 90 view the corner radius ranges from 12 to 45 and the maximum
        // vertical inset is (90 − 44.3) / 2 ≈ 22.85.
        bgMaxCornerRadius = Math.min(getHeight() / 2, getWidth() / 2);
        bgMinCornerRadius = Math.min(getHeight() / 7, getWidth() / 7);
        bgMaxMarginY = (getHeight() - verticalLineLength * 2) / 2;

        // The bitmaps and canvases exist only after this runs, and onDraw depends on them; they
        // are rebuilt on every resize.
        arrowBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bgBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        arrowCanvas = new Canvas(arrowBitmap);
        bgCanvas = new Canvas(bgBitmap);

        didGetOnSizeChange = true;
        if (stateChangedBeforeSize) {
            updateUiWithoutAnimation();
            stateChangedBeforeSize = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // CLEAR mode erases each offscreen bitmap completely whatever colour is passed, so every
        // frame starts from transparent pixels.
        arrowCanvas.drawColor(0x0dffffff, PorterDuff.Mode.CLEAR);
        bgCanvas.drawColor(0x0dffffff, PorterDuff.Mode.CLEAR);

        drawBackgroundRect(bgCanvas);
        drawInwardArrows(arrowCanvas);
        drawOutwardArrowsAndLine(arrowCanvas);

        // Arrows are composited over the background; masking in the arrow bitmap therefore never
        // erases the background rectangle.
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        canvas.drawBitmap(arrowBitmap, 0, 0, null);
    }

    private void drawBackgroundRect(Canvas canvas) {
        backgroundPaint.setAlpha(bgOpacity);
        // CornerPathEffect rounds the rectangle's corners with the current radius, so the shape
        // shifts between pill and rounded box as bgCornerRadius moves.
        backgroundPaint.setPathEffect(new CornerPathEffect(bgCornerRadius));
        canvas.drawRect(
                bgMarginX, bgMarginY, getWidth() - bgMarginX, getHeight() - bgMarginY,
                backgroundPaint
        );

    }

    private void drawInwardArrows(Canvas canvas) {
        // The inward arrows fade in with strokeProgress: 0 in the expanded state, 255 when
        // contracted, 127 halfway.
        int opacity = (int) (255 * (strokeProgress / ANIMATE_PROGRESS_STOP));

        float leftArrowX = centerX - inwardArrowOriginDistFromCenter - arrowSize;
        float rightArrowX = centerX + inwardArrowOriginDistFromCenter + arrowSize;

        // (1 - (1 - strokeProgress)) equals strokeProgress; at full progress each inward arrow
        // slides 0.2 × arrowSize toward the centre.
        leftArrowX += arrowSize * 0.2f * (1 - (1 - strokeProgress));
        rightArrowX -= arrowSize * 0.2f * (1 - (1 - strokeProgress));

        blackArrowPaint.setAlpha(opacity);
        canvas.drawPath(makeArrow(leftArrowX, centerY, arrowSize, DIRECTION_RIGHT), blackArrowPaint);
        canvas.drawPath(makeArrow(rightArrowX, centerY, arrowSize, DIRECTION_LEFT), blackArrowPaint);
    }

    private void drawOutwardArrowsAndLine(Canvas canvas) {

        float leftArrowX = centerX - outwardArrowOriginDistFromCenter;
        float rightArrowX = centerX + outwardArrowOriginDistFromCenter;

        float leftLineX = leftArrowX - arrowSize - outwardArrowTipDistToLine;
        float rightLineX = rightArrowX + arrowSize + outwardArrowTipDistToLine;

        // At full progress the outward arrows move 1.5 × arrowSize outward while the lines move
        // only 0.25 × arrowSize, so the arrows cross their lines.
        leftArrowX -= arrowSize * 1.5f * (1 - (1 - strokeProgress));
        rightArrowX += arrowSize * 1.5f * (1 - (1 - strokeProgress));
        leftLineX -= arrowSize * 0.25f * (1 - (1 - strokeProgress));
        rightLineX += arrowSize * 0.25f * (1 - (1 - strokeProgress));

        canvas.drawPath(makeArrow(leftArrowX, centerY, arrowSize, DIRECTION_LEFT), whiteArrowPaint);
        canvas.drawPath(makeArrow(rightArrowX, centerY, arrowSize, DIRECTION_RIGHT), whiteArrowPaint);
        canvas.drawLine(leftLineX, verticalLineTop, leftLineX, verticalLineBottom, linePaint);
        canvas.drawLine(rightLineX, verticalLineTop, rightLineX, verticalLineBottom, linePaint);

        // Erases everything outside the outer edges of the two lines in the arrow bitmap, hiding
        // the parts of the outward arrows that pass beyond them.
        canvas.drawRect(0, 0, leftLineX - lineThickness * 0.5f, getHeight(), maskPaint);
        canvas.drawRect(rightLineX + lineThickness * 0.5f, 0, getWidth(), getHeight(), maskPaint);
    }

    /**
     * Builds an open chevron: a shaft from start to tip, then two barbs back to half the size. For
     * startX 100, size 10, DIRECTION_RIGHT the tip is at 110 and the barbs end at (105, y ± 5).
     */
    private Path makeArrow(float startX, float startY, float size, @Direction int direction) {
        Path path = new Path();

        float tipX = 0, tipY = 0;

        float cap1X = 0, cap1Y = 0, cap2X = 0, cap2Y = 0;

        if (direction == DIRECTION_RIGHT) {
            tipX = startX + size;
            tipY = startY;

            cap1X = cap2X = startX + size * 0.5f;
            cap1Y = startY + size * 0.5f;
            cap2Y = startY - size * 0.5f;
        } else if (direction == DIRECTION_LEFT) {
            tipX = startX - size;
            tipY = startY;

            cap1X = cap2X = startX - size * 0.5f;
            cap1Y = startY + size * 0.5f;
            cap2Y = startY - size * 0.5f;
        }

        path.moveTo(startX, startY);
        path.lineTo(tipX, tipY);
        path.lineTo(cap1X, cap1Y);

        // Restarting at the tip draws the second barb as a separate segment, so stroking does not
        // join the two barb ends.
        path.moveTo(tipX, tipY);
        path.lineTo(cap2X, cap2Y);

        return path;
    }

    /**
     * Linear interpolation: tween(0, 180, 0.5) returns 90; progress outside 0..1 extrapolates.
     */
    private float tween(float start, float stop, float progress) {
        return (stop - start) * progress + start;
    }

    /**
     * Starts from the touched-down background and ends at the rest state of the other side.
     * Expanding with tdProgress 1: opacity goes 180 → 255, inset min → max, radius max → min.
     * Contracting runs bgProgress from 1 to 0, so it starts at the pressed values (opacity 255)
     * and ends fully transparent.
     */
    void setBgToggleProgress(float bgProgress) {
        if (willExpand()) {
            bgOpacity = (int) tween(tdProgress * TD_MAX_OPACITY, 255, bgProgress);
            bgMarginY = tween(tween(bgMaxMarginY, bgMinMarginY, tdProgress), bgMaxMarginY, bgProgress);
            bgCornerRadius = (int) tween(tween(bgMinCornerRadius, bgMaxCornerRadius, tdProgress), bgMinCornerRadius, bgProgress);
        } else {
            bgOpacity = (int) tween(0, 255, bgProgress);
            bgMarginY = tween(bgMaxMarginY, tween(bgMaxMarginY, bgMinMarginY, tdProgress), bgProgress);
            bgCornerRadius = (int) tween(bgMinCornerRadius, tween(bgMinCornerRadius, bgMaxCornerRadius, tdProgress), bgProgress);
        }

        postInvalidate();
    }

    void setStrokeProgress(float strokeProgress) {
        this.strokeProgress = strokeProgress;
        postInvalidate();
    }

    /**
     * Moves the inset from max toward min as the press deepens. In the expanded state it fades the
     * rectangle in up to 180 with full rounding; in the contracted state it keeps it opaque and
     * rounds the corners.
     */
    void setBgTouchdownProgress(float tdProgress) {
        this.tdProgress = tdProgress;
        bgMarginY = tween(bgMaxMarginY, bgMinMarginY, tdProgress);

        if (willExpand()) {
            bgOpacity = (int) tween(0, TD_MAX_OPACITY, tdProgress);
            bgCornerRadius = bgMaxCornerRadius;
        } else {
            bgOpacity = 255;
            bgCornerRadius = (int) tween(bgMinCornerRadius, bgMaxCornerRadius, tdProgress);
        }

        postInvalidate();
    }

}
