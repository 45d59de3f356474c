/*
 * Copies guideline settings (height, tilt and horizontal offset) from the primary hub into
 * PreferencesManager, but only when the hub's set time is later than the stored one. The returned
 * Observable does this inside map: it looks up the primary hub, pulls its guidelines info,
 * compares timestamps and emits true only when preferences were changed. getGuidelineInfoString
 * formats the stored values and date for display.
 */
package com.ralrotor.app;

import android.content.Context;

import com.ralrotor.firemarshal.DataUtil;
import com.ralrotor.firemarshal.hub.HubManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import rx.Observable;

import timber.log.Timber;

public class GuidelinesUtil {

    /**
     * Nothing runs until the Observable is subscribed, and flatMap emits one Boolean for each
     * guidelines result pulled from each primary hub emission.
     */
    public static Observable<Boolean> pullGuidelinesAndSave(Context activity) {
        return HubManager.getSharedInstance(activity).getPrimaryHub()
                .flatMap(hub -> hub.pullGuidelinesInfo())
                .map(gm -> {
                        boolean updated = false;
                        PreferencesManager pm = PreferencesManager.getInstance(activity);
                        // A null set time means the hub holds no guidelines. Stored values are
                        // left as they are and false is emitted.
                        if (gm.getTime_set() == null) {
                            Timber.d("guidelines - no hub guidelines set");
                        } else {
                            long hubTime = DataUtil.convertFromDateTime(gm.getTime_set());
                            // A strict comparison means equal times count as not newer. For
                            // example, with 1000 stored, a hub time of 1000 is ignored but 1001 is
                            // copied.
                            if (hubTime > pm.getGuidelinesDate()) {
                                Timber.d("guidelines - hub guidelines are newer, update preferences");

                                // The hub values are cast to float to match the preference
                                // setters, so precision beyond float is lost.
                                pm.setGuidelinesHeight((float) gm.getHeight());
                                pm.setGuidelinesTilt((float) gm.getTilt());
                                pm.setGuidelinesHorizontalOffset((float) gm.getHorizontal_offset());
                                // The date is saved with the same hubTime used in the comparison,
                                // so pulling the same guidelines again compares equal and changes
                                // nothing.
                                pm.setGuidelinesDate(hubTime);
                                updated = true;
                            } else {
                                Timber.d("guidelines - hub guidelines are older, ignore");
                            }
                        }

                        // These lines log the effective values whether or not an update happened.
                        // Padding, depth, width and thickness come only from preferences, because
                        // the hub sync never sets them.
                        Timber.d("guidelines - checked hub guidelines, continue with setup");
                        Timber.d("guidelines - SET HEIGHT: " + pm.getGuidelinesHeight());
                        Timber.d("guidelines - SET TILT: " + pm.getGuidelinesTilt());
                        Timber.d("guidelines - SET OFFSET: " + pm.getGuidelinesHorizontalOffset());
                        Timber.d("guidelines - SET PADDING: " + pm.getGuidelinesPadding());
                        Timber.d("guidelines - SET DEPTH: " + pm.getGuidelinesDepth());
                        Timber.d("guidelines - SET WIDTH: " + pm.getGuidelinesWidth());
                        Timber.d("guidelines - SET THICKNESS: " + pm.getGuidelinesThickness());

                        return updated;
                    });
    }

    public static String getGuidelineInfoString(Context activity) {
        PreferencesManager pm = PreferencesManager.getInstance(activity);
        float guidelinesHeight = pm.getGuidelinesHeight();
        float guidelinesHorizontalOffset = pm.getGuidelinesHorizontalOffset();
        float guidelinesTilt = pm.getGuidelinesTilt();
        // The formatter is created on each call. Locale.US keeps digits and formatting fixed on
        // any device locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        // DateFormat.format(Object) treats the stored long as epoch milliseconds.
        return "Height: " + guidelinesHeight +
                ", Offset: " + guidelinesHorizontalOffset +
                ", Tilt: " + guidelinesTilt +
                ", Date: " + dateFormat.format(pm.getGuidelinesDate());
    }
}
