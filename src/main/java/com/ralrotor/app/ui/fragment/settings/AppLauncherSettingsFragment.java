/*
 * Shows the user's chosen app launchers as a list whose rows can be reordered by dragging a
 * handle, and writes each new order to preferences; tapping a row's modify icon or the delay row
 * hands off to the host activity. onAttach checks the host type and keeps it. onViewCreated loads
 * the list and builds the adapter with a listener that sends drag starts to the ItemTouchHelper
 * and selections to the activity. ItemTouchHelperCallback forwards each move to
 * AppLauncherAdapter.onItemMove, which reorders the list and saves it. The static fields
 * prefManager, grayBg and leftPadding are set in onViewCreated and read by the static nested
 * classes, so those classes depend on it having run first.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.db.LauncherData;
import com.ralrotor.app.ui.DividerItemDecoration;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.activity.AppLauncherSettingsActivity;
import com.ralrotor.app.ui.view.SettingsItemView;

import java.util.Collections;
import java.util.List;

public class AppLauncherSettingsFragment extends AbstractSettingsFragment {
    /**
     * Static so the static adapter can persist the order without a fragment reference; assigned in
     * onViewCreated.
     */
    private static PreferencesManager prefManager;

    /**
     * Row background while it is being dragged, read by the static callback; set from resources in
     * onViewCreated.
     */
    private static int grayBg;
    private static int leftPadding;

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private AppLauncherSettingsActivity appLauncherSettingsActivity;

    /**
     * Created after the adapter; the adapter's listener reads this field only when a drag starts,
     * by which time it has been assigned.
     */
    private ItemTouchHelper itemTouchHelper;

    public AppLauncherSettingsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_launcher_settings, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host of any other type throws here, so the fragment works only inside
        // AppLauncherSettingsActivity.
        Activity parentActivity = getActivity();
        if (!(parentActivity instanceof AppLauncherSettingsActivity)) {
            throw new IllegalArgumentException(parentActivity + " must be of instance " + AppLauncherSettingsActivity.class.getSimpleName());
        }

        appLauncherSettingsActivity = (AppLauncherSettingsActivity) parentActivity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();

        leftPadding = (int) getResources().getDimension(R.dimen.preference_list_margin_left);
        grayBg = getResources().getColor(R.color.grey_bkg_transparent);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.app_launcher_recycler_view);
        SettingsItemView delaySettings = (SettingsItemView) view.findViewById(R.id.delay_settings);

        // The delay row's summary shows the current auto-off time as formatted text.
        prefManager = PreferencesManager.getInstance(context);
        delaySettings.setSummary(ViewUtils.convertTimeToString(context, prefManager.getAutoOffTime()));
        delaySettings.setOnClickListener(v -> appLauncherSettingsActivity.startAppLauncherDelayFragment());

        // The adapter keeps this list itself and reorders it in place, so the list saved to
        // preferences is the one the rows show.
        AppLauncherAdapter appLauncherAdapter = new AppLauncherAdapter(
                context,
                LauncherData.getUserSelectedApps(context),
                new OnItemViewInteractedListener() {
                    @Override
                    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                        // Reads the field when the drag begins rather than when the listener is
                        // built, because the helper is created only after the adapter.
                        itemTouchHelper.startDrag(viewHolder);
                    }

                    @Override
                    public void onSelected(int index, String itemSelected) {
                        // Taps that arrive after onDetach find a null host and are dropped.
                        if (appLauncherSettingsActivity != null) {
                            appLauncherSettingsActivity.startAppLauncherChangeFragment(index, itemSelected);
                        }
                    }
                }
        );

        recyclerView.setAdapter(appLauncherAdapter);

        // Draggable rows
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelperCallback(appLauncherAdapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Divider lines are inset from the left by the same list margin.
        recyclerView.addItemDecoration(new DividerItemDecoration(
                context, DividerItemDecoration.VERTICAL_LIST, true, R.color.grey_text_border, leftPadding));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the host keeps the fragment from holding the activity after detach.
        appLauncherSettingsActivity = null;
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.app_launcher);
    }

    /**
     * Gives the callback access only to the move operation of the adapter.
     */
    private interface ItemTouchHelperAdapter {
        boolean onItemMove(int from, int to);
    }

    /**
     * Carries row events out of the static adapter back to the fragment.
     */
    private interface OnItemViewInteractedListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);

        void onSelected(int index, String itemSelected);
    }

    /**
     * Static, so it holds no fragment reference; it reads the static grayBg.
     */
    private static class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private ItemTouchHelperAdapter itemTouchHelperAdapter;

        public ItemTouchHelperCallback(ItemTouchHelperAdapter itemTouchHelperAdapter) {
            this.itemTouchHelperAdapter = itemTouchHelperAdapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drag is allowed only up and down, and the swipe flags are 0.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Passes adapter positions through; the adapter always returns true, so
            // ItemTouchHelper treats every move as applied.
            return itemTouchHelperAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Long-press dragging is off; a drag begins only when the handle's touch listener
            // calls startDrag.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            //not used, as the swipe flags above are 0
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // ItemTouchHelper passes a null holder when it returns to idle, so this check also
            // keeps the tint call off a null holder.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                viewHolder.itemView.setBackgroundColor(grayBg);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // Clears the drag tint once the row is dropped or the drag is cancelled.
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Holds the icon, name, drag handle and modify icon of one row.
     */
    static class AppLauncherViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        ImageView dragIcon;
        ImageView modifyIcon;

        public AppLauncherViewHolder(View itemView) {
            super(itemView);

            appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
            appName = (TextView) itemView.findViewById(R.id.app_name);
            dragIcon = (ImageView) itemView.findViewById(R.id.drag_icon);
            modifyIcon = (ImageView) itemView.findViewById(R.id.modify_value_icon);
        }
    }

    static class AppLauncherAdapter extends RecyclerView.Adapter<AppLauncherViewHolder> implements ItemTouchHelperAdapter {
        private Context context;
        private LayoutInflater layoutInflater;

        private List<String> appLauncherIds;
        private OnItemViewInteractedListener onItemViewInteractedListener;

        public AppLauncherAdapter(Context context, List<String> appLauncherIds, OnItemViewInteractedListener onItemViewInteractedListener) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);

            this.appLauncherIds = appLauncherIds;
            this.onItemViewInteractedListener = onItemViewInteractedListener;
        }

        @Override
        public AppLauncherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.view_app_launcher_settings, parent, false);
            return new AppLauncherViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AppLauncherViewHolder holder, final int position) {
            // Each bind resolves the stored id to its launcher data, which supplies the icon and
            // name.
            final String launcherId = appLauncherIds.get(position);
            LauncherData launcherData = LauncherData.getLauncherDataFromId(context, launcherId);
            Drawable icon = launcherData.getIcon(context);

            holder.appIcon.setImageDrawable(icon);
            holder.appName.setText(launcherData.getName());

            // The drag starts on ACTION_DOWN, with no long press; returning false leaves the event
            // unconsumed.
            holder.dragIcon.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onItemViewInteractedListener.onStartDrag(holder);
                }

                return false;
            });

            // The position is read when the click happens, not when the row was bound, so it stays
            // correct after the row has been dragged to a new place.
            holder.modifyIcon.setOnClickListener(
                    view -> onItemViewInteractedListener.onSelected(holder.getAdapterPosition(), launcherId));
        }

        @Override
        public int getItemCount() {
            return appLauncherIds.size();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Adjacent swaps shift the items in between by one and keep their order; for example,
            // moving from 1 to 3 on [A,B,C,D] gives [A,C,B,D] and then [A,C,D,B].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(appLauncherIds, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(appLauncherIds, i, i - 1);
                }
            }
            // ItemTouchHelper calls onMove for each row crossed, so one long drag produces several
            // moves, and each one is saved.
            notifyItemMoved(fromPosition, toPosition);

            // Saves the whole ordered list, not just the row that moved.
            prefManager.setChosenAppLaunchers(appLauncherIds);
            return true;
        }
    }
}
