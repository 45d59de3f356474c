/*
 * Draws divider lines between RecyclerView items by pairing getItemOffsets, which reserves a gap
 * of thicknessPx after each item, with onDraw, which paints a rectangle into that gap using a
 * Paint built once in the constructor. The style picks the layout: VERTICAL_LIST puts a line under
 * each child, HORIZONTAL_LIST puts a strip to the right of each child, and GRID outlines every
 * child's box without reserving any space. Every constructor passes through to the five-argument
 * one, which fills in the padding, the thickness, the optional leading line and the colour.
 */
package com.ralrotor.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Provides a RecyclerView line divider. Adds
 * vertical, horizontal and full bounding line styles. Utilizes a ItemDecoration
 * to provide styling.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Children get a vertical strip at their right edge, and the leading strip sits at x = 0.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int HORIZONTAL_LIST = 0;
    @SuppressWarnings("WeakerAccess")
    public static final int VERTICAL_LIST = 1;
    @SuppressWarnings("WeakerAccess")
    public static final int GRID = 2;

    /**
     * Converted to pixels once, and used both for the reserved gap and for the drawn size so that
     * the two match.
     */
    private static final int DIVIDER_THICKNESS_DIP = 1;

    @SuppressWarnings({"WeakerAccess", "unused"})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DividerStyle { }

    /**
     * Shared by every draw call; GRID gets a stroke paint and the list styles get a fill paint.
     */
    private Paint paint;
    // The selected divider style: HORIZONTAL_LIST, VERTICAL_LIST, GRID
    private int dividerStyle;
    // The thickness of the dividers: this is a displayed in the RecyclerView ItemDecoration
    private int thicknessPx;
    // If true, a divider line will be displayed at the start of the RecyclerView
    private boolean addStartLine;
    // The padding start offset of the divider line in Pixels
    private int dividerPaddingStart;
    // The padding end offset of the divider line in Pixels
    private int dividerPaddingEnd;

    @SuppressWarnings("unused")
    public DividerItemDecoration(Context context, @DividerStyle int style) {
        this(context, style, false);
    }

    public DividerItemDecoration(Context context, @DividerStyle int style, boolean addStartLine) {
        this(context, style, addStartLine, 0);
    }

    @SuppressWarnings("unused")
    public DividerItemDecoration(Context context, @DividerStyle int style,
            @ColorRes int dividerColor) {
        this(context, style, false, dividerColor);
    }

    @SuppressWarnings("WeakerAccess")
    public DividerItemDecoration(Context context, @DividerStyle int style, boolean addStartLine,
                                 @ColorRes int dividerColor) {
        this(context, style, addStartLine, dividerColor, 0);
    }

    @SuppressWarnings("WeakerAccess")
    public DividerItemDecoration(Context context, @DividerStyle int style, boolean addStartLine,
                                 @ColorRes int dividerColor, int paddingStartPx) {
        dividerPaddingStart = paddingStartPx;
        // Always 1dp, because no constructor takes an end padding.
        dividerPaddingEnd = ViewUtils.dpToPixel(context, 1);
        thicknessPx = ViewUtils.dpToPixel(context, DIVIDER_THICKNESS_DIP);
        this.addStartLine = addStartLine;

        // 0 is what the shorter constructors pass when no colour resource is given, and it falls
        // back to black.
        if (dividerColor == 0) {
            dividerColor = android.R.color.black;
        }
        paint = getStandardDividerColor(context, dividerColor, style);
        setDividerStyle(style);
    }

    /**
     * Only validates and stores the style; the paint's fill or stroke mode stays as chosen at
     * construction, so switching into or out of GRID later keeps the old paint mode.
     */
    public void setDividerStyle(@DividerStyle int style) {
        switch (style) {
            case HORIZONTAL_LIST:
            case VERTICAL_LIST:
            case GRID:
                dividerStyle = style;
                break;
            default:
                throw new IllegalArgumentException("invalid orientation");
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (dividerStyle == VERTICAL_LIST) {
            drawVertical(c, parent);
        }
        else if(dividerStyle == HORIZONTAL_LIST)  {
            drawHorizontal(c, parent);
        }
        else if(dividerStyle == GRID) {
            drawBorder(c, parent);
        }
    }

    /**
     * With the stroke paint, this outlines each child; because getItemOffsets reserves nothing for
     * GRID, the lines lie on the children's own edges.
     */
    public void drawBorder(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            c.drawRect(child.getLeft() + params.leftMargin, child.getTop() + params.topMargin, child.getRight() + params.rightMargin, child.getBottom() + params.bottomMargin, paint);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // Example: width 1080, no parent padding, start padding 48, and end padding 3 (1dp at 3x
        // density) give a line from x 48 to 1077.
        final int left = parent.getPaddingLeft() + dividerPaddingStart;
        final int right = parent.getWidth() - parent.getPaddingRight() - dividerPaddingEnd;

        final int childCount = parent.getChildCount();
        if(addStartLine) {
            // The leading line starts at y 0, the parent's top edge, whatever the parent's top
            // padding is.
            final int top = 0;
            final int bottom = top + thicknessPx;
            c.drawRect(left, top, right, bottom, paint);
        }
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin and fills the gap that
            // getItemOffsets reserved there; for example, a child bottom of 200 with thickness 3
            // gives a line from 200 to 203.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + thicknessPx;
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        // The strip spans the parent's padded height; unlike the vertical lines, it gets no start
        // or end inset.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        if(addStartLine) {
            final int left = 0;
            final int right = left + thicknessPx;
            c.drawRect(left, top, right, bottom, paint);
        }
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts past the child's right margin, inside the right-hand gap reserved
            // for it.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + thicknessPx;
            c.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        // The gap is reserved after every item, the last one included, so a trailing line is
        // always drawn.
        if (dividerStyle == VERTICAL_LIST) {
            outRect.set(0, 0, 0, thicknessPx);
        }
        else if (dividerStyle == HORIZONTAL_LIST) {
            outRect.set(0, 0, thicknessPx, 0);
        }
        else {
            outRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Returns a standard divider paint object with selected color for the provided style.
     * @param context A valid context.
     * @param color The color id, not the color value.
     * @param style The Selected DividerStyle: HORIZONTAL_LIST, VERTICAL_LIST, GRID
     * @return A valid Paint object
     */
    public static Paint getStandardDividerColor(Context context, @ColorRes int color, int style) {

        // A new Paint is made on each call; only GRID switches it to STROKE, and the other styles
        // keep the default fill.
        Paint paint = new Paint();
        if (style == GRID) {
            paint.setStyle(Paint.Style.STROKE);
        }

        // The stroke width matters only in STROKE mode (GRID); filled rectangles ignore it.
        int dpWidth = 1;
        int pixelWidth = ViewUtils.dpToPixel(context, dpWidth);
        paint.setStrokeWidth(pixelWidth);

        Resources r = context.getResources();
        // API 23 and above resolve the colour through the context theme.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // theme-aware overload
            paint.setColor(r.getColor(color, context.getTheme()));
        } else {
            // deprecated overload for older versions
            paint.setColor(r.getColor(color));
        }
        return paint;
    }
}
