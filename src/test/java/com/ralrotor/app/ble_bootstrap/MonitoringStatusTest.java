package com.ralrotor.app.ble_bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The app's own Application class needs classes that are not in the build yet.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MonitoringStatusTest {

    private static final String HUB = "00:11:22:33:44:55";
    private static final String OTHER_HUB = "00:11:22:33:44:66";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private final MonitorNotifier notifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(Region region, MonitoringStatus.MatchedRegionInfo info) {
            events.add("enter " + region.isNotifyOnEntryOnly() + " " + info.getBleAddress() + " " + info.getRssi());
        }

        @Override
        public void didExitRegion(Region region, MonitoringStatus.MatchedRegionInfo info) {
            events.add("exit " + region.isNotifyOnEntryOnly() + " " + info.getBleAddress());
        }

        @Override
        public Context getApplicationContext() {
            return context;
        }
    };

    @Test
    public void regionIsEnteredAndLeft() {
        MonitoringStatus status = MonitoringStatus.getInstance(context);
        status.setMonitorNotifier(notifier);
        Region primary = new Region("com.ralrotor.app", true, HUB);
        Region proximity = new Region("com.ralrotor.app", false, Arrays.asList(HUB, OTHER_HUB));
        status.addRegion(primary);
        status.addRegion(proximity);
        status.addRegion(new Region("com.ralrotor.app", true, HUB));
        assertEquals(2, status.regionsCount());
        assertEquals(1, primary.getScanFilters().size());
        assertEquals(2, proximity.getScanFilters().size());

        assertFalse(status.updateNewlyInsideInRegionsContaining("AA:BB:CC:DD:EE:FF", -40));
        assertTrue(status.updateNewlyInsideInRegionsContaining(HUB, -60));
        assertFalse(status.updateNewlyInsideInRegionsContaining(HUB, -50));
        assertFalse(status.updateNewlyInsideInRegionsContaining(OTHER_HUB, -70));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("enter true " + HUB + " -60", "enter false " + HUB + " -60",
                "enter false " + HUB + " -50", "enter false " + OTHER_HUB + " -70"), events);

        // seen during this cycle: still inside
        assertFalse(status.updateNewlyOutside());
        events.clear();
        // nothing seen for a whole cycle: both regions are left
        assertTrue(status.updateNewlyOutside());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("exit true " + HUB, "exit false " + OTHER_HUB), events);

        status.removeRegion(primary);
        status.removeRegion(proximity);
        assertEquals(0, status.regionsCount());
    }
}
