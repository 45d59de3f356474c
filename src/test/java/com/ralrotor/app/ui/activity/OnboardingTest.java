package com.ralrotor.app.ui.activity;

import static com.ralrotor.app.ui.activity.StandIns.hub;
import static com.ralrotor.app.ui.activity.StandIns.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.intro.EnterPasswordFragment;
import com.ralrotor.app.ui.fragment.intro.ExistingCameraFragment;
import com.ralrotor.app.ui.fragment.intro.IntroTermsPrivacyFragment;
import com.ralrotor.app.ui.fragment.intro.WelcomeFragment;
import com.ralrotor.app.ui.fragment.intro.WifiBtInfoFragment;
import com.ralrotor.app.ui.fragment.ota.ConclusionFragment;
import com.ralrotor.firemarshal.hub.HubManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import stubs.host.Handset;
import stubs.host.Radios;

/**
 * Job 1: a new user's first run from the launcher: welcome, radios and location, the camera found,
 * terms, the account's hubs (none), a passcode the hub refuses and then the right one, the bundled
 * firmware update, and the video screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Radios.Wifi.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OnboardingTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void firstRunOnboardsTheHubAndOpensTheVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Handset phone = new Handset();
        phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        on(phone, WelcomeFragment.class, "tap btn_next");
        on(phone, WifiBtInfoFragment.class, "tap btn_next");
        on(phone, ExistingCameraFragment.class, "tap btn_next");
        on(phone, IntroTermsPrivacyFragment.class, "tap agree");
        phone.act("wait 1");
        phone.act("tap btn_next");
        on(phone, EnterPasswordFragment.class, "type password_text wrongpass");
        phone.act("tap btn_next");
        TextView error = phone.top().findViewById(R.id.input_error);
        assertTrue(phone.await(30, error::isShown));
        assertEquals(app.getString(R.string.passcode_error), error.getText().toString());

        phone.act("type password_text " + hub.password);
        phone.act("tap btn_next");
        on(phone, ConclusionFragment.class, "tap btn_next");
        assertTrue(phone.await(10, () -> phone.top() instanceof VideoActivity));
        assertTrue(PreferencesManager.getInstance(app).didCompleteOnboarding());
        assertEquals(hub.ssid, HubManager.getSharedInstance(app).getPrimaryHub().toBlocking().first().wifiSsid);
    }
}
