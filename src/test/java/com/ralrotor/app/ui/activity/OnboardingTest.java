/*
 * Runs the launcher's full first-run onboarding against TestPhone's hub. It checks that a wrong
 * passcode shows the passcode error on the same screen, that the right one leads through the
 * conclusion screen to VideoActivity, and that the app then records onboarding as done and stores
 * the hub's SSID on the primary hub.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.TestPhone.hub;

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
import org.robolectric.RuntimeEnvironment;

import stubs.host.Phone;
import stubs.host.TestPhone;

/**
 * A new user's first run from the launcher: welcome, radios and location, the camera found,
 * terms, the account's hubs (none), a passcode the hub refuses and then the right one, the bundled
 * firmware update, and the video screen.
 */
@RunWith(Phone.Runner.class)
public class OnboardingTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void firstRunOnboardsTheHubAndOpensTheVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPhone phone = new TestPhone();
        phone.launch();
        phone.onScreen(WelcomeFragment.class, "tap btn_next");
        phone.onScreen(WifiBtInfoFragment.class, "tap btn_next");
        phone.onScreen(ExistingCameraFragment.class, "tap btn_next");
        phone.onScreen(IntroTermsPrivacyFragment.class, "tap agree");
        // The pause after agreeing, before next, follows the same steps as the account test.
        phone.command("wait 1");
        phone.command("tap btn_next");
        // "wrongpass" is expected to differ from hub.password, so the hub refuses it.
        phone.onScreen(EnterPasswordFragment.class, "type password_text wrongpass");
        phone.command("tap btn_next");
        TextView error = phone.top().findViewById(R.id.input_error);
        // The method reference polls the error view's visibility, with a limit of 30 because the
        // refusal comes from the hub.
        phone.until(30, error::isShown);
        assertEquals(app.getString(R.string.passcode_error), error.getText().toString());

        // No onScreen here, because the test stays on the EnterPasswordFragment that showed the
        // error and only retypes the field.
        phone.command("type password_text " + hub.password);
        phone.command("tap btn_next");
        phone.onScreen(ConclusionFragment.class, "tap btn_next");
        phone.until(10, () -> phone.top() instanceof VideoActivity);
        assertTrue(PreferencesManager.getInstance(app).didCompleteOnboarding());
        // toBlocking().first() waits for the primary hub observable's first value, which must
        // carry the SSID saved during onboarding.
        assertEquals(hub.ssid, HubManager.getSharedInstance(app).getPrimaryHub().toBlocking().first().wifiSsid);
    }
}
