/*
 * Lists auto-off delay choices from a resource integer array, marks the one stored in preferences,
 * and stores a new value when a row is tapped. onViewCreated reads the array and the saved value
 * and hands both to DelayOptionsAdapter. The adapter labels each value with
 * ViewUtils.convertTimeToString and keeps the current choice in memory so it can redraw the check
 * marks after each change. The static prefManager is set in onViewCreated, and the click handler
 * relies on that having happened.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.DividerItemDecoration;
import com.ralrotor.app.ui.ViewUtils;

public class AppLauncherDelayFragment extends AbstractSettingsFragment {
    private static PreferencesManager prefManager;
    private RecyclerView delayOptionsRecyclerView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_launcher_delay, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        prefManager = PreferencesManager.getInstance(context);
        final int[] autoOffList = getResources().getIntArray(R.array.auto_off_list_values);
        // If the saved time equals none of the array values, no row shows a check until one is
        // tapped.
        final  int selectedTime = prefManager.getAutoOffTime();
        delayOptionsRecyclerView = (RecyclerView) view.findViewById(R.id.delay_options);
        DelayOptionsAdapter delayOptionsAdapter = new DelayOptionsAdapter(context, autoOffList, selectedTime);
        delayOptionsRecyclerView.setAdapter(delayOptionsAdapter);
        delayOptionsRecyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST, true, R.color.grey_text_border));
        delayOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.delay);
    }

    /**
     * Holds the chosen value itself, so the check moves without reading preferences again.
     */
    static class DelayOptionsAdapter extends RecyclerView.Adapter<DelayViewHolder> {
        private LayoutInflater layoutInflater;
        private int[] delayOptions;
        private int selectedValue;
        private Context context;
        public DelayOptionsAdapter(Context context, int[] delayOptions, int selectedValue) {
            layoutInflater = LayoutInflater.from(context);
            this.delayOptions = delayOptions;
            this.context = context;
            this.selectedValue = selectedValue;
        }

        @Override
        public DelayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.view_delay_choice, parent, false);
            return new DelayViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DelayViewHolder holder, int position) {
            // Boxed here but compared against the int selectedValue, which unboxes it, so the
            // comparisons are by value.
            Integer currValue = delayOptions[position];
            holder.textView.setText(ViewUtils.convertTimeToString(context, currValue));
            if ( selectedValue == currValue) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
            holder.itemView.setOnClickListener((v) -> {
                    // Tapping the checked row does nothing; otherwise the value is kept, saved,
                    // and the whole list is redrawn so the old check hides.
                    if ( selectedValue != currValue) {
                        selectedValue = currValue;
                        prefManager.setAutoOffTime(selectedValue);
                        notifyDataSetChanged();
                    }
            });
        }

        @Override
        public int getItemCount() {
            return delayOptions.length;
        }
    }

    /**
     * Holds the delay label and its check icon, which is shown only on the selected row.
     */
    private static class DelayViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView checkBox;
        public DelayViewHolder(View itemView) {
            super(itemView);
            this.textView =  (TextView) itemView.findViewById(R.id.delay_text);
            this.checkBox = (ImageView) itemView.findViewById(R.id.check_icon);
        }
    }
}
