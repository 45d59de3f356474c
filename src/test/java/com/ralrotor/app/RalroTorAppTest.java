package com.ralrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RalroTorAppTest {

    @Test
    public void startCopiesModelsDbSetsPreferencesVersionAndSchedulesBackgroundTasks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RalroTorApp);

        File modelsDb = app.getDatabasePath("models.db");
        for (int i = 0; i < 100 && modelsDb.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("models.db copied from the assets", modelsDb.length() > 0);

        PreferencesManager prefs = PreferencesManager.getInstance(app);
        // no hub yet: the version is recorded but the version-2 migration waits for one
        assertEquals(1, prefs.getCurrentPreferencesVersion());
        assertTrue(prefs.didScheduleUpdate());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
    }
}
