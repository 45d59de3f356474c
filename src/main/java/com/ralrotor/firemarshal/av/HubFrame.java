/*
 * Describes a video frame built from two hub panel slots, either portrait (640x1024, with a detail
 * panel above a 384-pixel awareness strip) or landscape (1152x640, with a single cylindrical
 * panel), and turns it into a FrameInfo. The static factory fills both slots with off panels and
 * then replaces the slots given by each new panel's index, choosing the wider variant when wide
 * permission is granted. createPanel sets each panel's geometry, optionally applies saved user
 * adjustments, and saves a serialized copy of the panel in preferences when none exists yet. Touch
 * lookup maps a screen point to a panel by matching part of its identifier.
 */
package com.ralrotor.firemarshal.av;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.ralrotor.firemarshal.PreferencesManager;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Represents properties of a video frame made up of hub panels
 */
public class HubFrame {

    public enum Type {
        DefaultPortrait,
        DefaultLandscape,
    }

    /**
     * Portrait frame size; createFrameInfo casts width and height to short, and these values fit.
     */
    public static final short FRAME_WIDTH = 640;
    public static final short FRAME_HEIGHT = 1024;
    public static final short BITRATE = 3000;
    public static final int INSET = 128;

    // The height of the bottom (awareness) panel area in portrait mode.
    public static final int SPLIT_SIZE = 384;

    public static final int LANDSCAPE_WIDTH = 1152;
    public static final int LANDSCAPE_HEIGHT = 640;

    /**
     * Number of panels in a frame
     */
    private static final int PANEL_COUNT = 2;
    /**
     * Copied into every FrameInfo built by createFrameInfo.
     */
    private static final int MAX_FRAME_SIZE_BYTES = 96000;
    @NonNull
    public final Type type;
    @NonNull
    public final List<HubPanel> hubPanels;
    private final int totalFrameWidth;
    private final int totalFrameHeight;
    private boolean nightMode;

    public HubFrame(@NonNull Type type, @NonNull List<HubPanel> hubPanels, int totalFrameWidth, int totalFrameHeight) {
        this.type = type;
        this.hubPanels = hubPanels;
        this.totalFrameWidth = totalFrameWidth;
        this.totalFrameHeight = totalFrameHeight;
    }

    public int getFrameWidth() {
        return totalFrameWidth;
    }

    public int getFrameHeight() {
        return totalFrameHeight;
    }

    public boolean getNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    @Nullable
    public HubPanel getPanelByIdentifierSubstring(String identifierSubstring) {
        for (HubPanel panel : hubPanels) {
            if (panel.identifier != null && panel.identifier.contains(identifierSubstring)) {
                return panel;
            }
        }
        return null;
    }

    /**
     * The slot is taken from the new panel's own index; an index outside the list is ignored
     * without any log. The list must support set.
     */
    public void replacePanel(HubPanel newPanel) {
        int newPanelIdx = newPanel.index;
        if (newPanelIdx >= 0 && newPanelIdx < hubPanels.size()) {
            Timber.d("replacing panel '%s' with '%s'", hubPanels.get(newPanelIdx).identifier, newPanel.identifier);
            hubPanels.set(newPanelIdx, newPanel);
        }
    }

    /**
     * Generate FrameInfo from this
     *
     * @return FrameInfo
     */
    public FrameInfo createFrameInfo() {

        // Panel infos are passed in slot order, and each slot's info comes from whatever panel
        // currently occupies it.
        FrameInfo result = new FrameInfo(0,
                (short) totalFrameWidth,
                (short) totalFrameHeight,
                BITRATE,
                createPanelInfoListFromHubPanels(hubPanels));

        result.setNightmode(nightMode);
        result.setMaxframesize(MAX_FRAME_SIZE_BYTES);

        return result;
    }

    public boolean hasUserAdjustablePanel() {
        for (HubPanel panel : hubPanels) {
            if (panel.isUserAdjustable) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first adjustable panel in slot order; any later ones are logged and ignored, and
     * null is returned when there are none.
     */
    public HubPanel getUserAdjustablePanel() {
        HubPanel foundHubPanel = null;
        for (HubPanel hubPanel : hubPanels) {
            if (hubPanel.isUserAdjustable) {
                if (foundHubPanel == null) {
                    foundHubPanel = hubPanel;
                } else {
                    Timber.d("PTZ - found additional adjustable panel " + hubPanel.identifier + ", ignoring");
                }
            }
        }

        if (foundHubPanel == null) {
            Timber.d("PTZ - found no adjustable panels for " + type);
        }

        return foundHubPanel;
    }

    /**
     * Only adjustable panels have their adjustments cleared; other panels are untouched.
     */
    public static void clearModifications(@NonNull Context context, @NonNull HubFrame hubFrame) {
        for (HubPanel panel : hubFrame.hubPanels) {
            if (panel.isUserAdjustable) {
                panel.clearUserAdjustments(context);
            }
        }

    }

    public static HubFrame createFrameWithUserAdjustmentsAndFOV(@NonNull HubFrame.Type type, Context applicationContext, boolean foundWidePermission) {
        // To determine if we're in landscape we should look at whether we NEED to build a landscape panel, not whether output is landscape.
        boolean isLandscape = false;

        // Off placeholders guarantee two entries, so set by index succeeds and landscape still
        // sends two panels.
        List<HubPanel> panels = new ArrayList<>(PANEL_COUNT);
        // We'll replace these panels with valid panels, but will always expect 2 panels.
        for (int i = 0; i < PANEL_COUNT; i++) {
            panels.add(HubPanel.createOffPanel(i));
        }

        switch (type) {
            case DefaultPortrait:
                HubPanel.PanelType fovType = foundWidePermission ? HubPanel.PanelType.Portrait110 : HubPanel.PanelType.Portrait90;
                HubPanel portraitRect = createPanelWithUserAdjustments(fovType, applicationContext);
                HubPanel portraitCylinder = createPanelWithUserAdjustments(HubPanel.PanelType.PortraitCylinder, applicationContext);
                // The replaced slots come from the indices assigned in createPanel: the portrait
                // detail panel uses 0 and the awareness cylinder uses 1.
                panels.set(portraitRect.index, portraitRect);
                panels.set(portraitCylinder.index, portraitCylinder);
                break;
            case DefaultLandscape:
                isLandscape = true;
                HubPanel.PanelType landPanelType = foundWidePermission ? HubPanel.PanelType.LandscapeCylinderAlt : HubPanel.PanelType.LandscapeCylinder;
                HubPanel landscapeCylinder = createPanelWithUserAdjustments(landPanelType, applicationContext);
                // Landscape fills only slot 1, leaving slot 0 as an off panel.
                panels.set(landscapeCylinder.index, landscapeCylinder);
                break;
        }

        Timber.d("Frame panels %s", panels);

        // isLandscape is true only in the DefaultLandscape case, so any other type gets portrait
        // dimensions.
        int totalWidth = isLandscape ? LANDSCAPE_WIDTH : FRAME_WIDTH;
        int totalHeight = !isLandscape ? FRAME_HEIGHT : LANDSCAPE_HEIGHT;

        return new HubFrame(type, panels, totalWidth, totalHeight);
    }


    private static List<PanelInfo> createPanelInfoListFromHubPanels(@NonNull List<HubPanel> panels) {
        List<PanelInfo> panelInfoList = new ArrayList<>(HubFrame.PANEL_COUNT);
        for (HubPanel panel : panels) {
            panelInfoList.add(panel.panelInfo);
        }
        return panelInfoList;
    }

    @Nullable
    public HubPanel getPanelAtPoint(float x, float y) {

        // Uses the full system display height, not the height of the view that supplied the point.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int displayH = displayMetrics.heightPixels;

        // X and Y are in the space of our view
        int hubFrameDisp = (int) (((float) (this.totalFrameHeight - SPLIT_SIZE) / (float) this.totalFrameHeight) * displayH);

        HubPanel pointPanel;

        switch (type) {
            case DefaultPortrait:
                if (y >= hubFrameDisp) {
                    pointPanel = getPanelByIdentifierSubstring("awareness");
                } else {
                    pointPanel = getPanelByIdentifierSubstring("detail");
                }
                break;

            case DefaultLandscape:
                // Matches both "landscape.cylinder" and "landscape.cylinder.alt", whichever
                // occupies the slots.
                pointPanel = getPanelByIdentifierSubstring("landscape");
                break;

            default:
                Timber.w("getPanelAtPoint called with unknown panel: " + type);
                pointPanel = null;
                break;
        }

        return pointPanel;
    }

    public static HubPanel createPanelWithUserAdjustments(@NonNull HubPanel.PanelType panelType, Context context) {
        HubPanel panel = createPanel(panelType, context, true);
        return panel;
    }

    public static HubPanel createPanel(@NonNull HubPanel.PanelType panelType, Context context, boolean applyUserAdjustments) {
        HubPanel panel = null;

        // Both portrait rectangles are carved from one 640x1024 video rect: the detail rect is
        // 640x640 at the top, and the awareness rect spans y 640 to 1024.
        Rect videoRect = new Rect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        Rect portraitPtzRect = new Rect(0, 0, videoRect.width(), videoRect.height() - SPLIT_SIZE);
        Rect portraitAwarenessRect = new Rect(0, videoRect.height() - SPLIT_SIZE, videoRect.width(), videoRect.height());

        float portraitCylinderRadius = 358;
        float landscapeCylinderRadius = 2320;
        Rect curvedRect = null;

        // Each case sets the panel's slot index, type and video rect, which the factory and
        // replacePanel rely on.
        switch (panelType) {
            case Portrait90:
                // (original tall panel) FOV 90
                panel = HubPanel.createEPtzPanelWithRect(portraitPtzRect, 90, new Point(0, -40), 0, "portrait.detail.90");
                panel.index = 0;
                panel.type = panelType;
                panel.videoRect = videoRect;
                break;
            case Portrait110:
                // (stretched wide panel) FOV 110
                panel = HubPanel.createEPtzPanelWithRect(portraitPtzRect, 110, new Point(0, -30), 0, "portrait.detail.110");
                panel.index = 0;
                panel.type = panelType;
                panel.videoRect = videoRect;
                break;
            case PortraitCylinder:
                // default size, beginning dewarp should start somewhere above what is being shown so that there is a little bit of room to tilt up, and start from the bottom so that there is as much floor as possible
                panel = HubPanel.createCylindricalPanelWithRectAndRadius(portraitAwarenessRect, portraitCylinderRadius, new Point(0, -200), new Point(0, 10), "portrait.awareness.cylinder");
                panel.index = 1;
                panel.type = panelType;
                panel.videoRect = videoRect;
                break;
            case LandscapeCylinder:

                curvedRect = new Rect(0, 0, LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT);

                // The landscape rect is also used as this panel's whole video rect, since it fills
                // the frame alone.
                panel = HubPanel.createCylindricalPanelWithRectAndRadius(curvedRect, landscapeCylinderRadius, new Point(0, -2000), new Point(0, 10), "landscape.cylinder");
                panel.index = 1;
                panel.type = panelType;
                panel.videoRect = curvedRect;
                break;
            case LandscapeCylinderAlt:
                // By specifying the FOV we can calculate the right radius for normalized screen size
                curvedRect = new Rect(0, 0, LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT);
                // The radius is derived from a 170-degree field of view across the 1152-pixel
                // width, instead of the fixed landscape radius.
                float altRadius = HubPanel.getCylinderRadiusForFov(170.0, curvedRect.width());
                panel = HubPanel.createCylindricalPanelWithRectAndRadius(curvedRect, altRadius, new Point(0, 0), new Point(0, 10), "landscape.cylinder.alt");
                panel.index = 1;
                panel.type = panelType;
                panel.videoRect = curvedRect;
                break;

            default:
                break;
        }


        // Saved adjustments are applied only when asked and only to panels marked adjustable.
        if (applyUserAdjustments && panel != null && panel.isUserAdjustable) {
            panel.applySavedUserAdjustments(context);
        }

        // A serialized copy is saved only when none exists under the identifier, so an existing
        // saved entry is never overwritten here.
        PreferencesManager pm = PreferencesManager.getInstance(context);
        if (pm.getSerializedPanel(panel.identifier) == null) {
            Timber.d("PTZ - no serialized panel found for " + panel.identifier + ", serializing current panel");
            String serializedPanel = HubPanel.PanelInfoSerializer.serializePtz(panel.panelInfo);
            pm.saveSerializedPanel(panel.identifier, serializedPanel);
        }

        return panel;
    }


}
