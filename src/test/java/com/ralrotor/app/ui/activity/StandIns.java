package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ralrotor.app.R;

import java.nio.file.Files;

import stubs.host.Handset;
import stubs.host.Rig;
import stubs.hub.HubStub;
import stubs.web.WebStub;

/** Test helper for the onboarding jobs: the hub and web stand-ins, and a user's steps through the intro screens. */
final class StandIns {
    static HubStub hub;
    static WebStub web;

    /** Before the app loads: the hub stand-in on a loopback address of this JVM's own and the web stand-in, the app pointed at both. */
    static void start() throws Exception {
        hub = Rig.hub();
        web = Rig.web(Files.createTempDirectory("webstub").toFile());
    }

    /** The screen (fragment) the top activity shows. */
    static Fragment screen(Handset phone) {
        Activity top = phone.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.fragment_container) : null;
    }

    /** Waits for that screen and its entrance animations, then does the user's command there. */
    static void on(Handset phone, Class<?> screen, String command) throws Exception {
        assertTrue("no " + screen.getSimpleName() + " but " + screen(phone),
                phone.await(90, () -> screen.isInstance(screen(phone))));
        phone.act("wait 1.5");
        phone.act(command);
    }
}
