package com.ralrotor.app.ui;

import android.content.Context;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.grafika.gles.GlUtil;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.ui.view.GLProgram;
import com.ralrotor.firemarshal.hub.GuidelineEvent;
import com.ralrotor.firemarshal.thrift.generated.mapd.CylParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.EquiParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.RectParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.ThreePanelParams;
import com.ralrotor.firemarshal.thrift.generated.video.DewarpMode;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;

import java.nio.FloatBuffer;

import timber.log.Timber;

/**
 * Parking guidelines drawn over the video: two lines on the ground behind the car, as wide apart as
 * the car, each split into a near red, a middle yellow and a far green zone with a short inward
 * tick where each zone ends. Lengths are in feet, from PreferencesManager: the camera's height and
 * downward tilt, its sideways offset from the car's centre, the width between the lines, their
 * length (depth), thickness, and the gap between the bumper and where they start (padding).
 * <p/>
 * Each ground point is seen from the camera, turned by the panel's pan and rotation, and projected
 * with the panel's dewarp mode into the video quad given to notifySizeChanged. Smart guidelines
 * (obstacle aware) shorten a line to the distance reported by the hub. All GL work happens in
 * setup and draw on the GL thread; the other calls may come from any thread.
 */
public class Guidelines implements GLComponent {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec4 uColor;\n"
            + "void main() {\n"
            + "    gl_FragColor = uColor;\n"
            + "}\n";

    /** Red, yellow, green from near to far (RGBA). */
    private static final float[][] ZONE_COLORS = {
            {0.90f, 0.22f, 0.21f, 0.85f},
            {0.99f, 0.85f, 0.21f, 0.85f},
            {0.26f, 0.63f, 0.28f, 0.85f}
    };
    private static final float[] FLAME_COLOR_A = {1.0f, 0.45f, 0.05f, 0.9f};
    private static final float[] FLAME_COLOR_B = {1.0f, 0.85f, 0.2f, 0.9f};
    private static final float NIGHT_DIMMING = 0.7f;

    /** Pieces a line zone is cut into, so curved projections bend the line smoothly. */
    private static final int SEGMENTS_PER_ZONE = 6;
    private static final int MAX_STRIPS = 12;
    private static final int MAX_VERTICES = MAX_STRIPS * (SEGMENTS_PER_ZONE + 1) * 2;
    private static final long REVEAL_DURATION_MS = 800;
    private static final long CUTOFF_ANIMATION_MS = 250;
    private static final long FLAME_DURATION_MS = 5000;
    /** Ticks are this part of the width between the lines. */
    private static final float TICK_LENGTH_FRACTION = 0.12f;
    private static final double DEFAULT_HFOV = Math.toRadians(90);

    private final PreferencesManager preferencesManager;
    private GLProgram program;
    private int aPositionLoc;
    private int uColorLoc;
    private FloatBuffer vertexBuffer;
    private final float[] vertices = new float[MAX_VERTICES * 2];
    private final int[] stripFirst = new int[MAX_STRIPS];
    private final int[] stripCount = new int[MAX_STRIPS];
    private final int[] stripZone = new int[MAX_STRIPS];
    private int stripTotal;
    private final float[] projected = new float[2];

    // Read from preferences on the GL thread when parametersChanged is set.
    private volatile boolean parametersChanged = true;
    private float cameraHeight;
    private float cameraTiltRadians;
    private float horizontalOffset;
    private float width;
    private float depth;
    private float thickness;
    private float padding;
    private boolean smartGuidelines;
    private float thicknessOverride = -1f;

    private volatile PanelInfo panel;
    private volatile boolean nightMode;
    /** The video quad in clip space: left, bottom, right, top. */
    private final float[] videoRect = {-1f, -1f, 1f, 1f};
    private int surfaceWidth;
    private int surfaceHeight;

    private volatile long revealStartMs = -1;
    private volatile long flameStartMs = -1;
    private volatile float targetCutoffLeft;
    private volatile float targetCutoffRight;
    private float lengthLeft = -1f;
    private float lengthRight = -1f;
    private long lastDrawMs;

    public Guidelines(@NonNull Context context) {
        preferencesManager = PreferencesManager.getInstance(context.getApplicationContext());
    }

    /**
     * Overrides the thickness from the preferences (feet), e.g. thicker lines in landscape.
     */
    public void setGuidelineThickness(float thickness) {
        thicknessOverride = thickness;
        parametersChanged = true;
    }

    @Override
    public void setup() {
        program = new GLProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPositionLoc = program.getAttributeLocation("aPosition");
        uColorLoc = program.getUniformLocation("uColor");
        vertexBuffer = GlUtil.createFloatBuffer(vertices);
    }

    /**
     * @param mtx the video quad's vertices in clip space: bottom left, bottom right, top left, top
     *            right, two floats each
     */
    @Override
    public void notifySizeChanged(int w, int h, float[] mtx) {
        surfaceWidth = w;
        surfaceHeight = h;
        videoRect[0] = mtx[0];
        videoRect[1] = mtx[1];
        videoRect[2] = mtx[2];
        videoRect[3] = mtx[5];
    }

    /**
     * The panel the guidelines are drawn on and whether the video is in night mode (dimmer lines).
     */
    public void updatePanel(@Nullable PanelInfo panelInfo, boolean nightMode) {
        this.panel = panelInfo;
        this.nightMode = nightMode;
    }

    /**
     * Makes the next draw read the guideline preferences again.
     */
    public void notifyGuidelineParametersChanged() {
        parametersChanged = true;
    }

    /**
     * Shortens the lines to the obstacle distances reported by the hub, when smart guidelines are
     * on. A cutoff of 0 or less means nothing was seen on that side and the line has its full
     * length. The cutoffs are taken as feet behind the bumper (guess: the event names no unit).
     */
    public void adjustGuidelinesForEvent(@NonNull GuidelineEvent event) {
        targetCutoffLeft = event.cutoffLeft;
        targetCutoffRight = event.cutoffRight;
    }

    /**
     * A little fun: for a few seconds the lines burn like the tyre tracks of a time machine.
     */
    public void headBackToTheFuture() {
        Timber.d("guidelines - great Scott!");
        flameStartMs = SystemClock.uptimeMillis();
    }

    /**
     * Grows the lines from the bumper to their full length, when the video starts playing.
     */
    public void revealGuidelines() {
        revealStartMs = SystemClock.uptimeMillis();
    }

    @Override
    public void draw() {
        PanelInfo panelInfo = panel;
        if (program == null || panelInfo == null) {
            return;
        }
        if (parametersChanged) {
            parametersChanged = false;
            readParameters();
        }

        long now = SystemClock.uptimeMillis();
        float reveal = revealStartMs < 0 ? 1f : Math.min(1f, (now - revealStartMs) / (float) REVEAL_DURATION_MS);
        // Smooth start and end of the growth.
        reveal = reveal * reveal * (3f - 2f * reveal);
        float step = lastDrawMs == 0 ? 1f : Math.min(1f, (now - lastDrawMs) / (float) CUTOFF_ANIMATION_MS);
        lastDrawMs = now;
        lengthLeft = approach(lengthLeft, targetLength(targetCutoffLeft), step);
        lengthRight = approach(lengthRight, targetLength(targetCutoffRight), step);

        buildGeometry(panelInfo, lengthLeft * reveal, lengthRight * reveal);
        if (stripTotal == 0) {
            return;
        }

        boolean flames = flameStartMs >= 0 && now - flameStartMs < FLAME_DURATION_MS;
        program.use();
        vertexBuffer.position(0);
        vertexBuffer.put(vertices, 0, (stripFirst[stripTotal - 1] + stripCount[stripTotal - 1]) * 2);
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(aPositionLoc);
        GLES20.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        // Lines leaving the video quad are cut at its edge, so they never cover the other quad.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        int left = Math.round((videoRect[0] + 1f) / 2f * surfaceWidth);
        int bottom = Math.round((videoRect[1] + 1f) / 2f * surfaceHeight);
        GLES20.glScissor(left, bottom,
                Math.round((videoRect[2] + 1f) / 2f * surfaceWidth) - left,
                Math.round((videoRect[3] + 1f) / 2f * surfaceHeight) - bottom);

        for (int i = 0; i < stripTotal; i++) {
            float[] color = flames
                    ? ((now / 60 + i) % 2 == 0 ? FLAME_COLOR_A : FLAME_COLOR_B)
                    : ZONE_COLORS[stripZone[i]];
            float dim = nightMode ? NIGHT_DIMMING : 1f;
            GLES20.glUniform4f(uColorLoc, color[0] * dim, color[1] * dim, color[2] * dim, color[3] * dim);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, stripFirst[i], stripCount[i]);
        }

        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisableVertexAttribArray(aPositionLoc);
        GLES20.glUseProgram(0);
    }

    private void readParameters() {
        cameraHeight = preferencesManager.getGuidelinesHeight();
        cameraTiltRadians = (float) Math.toRadians(preferencesManager.getGuidelinesTilt());
        horizontalOffset = preferencesManager.getGuidelinesHorizontalOffset();
        width = preferencesManager.getGuidelinesWidth();
        depth = preferencesManager.getGuidelinesDepth();
        padding = preferencesManager.getGuidelinesPadding();
        thickness = thicknessOverride > 0 ? thicknessOverride : preferencesManager.getGuidelinesThickness();
        smartGuidelines = preferencesManager.areGuidelinesDynamicDepthEnabled();
        Timber.d("guidelines - height %f tilt %f offset %f width %f depth %f padding %f thickness %f smart %b",
                cameraHeight, Math.toDegrees(cameraTiltRadians), horizontalOffset, width, depth, padding,
                thickness, smartGuidelines);
    }

    private float targetLength(float cutoff) {
        if (!smartGuidelines || cutoff <= 0f) {
            return depth;
        }
        return Math.max(0f, Math.min(depth, cutoff - padding));
    }

    private static float approach(float current, float target, float step) {
        return current < 0f ? target : current + (target - current) * step;
    }

    /**
     * Fills vertices with one triangle strip per zone piece and tick. The car's centre line is at
     * -horizontalOffset across the camera's view (a camera left of centre sees the centre to its
     * right when looking back; guess: the hub sends the picture unmirrored).
     */
    private void buildGeometry(PanelInfo panelInfo, float visibleLeft, float visibleRight) {
        stripTotal = 0;
        int vertexIndex = 0;
        float centre = -horizontalOffset;
        float zoneLength = depth / ZONE_COLORS.length;
        for (int side = -1; side <= 1; side += 2) {
            float x = centre + side * width / 2f;
            float visible = side < 0 ? visibleLeft : visibleRight;
            for (int zone = 0; zone < ZONE_COLORS.length; zone++) {
                float start = zone * zoneLength;
                float end = Math.min(visible, start + zoneLength);
                if (end <= start) {
                    break;
                }
                // The line along the ground, away from the car.
                vertexIndex = addStrip(panelInfo, vertexIndex, zone, SEGMENTS_PER_ZONE,
                        x, padding + start, 0f, end - start, thickness / 2f, 0f);
                // A tick pointing inward where the zone ends, if the line reaches that far.
                if (end >= start + zoneLength - 1e-3f) {
                    float tick = width * TICK_LENGTH_FRACTION;
                    vertexIndex = addStrip(panelInfo, vertexIndex, zone, 1,
                            x - side * tick, padding + end - thickness / 2f, tick * side, 0f, 0f, thickness / 2f);
                }
            }
        }
    }

    /**
     * Adds a strip along the ground from (x, y) by (dx, dy), widened by (wx, wy) to each side: a
     * line is widened across (wx), a tick along the line (wy). Skipped when any point cannot be
     * projected.
     */
    private int addStrip(PanelInfo panelInfo, int vertexIndex, int zone, int segments,
                         float x, float y, float dx, float dy, float wx, float wy) {
        if (stripTotal == MAX_STRIPS) {
            return vertexIndex;
        }
        int first = vertexIndex;
        float[] point = projected;
        for (int i = 0; i <= segments; i++) {
            float t = i / (float) segments;
            for (int edge = -1; edge <= 1; edge += 2) {
                if (!project(panelInfo, x + dx * t + edge * wx, y + dy * t + edge * wy, point)) {
                    return first;
                }
                vertices[vertexIndex * 2] = point[0];
                vertices[vertexIndex * 2 + 1] = point[1];
                vertexIndex++;
            }
        }
        stripFirst[stripTotal] = first;
        stripCount[stripTotal] = vertexIndex - first;
        stripZone[stripTotal] = zone;
        stripTotal++;
        return vertexIndex;
    }

    /**
     * Projects a ground point (x feet to the right of the camera, y feet behind it) into clip
     * space inside the video quad.
     *
     * @return false if the point is behind the camera or the dewarp mode is not known
     */
    private boolean project(PanelInfo panelInfo, float x, float y, float[] out) {
        // Camera space: right, up, forward, with the camera tilted down by the measured tilt less
        // the panel's upward pan.
        double pitch = cameraTiltRadians - (panelInfo.isSetVpan() ? panelInfo.getVpan() : 0);
        double cx = x;
        double cy = y * Math.sin(pitch) - cameraHeight * Math.cos(pitch);
        double cz = y * Math.cos(pitch) + cameraHeight * Math.sin(pitch);
        if (panelInfo.isSetHpan()) {
            double h = panelInfo.getHpan();
            double turnedX = cx * Math.cos(h) + cz * Math.sin(h);
            cz = -cx * Math.sin(h) + cz * Math.cos(h);
            cx = turnedX;
        }
        if (panelInfo.isSetRotation()) {
            double r = panelInfo.getRotation();
            double turnedX = cx * Math.cos(r) - cy * Math.sin(r);
            cy = cx * Math.sin(r) + cy * Math.cos(r);
            cx = turnedX;
        }
        if (cz < 0.1) {
            return false;
        }

        double panelWidth = panelInfo.getWidth() > 0 ? panelInfo.getWidth() : 16;
        double panelHeight = panelInfo.getHeight() > 0 ? panelInfo.getHeight() : 9;
        double u;
        double v;
        DewarpMode mode = panelInfo.getDewarpMode();
        if (mode == DewarpMode.SinglePanelEPTZ) {
            RectParams params = panelInfo.getRect_params();
            double hfov = params != null && params.getHfov() > 0 ? params.getHfov() : DEFAULT_HFOV;
            double focal = panelWidth / 2 / Math.tan(hfov / 2);
            u = 0.5 + focal * cx / cz / panelWidth;
            v = 0.5 + focal * cy / cz / panelHeight;
        } else if (mode == DewarpMode.Equiwide || mode == DewarpMode.Equistretch) {
            EquiParams params = panelInfo.getEqui_params();
            if (params == null || params.getHfov() <= 0 || params.getVfov() <= 0) {
                return false;
            }
            u = 0.5 + Math.atan2(cx, cz) / params.getHfov();
            v = 0.5 + Math.atan2(cy, Math.hypot(cx, cz)) / params.getVfov();
        } else if (mode == DewarpMode.Cylindrical) {
            CylParams params = panelInfo.getCyl_params();
            if (params == null || params.getCyl_radius() <= 0) {
                return false;
            }
            // As in HubPanel.getVfov, radius plus cyl_y is the vertical focal distance.
            double verticalFocal = params.getCyl_radius() + params.getCyl_y();
            u = 0.5 + (params.getCyl_radius() * Math.atan2(cx, cz) + params.getCyl_x()) / panelWidth;
            v = 0.5 + verticalFocal * cy / Math.hypot(cx, cz) / panelHeight;
        } else if (mode == DewarpMode.ThreePanel) {
            ThreePanelParams params = panelInfo.getThreepanel_params();
            if (params == null || params.getFocal_len() <= 0) {
                return false;
            }
            // The guidelines lie in the centre panel, a plain perspective view.
            u = 0.5 + params.getFocal_len() * cx / cz / panelWidth;
            v = 0.5 + params.getFocal_len() * cy / cz / panelHeight;
        } else {
            return false;
        }

        out[0] = (float) (videoRect[0] + u * (videoRect[2] - videoRect[0]));
        out[1] = (float) (videoRect[1] + v * (videoRect[3] - videoRect[1]));
        return true;
    }
}
