/*
 * Builds readable single-string summaries of video frame metadata and its panels. The FrameInfo
 * printer appends scalar fields, then hands each panel to the PanelInfo printer. That printer in
 * turn passes RectParams and EquiParams to private helpers and appends other parameter objects
 * through their own string form. Angle fields are printed after Math.toDegrees conversion.
 */
package com.ralrotor.firemarshal.thrift;

import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.thrift.generated.mapd.EquiParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.RectParams;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;

/**
 * Utility methods that pretty print Thrift value objects.
 */

public class PrettyPrinter {
    public static String toString(@NonNull FrameInfo frameInfo) {
        StringBuilder sb = new StringBuilder("FrameInfo(");
        sb.append("number:");
        sb.append(frameInfo.number);

        sb.append(", ");
        sb.append("width:");
        sb.append(frameInfo.width);

        sb.append(", ");
        sb.append("height:");
        sb.append(frameInfo.height);

        sb.append(", ");
        sb.append("bitrate:");
        sb.append(frameInfo.bitrate);

        sb.append(", ");
        sb.append("timestamp:");
        sb.append(frameInfo.timestamp);

        sb.append(", ");
        sb.append("nightmode:");
        sb.append(frameInfo.nightmode);

        sb.append(", ");
        sb.append("playback_ts:");
        sb.append(frameInfo.playback_ts);

        sb.append("\npanels:");
        // A null panel list prints as "null", while an empty list prints nothing after "panels:".
        if (frameInfo.panels == null) {
            sb.append("null");
        } else {
            for (PanelInfo pi : frameInfo.panels) {
                sb.append(toString(pi));
            }
        }
        sb.append(")");
        sb.append("\n");

        // Every "PanelInfo(" marker in the finished string gets a leading newline, so each panel
        // starts its own line. For example, "panels:PanelInfo(...)PanelInfo(...)" becomes
        // "panels:\nPanelInfo(...)\nPanelInfo(...)".
        return sb.toString().replace("PanelInfo(", "\nPanelInfo(");
    }

    public static String toString(@NonNull PanelInfo panelInfo) {
        StringBuilder sb = new StringBuilder("PanelInfo(");
        sb.append("width:");
        sb.append(panelInfo.width);

        sb.append(", ");
        sb.append("height:");
        sb.append(panelInfo.height);

        sb.append(", ");
        sb.append("xOffset:");
        sb.append(panelInfo.xOffset);

        sb.append(", ");
        sb.append("yOffset:");
        sb.append(panelInfo.yOffset);

        sb.append(", ");
        sb.append("mode:");
        // mode and dewarpMode are always printed, null or not, unlike the optional fields that
        // follow.
        if (panelInfo.mode == null) {
            sb.append("null");
        } else {
            sb.append(panelInfo.mode);
        }

        sb.append(", ");
        sb.append("dewarpMode:");
        if (panelInfo.dewarpMode == null) {
            sb.append("null");
        } else {
            sb.append(panelInfo.dewarpMode);
        }
        // Optional fields appear only when Thrift reports them as set. An unset field is left out
        // entirely rather than printed as null.
        if (panelInfo.isSetDewarpMap()) {
            sb.append(", ");
            sb.append("dewarpMap:");
            if (panelInfo.dewarpMap == null) {
                sb.append("null");
            } else {
                sb.append(panelInfo.dewarpMap);
            }
        }
        if (panelInfo.isSetHpan()) {
            sb.append(", ");
            sb.append("hpan:");
            // The stored angle goes through Math.toDegrees, so a value of pi prints as 180.0.
            sb.append(Math.toDegrees(panelInfo.hpan));
        }
        if (panelInfo.isSetVpan()) {
            sb.append(", ");
            sb.append("vpan:");
            sb.append(Math.toDegrees(panelInfo.vpan));
        }
        if (panelInfo.isSetRotation()) {
            sb.append(", ");
            sb.append("rotation:");
            sb.append(Math.toDegrees(panelInfo.rotation));
        }
        if (panelInfo.isSetRect_params()) {
            sb.append(", ");
            sb.append("rect_params:");
            if (panelInfo.rect_params == null) {
                sb.append("null");
            } else {
                sb.append(toString(panelInfo.rect_params));
            }
        }
        if (panelInfo.isSetEqui_params()) {
            sb.append(", ");
            sb.append("equi_params:");
            if (panelInfo.equi_params == null) {
                sb.append("null");
            } else {
                sb.append(toString(panelInfo.equi_params));
            }
        }
        if (panelInfo.isSetCyl_params()) {
            sb.append(", ");
            sb.append("cyl_params:");
            if (panelInfo.cyl_params == null) {
                sb.append("null");
            } else {
                // cyl_params and threepanel_params use their own toString, so any angles inside
                // them are not converted to degrees, unlike RectParams and EquiParams.
                sb.append(panelInfo.cyl_params);
            }
        }
        if (panelInfo.isSetThreepanel_params()) {
            sb.append(", ");
            sb.append("threepanel_params:");
            if (panelInfo.threepanel_params == null) {
                sb.append("null");
            } else {
                sb.append(panelInfo.threepanel_params);
            }
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Prints only hfov, converted to degrees.
     */
    private static String toString(@NonNull RectParams rectParams) {
        return "RectParams(hfov:" + Math.toDegrees(rectParams.hfov) + ")";
    }

    /**
     * Both field-of-view values are converted, so radians of pi/2 and pi print as 90.0 and 180.0.
     */
    private static String toString(@NonNull EquiParams equiParams) {
        return "EquiParams(hfov:" + Math.toDegrees(equiParams.hfov) + ", vfov:" +
                Math.toDegrees(equiParams.vfov) + ")";
    }
}
