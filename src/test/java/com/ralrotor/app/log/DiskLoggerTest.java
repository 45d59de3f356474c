package com.ralrotor.app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class DiskLoggerTest {

    @Test
    public void sessionIsWrittenAndOldSessionsAreCleanedUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DiskLogger logger = DiskLogger.getSharedInstance(context);
        Timber.plant(logger);
        try {
            Timber.d("before any session");
            logger.startSession();
            Timber.d("startStream result: %s", "Success");
            File session = logger.stopSession();
            Timber.d("after the session");
            assertNotNull(session);
            assertNull(logger.stopSession());

            String text = new String(Files.readAllBytes(session.toPath()), "UTF-8");
            assertTrue(text, text.contains("D/DiskLoggerTest : startStream result: Success"));
            assertFalse(text.contains("before any session"));
            assertFalse(text.contains("after the session"));

            logger.startSession();
            logger.stopSessionWithUncaughtException(new IllegalStateException("boom"));
            File crashed = logger.getLogFiles().get(0);
            assertTrue(new String(Files.readAllBytes(crashed.toPath()), "UTF-8").contains("IllegalStateException: boom"));

            // A week-old session goes; recent ones stay.
            assertTrue(session.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
            assertEquals(2, logger.getLogFiles().size());
            logger.cleanup();
            assertFalse(session.exists());
            assertTrue(crashed.exists());
            assertEquals(1, logger.getLogFiles().size());
        } finally {
            Timber.uproot(logger);
        }
    }
}
