/*
 * Turns hub alert events into on-screen alerts over a video surface: flashing red strips at the
 * screen sides for cross traffic, a stop overlay view, and an OpenGL ripple drawn by the renderer.
 * The constructor registers a one-time global layout listener that builds the strip drawables once
 * the root view has a size, using the orientation read at construction. onReceiveVisionAlertEvent
 * passes guideline events to the renderer even while disabled; it handles every other event only
 * after setAlertDisplayEnabled(true). State shared between calls is the enabled flag, one
 * AtomicBoolean per side cleared when a flash animation ends, and the stop overlay's visibility,
 * which blocks cross-traffic flashes while visible.
 */
package com.ralrotor.app.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.RalroTorGLRenderer;
import com.ralrotor.app.ui.RalroTorGLSurfaceView;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.hub.GuidelineEvent;
import com.ralrotor.firemarshal.hub.HubEvent;
import com.ralrotor.firemarshal.hub.HubEventCenter;
import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Every view reference is resolved once in the constructor, so this object belongs to the single
 * root view it was built with.
 */
public class AlertChrome {

    private View rootView;
    private Context context;
    private RalroTorGLRenderer renderer;
    private ImageView stopOverlay;
    /**
     * Fixed at construction and never updated; landscape builds only leftOverlay and rightOverlay,
     * portrait builds only the four top and bottom strips, and the other set stays null.
     */
    private boolean isLandscape;

    // alert levels reported by visiond
    private static final int NONE = 0;
    /**
     * Compared against the integer value stored under "visiond.alert.level"; the handler acts on
     * values 0 to 3 and ignores any other value.
     */
    private static final int CAUTION = 1;
    private static final int WARNING = 2;
    private static final int STOP = 3;

    /**
     * Width of each landscape side strip, e.g. width 1920 gives a left strip from 0 to 288 and a
     * right strip from 1632 to 1920.
     */
    private static final float LANDSCAPE_ALERT_WIDTH_FRACTION = 0.15f;
    private static final float PORTRAIT_TOP_ALERT_WIDTH_FRACTION = 0.1f;
    private static final float PORTRAIT_TOP_ALERT_EXPANDED_WIDTH_FRACTION = 0.3f;
    /**
     * Top strips end at 56.25% of the height and bottom strips start at 67.5%, e.g. height 1920
     * gives a top strip ending at 1080 and a bottom strip starting at 1296, leaving a gap between
     * them.
     */
    private static final float PORTRAIT_TOP_ALERT_HEIGHT_FRACTION = 0.5625f;
    private static final float PORTRAIT_BOTTOM_ALERT_WIDTH_FRACTION = 0.3f;
    private static final float PORTRAIT_BOTTOM_ALERT_HEIGHT_FRACTION = 0.675f;

    //alert overlays for cross traffic
    private ColorDrawable leftOverlay;
    private ColorDrawable rightOverlay;
    private ColorDrawable leftTopOverlay;
    private ColorDrawable rightTopOverlay;
    private ColorDrawable leftBottomOverlay;
    private ColorDrawable rightBottomOverlay;

    /**
     * Set to true by the event handler before a side's flash starts and set back to false by the
     * animator's end listener, so a new alert for a side does not restart a flash already running
     * there.
     */
    private AtomicBoolean leftIsAnimating = new AtomicBoolean();
    private AtomicBoolean rightIsAnimating = new AtomicBoolean();

    /**
     * Off until setAlertDisplayEnabled(true); while off, every event except guideline events is
     * ignored.
     */
    private boolean enabled = false;

    // same instance is needed to remove the listener again after the first layout
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> setupCrossTrafficAlertOverlays();

    /**
     * The layout must contain R.id.videoSurface and R.id.stop_overlay, because the renderer and
     * the stop overlay are dereferenced later without null checks.
     */
    public AlertChrome(@NonNull View rootView) {
        this.rootView = rootView;
        context = rootView.getContext();
        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RalroTorGLSurfaceView surfaceView = rootView.findViewById(R.id.videoSurface);
        renderer = surfaceView.getRenderer();
        stopOverlay = rootView.findViewById(R.id.stop_overlay);

        // Until the first layout pass runs this listener, all strip drawables are null.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /*
      Setup alert overlays for cross traffic
      Does not actually activate the overlays, simply defines their layout (bounds must be defined in onGlobalLayout)
     */
    final void setupCrossTrafficAlertOverlays() {

        // Reads the measured size, which is only meaningful once layout has run; the int casts
        // truncate, e.g. 1080 * 0.1 gives 108.
        int alertColor = context.getResources().getColor(R.color.ct_red);
        final int height = rootView.getHeight();
        final int width = rootView.getWidth();
        Rect leftBounds;
        Rect rightBounds;

        if (isLandscape) {
            leftBounds = new Rect(0, 0, (int) (width * LANDSCAPE_ALERT_WIDTH_FRACTION), height);
            rightBounds = new Rect((int) (width * (1 - LANDSCAPE_ALERT_WIDTH_FRACTION)), 0, width, height);

            leftOverlay = new ColorDrawable(alertColor);
            leftOverlay.setBounds(leftBounds);

            rightOverlay = new ColorDrawable(alertColor);
            rightOverlay.setBounds(rightBounds);

        } else {
            Rect leftTopBounds;
            Rect rightTopBounds;
            Rect leftBottomBounds;
            Rect rightBottomBounds;

            // Example for 1080 x 1920: left top (0,0,108,1080), right top (972,0,1080,1080), left
            // bottom (0,1296,324,1920) and right bottom (756,1296,1080,1920).
            leftTopBounds = new Rect(0, 0, (int) (width * PORTRAIT_TOP_ALERT_WIDTH_FRACTION), (int) (height * PORTRAIT_TOP_ALERT_HEIGHT_FRACTION));
            rightTopBounds = new Rect((int) (width * (1 - PORTRAIT_TOP_ALERT_WIDTH_FRACTION)), 0, width, (int) (height * PORTRAIT_TOP_ALERT_HEIGHT_FRACTION));
            leftBottomBounds = new Rect(0, (int) (height * PORTRAIT_BOTTOM_ALERT_HEIGHT_FRACTION), (int) (width * PORTRAIT_BOTTOM_ALERT_WIDTH_FRACTION), height);
            rightBottomBounds = new Rect((int) (width * (1 - PORTRAIT_BOTTOM_ALERT_WIDTH_FRACTION)), (int) (height * PORTRAIT_BOTTOM_ALERT_HEIGHT_FRACTION), width, height);

            leftTopOverlay = new ColorDrawable(alertColor);
            leftTopOverlay.setBounds(leftTopBounds);
            rightTopOverlay = new ColorDrawable(alertColor);
            rightTopOverlay.setBounds(rightTopBounds);
            leftBottomOverlay = new ColorDrawable(alertColor);
            leftBottomOverlay.setBounds(leftBottomBounds);
            rightBottomOverlay = new ColorDrawable(alertColor);
            rightBottomOverlay.setBounds(rightBottomBounds);

            // Both calls recompute the top strips at the narrow 10% width; the bottom strips are
            // not affected.
            shrinkLeftOverlay();
            shrinkRightOverlay();
        }

        // Removing the listener means the bounds are computed only once, so a later size change
        // does not move the strips.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * In portrait both left strips flash together under the same leftIsAnimating flag, and
     * whichever animation ends first clears it.
     */
    private void animateCrossTrafficAlertOverlayLeft() {
        if (isLandscape) {
            animateCrossTrafficAlertOverlay(leftOverlay, leftIsAnimating);
        } else {
            animateCrossTrafficAlertOverlay(leftTopOverlay, leftIsAnimating);
            animateCrossTrafficAlertOverlay(leftBottomOverlay, leftIsAnimating);
        }
    }

    private void animateCrossTrafficAlertOverlayRight() {
        if (isLandscape) {
            animateCrossTrafficAlertOverlay(rightOverlay, rightIsAnimating);
        } else {
            animateCrossTrafficAlertOverlay(rightTopOverlay, rightIsAnimating);
            animateCrossTrafficAlertOverlay(rightBottomOverlay, rightIsAnimating);
        }
    }

    /**
     * Attaches the drawable to the root view's overlay and animates its color property from
     * transparent to the alert red and back to transparent; the end listener detaches the drawable
     * and resets the side's flag.
     */
    private void animateCrossTrafficAlertOverlay(ColorDrawable overlay, AtomicBoolean animStatus) {
        rootView.getOverlay().add(overlay);

        int alertColor = context.getResources().getColor(R.color.ct_red);
        int clearColor = context.getResources().getColor(android.R.color.transparent);

            // ofArgb interpolates each ARGB channel separately, so the red fades in and out
            // smoothly rather than jumping between colors.
            ObjectAnimator alertAnim = ObjectAnimator.ofArgb(overlay, "color", clearColor, alertColor, clearColor);
            alertAnim.setDuration(2000); // 1 sec in, 1 sec out
            alertAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rootView.getOverlay().remove(overlay);
                    animStatus.set(false);
                }
            });
            alertAnim.start();
    }


    //expand overlay from 1/10 to 3/10
    public void expandLeftOverlay(){
        // Widens only the portrait top-left strip, moving its right edge to 30% of the current
        // width, e.g. 108 to 324 on a width of 1080; it does nothing in landscape or before the
        // first layout.
        if (!isLandscape && leftTopOverlay != null){
            Rect bounds = leftTopOverlay.getBounds();
            bounds.right = (int)(rootView.getWidth() * PORTRAIT_TOP_ALERT_EXPANDED_WIDTH_FRACTION);
            leftTopOverlay.setBounds(bounds);
        }
    }

    /**
     * Moves the top-left strip's right edge back to 10% of the current width, e.g. 324 to 108 on a
     * width of 1080.
     */
    public void shrinkLeftOverlay() {
        if (!isLandscape && leftTopOverlay != null) {
            Rect bounds = leftTopOverlay.getBounds();
            bounds.right = (int)(rootView.getWidth() * PORTRAIT_TOP_ALERT_WIDTH_FRACTION);
            leftTopOverlay.setBounds(bounds);
        }
    }

    /**
     * Moves the top-right strip's left edge in to 70% of the width, e.g. from 972 to 756 on a
     * width of 1080, so the strip grows toward the center.
     */
    public void expandRightOverlay() {
        if (!isLandscape && rightTopOverlay != null) {
            Rect bounds = rightTopOverlay.getBounds();
            bounds.left = (int)(rootView.getWidth() * (1 - PORTRAIT_TOP_ALERT_EXPANDED_WIDTH_FRACTION));
            rightTopOverlay.setBounds(bounds);
        }
    }

    public void shrinkRightOverlay() {
        if (!isLandscape && rightTopOverlay != null) {
            Rect bounds = rightTopOverlay.getBounds();
            bounds.left = (int)(rootView.getWidth() * (1 - PORTRAIT_TOP_ALERT_WIDTH_FRACTION));
            rightTopOverlay.setBounds(bounds);
        }
    }

    /**
     * When enabling, a saved alert whose level is STOP brings the stop overlay back, so a stop
     * state survives a disable and re-enable; when disabling, every visual is cleared.
     */
    public void setAlertDisplayEnabled(boolean enabled){
        this.enabled = enabled;
        if(enabled) {
            HubEventCenter eventCenter = HubEventCenter.getSharedInstance(context);
            HubEventCenter.AlertEvent lastAlert = eventCenter.getLastAlertEvent();

            // Checks for a null event and a missing key before reading the level, because the last
            // alert may be absent or may carry no level.
            if (lastAlert != null &&
                    lastAlert.userInfo.keySet().contains("visiond.alert.level") &&
                    lastAlert.userInfo.get("visiond.alert.level").getIntegerValue() == STOP) {

                Timber.d("ALERTS - found saved stop alert, showing alert border");
                stopOverlay.setVisibility(View.VISIBLE);
            }
        }

        if(!enabled){
            clearVisionAlerts();
        }

    }

    /**
     * Cancels the ripple, hides the stop overlay and removes all strips, but leaves the enabled
     * flag unchanged.
     */
    public void clearVisionAlerts(){
        renderer.cancelAlertRipple();
        stopOverlay.setVisibility(View.INVISIBLE);
        clearCrossTrafficAlerts();
    }

    public void clearCrossTrafficAlerts(){
        // Removes every drawable in the root view's overlay; any running animator keeps running,
        // and its end listener still resets the side flag after its 2 seconds.
        rootView.getOverlay().clear();
    }

    /*
     * Mock OpenGl vision alert for debugging.
     */
    public void showMockVisionAlert(float pos){
        // pos is on the same horizontal scale as the center computed in the event handler, where
        // 0.5 is the middle.
        Timber.d("Showing mock vision alert at x-position %f", pos);
        renderer.displayAlertRipple(pos);
    }

    /*
     * Shows a vision alert: cross traffic alerts flash the side overlays, stop alerts show the
     * stop overlay, and other alert levels show an OpenGl ripple whose position is shifted
     * by the zonal alert weights, scaled to the field of view of the current panel.
     *
     * @param
     * - alertEvent: the alert event
     * - hubFrame: the latest hubFrame that is currently in use
     *
     * @return - returns true if it was consumed, false otherwise
     */
    public boolean onReceiveVisionAlertEvent(HubEvent alertEvent, HubFrame hubFrame) {
        // Becomes true only when something is actually shown; every other path returns false.
        boolean consumed = false;
        // Guideline events go to the renderer even while disabled, and the method still returns
        // false for them.
        if (alertEvent instanceof GuidelineEvent) {
            renderer.adjustGuidelinesForEvent((GuidelineEvent)alertEvent);
            consumed = false;

        } else if (enabled) {
            if (alertEvent != null) {
                Map<String,CompositeValue> alertComposite = alertEvent.userInfo;

                // Both event names take the cross-traffic path; any level key is not read for
                // these events.
                if (alertEvent.event.equals("visiond.cross_traffic") || alertEvent.event.equals("visiond.cross_traffic.audio.played")) { //check cross traffic first

                    //if stop overlay is active don't play any cross traffic alerts
                    if (stopOverlay.getVisibility() == View.VISIBLE) {
                        Timber.d("ALERTS(cross traffic) - ignoring cross traffic alert, alerady showing stop alert");
                        return false;
                    }
                    //cross traffic - overlay flash animation from the alerted side
                    if (alertComposite.keySet().contains("visiond.cross_traffic.looking.left")) {

                        if (alertComposite.get("visiond.cross_traffic.looking.left").isBoolValue()) {
                            // The event counts as consumed even when the side is already flashing
                            // and no new animation starts.
                            if (rightIsAnimating.get()) {
                                Timber.d("ALERTS(cross traffic) - already showing cross traffic right alert");
                            } else {
                                Timber.d("ALERTS(cross traffic) - show cross traffic right alert");
                                rightIsAnimating.set(true);
                                animateCrossTrafficAlertOverlayRight();
                            }
                            consumed = true;
                        } else {
                            // A false value only logs; a flash already running finishes its own
                            // cycle.
                            Timber.d("ALERTS(cross traffic) - end cross traffic right alert");
                        }
                    }
                    if (alertComposite.keySet().contains("visiond.cross_traffic.looking.right")) {
                        if (alertComposite.get("visiond.cross_traffic.looking.right").isBoolValue()) {
                            if (leftIsAnimating.get()) {
                                Timber.d("ALERTS(cross traffic) - already showing cross traffic left alert");
                            } else {
                                Timber.d("ALERTS(cross traffic) - show cross traffic left alert");
                                leftIsAnimating.set(true);
                                animateCrossTrafficAlertOverlayLeft();
                            }
                            consumed = true;
                        } else {
                            Timber.d("ALERTS(cross traffic) - end cross traffic left alert");
                        }
                    }
                }else if (alertComposite.keySet().contains("visiond.alert.level")) {

                    // The first chain below only logs; the second chain that follows decides what
                    // is shown.
                    int alertLevel = alertComposite.get("visiond.alert.level").getIntegerValue();

                    if (alertLevel == NONE) {
                        Timber.d("ALERTS - no alert: " + alertEvent.event);

                    } else if(alertLevel == CAUTION){
                        Timber.d("ALERTS - yellow alert: " + alertEvent.event);

                    } else if (alertLevel == WARNING){
                        Timber.d("ALERTS - orange alert: " + alertEvent.event);

                    } else if (alertLevel == STOP){
                        Timber.d("ALERTS - red alert: " + alertEvent.event);
                    }

                    if (alertLevel == NONE) {
                        Timber.d("ALERTS(overlay) - hide stop overlay");
                        stopOverlay.setVisibility(View.INVISIBLE);

                    } else if (alertLevel == STOP) {

                        // Only the event named exactly "visiond.alert" at STOP cancels the ripple,
                        // clears the strips and shows the overlay; other events at STOP do nothing
                        // and are not consumed.
                        if (alertEvent.event.equals("visiond.alert")) {

                            //stop flashing ripple border
                            Timber.d("ALERTS(opengl) - cancel animation");
                            renderer.cancelAlertRipple();//stop any pulsing opengl alerts to prevent them from displaying over the stop sign/overlay

                            clearCrossTrafficAlerts(); //disable any pending cross traffic alerts from flashing

                            //flash stop border
                            Timber.d("ALERTS(overlay) - show stop overlay");
                            stopOverlay.setVisibility(View.VISIBLE);
                            consumed = true;
                        }
                    } else if (alertLevel > NONE && alertLevel < STOP) {
                        if (alertEvent.event.equals("visiond.alert")) {
                            Timber.d("ALERTS(overlay) - hide stop overlay");
                            stopOverlay.setVisibility(View.INVISIBLE);
                        } else {
                            // Each zone value is read as an integer into a float, and a missing
                            // key counts as 0.
                            boolean gotZone = false;
                            float leftZone = 0;
                            float rightZone = 0;
                            float centerZone = 0;
                            float center = 0.5f;
                            float shift = 0f;

                            if (alertComposite.keySet().contains("visiond.alert.level.zonal.left")) {
                                gotZone = true;
                                leftZone = alertComposite.get("visiond.alert.level.zonal.left").getIntegerValue();
                            }
                            if (alertComposite.keySet().contains("visiond.alert.level.zonal.right")) {
                                gotZone = true;
                                rightZone = alertComposite.get("visiond.alert.level.zonal.right").getIntegerValue();
                            }
                            if (alertComposite.keySet().contains("visiond.alert.level.zonal.center")) {
                                gotZone = true;
                                centerZone = alertComposite.get("visiond.alert.level.zonal.center").getIntegerValue();
                            }

                            if (gotZone) {
                                // Left minus right, scaled down by 100, e.g. left 80 and right 20
                                // give 0.6; values from 0 to 100 keep the shift between -1 and 1,
                                // and the center zone is only logged.
                                shift = leftZone / 100 - rightZone / 100;
                                Timber.d("ALERTS(openGl) - distribution: " + leftZone + " - " + centerZone + " - " + rightZone);
                            }
                            // Needs a non-null hubFrame; the type of the adjustable panel picks
                            // the scale factor below.
                            HubPanel panel = hubFrame.getUserAdjustablePanel();

                            boolean panelHasWideFov;
                            if (isLandscape) {
                                panelHasWideFov = (panel.type.equals(HubPanel.PanelType.LandscapeCylinderAlt));
                            } else {
                                panelHasWideFov = (panel.type.equals(HubPanel.PanelType.Portrait110));
                            }

                            //restrict shift to fit within camera field of view based on orientation and aspect ratio of panel
                            float adjusted = 0.5f;
                            if (panelHasWideFov) {
                                if(isLandscape) {
                                    Timber.d("ALERTS(openGl) - wide angle landscape");
                                    adjusted *= 0.5294118f;
                                }else{
                                    Timber.d("ALERTS(openGl) - wide angle portrait");
                                    adjusted *= 0.8181818f;
                                }
                            } else {
                                if (isLandscape) { //normal fov landscape
                                    Timber.d("ALERTS(openGl) - normal angle landscape");
                                    adjusted *= (40f / 60f);
                                }else{
                                    Timber.d("ALERTS(openGl) - normal angle portrait");
                                }
                            }

                            // Example with shift 0.6: normal landscape gives 0.5 + 0.333 * 0.6 =
                            // 0.7, and normal portrait gives 0.5 + 0.5 * 0.6 = 0.8.
                            float adjustedCenter = center + (adjusted * shift);

                            //hide the stop overlay while the ripple is shown
                            stopOverlay.setVisibility(View.INVISIBLE);

                            //opengl -> only shows pulsing ripple from left, right, or center
                            renderer.displayAlertRipple(adjustedCenter);
                            // Reached only for caution or warning events not named
                            // "visiond.alert"; whether zone keys were present or not, the ripple
                            // is drawn and the event is consumed.
                            consumed = true;

                            Timber.d("ALERTS(openGl) - center: " + adjustedCenter + ", shift: " + shift + ", adjusted: " + adjusted);
                        }
                    }
                }
            }
        }

        // False also covers a disabled display, a null event and unknown alert levels.
        return consumed;
    }
}
