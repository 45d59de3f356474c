/*
 * Plants the shared DiskLogger into Timber and logs before, during and after one session. Only the
 * in-session line may appear in the file that stopSession returns, and a second stopSession with
 * no session open returns null.
 */
package com.ralrotor.app.log;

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

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class DiskLoggerTest {

    @Test
    public void aSessionHoldsWhatIsLoggedBetweenItsStartAndStop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DiskLogger logger = DiskLogger.getSharedInstance(context);
        // Uprooted in the finally block, so the shared instance stops receiving Timber output even
        // when an assertion fails.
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
            // The expected line combines level letter D, this class's name as tag and the
            // formatted message.
            assertTrue(text, text.contains("D/DiskLoggerTest : startStream result: Success"));
            assertFalse(text.contains("before any session"));
            assertFalse(text.contains("after the session"));
        } finally {
            Timber.uproot(logger);
        }
    }
}
