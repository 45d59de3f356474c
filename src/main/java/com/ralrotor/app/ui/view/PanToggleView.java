/*
 * Draws a small toggle icon of two horizontal bars with four dots between them, and flips between
 * two looks on each tap. Touch handling decides whether a release counts as a tap, then toggles
 * the state and redraws; setState lets callers set the state directly. Drawing goes into an
 * offscreen bitmap created in onSizeChanged, so onDraw needs that call first, and setState holds
 * its redraw until it has happened. Toggled draws black marks on a rounded white box; untoggled
 * draws white marks with a drop shadow and no box.
 */
package com.ralrotor.app.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrotor.app.ui.ViewUtils;

@SuppressLint("ClickableViewAccessibility")
public class PanToggleView extends View {
    private static final int WHITE_COLOR = 0xffffffff;
    private static final int BLACK_COLOR = 0xff000000;

    private static final float LINE_THICKNESS_DP = 2f;
    private static final float LINE_LENGTH_DP = 18f;
    private static final float LINE_MARGIN_Y_DP = 8f;
    private static final float DOT_RADIUS_DP = 1f;

    /**
     * Declared as flags, but the view only ever tests for STATE_TOGGLED, so any other value draws
     * as untoggled.
     */
    @IntDef(flag = true, value = {
            STATE_NOT_TOGGLED,
            STATE_TOGGLED
    })
    public @interface State {}
    public static final int STATE_NOT_TOGGLED = 0x00;
    public static final int STATE_TOGGLED = 0x01;

    /**
     * Set once the size is known; until then tempBitmap and tempCanvas are null, and onDraw
     * depends on them.
     */
    private boolean didGetOnSizeChange;
    private boolean stateChangedBeforeOnSizeChange;

    private Canvas tempCanvas;
    private Bitmap tempBitmap;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pixel sizes converted once from the dp constants in init.
     */
    private float lineThickness;
    private float lineLength;
    private float dotRadius;
    private float centerX = 0;
    private float bgMarginX = 0;
    private float bgMarginY = 0;
    private int bgCornerRadius;

    private int state = STATE_NOT_TOGGLED;
    private boolean clicked = true;

    public PanToggleView(Context context) {
        super(context);
        init();
    }

    public PanToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PanToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanToggleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Dims to 75% opacity as press feedback; UP and CANCEL restore full opacity.
                setAlpha(0.75f);
                clicked = true;
                break;

            case MotionEvent.ACTION_UP:
                // Only a release whose last move stayed inside the bounds toggles; performClick
                // then notifies any click listener.
                if (clicked) {
                    toggleState();
                    performClick();
                }
                setAlpha(1f);
                break;

            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                break;

            case MotionEvent.ACTION_MOVE:
                // A tap counts only while the finger stays strictly inside the view's bounds;
                // sliding out and back in re-arms it.
                float x = event.getX();
                float y = event.getY();
                clicked = x > 0 && x < getWidth()
                        && y > 0 && y < getHeight();
                break;
        }
        // Consumes every event so this view keeps receiving MOVE and UP for the gesture it
        // started.
        return true;
    }

    /**
     * postInvalidate schedules the redraw instead of drawing inline.
     */
    private void toggleState() {
        state = state == STATE_TOGGLED
                ? STATE_NOT_TOGGLED
                : STATE_TOGGLED;
        postInvalidate();
    }

    public void setState(@State int toState) {
        state = toState;
        if (!didGetOnSizeChange) {
            stateChangedBeforeOnSizeChange = true;
        }
        else {
            // Only invalidate if onSizeChange was already called. If
            // it wasn't, then this view's width and height are unknown,
            // so we can't do the drawing ops yet. Instead, do the invalidation
            // during onSizeChange, because it obviously is called before onDraw.
            postInvalidate();
        }
    }

    private void init() {
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Stroke width matches lineThickness, which drawLinesAndDots also uses to offset the dots.
        linePaint.setStrokeWidth(ViewUtils.dpToPixel(getContext(), LINE_THICKNESS_DP));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(WHITE_COLOR);

        bgMarginX = 0;
        bgMarginY = 0;

        lineThickness = ViewUtils.dpToPixel(getContext(), LINE_THICKNESS_DP);
        lineLength =  ViewUtils.dpToPixel(getContext(), LINE_LENGTH_DP);
        dotRadius = ViewUtils.dpToPixel(getContext(), DOT_RADIUS_DP);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        // A quarter of the shorter side, e.g. a 48x64 view gets a corner radius of 12.
        bgCornerRadius = Math.min(getWidth(), getHeight()) / 4;
        // A new ARGB bitmap is made on each size change; a zero width or height would make
        // createBitmap throw.
        tempBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        tempCanvas = new Canvas(tempBitmap);

        didGetOnSizeChange = true;

        // Runs the redraw that setState deferred, then clears the flag.
        if (stateChangedBeforeOnSizeChange) {
            invalidate();
            stateChangedBeforeOnSizeChange = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // CLEAR mode wipes every pixel of the bitmap to transparent whatever color is passed, so
        // the previous frame does not show through.
        tempCanvas.drawColor(0x0dffffff, PorterDuff.Mode.CLEAR);

        if (state == STATE_TOGGLED) {
            linePaint.setColor(BLACK_COLOR);
            // The shadow is removed explicitly because setShadowLayer persists on the reused paint
            // between draws.
            linePaint.setShadowLayer(0, 0, 0, 0x00000000);
            drawBackgroundRect(tempCanvas);
        }
        else {
            linePaint.setColor(WHITE_COLOR);
            linePaint.setShadowLayer(7, -1, 5, 0xe0000000);
        }

        drawLinesAndDots(tempCanvas);

        canvas.drawBitmap(tempBitmap, 0, 0, null);
    }

    private void drawBackgroundRect(Canvas canvas) {
        // CornerPathEffect rounds the rectangle's corners by bgCornerRadius; both margins are
        // zero, so the box fills the view.
        backgroundPaint.setPathEffect(new CornerPathEffect(bgCornerRadius));
        canvas.drawRect(bgMarginX, bgMarginY,
                getWidth() - bgMarginX, getHeight() - bgMarginY,
                backgroundPaint);
    }

    private void drawLinesAndDots(Canvas canvas) {
        float marginY = ViewUtils.dpToPixel(getContext(), LINE_MARGIN_Y_DP);
        float lineLength = ViewUtils.dpToPixel(getContext(), LINE_LENGTH_DP);
        // Centers each bar horizontally: a 48px-wide view with an 18px bar gets 15px on each side.
        float lineMarginX = (getWidth() - lineLength) / 2f;
        canvas.drawLine(lineMarginX, marginY,
                getWidth() - lineMarginX, marginY,
                linePaint);
        canvas.drawLine(lineMarginX, getHeight() - marginY,
                getWidth() - lineMarginX, getHeight() - marginY,
                linePaint);

        final int NUM_SECTIONS = 5;
        // Splits the span between the bars' centers into five equal sections and puts a dot at
        // each of the four inner boundaries. At 1x density in a 100px-tall view: (100 - (16 + 2))
        // / 5 = 16.4, so dots sit at y = 25.4, 41.8, 58.2 and 74.6.
        float dotDistance = (getHeight() - (2f * marginY + lineThickness)) / NUM_SECTIONS;
        for (int dot = 1; dot < NUM_SECTIONS; dot++) {
            canvas.drawCircle(centerX,
                    marginY + 0.5f * lineThickness + dot * dotDistance,
                    dotRadius, linePaint);
        }
    }
}
