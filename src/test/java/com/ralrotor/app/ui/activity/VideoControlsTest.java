/*
 * Checks the video controls against what the hub's stream received. Night mode has to reach the
 * stream, the preferences and the frame feedback. The wide toggle swaps the user-adjustable panel
 * to Portrait110 on the hub, a tilt up raises its vpan, and a double tap ends the video and stops
 * the hub streaming. A second test runs RevealOverlayView's animations on the main looper and
 * checks that a new reveal drops the callbacks of the one it cuts short. Each step reuses the
 * frame and panel index read before it.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.VideoFragment;
import com.ralrotor.app.ui.view.RevealOverlayView;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.thrift.generated.video.PanelInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Gpu;
import stubs.host.Phone;
import stubs.host.TestPhone;

/** Night mode, wide view, tilt and stop, tapped on the live video; the hub's stream takes each (what it received). */
@RunWith(Phone.Runner.class)
public class VideoControlsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    @Test
    public void controlsChangeTheHubsVideo() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        phone.launch();
        VideoActivity video = (VideoActivity) phone.top();
        // Controls are tapped only once the video plays, so the feedback data holds a hub frame.
        phone.until(20, () -> TestPhone.playing(video));
        VideoFragment fragment = (VideoFragment) video.getSupportFragmentManager().findFragmentById(R.id.videoFragment);
        PreferencesManager prefs = PreferencesManager.getInstance(video);

        assertFalse(TestPhone.hubVideo().isNightmode());
        // A single tap on the surface shows the controls, which day_night_toggle needs.
        phone.tap(video.findViewById(R.id.videoSurface), 1);
        phone.command("tap day_night_toggle");
        phone.until("night mode on the hub's stream", 10, () -> TestPhone.hubVideo().isNightmode());
        // Night mode must also be saved in preferences, not only sent to the hub.
        phone.until(10, prefs::getNightMode);
        // The count taken before the wait needs five new pictures, so the frame feedback comes
        // from frames sent after the change.
        int before = Gpu.pictures();
        phone.until(10, () -> Gpu.pictures() > before + 5);
        assertTrue(fragment.getFeedbackData().getHubFrame().getNightMode());

        HubFrame frame = fragment.getFeedbackData().getHubFrame();
        // The panel index is read once, so hubPanel compares the same panel on the hub before and
        // after each change.
        int index = frame.getUserAdjustablePanel().index;
        PanelInfo narrow = hubPanel(index);
        phone.command("tap wide_toggle");
        phone.until(10, () -> frame.getUserAdjustablePanel().type == HubPanel.PanelType.Portrait110);
        // A copy is kept, because the live panel changes again when tilted below.
        PanelInfo wide = frame.getUserAdjustablePanel().copyPanelInfo();
        assertNotEquals(narrow, wide);
        // The hub's panel must equal the app's copied wide panel exactly, not merely differ from
        // the narrow one.
        phone.until("the wide panel on the hub", 10, () -> wide.equals(hubPanel(index)));

        phone.command("tap pan_toggle");
        // The vpan is read before the tap, so the wait below can tell when the tilt took effect.
        double vpan = frame.getUserAdjustablePanel().getVpan();
        View up = video.findViewById(R.id.ptz_adjust_up);
        phone.until(10, () -> up.getVisibility() == View.VISIBLE);
        phone.command("tap ptz_adjust_up");
        phone.until(10, () -> frame.getUserAdjustablePanel().getVpan() > vpan);
        double tilted = frame.getUserAdjustablePanel().panelInfo.getVpan();
        // The exact double can be compared, because the hub gets the value the app set.
        phone.until("the tilt on the hub", 10, () -> hubPanel(index).getVpan() == tilted);
        assertTrue(tilted > wide.getVpan());
        // Tapping pan_toggle again closes the tilt controls before the double tap.
        phone.command("tap pan_toggle");

        // Two taps on the surface, against one above to show the controls, end the video.
        phone.tap(video.findViewById(R.id.videoSurface), 2);
        phone.until(10, () -> phone.top() instanceof VideoEndActivity);
        HubManager.Hub hub = HubManager.getSharedInstance(video).getPrimaryHub().toBlocking().first();
        phone.until(10, () -> !hub.isStreaming());
        int stopped = Gpu.pictures();
        phone.command("wait 1");
        // An unchanged picture count over a one-step wait shows the decoder got no frames after
        // the hub stopped streaming.
        assertEquals(stopped, Gpu.pictures());
    }

    @Test
    public void aNewRevealDropsTheCallbackOfTheOneItCuts() {
        RevealOverlayView overlay = new RevealOverlayView(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        overlay.animateReveal(reveal(calls, "first"));
        // The second starts when the first has covered the view and its hole is growing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> overlay.animateReveal(reveal(calls, "second")), 600);
        // Two seconds covers both animations, so any callback still pending would have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // "first obscured" arrives before the second reveal starts, and "first revealed" never
        // comes, which shows the cut reveal's callback was dropped.
        assertEquals(Arrays.asList("first obscured", "second obscured", "second revealed"), calls);
    }

    /**
     * Each callback adds its reveal's name and event to the shared list, so the order of calls
     * across both reveals can be checked.
     */
    private static RevealOverlayView.Callback reveal(List<String> calls, String name) {
        return new RevealOverlayView.Callback() {
            @Override public void onViewFullyRevealed() {
                calls.add(name + " revealed");
            }

            @Override public void onViewFullyObscured() {
                calls.add(name + " obscured");
            }
        };
    }

    /** The panel the hub's stream shows at that index now. */
    private static PanelInfo hubPanel(int index) throws Exception {
        // The hub's panel list is read anew on each call, so until sees changes as they arrive.
        return TestPhone.hubVideo().getPanels().get(index);
    }
}
