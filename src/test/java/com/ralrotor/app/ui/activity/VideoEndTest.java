/*
 * Sets a six-step auto-off time, plays the video and waits for it to end on VideoEndActivity. It
 * then taps its app buttons and checks that an installed app is launched directly and a missing
 * one opens the store. Last, return_to_video brings back the same VideoActivity, which plays
 * again.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** The auto-off time ends the video; the video-end screen launches the driving apps and returns to video. */
@RunWith(Phone.Runner.class)
public class VideoEndTest {
    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    @Test
    public void autoOffLeadsToTheAppLauncherAndBack() throws Exception {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // Registering the activity and a MAIN/LAUNCHER filter in Robolectric's package manager
        // makes the app find the maps app as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // Set before onboarding and launch, so the video reads the auto-off time when it starts.
        PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setAutoOffTime(6);
        TestPhone phone = new TestPhone();
        phone.onboard();
        phone.launch();
        VideoActivity video = (VideoActivity) phone.top();
        phone.until(20, () -> TestPhone.playing(video));

        // The limit of 15 is above the auto-off time of 6, counted from when playing began.
        phone.until(15, () -> phone.top() instanceof VideoEndActivity);
        ViewGroup apps = phone.top().findViewById(R.id.video_end_layout);
        // google_maps, waze, play_music, spotify: the first is installed, the second is not
        phone.tap(apps.getChildAt(1), 1);
        // phone.started records each started intent; the newest one must target the registered
        // maps activity.
        assertEquals(maps, phone.started.get(phone.started.size() - 1).getComponent());
        phone.tap(apps.getChildAt(2), 1);
        // An app without a registered launcher gets a market URI with its package id.
        assertEquals("market://details?id=com.waze", phone.started.get(phone.started.size() - 1).getDataString());

        phone.command("wait 1");
        // The pause lets the end screen settle before its return button is tapped.
        phone.command("tap return_to_video");
        phone.until(10, () -> phone.top() == video);
        phone.until(20, () -> TestPhone.playing(video));
    }
}
