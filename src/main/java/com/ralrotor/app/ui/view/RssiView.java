/*
 * Draws a signal indicator: a filled centre dot with three concentric rings, all in one colour
 * taken from the view's attributes. Every constructor funnels into init, which configures three
 * paints that share that colour. onSizeChanged allocates an offscreen bitmap and derives the
 * centre, ring spacing and stroke width from the smaller side. onDraw clears that bitmap, paints
 * the dot and rings into it, then copies it to the screen, so it depends on onSizeChanged having
 * run first. setSignalFromRssi converts a raw RSSI through RssiUtil and passes the level to
 * setSignalLevel, which redraws only on change.
 */
package com.ralrotor.app.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import com.ralrotor.app.R;
import com.ralrotor.firemarshal.RssiUtil;

/**
 * RSSI Signal Indicator
 *   - inner dot, opaque for signal > 0
 *   - 3 rings, ring n (0-based) highlighted for signal >= n + 2
 */

public class RssiView extends View {

    /**
     * Despite the names, whiteCirclePaint and greyCirclePaint both use ringColor; the second
     * differs only by its reduced alpha and marks unlit rings.
     */
    private Paint whiteCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint greyCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final int NUM_RINGS = 3;
    private static final int WHITE_COLOR = 0xFFFFFFFF;
    private static final int OPAQUE_ALPHA = 255;
    /**
     * 77 of 255 gives roughly 30% opacity for unlit rings and the dim dot.
     */
    private static final int DISABLED_ALPHA = 77;

    private Bitmap tempBitmap;
    private Canvas tempCanvas;

    int ringColor = WHITE_COLOR;

    private float centerX;
    private float centerY;
    private float ringThickness;
    private float ringGap;

    /**
     * Starting at 4 lights all three rings (i <= 2). The dot's alpha is only changed in
     * setSignalLevel, so until then the dot uses ringColor's own alpha.
     */
    @RssiUtil.Signal
    private int signal = 4;

    public RssiView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public RssiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public RssiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RssiView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        if (attrs != null) {
            // Load attributes
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.RssiView, defStyleAttr, defStyleRes
            );
            try {
                // Index 0 is the first entry of the RssiView styleable; white is used when the
                // attribute is absent.
                ringColor = a.getColor(0, WHITE_COLOR);
            } finally {
                // Recycling in finally returns the TypedArray even if reading the colour throws.
                a.recycle();
            }
        }

        whiteCirclePaint.setStyle(Paint.Style.STROKE);
        whiteCirclePaint.setColor(ringColor);
        greyCirclePaint.setStyle(Paint.Style.STROKE);
        greyCirclePaint.setColor(ringColor);
        // setAlpha must follow setColor, because setColor replaces the paint's alpha.
        greyCirclePaint.setAlpha(DISABLED_ALPHA);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(ringColor);
    }


    public void setSignalFromRssi(int rssi) {
        int signalLevel = RssiUtil.getSignalFromRssi(rssi);
        setSignalLevel(signalLevel);
    }

    /**
     * Update what signal level is shown
     * @param signalLevel the level of the signal
     */
    public void setSignalLevel(@RssiUtil.Signal int signalLevel) {
        // Skipping equal levels avoids a needless redraw.
        if (signal != signalLevel) {
            signal = signalLevel;
            if (signal > 0) {
                dotPaint.setAlpha(OPAQUE_ALPHA);
            }
            else {
                dotPaint.setAlpha(DISABLED_ALPHA);
            }
            // postInvalidate lets this be called from threads other than the UI thread.
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // recalc points

        tempBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        tempCanvas = new Canvas(tempBitmap);

        // Always have device centered
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        // nice ring gap
        ringGap = Math.min(w, h) / 7.5f;

        // thickness is half of gap
        ringThickness = ringGap / (float) 2;

        // ring thickness
        whiteCirclePaint.setStrokeWidth(ringThickness);
        greyCirclePaint.setStrokeWidth(ringThickness);

  }

    /**
     * The drawArc overload taking four float bounds needs Lollipop.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // wipe the buffer before redrawing
        tempCanvas.drawColor(0x0DFFFFFF, PorterDuff.Mode.CLEAR);

        // Connection status dot
        tempCanvas.drawCircle(
                centerX,
                centerY,
                ringThickness,
                dotPaint
        );

        // Signal Strength rings
        for (int i = 0; i < NUM_RINGS; i++) {

            // Ring i is centred at (i+1)*gap plus half the thickness, e.g. 25 for ring 0 at gap
            // 20. Its inner edge of 20 clears the dot's radius of 10. A ring is lit when i <=
            // signal - 2, so level 2 lights one ring and level 4 lights all three.
            float dimen =  ((float) i+1) * ringGap + ringThickness/(float)2;

            float left = centerX - dimen;
            float top = centerY - dimen;
            float right = centerX + dimen;
            float bottom = centerY + dimen;

            // arcs indicate signal strength
            tempCanvas.drawArc(
                    left, top, right, bottom,
                    0f, 360f, false, (i <= (signal - 2) ? whiteCirclePaint : greyCirclePaint)
            );
        }

        // A null paint copies the buffered bitmap unchanged.
        canvas.drawBitmap(tempBitmap, 0f, 0f, null);
    }
}
