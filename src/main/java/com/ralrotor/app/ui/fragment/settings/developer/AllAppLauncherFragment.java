/*
 * Shows every launcher item found on the phone and lets the user change which app fills one slot
 * of their chosen launchers. The hosting AppLauncherSettingsActivity supplies the app id now in
 * that slot and the slot's index. onViewCreated fills the static colour and preference fields,
 * loads the user's chosen ids and all possible items, and gives everything to the adapter. The
 * adapter checks the slot's current app and disables apps already used in other slots. A tap
 * writes the new id into the slot, saves the list, reports it to Analytics and tells the activity
 * through its listener.
 */
package com.ralrotor.app.ui.fragment.settings.developer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.Analytics;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.db.LauncherData;
import com.ralrotor.app.ui.DividerItemDecoration;
import com.ralrotor.app.ui.activity.AppLauncherSettingsActivity;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;
import com.ralrotor.app.ui.fragment.settings.AppLauncherChangeFragment.AppLauncherItemChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AllAppLauncherFragment extends AbstractSettingsFragment {

    /**
     * These static colours are set in onViewCreated and read by
     * LauncherChoicesViewHolder.setEnabled, so rows can only be bound after a view has been
     * created; every instance shares the last values written.
     */
    private static int  whiteOverlay;
    private static int  disabledTextColor;
    private static int  enabledTextColor;
    /**
     * Set in onViewCreated and used by the adapter's click handler to save the changed list of
     * chosen apps.
     */
    private static PreferencesManager prefManager;


    public AllAppLauncherFragment() {
        // Required empty public constructor
    }


    /**
     * The argument bundle stays empty; the fragment takes its selection from the host activity,
     * not from arguments.
     */
    public static AllAppLauncherFragment createInstance() {
        AllAppLauncherFragment fragment = new AllAppLauncherFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }






    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_app_launcher, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be an AppLauncherSettingsActivity or these casts throw ClassCastException;
        // together the two values name the slot being edited.
        String itemSelected = ((AppLauncherSettingsActivity) getActivity()).getSelectedItem();
        int indexOfSelected = ((AppLauncherSettingsActivity) getActivity()).getSelectedItemIndex();

        Context appContext = getContext().getApplicationContext();
        whiteOverlay = ContextCompat.getColor(appContext, R.color.white_overlay);
        disabledTextColor = ContextCompat.getColor(appContext, R.color.medium_grey);
        enabledTextColor = ContextCompat.getColor(appContext, R.color.dark_grey);

        prefManager = PreferencesManager.getInstance(appContext);
        ArrayList<String> selectedItems = LauncherData.getUserSelectedApps(appContext);
        List<LauncherData> allItems = LauncherData.getAllPossibleLauncherItemsFromPhone(appContext);

        RecyclerView appLauncherList = view.findViewById(R.id.app_launcher_choices);
        appLauncherList.addItemDecoration(new DividerItemDecoration(appContext, DividerItemDecoration.VERTICAL_LIST,
                                                               false, R.color.grey_text_border));
        appLauncherList.setLayoutManager(new LinearLayoutManager(appContext));

        // The host activity must also implement AppLauncherItemChangedListener; the adapter keeps
        // it only through a weak reference.
        AppLauncherChoiceAdapter appLauncherChoicesAdapter = new AppLauncherChoiceAdapter(appContext,
                                                                                        (AppLauncherItemChangedListener) getActivity(),
                                                                                        allItems,
                                                                                        selectedItems,
                                                                                        itemSelected,
                                                                                        indexOfSelected);

        appLauncherList.setAdapter(appLauncherChoicesAdapter);
    }






    @Override
    public String getSettingsTitle() {
        return getString(R.string.more_app_launchers);
    }






    /**
     * Holds one row's check mark, icon and name so binding does not look them up again.
     */
    private static class LauncherChoicesViewHolder extends RecyclerView.ViewHolder {

        View        checkIcon;
        ImageView   appIcon;
        TextView    appName;


        LauncherChoicesViewHolder(View view) {
            super(view);
            checkIcon = view.findViewById(R.id.check_icon);
            appIcon = view.findViewById(R.id.app_icon);
            appName = view.findViewById(R.id.app_name);
        }


        /**
         * Rows are recycled, so every bind calls this to reset the state: disabling puts the white
         * overlay filter on the icon and greys the text, and enabling clears both.
         */
        private void setEnabled(boolean enabled) {
            itemView.setEnabled(enabled);

            if (enabled) {
                appIcon.clearColorFilter();
                appName.setTextColor(enabledTextColor);
            } else {
                appIcon.setColorFilter(whiteOverlay);
                appName.setTextColor(disabledTextColor);
            }
        }
    }




    /**
     * Holds the list shown plus the mutable selection state: selectedItems is the same list the
     * fragment loaded, and itemSelected and indexOfSelectedItem identify the slot being edited.
     */
    static class AppLauncherChoiceAdapter extends RecyclerView.Adapter<LauncherChoicesViewHolder> {

        private Context                                         context;
        private WeakReference<AppLauncherItemChangedListener>   changedListenerWeakReference;
        private LayoutInflater                                  layoutInflater;
        private List<LauncherData>                              appLaunchers;
        private ArrayList<String>                               selectedItems;
        private String                                          itemSelected;
        private int                                             indexOfSelectedItem;



        AppLauncherChoiceAdapter(Context               context,
                                 AppLauncherItemChangedListener appLauncherItemChangedListener,
                                 List<LauncherData>    appLaunchers,
                                 ArrayList<String>     selectedItems,
                                 String                itemSelected,
                                 int                   indexOfItem) {
            this.context = context;
            changedListenerWeakReference = new WeakReference<>(appLauncherItemChangedListener);
            this.layoutInflater = LayoutInflater.from(context);
            this.appLaunchers = appLaunchers;
            this.selectedItems = selectedItems;
            this.itemSelected = itemSelected;
            this.indexOfSelectedItem = indexOfItem;
        }


        @Override
        public LauncherChoicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.view_app_launcher_choice, parent, false);
            return new LauncherChoicesViewHolder(view);
        }


        @Override
        public void onBindViewHolder(LauncherChoicesViewHolder holder, int i) {
            final LauncherData launcherData = appLaunchers.get(i);
            final String launcherId = launcherData.getId();
            final Drawable icon = launcherData.getIcon(context);
            holder.appName.setText(launcherData.getName());
            holder.appIcon.setImageDrawable(icon);

            // There are three cases. Example: selectedItems = [a, b, c] and slot 1, so
            // itemSelected = b. Row b gets the check and stays enabled, rows a and c are disabled
            // because other slots use them, and an unused row d is enabled with no check.
            if (launcherId.equals(itemSelected)) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.setEnabled(true);
            } else {
                if (selectedItems.contains(launcherId)) {
                    holder.setEnabled(false);
                } else {
                    holder.setEnabled(true);
                }
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }

            holder.itemView.setOnClickListener(v -> {
                // Tapping the slot's current app does nothing. Otherwise, removing and then adding
                // at the same index replaces that slot in place and leaves the other slots where
                // they were: [a, b, c] with index 1 and a tap on d gives [a, d, c].
                // indexOfSelectedItem must be a valid position in selectedItems.
                if (!launcherId.equals(itemSelected)) {
                    selectedItems.remove(indexOfSelectedItem);
                    selectedItems.add(indexOfSelectedItem, launcherId);

                    prefManager.setChosenAppLaunchers(selectedItems);
                    Analytics.setChosenApp(String.valueOf(indexOfSelectedItem), launcherData);

                    // This is updated before notifyDataSetChanged so the rebind moves the check
                    // mark to the tapped row. The old app b is no longer in selectedItems, so it
                    // comes back enabled.
                    itemSelected = launcherId;

                    notifyDataSetChanged();

                    //noinspection ConstantConditions
                    AppLauncherItemChangedListener appLauncherItemChangedListener = changedListenerWeakReference.get();
                    // If the listener has already been collected, no change is reported, even
                    // though the new list is already saved.
                    if (appLauncherItemChangedListener != null) {
                        appLauncherItemChangedListener.onAppLauncherItemChanged(itemSelected);
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            return appLaunchers.size();
        }
    }
}
