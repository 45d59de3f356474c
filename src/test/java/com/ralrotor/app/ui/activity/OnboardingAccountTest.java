/*
 * Registers a hub with its Wi-Fi name and passcode on the account endpoint of TestPhone's web
 * server, then runs onboarding and checks that the passcode screen never appears on the way to the
 * conclusion screen. The registration happens once in class setup, after standIns, so the server
 * already knows the hub when the app looks up the account's hubs.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static stubs.host.TestPhone.hub;

import android.app.Application;

import com.ralrotor.app.ui.fragment.intro.EnterPasswordFragment;
import com.ralrotor.app.ui.fragment.intro.ExistingCameraFragment;
import com.ralrotor.app.ui.fragment.intro.IntroTermsPrivacyFragment;
import com.ralrotor.app.ui.fragment.intro.WelcomeFragment;
import com.ralrotor.app.ui.fragment.intro.WifiBtInfoFragment;
import com.ralrotor.app.ui.fragment.ota.ConclusionFragment;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Onboarding's account lookup: a hub the account on the web stand-in knows is joined with its stored passcode, unasked. */
@RunWith(Phone.Runner.class)
public class OnboardingAccountTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
        // The POST uses TestPhone.web's base URL, so it reaches the same server the app queries.
        HttpsURLConnection post = (HttpsURLConnection) new URL(TestPhone.web.getBaseUrl() + "/accounts/api/hubs").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The body is form-encoded. Only the password goes through URLEncoder, because it may
            // hold reserved characters; the SSID is written as it is.
            out.write(("hub_sn=H1&rsm_sn=R1&wifi_ssid=" + hub.ssid + "&wifi_password="
                    + URLEncoder.encode(hub.password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // A 201 response means the hub was created. Any other code fails the class setup, so the
        // test never runs against an empty account.
        assertEquals(201, post.getResponseCode());
    }

    @Test
    public void hubOfTheAccountConnectsWithoutAskingThePasscode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPhone phone = new TestPhone();
        phone.launch();
        phone.onScreen(WelcomeFragment.class, "tap btn_next");
        phone.onScreen(WifiBtInfoFragment.class, "tap btn_next");
        phone.onScreen(ExistingCameraFragment.class, "tap btn_next");
        phone.onScreen(IntroTermsPrivacyFragment.class, "tap agree");
        // A one-step pause between agreeing to the terms and tapping next, matching the plain
        // onboarding test.
        phone.command("wait 1");
        phone.command("tap btn_next");
        // A one-element array lets the lambda record a value, since locals it captures must be
        // effectively final.
        boolean[] askedPasscode = {false};
        phone.until(90, () -> {
            // The OR keeps the flag true once the passcode screen is seen at any poll, even if it
            // is left before the conclusion screen.
            askedPasscode[0] |= phone.screen() instanceof EnterPasswordFragment;
            return phone.screen() instanceof ConclusionFragment;
        });
        // The passcode screen may be missed only if it shows between polls.
        assertFalse(askedPasscode[0]);
    }
}
