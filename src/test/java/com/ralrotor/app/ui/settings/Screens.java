package com.ralrotor.app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.ralrotor.app.R;

import org.robolectric.Robolectric;

/** Test helper: the settings screens a tap opens. */
final class Screens {
    /** The fragment shown in the activity's container. */
    static Fragment shown(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a row or button and starts the activity it asks for, of the given type. */
    static <T extends AppCompatActivity> T open(AppCompatActivity from, int tapped, Class<T> type) {
        from.findViewById(tapped).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
