package com.ralrotor.app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralrotor.app.rest.UrlListInfo;
import com.ralrotor.app.rest.UrlLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.web.WebStub;

/**
 * Uploads a log to the web stand-in the way the developer log screens do. The URL list is set
 * through UrlLoader.updateUrlList: the URL store address is fixed when UrlLoaderClient first
 * loads, which an earlier test in the same run may already have done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppLogUploaderTest {

    @Test
    public void aLogUploadLandsInTheStandInsFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("webstub").toFile();
        WebStub web = WebStub.start("localhost", 0, data);
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(WebStub.sslContext().getSocketFactory());
        try {
            String host = web.getBaseUrl().substring("https://".length());
            UrlLoader.Companion.getSharedInstance(context)
                    .updateUrlList(new UrlListInfo(null, null, null, null, host + "/logging", null));
            File log = new File(AppLogUploader.getAndPrepareFeedbackFilesDir(context), "session-1.log");
            Files.write(log.toPath(), "D/Test : a line\n".getBytes(StandardCharsets.UTF_8));

            Boolean[] uploaded = new Boolean[1];
            AppLogUploader.uploadLogs(context, "Title", "Description", Collections.singletonList(log),
                    success -> uploaded[0] = success);
            for (long end = System.currentTimeMillis() + 20000; uploaded[0] == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            assertEquals(Boolean.TRUE, uploaded[0]);
            File[] uploads = new File(data, "logs").listFiles();
            assertEquals(1, uploads.length);
            assertEquals("D/Test : a line\n", read(new File(uploads[0], "session-1.log")));
            String fields = read(new File(uploads[0], "fields.txt"));
            assertTrue(fields, fields.contains("path: /logging/feedback/") && fields.contains("subject: Title")
                    && fields.contains("text: Description"));
            // The feedback files folder is emptied after a successful upload.
            assertFalse(log.exists());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
            web.stop();
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
