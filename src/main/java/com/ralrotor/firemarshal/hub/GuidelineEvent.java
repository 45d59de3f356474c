/*
 * Event that reads its left and right guideline cutoffs from userInfo once, at construction, and
 * compares instances by those two values alone.
 */
package com.ralrotor.firemarshal.hub;

import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;

import java.util.Map;

public class GuidelineEvent extends HubEvent {

    public final float cutoffLeft;
    public final float cutoffRight;

    public GuidelineEvent(@NonNull String event, @NonNull Map<String, CompositeValue> userInfo) {
        super(event, userInfo);

        // Missing keys give 0, and the stored double is narrowed to float.
        cutoffLeft = (float)getDouble("visiond.guideline.cutoff.left", 0);
        cutoffRight = (float)getDouble("visiond.guideline.cutoff.right", 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GuidelineEvent that = (GuidelineEvent) o;

        // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0; the event name and
        // userInfo are ignored.
        if (Float.compare(that.cutoffLeft, cutoffLeft) != 0) return false;
        return Float.compare(that.cutoffRight, cutoffRight) == 0;

    }

    @Override
    public int hashCode() {
        // Since -0.0f == +0.0f, a negative zero also hashes as 0.
        int result = (cutoffLeft != +0.0f ? Float.floatToIntBits(cutoffLeft) : 0);
        result = 31 * result + (cutoffRight != +0.0f ? Float.floatToIntBits(cutoffRight) : 0);
        return result;
    }

}
