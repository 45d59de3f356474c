package com.ralrotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.ui.view.BackAwareEditText;
import com.ralrotor.app.ui.view.CircleView;
import com.ralrotor.app.ui.view.SimpleSectionedRecyclerViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UiViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Five rows "0".."4" under two headers, at rows 0 and 3. */
    @Test
    public void sectionHeadersShiftTheWrappedRows() {
        RecyclerView.Adapter<RecyclerView.ViewHolder> base = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(String.valueOf(position));
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        };
        SimpleSectionedRecyclerViewAdapter adapter = new SimpleSectionedRecyclerViewAdapter(
                context, android.R.layout.simple_list_item_1, android.R.id.text1, base);
        adapter.setSections(Arrays.asList(
                new SimpleSectionedRecyclerViewAdapter.Section(3, "B"),
                new SimpleSectionedRecyclerViewAdapter.Section(0, "A")));

        assertEquals(7, adapter.getItemCount());
        assertTrue(adapter.isSectionHeaderPosition(0));
        assertTrue(adapter.isSectionHeaderPosition(4));
        assertEquals(0, adapter.sectionedPositionToPosition(1));
        assertEquals(2, adapter.sectionedPositionToPosition(3));
        assertEquals(3, adapter.sectionedPositionToPosition(5));

        ViewGroup parent = new android.widget.FrameLayout(context);
        RecyclerView.ViewHolder header = adapter.onCreateViewHolder(parent, adapter.getItemViewType(4));
        adapter.onBindViewHolder(header, 4);
        assertEquals("B", ((TextView) header.itemView.findViewById(android.R.id.text1)).getText().toString());
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(6));
        adapter.onBindViewHolder(row, 6);
        assertEquals("4", ((TextView) row.itemView).getText().toString());
    }

    @Test
    public void circleShowsAsARestingRing() {
        CircleView circle = new CircleView(context);
        boolean[] ended = {false};
        circle.animateShow(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                ended[0] = true;
            }
        });
        assertEquals(0f, circle.getOuterCircleRadiusProgress(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ended[0]);
        assertEquals(1f, circle.getOuterCircleRadiusProgress(), 0.001f);
        assertEquals(0.93f, circle.getInnerCircleRadiusProgress(), 0.001f);

        CircleView.OUTER_CIRCLE_RADIUS_PROGRESS.set(circle, 1.2f);
        assertEquals(1.2f, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS.get(circle), 0.001f);
    }

    @Test
    public void backWithTheKeyboardOpenIsReported() {
        BackAwareEditText editText = new BackAwareEditText(context);
        BackAwareEditText[] reported = {null};
        editText.setBackPressedListener(e -> reported[0] = e);
        editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(null, reported[0]);
        assertFalse(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertSame(editText, reported[0]);
    }
}
