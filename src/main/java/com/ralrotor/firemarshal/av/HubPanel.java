/*
 * Models one dewarped video panel and its virtual pan/tilt/zoom state on top of a generated
 * PanelInfo record, which holds angles in radians, while callers pass degrees. Factory methods
 * build a PanelInfo for each dewarp mode and wrap it, with the identifier deciding whether the
 * panel accepts user adjustment. The update methods clamp requested angles to limits that depend
 * on panel orientation and field of view, then write the result back into the shared PanelInfo.
 * User adjustments go to PreferencesManager as a per-orientation angle plus a serialized string
 * keyed by identifier, and are read back in the same order when restoring.
 */
package com.ralrotor.firemarshal.av;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.PreferencesManager;
import com.ralrotor.firemarshal.thrift.generated.mapd.CylParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.EquiParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.RectParams;
import com.ralrotor.firemarshal.thrift.generated.mapd.ThreePanelParams;
import com.ralrotor.firemarshal.thrift.generated.video.CompositorMode;
import com.ralrotor.firemarshal.thrift.generated.video.DewarpMode;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;

import java.util.Locale;

import timber.log.Timber;

/**
 * Fields are public and mutable, and most methods read type and panelInfo directly, so both must
 * be set before any pan, FOV or save method is called.
 */
public class HubPanel {

    /**
     * Number of equal steps the vertical pan range is split into by getPanIncrement.
     */
    public static final double NUMBER_OF_INCREMENTS = 12.0;
    /**
     * Margin in degrees that keeps canPanInDirection from reporting room to move when the pan is
     * within 2 degrees of a limit.
     */
    private static final float ANGLE_EQUALITY_TOLERANCE_DEGREES = 2f;

    /**
     * Only its name is used: any constant starting with "Portrait" selects the portrait limits and
     * direction mapping.
     */
    public PanelType type;
    public PanelInfo panelInfo;
    public final boolean isUserAdjustable;
    public Rect videoRect;
    public int index;
    public String identifier;

    public HubPanel(boolean isUserAdjustable) {
        this.isUserAdjustable = isUserAdjustable;
    }

    /**
     * panelInfo and videoRect get fresh objects, so they must be non-null here; type and
     * identifier are shared references.
     */
    public HubPanel deepCopy() {
        HubPanel copy = new HubPanel(isUserAdjustable);

        copy.type = type;
        copy.panelInfo = panelInfo.deepCopy();
        copy.videoRect = new Rect(videoRect);
        copy.index = index;
        copy.identifier = identifier;

        return copy;
    }

    public PanelInfo copyPanelInfo() {
        return panelInfo.deepCopy();
    }

    /**
     * Rebuilds the same limits the update methods clamp to and reports whether the current pan
     * sits more than the 2 degree tolerance inside the limit in the given direction. Example,
     * landscape panel: vertical limits are -15 and 30, so Up is allowed only while vpan is above
     * -13 degrees.
     */
    public boolean canPanInDirection(@NonNull PanDirection direction) {
        double vFovDegrees = Math.toDegrees(getVfov());

        double vPanDegrees = Math.toDegrees(panelInfo.getVpan());
        final double minVPanDegrees = getMinPanDegrees(vFovDegrees, type);
        final double maxVPanDegrees = getMaxPanDegrees(vFovDegrees, type);

        double hFovDegrees = Math.toDegrees(getHfov());
        double hPanDegrees = Math.toDegrees(panelInfo.getHpan());
        // Horizontal limits keep the whole view inside ±90 degrees: an hfov of 60 gives -60 to 60,
        // so Left is allowed below 58. Modes where getHfov returns 0 get the full ±90.
        final double minHPanDegrees = -90F + (hFovDegrees / 2);
        final double maxHPanDegrees = 90F - (hFovDegrees / 2);

        final boolean result;

        switch (direction) {
            case Up:
                // Portrait panels move Up by raising vpan, and landscape panels by lowering it,
                // which matches the sign flip in getPanIncrement.
                result = type.toString().startsWith("Portrait") ?
                        isAngleLessThan(vPanDegrees, maxVPanDegrees) :
                        isAngleGreaterThan(vPanDegrees, minVPanDegrees);
                break;
            case Down:
                result = type.toString().startsWith("Portrait") ?
                        isAngleGreaterThan(vPanDegrees, minVPanDegrees) :
                        isAngleLessThan(vPanDegrees, maxVPanDegrees);
                break;
            case Left:
                result = isAngleLessThan(hPanDegrees, maxHPanDegrees);
                break;
            case Right:
                result = isAngleGreaterThan(hPanDegrees, minHPanDegrees);
                break;
            default:
                Timber.e("Unrecognized direction %s", direction);
                result = false;
                break;
        }

        return result;
    }

    /**
     * Strict test with margin: a max of 30 needs a test angle below 28 to return true.
     */
    private boolean isAngleLessThan(double testAngleDegrees, double maxAngleDegrees) {
        final boolean result = (maxAngleDegrees - ANGLE_EQUALITY_TOLERANCE_DEGREES > testAngleDegrees);
        Timber.d("Angle %f < %f %b", testAngleDegrees, maxAngleDegrees, result);
        return result;
    }

    /**
     * Mirror of isAngleLessThan: a min of -15 needs a test angle above -13.
     */
    private boolean isAngleGreaterThan(double testAngleDegrees, double minAngleDegrees) {
        final boolean result = (minAngleDegrees + ANGLE_EQUALITY_TOLERANCE_DEGREES < testAngleDegrees);
        Timber.d("Angle %f > %f %b", testAngleDegrees, minAngleDegrees, result);
        return result;
    }

    /**
     * Compares magnitudes only, so angles of +10 and -11 count as equal, being 1 degree apart in
     * absolute value.
     */
    private boolean isFuzzyEqual(double firstAngleDegrees, double secondAngleDegrees) {
        return Math.abs(Math.abs(firstAngleDegrees) - Math.abs(secondAngleDegrees)) < ANGLE_EQUALITY_TOLERANCE_DEGREES;
    }

    /**
     *
     * Sets the virtual pan (PTZ) angle of the panel
     * and saves the adjustments if the pan could be applied
     *
     * @param context
     * @param newPanDegrees desired pan angle in degrees
     * @param direction how the user tried to move the panel (i.e. PTZ 'Up')
     * @return 1 if the panel can still pan in the direction, 0 if it has reached its limit, -1 if panel type not user adjustable
     */
    public int updateVPanAndSave(@NonNull Context context, double newPanDegrees, @NonNull PanDirection direction) {
        // Status starts at 1 and only drops to 0 if the panel has hit its limit after the move, or
        // to -1 if the panel is not adjustable.
        int status = 1;
        if (!isUserAdjustable) {
            Timber.w("Panel with identifier %s is not user-adjustable", identifier);
            status = -1;
        } else {
            // Any result of 0 or more means an angle was written, whether clamped or not, so it is
            // persisted. A -1 from an unsupported dewarp mode skips the save but still goes on to
            // the limit check.
            int result = updateVPan(newPanDegrees);
            if (result >= 0) {
                saveUserAdjustments(context);
            }
            if (!canPanInDirection(direction)) {
                status = 0;
            }
        }
        return status;
    }

    /**
     *
     * Sets the virtual pan (PTZ) angle of the panel
     *
     * @param newPanDegrees desired pan angle in degrees
     * @return 1 if the angle was applied as given, 0 if it was clamped, -1 if the panel does not allow adjustment
     */
    public int updateVPan(double newPanDegrees) {
        // Status 0 means the angle was clamped. Example, landscape panel asked for 40 degrees: the
        // limit is 30, so vpan becomes 30 degrees in radians and the result is 0.
        int status = 0;
        Timber.d("PTZ Update vPan from %f to %f", Math.toDegrees(getVpan()), newPanDegrees);

        if (panelInfo.getDewarpMode() == DewarpMode.SinglePanelEPTZ) {
            RectParams rectParams = panelInfo.getRect_params();

            // In EPTZ mode the vertical FOV is derived from the rect hfov, so without rect params
            // there is no FOV to clamp against.
            if (rectParams != null) {
                double calculatedFovRadians = getVfov();
                double validatedPanAngle = validateVPanAngle(newPanDegrees, Math.toDegrees(calculatedFovRadians), type);
                panelInfo.setVpan(Math.toRadians(validatedPanAngle));

                // Exact double comparison, so any value changed by clamping reports 0.
                if (newPanDegrees == validatedPanAngle) {
                    status = 1;
                }
            } else {
                Timber.d("PTZ - no Vpan value can be set, dewarp mode " + panelInfo.getDewarpMode());
                status = -1;
            }
        } else if ((panelInfo.getDewarpMode() == DewarpMode.ThreePanel)
                   || (panelInfo.getDewarpMode() == DewarpMode.Cylindrical)) {
            // getVfov reads threepanel_params or cyl_params here without a null check, so the
            // factory for that mode must have set them.
            double calculatedFovRadians = getVfov();
            double validatedPanAngle = validateVPanAngle(newPanDegrees, Math.toDegrees(calculatedFovRadians), type);
            panelInfo.setVpan(Math.toRadians(validatedPanAngle));

            if (newPanDegrees == validatedPanAngle) {
                status = 1;
            }
        } else {
            Timber.d("PTZ - no Vpan value can be set, dewarp mode " + panelInfo.getDewarpMode());
            status = -1;
        }

        return status;
    }

    /**
     *
     * Sets the horizontal pan (PTZ) angle of the panel
     *
     * @param newPanDegrees desired pan angle in degrees
     * @return 1 if the angle was applied as given, 0 if it was clamped, -1 if the panel does not allow adjustment
     */
    public int updateHPan(double newPanDegrees) {
        // Only EPTZ panels with rect params have a horizontal pan to change. The FOV used for
        // clamping is the stored rect hfov converted to degrees.
        int status = 0;

        if (panelInfo.getDewarpMode() == DewarpMode.SinglePanelEPTZ) {
            RectParams rectParams = panelInfo.getRect_params();

            if (rectParams != null) {
                double validatedPanAngle = validateHPanAngle(newPanDegrees, Math.toDegrees(rectParams.getHfov()));
                panelInfo.setHpan(Math.toRadians(validatedPanAngle));

                if (newPanDegrees == validatedPanAngle) {
                    status = 1;
                }
            } else {
                Timber.d("PTZ - no Hpan value can be set, dewarp mode " + panelInfo.getDewarpMode());
                status = -1;
            }
        } else {
            Timber.d("PTZ - no Hpan value can be set, dewarp mode " + panelInfo.getDewarpMode());
            status = -1;
        }

        return status;
    }

    /**
     *
     * Sets the horizontal FOV
     *
     * @param newFovDegrees
     * @return true if value was applied, otherwise false
     */
    public boolean updateHfov(double newFovDegrees) {
        // Writes a new horizontal FOV for EPTZ panels and first re-clamps the current hpan against
        // it. Example: hpan 50 with a new FOV of 100 gives a limit of 90 - 50 = 40, so hpan
        // becomes 40. Rect params are created if absent.
        boolean updated = false;

        if (panelInfo.getDewarpMode() == DewarpMode.SinglePanelEPTZ) {
            double validatedHpanAngle = validateHPanAngle(Math.toDegrees(panelInfo.getHpan()), newFovDegrees);
            panelInfo.setHpan(Math.toRadians(validatedHpanAngle));

            RectParams rectParams = panelInfo.getRect_params();
            if (rectParams == null) {
                rectParams = new RectParams();
                rectParams.setHfov(Math.toRadians(newFovDegrees));
                panelInfo.setRect_params(rectParams);
            } else {
                rectParams.setHfov(Math.toRadians(newFovDegrees));
            }

            updated = true;
        } else {
            Timber.d("PTZ - no Hfov value can be set, dewarp mode " + panelInfo.getDewarpMode());
        }

        return updated;
    }

    /**
     *
     * Re-validates the vertical pan against the vertical FOV derived from the given horizontal FOV
     *
     * @param newFovDegrees
     * @return true if value was applied, otherwise false
     */
    public boolean updateVfov(double newFovDegrees) {
        // The argument is a horizontal FOV. It is scaled by height/width to get the vertical FOV,
        // which is used only to re-clamp vpan and is not stored. Example: 1280x720 with 80 degrees
        // gives 45 degrees.
        boolean updated = false;

        if (panelInfo.getDewarpMode() == DewarpMode.SinglePanelEPTZ) {
            // The float cast keeps the short/short division from truncating to 0 for landscape
            // dimensions.
            double calculatedFovDegrees = ((float)panelInfo.getHeight() / panelInfo.getWidth()) * newFovDegrees;
            double validatedVpanAngle = validateVPanAngle(Math.toDegrees(panelInfo.getVpan()), calculatedFovDegrees, type);
            panelInfo.setVpan(Math.toRadians(validatedVpanAngle));
            updated = true;
        } else {
            Timber.d("PTZ - no Vfov value can be set, dewarp mode " + panelInfo.getDewarpMode());
        }

        return updated;
    }

    /**
     * Get the Horizontal Pan (PTZ angle) for the panel
     *
     * @return horizontal (yaw) pan of the panel
     */
    public double getHpan() {
        return panelInfo.getHpan();
    }

    /**
     * Get the Virtual Pan (PTZ angle) for the panel
     *
     * @return virtual (pitch) pan of the panel
     */
    public double getVpan() {
        return panelInfo.getVpan();
    }

    /**
     * Return the Horizontal Field of View angle for the panel
     *
     * @return horizontal FOV of the panel, or 0 if it cannot be determined
     */
    public double getHfov() {
        // Returns radians. Only the Equi modes and EPTZ carry a horizontal FOV, so ThreePanel and
        // Cylindrical panels always fall through to 0.
        if ((panelInfo.getDewarpMode() == DewarpMode.Equiwide) ||
                (panelInfo.getDewarpMode() == DewarpMode.Equistretch)) {
            EquiParams equiParams = panelInfo.getEqui_params();
            if (equiParams != null) {
                return equiParams.getHfov();
            }
        } else if (panelInfo.getDewarpMode() == DewarpMode.SinglePanelEPTZ) {
            RectParams rectParams = panelInfo.getRect_params();
            if (rectParams != null) {
                return rectParams.getHfov();
            }
        }

        Timber.d("PTZ - no actual Hfov value found, dewarp mode " + panelInfo.getDewarpMode());
        return 0;
    }

    /**
     * Return the Vertical Field of View angle for the panel
     *
     * Must be calculated based on dewarp mode and video feed aspect ratio
     *
     * @return vertical FOV of the panel, or 0 if it cannot be determined
     */
    public double getVfov() {
        // Returns radians. EPTZ scales hfov linearly by the aspect ratio rather than by the
        // tangent relation. ThreePanel and Cylindrical compute it from the panel height and a
        // focal distance.
        if ((panelInfo.getDewarpMode() == DewarpMode.Equiwide) ||
                (panelInfo.getDewarpMode() == DewarpMode.Equistretch)) {
            EquiParams equiParams = panelInfo.getEqui_params();
            if (equiParams != null) {
                return equiParams.getVfov();
            }
        } else if (panelInfo.getDewarpMode() == DewarpMode.SinglePanelEPTZ) {
            RectParams rectParams = panelInfo.getRect_params();
            if (rectParams != null) {
                double aspectRatio = (float)panelInfo.getHeight() / panelInfo.getWidth();
                return aspectRatio * rectParams.getHfov();
            }
        } else if (panelInfo.getDewarpMode() == DewarpMode.ThreePanel) {
            // Pinhole relation 2·atan(h / 2f). Example: height 720 with focal length 360 gives
            // 2·atan(1), about 90 degrees.
            return 2 * Math.atan((float)panelInfo.getHeight() / (2 * panelInfo.getThreepanel_params().getFocal_len()));
        } else if (panelInfo.getDewarpMode() == DewarpMode.Cylindrical) {
            // Radius plus the vertical center offset acts as the focal distance. This inverts
            // createCylindricalPanelWithRectAndFov, which stores radius = focal distance -
            // centerOffset.y.
            return 2 * Math.atan((float)panelInfo.getHeight() / (2 * (panelInfo.getCyl_params().getCyl_radius() + panelInfo.getCyl_params().getCyl_y())));
        }

        Timber.d("PTZ - could not determine Vfov, dewarp mode " + panelInfo.getDewarpMode());
        return 0;
    }

    /**
     *
     * Clamps the provided vertical pan angle to the allowed range for the panel
     *
     * @param panAngleDegrees
     * @param fovDegrees
     * @return the clamped pan angle in degrees.
     */
    public static double validateVPanAngle(double panAngleDegrees, double fovDegrees, @NonNull PanelType panelType) {
        // Clamps with min applied last, so if min exceeded max the min would win. Example,
        // landscape: -20 becomes -15.
        final double minPanDegrees = getMinPanDegrees(fovDegrees, panelType);
        final double maxPanDegrees = getMaxPanDegrees(fovDegrees, panelType);

        double result = Math.max(minPanDegrees, Math.min(maxPanDegrees, panAngleDegrees));
        Timber.d("validated vertical pan angle %f -> %f", panAngleDegrees, result);
        return result;
    }

    /**
     *
     * Returns the minimum allowable vertical pan (PTZ) angle for a panel
     *
     * @param fovDegrees
     * @return minimum allowed angle for the panel.
     */
    public static double getMinPanDegrees(double fovDegrees, PanelType panelType) {
      // Portrait panels may tilt down until the lower edge of the view reaches -85 degrees: a 60
      // degree FOV gives -85 + 30 = -55. Landscape panels ignore the FOV and use a fixed -15.
      double defaultPanDegrees;

      if (panelType.toString().startsWith("Portrait")) {
        defaultPanDegrees = -85F + (fovDegrees / 2);
      } else {
        defaultPanDegrees = -15F;
      }

      return defaultPanDegrees;
    }

    /**
     *
     * Returns the maximum allowable vertical pan (PTZ) angle for a panel
     *
     * @param fovDegrees
     * @return maximum allowed angle for the panel.
     */
    public static double getMaxPanDegrees(double fovDegrees, PanelType panelType) {
      // Fixed upper limits that ignore the FOV: 15 for portrait, 30 for landscape.
      double defaultPanDegrees;

      if (panelType.toString().startsWith("Portrait")) {
        defaultPanDegrees = 15F;
      } else {
        defaultPanDegrees = 30F;
      }

      return defaultPanDegrees;
    }

    /**
     * Derive a pan angle increment for this panel
     *
     * @return the allowed pan range divided into equal increments, negated for non-portrait panels
     */
    public double getPanIncrement() {
        // Example, landscape: (30 - (-15)) / 12 = 3.75, negated to -3.75. Portrait with a 60
        // degree vertical FOV: (15 - (-55)) / 12, about 5.83.
        double fovDegrees = Math.toDegrees(getVfov());
        double min = getMinPanDegrees(fovDegrees, type);
        double max = getMaxPanDegrees(fovDegrees, type);

        double vpanIncrement = (max - min) / NUMBER_OF_INCREMENTS;
        Timber.d("PTZ - range: " + (max - min) + ", increment: " + vpanIncrement);

        // Landscape panels use the inverted vertical direction seen in canPanInDirection, so a
        // positive step is negated here.
        if (!type.toString().startsWith("Portrait")) {
            vpanIncrement *= -1;
        }

        return vpanIncrement;
    }

    /**
     * Keeps the view inside ±90 degrees: a FOV of 60 allows -60 to 60. Above 180 degrees min
     * exceeds max, and the result is always min.
     */
    public static double validateHPanAngle(double panAngleDegrees, double fovDegrees) {
        final double minPanDegrees = -90F + (fovDegrees / 2);
        final double maxPanDegrees =  90F - (fovDegrees / 2);
        double result = Math.max(minPanDegrees, Math.min(maxPanDegrees, panAngleDegrees));
        Timber.d("validated horizontal pan angle %f -> %f", panAngleDegrees, result);
        return result;
    }

    /**
     * Persists the current vpan in degrees under the panel's orientation, then saves the
     * mode-specific PTZ string under the identifier. Nothing is written for non-adjustable panels
     * or a null identifier.
     */
    public void saveUserAdjustments(@NonNull Context context) {

      if (!isUserAdjustable) {
        Timber.w("Panel with identifier %s is not user-adjustable", identifier);
      } else if (identifier == null) {
        Timber.w("Cannot save panel. No identifier is set");
      } else {
        Timber.d("PTZ - saving adjusted ptz values");

        PreferencesManager pm = PreferencesManager.getInstance(context);

        if (type.toString().startsWith("Portrait")) {
          pm.setAdjustedPortraitAngle(Math.toDegrees(panelInfo.getVpan()));
        } else {
          pm.setAdjustedLandscapeAngle(Math.toDegrees(panelInfo.getVpan()));
        }

        // For modes serializePtz does not handle, this stores an empty string, which is non-null
        // and so reaches the deserializer on the next restore.
        String serializedPanel = PanelInfoSerializer.serializePtz(panelInfo);
        pm.saveSerializedPanel(identifier, serializedPanel);
      }
    }

    /**
     * Restores in a fixed order: the serialized PTZ values go in first, and then the
     * per-orientation angle, when one is saved, overwrites vpan through updateVPan with clamping.
     * The saved angle therefore wins over the serialized vpan.
     */
    public void applySavedUserAdjustments(@NonNull Context context) {
        PreferencesManager pm = PreferencesManager.getInstance(context);
        String serializedPanel = pm.getSerializedPanel(identifier);

        if (serializedPanel == null) {
            Timber.d("PTZ - no serialized ptz values found");
            applySavedAngle(context);
        } else {
            Timber.d("PTZ - found serialized ptz values, applying to panel");
            PanelInfoSerializer.deserializePtzAndApplyToPanel(serializedPanel, panelInfo);
            applySavedAngle(context);
        }
    }

    /**
     * The per-orientation angle is shared by every panel of that orientation, not kept per
     * identifier.
     */
    public void applySavedAngle(@NonNull Context context) {
        PreferencesManager pm = PreferencesManager.getInstance(context);

        double adjustedAngle;
        if (type.toString().startsWith("Portrait")) {
            adjustedAngle = pm.getAdjustedPortraitAngle();
        } else {
            adjustedAngle = pm.getAdjustedLandscapeAngle();
        }

        // 180 marks that no angle has been saved
        if (adjustedAngle != PreferencesManager.UNKNOWN_ANGLE) {
            Timber.d("PTZ - found saved angle, applying to panel");
            // Goes through clamping, so an angle saved under wider limits is pulled back into
            // range. The returned status is ignored.
            updateVPan(adjustedAngle);
        } else {
            Timber.d("PTZ - no saved angle found");
        }
    }

    /**
     * identifier must be non-null. The orientation is chosen here from the lowercase identifier
     * prefix, not from type as in the save and apply methods, so an identifier with neither prefix
     * clears only the serialized panel.
     */
    public void clearUserAdjustments(@NonNull Context context) {
        PreferencesManager pm = PreferencesManager.getInstance(context);
        pm.clearSerializedPanel(identifier);

        if (identifier.startsWith("portrait")) {
            pm.clearAdjustedPortraitAngle();
        } else if (identifier.startsWith("landscape")) {
            pm.clearAdjustedLandscapeAngle();
        }
    }

    /**
     * A zero-size panel with the compositor off. Its null identifier makes it non-adjustable, and
     * type, dewarp mode and videoRect stay unset.
     */
    public static HubPanel createOffPanel(int index) {
        PanelInfo panelInfo = new PanelInfo();
        panelInfo.setWidth((short) 0);
        panelInfo.setHeight((short) 0);
        panelInfo.setMode(CompositorMode.PanelOff);

        return createHubPanelWithInfo(panelInfo, index, null);
    }

    /**
     * A panel is adjustable only when it has an identifier that does not contain "awareness". type
     * and videoRect are not set here, and every factory passes index 0 except createOffPanel.
     */
    public static HubPanel createHubPanelWithInfo(@NonNull PanelInfo panelInfo, int index, String identifier) {
        boolean isUserAdjustable = (identifier != null && !identifier.contains("awareness"));
        HubPanel panel = new HubPanel(isUserAdjustable);
        panel.panelInfo = panelInfo;
        panel.index = index;
        panel.identifier = identifier;

        return panel;
    }

    public static HubPanel createCylindricalPanelWithRectAndRadius(@NonNull Rect rect,
                                                                   float radius,
                                                                   @NonNull Point centerOffset,
                                                                   @NonNull Point pan,
                                                                   @NonNull String identifier) {
        // Vertical and horizontal pan come from the Point in degrees and are stored in radians, as
        // in every factory below.
        PanelInfo panel = new PanelInfo();
        panel.setMode(CompositorMode.PanelOn);
        panel.setDewarpMode(DewarpMode.Cylindrical);
        setPanelDimensionsFromRect(panel, rect);
        panel.setHpan(Math.toRadians(pan.x));
        panel.setVpan(Math.toRadians(pan.y));

        CylParams p = new CylParams();
        p.setCyl_radius(radius);
        p.setCyl_x(centerOffset.x);
        p.setCyl_y(centerOffset.y);

        panel.setCyl_params(p);

        return createHubPanelWithInfo(panel, 0, identifier);
    }

    public static HubPanel createCylindricalPanelWithRectAndFov(@NonNull Rect rect,
                                                                double vFovDegrees,
                                                                @NonNull Point centerOffset,
                                                                @NonNull Point panDegrees,
                                                                int expectedRadius,
                                                                @NonNull String identifier) {
        // rect.height() / 2 is integer division. Example: height 720 and a 90 degree FOV give 360
        // / tan(45°) = 360.
        double focalDistance = (rect.height() / 2) / Math.tan(Math.toRadians(vFovDegrees) / 2) ;

        PanelInfo panel = new PanelInfo();
        panel.setMode(CompositorMode.PanelOn);
        panel.setDewarpMode(DewarpMode.Cylindrical);
        setPanelDimensionsFromRect(panel, rect);
        panel.setHpan(Math.toRadians(panDegrees.x));
        panel.setVpan(Math.toRadians(panDegrees.y));

        CylParams p = new CylParams();
        // Subtracting the center offset lets getVfov add it back and recover the requested
        // vertical FOV.
        p.setCyl_radius(focalDistance - centerOffset.y);
        p.setCyl_x(centerOffset.x);
        p.setCyl_y(centerOffset.y);

        panel.setCyl_params(p);

        return createHubPanelWithInfo(panel, 0, identifier);
    }

    public static HubPanel createEquiwidePanelWithRect(@NonNull Rect rect,
                                                       @NonNull Point fovDegrees,
                                                       @NonNull Point panDegrees,
                                                       double tilt,
                                                       @NonNull String identifier) {
        // Stores both FOVs directly, so getHfov and getVfov return them without any derivation.
        PanelInfo panel = new PanelInfo();
        panel.setMode(CompositorMode.PanelOn);
        panel.setDewarpMode(DewarpMode.Equiwide);
        setPanelDimensionsFromRect(panel, rect);
        panel.setHpan(Math.toRadians(panDegrees.x));
        panel.setVpan(Math.toRadians(panDegrees.y));
        panel.setRotation(Math.toRadians(tilt));

        EquiParams p = new EquiParams();
        p.setHfov(Math.toRadians(fovDegrees.x));
        p.setVfov(Math.toRadians(fovDegrees.y));

        panel.setEqui_params(p);

        return createHubPanelWithInfo(panel, 0, identifier);
    }

    public static HubPanel createEquistretchPanelWithRect(@NonNull Rect rect,
                                                          @NonNull Point fovDegrees,
                                                          @NonNull Point panDegrees,
                                                          double tilt,
                                                          @NonNull String identifier) {
        // Same construction as the Equiwide factory except for the dewarp mode.
        PanelInfo panel = new PanelInfo();
        panel.setMode(CompositorMode.PanelOn);
        panel.setDewarpMode(DewarpMode.Equistretch);
        setPanelDimensionsFromRect(panel, rect);
        panel.setHpan(Math.toRadians(panDegrees.x));
        panel.setVpan(Math.toRadians(panDegrees.y));
        panel.setRotation(Math.toRadians(tilt));

        EquiParams p = new EquiParams();
        p.setHfov(Math.toRadians(fovDegrees.x));
        p.setVfov(Math.toRadians(fovDegrees.y));

        panel.setEqui_params(p);

        return createHubPanelWithInfo(panel, 0, identifier);
    }


    public static HubPanel createEPtzPanelWithRect(@NonNull Rect rect,
                                                   double fovDegrees,
                                                   @NonNull Point panDegrees,
                                                   double tiltDegrees,
                                                   @NonNull String identifier) {
        // Only the horizontal FOV is stored. getVfov derives the vertical one from the panel's
        // aspect ratio.
        PanelInfo panel = new PanelInfo();
        panel.setMode(CompositorMode.PanelOn);
        panel.setDewarpMode(DewarpMode.SinglePanelEPTZ);
        setPanelDimensionsFromRect(panel, rect);
        panel.setHpan(Math.toRadians(panDegrees.x));
        panel.setVpan(Math.toRadians(panDegrees.y));
        panel.setRotation(Math.toRadians(tiltDegrees));

        RectParams p = new RectParams();
        p.setHfov(Math.toRadians(fovDegrees));

        panel.setRect_params(p);

        return createHubPanelWithInfo(panel, 0, identifier);
    }

    public static HubPanel createThreePanelWithRect(@NonNull Rect rect,
                                                    float centerWidth,
                                                    float leftWidth,
                                                    float rightWidth,
                                                    float focalLength,
                                                    @NonNull Point panDegrees,
                                                    @NonNull String identifier) {
        // Widths are truncated toward zero when cast to int, so 320.9 becomes 320.
        ThreePanelParams params = new ThreePanelParams();
        params.setCenter_width((int) centerWidth);
        params.setLeft_width((int) leftWidth);
        params.setRight_width((int) rightWidth);
        params.setFocal_len(focalLength);

        PanelInfo panel = new PanelInfo();
        panel.setMode(CompositorMode.PanelOn);
        panel.setDewarpMode(DewarpMode.ThreePanel);
        setPanelDimensionsFromRect(panel, rect);
        panel.setHpan(Math.toRadians(panDegrees.x));
        panel.setVpan(-Math.toRadians(panDegrees.y)); // vertical pan is negated for three-panel mode
        panel.setRotation(0);
        panel.setThreepanel_params(params);

        return createHubPanelWithInfo(panel, 0, identifier);
    }

    /**
     * Values are cast to short, so dimensions or offsets above 32767 wrap to negative numbers.
     */
    private static void setPanelDimensionsFromRect(@NonNull PanelInfo panelInfo, @NonNull Rect rect) {
        panelInfo.setWidth((short) rect.width());
        panelInfo.setHeight((short) rect.height());
        panelInfo.setXOffset((short) rect.left);
        panelInfo.setYOffset((short) rect.top);
    }

    /**
     * Treats the width as an arc of the cylinder, radius = width / fov in radians, rounded up.
     * Example: width 1280 at 120 degrees gives about 611.15, so 612.
     */
    public static float getCylinderRadiusForFov(double fovDegrees, double width) {
        return (float)Math.ceil( (180 * width) / (Math.PI * fovDegrees) );
    }

    @Override
    public String toString() {
        return "HubPanel{" +
                "type=" + type +
                ", panelInfo=" + panelInfo +
                ", isUserAdjustable=" + isUserAdjustable +
                ", videoRect=" + videoRect +
                ", index=" + index +
                ", identifier='" + identifier + '\'' +
                '}';
    }

    /**
     * Only the "Portrait" prefix of these names is checked anywhere in this class, so
     * LandscapeCylinder and LandscapeCylinderAlt behave identically here.
     */
    public enum PanelType {
        Portrait90,
        Portrait110,
        PortraitCylinder,
        LandscapeCylinder,
        LandscapeCylinderAlt
    }

    public enum PanDirection {
        Up, Down, Left, Right
    }

    /*
     * Helper class to convert a PanelInfo into a String
     * using the relevant contents based on the dewarp mode,
     * and to apply such a String back onto a PanelInfo.
     */
    public static class PanelInfoSerializer {

        /**
         * Expects the "hpan;vpan[;hfov]" layout written by serializePtz, in radians. Field 0
         * (hpan) is never applied. For EPTZ panels the rect params are replaced by a new object
         * holding only the hfov. Too few fields throw ArrayIndexOutOfBoundsException, and empty or
         * malformed numbers throw NumberFormatException.
         */
        static void deserializePtzAndApplyToPanel(@NonNull String serializedPtz, @NonNull PanelInfo panel) {
            if (panel.getDewarpMode() == DewarpMode.SinglePanelEPTZ) {
                String[] ptzParts = serializedPtz.split(";");
                panel.setVpan(Double.parseDouble(ptzParts[1]));
                RectParams p = new RectParams();
                p.setHfov(Double.parseDouble(ptzParts[2]));
                panel.setRect_params(p);
            } else if ((panel.getDewarpMode() == DewarpMode.ThreePanel) ||
                       (panel.getDewarpMode() == DewarpMode.Cylindrical)) {
                String[] ptzParts = serializedPtz.split(";");
                panel.setVpan(Double.parseDouble(ptzParts[1]));
            } else {
                Timber.d("PTZ - values cannot be deserialized, dewarp mode " + panel.getDewarpMode());
            }
        }

        /**
         * Locale.US forces a dot decimal separator so Double.parseDouble can read the string back.
         * %f keeps six decimals, so 15 degrees is stored as 0.261799. An empty string is returned
         * for other modes and for EPTZ panels without rect params.
         */
        static String serializePtz(@NonNull PanelInfo panel) {

            if (panel.getDewarpMode() == DewarpMode.SinglePanelEPTZ) {
                RectParams rectParams = panel.getRect_params();
                if (rectParams != null) {
                    return String.format(Locale.US, "%f;%f;%f", panel.getHpan(), panel.getVpan(), rectParams.getHfov());
                }
            } else if ((panel.getDewarpMode() == DewarpMode.ThreePanel) ||
                       (panel.getDewarpMode() == DewarpMode.Cylindrical)) {
                return String.format(Locale.US, "%f;%f", panel.getHpan(), panel.getVpan());
            }

            Timber.d("PTZ - values cannot be serialized, dewarp mode " + panel.getDewarpMode());
            return "";
        }
    }
}
