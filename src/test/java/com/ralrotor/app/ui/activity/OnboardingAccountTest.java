package com.ralrotor.app.ui.activity;

import static com.ralrotor.app.ui.activity.StandIns.hub;
import static com.ralrotor.app.ui.activity.StandIns.on;
import static com.ralrotor.app.ui.activity.StandIns.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import stubs.host.Handset;
import stubs.host.Radios;

/** Onboarding's account lookup: a hub the account on the web stand-in knows is joined with its stored passcode, unasked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Radios.Wifi.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OnboardingAccountTest {
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        HttpsURLConnection post = (HttpsURLConnection) new URL(StandIns.web.getBaseUrl() + "/accounts/api/hubs").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("hub_sn=H1&rsm_sn=R1&wifi_ssid=" + hub.ssid + "&wifi_password="
                    + URLEncoder.encode(hub.password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, post.getResponseCode());
    }

    @Test
    public void hubOfTheAccountConnectsWithoutAskingThePasscode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Handset phone = new Handset();
        phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        on(phone, WelcomeFragment.class, "tap btn_next");
        on(phone, WifiBtInfoFragment.class, "tap btn_next");
        on(phone, ExistingCameraFragment.class, "tap btn_next");
        on(phone, IntroTermsPrivacyFragment.class, "tap agree");
        phone.act("wait 1");
        phone.act("tap btn_next");
        boolean[] askedPasscode = {false};
        assertTrue(phone.await(90, () -> {
            askedPasscode[0] |= screen(phone) instanceof EnterPasswordFragment;
            return screen(phone) instanceof ConclusionFragment;
        }));
        assertFalse(askedPasscode[0]);
    }
}
