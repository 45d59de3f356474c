package com.ralrotor.app.ui;

import android.support.annotation.NonNull;

import com.android.grafika.gles.GlUtil;

import java.nio.FloatBuffer;

public class RalroTorDrawable {
    public enum Shape {
        RECTANGLE,
        FULL_RECTANGLE,
        TOP_RECTANGLE,
        BOTTOM_RECTANGLE,
    }

    // size of a single float (bytes)
    public static final int SIZEOF_FLOAT = 4;

    // simple rectangle mesh
    static final float RECTANGLE_COORDS[] = {
            -0.5f, -0.5f,   // 0 bottom left
             0.5f, -0.5f,   // 1 bottom right
            -0.5f,  0.5f,   // 2 top left
             0.5f,  0.5f,   // 3 top right
    };
    /**
     * Built once when the class loads. Every RECTANGLE drawable shares this buffer until
     * prepareForVertexArrayAnimation swaps in a different one.
     */
    static final FloatBuffer RECTANGLE_BUF = GlUtil.createFloatBuffer(RECTANGLE_COORDS);

    // rectangle that fills screen
    static final float FULL_RECTANGLE_COORDS[] = {
            -1.0f, -1.0f,   // 0 bottom left
             1.0f, -1.0f,   // 1 bottom right
            -1.0f,  1.0f,   // 2 top left
             1.0f,  1.0f,   // 3 top right
    };
    static final FloatBuffer FULL_RECTANGLE_BUF = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);

    // rectangle that fills top portion of screen
    static final float TOP_RECTANGLE_COORDS[] = {
            -1.0f, -0.125f,   // 0 bottom left (leaves room at bottom)
             1.0f, -0.125f,   // 1 bottom right
            -1.0f,  1.0f,     // 2 top left
             1.0f,  1.0f,     // 3 top right
    };
    static final FloatBuffer TOP_RECTANGLE_BUF = GlUtil.createFloatBuffer(TOP_RECTANGLE_COORDS);

    // rectangle that fills top portion of screen (centered)
    static final float TOP_RECTANGLE_CENTERED_COORDS[] = {
            -1.0f, -0.5625f,   // 0 bottom left
             1.0f, -0.5625f,   // 1 bottom right
            -1.0f,  0.5625f,   // 2 top left
             1.0f,  0.5625f,   // 3 top right
    };
    static final FloatBuffer TOP_RECTANGLE_CENTERED_BUF = GlUtil.createFloatBuffer(TOP_RECTANGLE_CENTERED_COORDS);

    // rectangle that fills bottom portion of screen
    static final float BOTTOM_RECTANGLE_COORDS[] = {
            -1.0f, -1.0f,   // 0 bottom left
             1.0f, -1.0f,   // 1 bottom right
            -1.0f, -0.35f,  // 2 top left
             1.0f, -0.35f,  // 3 top right
    };
    static final FloatBuffer BOTTOM_RECTANGLE_BUF = GlUtil.createFloatBuffer(BOTTOM_RECTANGLE_COORDS);

    private int mVertexCount;
    private int mCoordsPerVertex;
    private int mVertexStride;
    private FloatBuffer mVertexArray;
    private FloatBuffer mVertexAnimStartArray;

    /**
     * Every shape uses 2 coordinates (x, y) per vertex, so the stride is 2 * 4 = 8 bytes and the
     * vertex count is 8 / 2 = 4. Unknown shapes throw.
     */
    public RalroTorDrawable(Shape shape) {
        switch (shape) {
            case RECTANGLE:
                mVertexArray = RECTANGLE_BUF;
                mCoordsPerVertex = 2;
                mVertexStride = mCoordsPerVertex * SIZEOF_FLOAT;
                mVertexCount = RECTANGLE_COORDS.length / mCoordsPerVertex;
                break;
            case FULL_RECTANGLE:
                mVertexArray = FULL_RECTANGLE_BUF;
                mCoordsPerVertex = 2;
                mVertexStride = mCoordsPerVertex * SIZEOF_FLOAT;
                mVertexCount = FULL_RECTANGLE_COORDS.length / mCoordsPerVertex;
                break;
            case TOP_RECTANGLE:
                mVertexArray = TOP_RECTANGLE_BUF;
                mCoordsPerVertex = 2;
                mVertexStride = mCoordsPerVertex * SIZEOF_FLOAT;
                mVertexCount = TOP_RECTANGLE_COORDS.length / mCoordsPerVertex;
                break;
            case BOTTOM_RECTANGLE:
                mVertexArray = BOTTOM_RECTANGLE_BUF;
                mCoordsPerVertex = 2;
                mVertexStride = mCoordsPerVertex * SIZEOF_FLOAT;
                mVertexCount = BOTTOM_RECTANGLE_COORDS.length / mCoordsPerVertex;
                break;
            default:
                throw new RuntimeException("OPENGL - unknown shape specified: " + shape);
        }

    }

    public static float getBottomRectHeightPercentage() {
        return getRectHeightPercentage(BOTTOM_RECTANGLE_COORDS);
    }

    /**
     * Index 1 is the bottom-left y and index 5 the top-left y. Dividing by 2, the full clip-space
     * height, gives a fraction: for the bottom rectangle, |-0.35 - (-1.0)| / 2 = 0.325.
     */
    private static float getRectHeightPercentage(@NonNull float[] rectCoords) {
        return Math.abs(rectCoords[5] - rectCoords[1]) / 2;
    }

    /**
     * Returns the Shape height as a Geometric height. IE, The Top Rectangle height
     * overall geometric width is 2, and the height is 1.125
     * @return The height of the Shape in geometric coordinates
     */
    public float getHeight() {
        // Uses the same indices as getRectHeightPercentage but is not halved, so the result is in
        // clip-space units.
        return Math.abs(mVertexArray.get(5) - mVertexArray.get(1));
    }

    /**
     * Returns the Shape width as a Geometric width. IE, The Top Rectangle
     * overall geometric width is 2, and the height is 1.125
     * @return The Width of the Shape in geometric coordinates
     */
    public float getWidth() {
        return Math.abs(mVertexArray.get(0) - mVertexArray.get(2));
    }

    /**
     * Must run before tweenVertexArray, which reads the start array and fails while it is null.
     * The start keeps the previous array, and mVertexArray becomes the buffer returned by
     * copyFloatBuffer.
     */
    public void prepareForVertexArrayAnimation() {
        mVertexAnimStartArray = mVertexArray;
        mVertexArray = GlUtil.copyFloatBuffer(mVertexArray);
    }

    /**
     * Writes start + progressFraction * (end - start) for each float, using absolute get/put so
     * buffer positions stay put. 0 yields the start and 1 yields toBuffer; -0.35 toward 1.0 at 0.5
     * gives 0.325. toBuffer needs at least as many floats as the start array's limit.
     */
    public void tweenVertexArray(@NonNull FloatBuffer toBuffer, float progressFraction) {
        int length = mVertexAnimStartArray.limit();
        for (int x = 0; x < length; x++) {
            float start = mVertexAnimStartArray.get(x);
            float end = toBuffer.get(x);
            float tweenVal = start + (progressFraction * (end - start));
            mVertexArray.put(x, tweenVal);
        }
    }

    public FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    public int getVertexCount() {
        return mVertexCount;
    }

    public int getVertexStride() {
        return mVertexStride;
    }

    public int getCoordsPerVertex() {
        return mCoordsPerVertex;
    }
}
