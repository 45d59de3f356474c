/*
 * Checks that after onboarding, launching the app opens VideoActivity and the hub's frames are
 * decoded and drawn on its GL surface. The test waits for the decoder's picture count from Gpu,
 * then checks the renderer and that no other activity replaced the video.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertTrue;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.RalroTorGLSurfaceView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Gpu;
import stubs.host.Phone;
import stubs.host.TestPhone;

/** The launcher opens live video; the hub's frames reach the decoder and its surface. */
@RunWith(Phone.Runner.class)
public class LiveVideoTest {
    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    @Test
    public void launcherShowsTheHubsVideo() throws Exception {
        TestPhone phone = new TestPhone();
        // Onboarding runs before launch, so the launcher goes straight to video instead of the
        // intro screens.
        phone.onboard();
        phone.launch();
        phone.until(5, () -> phone.top() instanceof VideoActivity);
        VideoActivity video = (VideoActivity) phone.top();
        // Waiting for more than ten decoded pictures shows that frames keep arriving, not just a
        // first one.
        phone.until(20, () -> Gpu.pictures() > 10);
        RalroTorGLSurfaceView surface = video.findViewById(R.id.videoSurface);
        assertTrue(surface.getRenderer().isDrawingEnabled());
        // The same activity must still be on top after the frames, so decoding did not bounce the
        // user to an error or end screen.
        assertTrue(phone.top() == video);
    }
}
