package com.ralrotor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalroTorAppTest {

    @Test
    public void withoutAHubTheAppRecordsThePreferencesVersionAndLeavesTheMigration() {
        PreferencesManager prefs = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        // no hub yet: the version is recorded but the version-2 migration waits for one
        assertEquals(1, prefs.getCurrentPreferencesVersion());
    }
}
