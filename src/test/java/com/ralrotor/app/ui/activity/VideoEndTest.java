package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.ViewGroup;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.Gpu;
import stubs.host.Handset;
import stubs.host.Radios;

/** Job 8: the auto-off time ends the video; the video-end screen launches the driving apps and returns to video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radios.Wifi.class, Gpu.class})
public class VideoEndTest {
    @BeforeClass
    public static void hub() throws Exception {
        LiveVideo.startHub("127.0.66.8");
    }

    @Test
    public void autoOffLeadsToTheAppLauncherAndBack() throws Exception {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setAutoOffTime(6);
        Handset phone = new Handset();
        VideoActivity video = LiveVideo.open(phone);
        assertTrue(phone.await(20, () -> LiveVideo.playing(video)));

        assertTrue(phone.await(15, () -> phone.top() instanceof VideoEndActivity));
        ViewGroup apps = phone.top().findViewById(R.id.video_end_layout);
        // google_maps, waze, play_music, spotify: the first is installed, the second is not
        phone.tap(apps.getChildAt(1), 1);
        assertEquals(maps, phone.started.get(phone.started.size() - 1).getComponent());
        phone.tap(apps.getChildAt(2), 1);
        assertEquals("market://details?id=com.waze", phone.started.get(phone.started.size() - 1).getDataString());

        phone.act("wait 1");
        phone.act("tap return_to_video");
        assertTrue(phone.await(10, () -> phone.top() == video));
        assertTrue(phone.await(20, () -> LiveVideo.playing(video)));
    }
}
