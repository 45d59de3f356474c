package com.ralrotor.app.ota;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralrotor.firemarshal.DeveloperPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void verdicts() {
        DeveloperPreferenceManager.getInstance(context).setDoNotForceCompat(false);
        // app release.218 needs firmware >= 300; hub firmware names the lowest app it works with
        assertEquals(0, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "release", 310, 200));
        assertEquals(1, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "release", 310, 219));
        assertEquals(2, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "release", 299, 200));
        assertEquals(2, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "beta", 310, 200));
    }

    @Test
    public void developerCanChooseNotToForce() {
        DeveloperPreferenceManager.getInstance(context).setDoNotForceCompat(true);
        assertEquals(0, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "release", 299, 200));
        assertEquals(0, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "release", 310, 219));
    }
}
