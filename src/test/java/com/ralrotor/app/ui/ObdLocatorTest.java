package com.ralrotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.HelpActivity;
import com.ralrotor.app.ui.activity.OBDLocatorActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Make, model and year from the shipped models.db, then the OBD port's place, from the install help. */
@RunWith(RobolectricTestRunner.class)
public class ObdLocatorTest {

    /** The texts of the rows of the list now shown, once the query has filled it. */
    private static List<String> rows(AppCompatActivity activity, int textId) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // Polls up to 100 times at 20 ms each, about two seconds, and stops once any row text has
        // been read; if nothing shows by then, the list comes back empty.
        for (int wait = 0; wait < 100 && texts.isEmpty(); wait++) {
            Thread.sleep(20);
            // The real sleep gives work off the main thread time to finish, and idleFor then runs
            // whatever the main looper has queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                    .getView().findViewById(R.id.recyclerView);
            // Measuring and laying out the list by hand, at 1080 by 8000 pixels, gives it child
            // views to read; the tall height leaves room for every row of these short lists.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 8000);
            for (int i = 0; i < list.getChildCount(); i++) {
                texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }

    private static List<String> choose(AppCompatActivity activity, int textId, String text) throws InterruptedException {
        List<String> texts = rows(activity, textId);
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(R.id.recyclerView);
        // A label that is not shown gives indexOf -1, getChildAt then returns null, and the click
        // throws.
        list.getChildAt(texts.indexOf(text)).performClick();
        return texts;
    }

    @Test
    public void makeModelYearShowTheOBDPort() throws Exception {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        help.findViewById(R.id.locate_obd_link).performClick();
        // The help link's intent is captured rather than run, then used to build the locator as
        // help would start it.
        Intent intent = shadowOf(help).getNextStartedActivity();
        OBDLocatorActivity activity = Robolectric.buildActivity(OBDLocatorActivity.class, intent).setup().get();

        // Makes are expected in alphabetical order, while the years below come newest first.
        assertEquals(List.of("Chevrolet", "Ford", "Honda", "Land Rover", "Mercedes-Benz", "Toyota"),
                choose(activity, R.id.item_text, "Ford"));
        assertEquals(List.of("F-150", "Focus", "Mustang"), choose(activity, R.id.model_year_text, "Focus"));
        assertEquals(List.of("2018", "2017", "2016", "2015", "2014", "2013", "2012"),
                choose(activity, R.id.model_year_text, "2016"));

        // Focus 2016: location 2 in models.db.
        shadowOf(Looper.getMainLooper()).idle();
        View found = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ImageView first = found.findViewById(R.id.obd_image_1);
        // The port image can appear after the year pick, so this uses the same two-second poll as
        // rows().
        for (int wait = 0; wait < 100 && first.getDrawable() == null; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotNull(first.getDrawable());
        ShadowActivity shadow = shadowOf(activity);
        // Picking a year sets RESULT_OK and carries all three choices as extras.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Ford", shadow.getResultIntent().getStringExtra("MAKE_SELECTION"));
        assertEquals("Focus", shadow.getResultIntent().getStringExtra("MODEL_SELECTION"));
        assertEquals("2016", shadow.getResultIntent().getStringExtra("YEAR_SELECTION"));
    }

    /** Only years after 1995 are offered: the Odyssey in models.db runs 1994 to 1998. */
    @Test
    public void yearsBefore1996AreLeftOut() throws Exception {
        // Started with no intent from the help screen, so the locator opens on its own.
        OBDLocatorActivity activity = Robolectric.setupActivity(OBDLocatorActivity.class);
        choose(activity, R.id.item_text, "Honda");
        choose(activity, R.id.model_year_text, "Odyssey");
        // Of 1994 to 1998, only 1996 and later are offered, still newest first.
        assertEquals(List.of("1998", "1997", "1996"), rows(activity, R.id.model_year_text));
        // No year was picked, so no result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
