/*
 * Shows a settings screen where the user replaces the launcher in one slot of their chosen
 * launcher list, with choices grouped under category headers. onViewCreated reads the slot's
 * current launcher id and index from the hosting AppLauncherSettingsActivity. It flattens the
 * category map into one list, records where each category starts as a section, and wraps the
 * choice adapter in a sectioned adapter. Tapping an unselected row swaps the id at that slot,
 * saves the whole list, logs the choice, redraws the list and notifies the host through
 * AppLauncherItemChangedListener. The static preference manager and colours are set in
 * onViewCreated, and the adapter and view holder read them after that.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.app.Activity;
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
import com.ralrotor.app.ui.view.SimpleSectionedRecyclerViewAdapter;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppLauncherChangeFragment extends AbstractSettingsFragment {
    /**
     * Static so the static nested adapter and view holder can reach them; they stay null or zero
     * until onViewCreated has run.
     */
    private static PreferencesManager prefManager;
    private static int enabledTextColor;
    private static int disabledTextColor;
    private static int whiteOverlay;

    /**
     * The host activity is cast to this type in onViewCreated, so it must implement it; it
     * receives the id of the newly chosen launcher.
     */
    public interface AppLauncherItemChangedListener {
        void onAppLauncherItemChanged(String itemSelected);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_launcher_change, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be an AppLauncherSettingsActivity or these casts throw ClassCastException;
        // the id is the launcher now in the slot being edited and the index is that slot's
        // position in the saved list.
        final String itemSelected = ((AppLauncherSettingsActivity)getActivity()).getSelectedItem();
        final int indexOfSelectedItem = ((AppLauncherSettingsActivity)getActivity()).getSelectedItemIndex();
        Context appContext = getContext().getApplicationContext();
        whiteOverlay = ContextCompat.getColor(appContext, R.color.white_overlay);
        disabledTextColor = ContextCompat.getColor(appContext, R.color.medium_grey);
        enabledTextColor = ContextCompat.getColor(appContext, R.color.dark_grey);

        prefManager = PreferencesManager.getInstance(appContext);
        // One launcher id per slot; the adapter edits this same list in place and saves it on each
        // change.
        ArrayList<String> selectedItems = LauncherData.getUserSelectedApps(appContext);

        // The fragment uses a simple sectional view adapter, which needs us to manually generate
        // sections.  We can use sections because the items are flattened category by category.
        // So long as we provide our section locations correctly, everything should just
        // work.
        Map<String, List<LauncherData>> launcherItemsWithCategory = LauncherData.getAllItemsByCategory(appContext);
        List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<>();
        List<LauncherData> flattenedItems = new ArrayList<>();
        // Running count of items added so far, so each section starts at the flat index of its
        // category's first item. Example: categories of 3 and 2 items give sections at 0 and 3 and
        // a flattened list of 5; order follows the map's iteration order.
        int startIndexForCat = 0;

        for (Map.Entry<String, List<LauncherData>> entry : launcherItemsWithCategory.entrySet())
        {
            // An unrecognised category key yields an empty header text.
            String categoryString = getCategoryNameForLauncherType(entry.getKey());
            sections.add(new SimpleSectionedRecyclerViewAdapter.Section(startIndexForCat, categoryString));
            List<LauncherData> items = entry.getValue();
            startIndexForCat += items.size();
            flattenedItems.addAll(items);
        }

        RecyclerView appLauncherList = (RecyclerView) view.findViewById(R.id.app_launcher_choices);
        appLauncherList.addItemDecoration(new DividerItemDecoration(appContext, DividerItemDecoration.VERTICAL_LIST, false, R.color.grey_text_border));
        appLauncherList.setLayoutManager(new LinearLayoutManager(appContext));

        // We wrap our inner adapter with a simple sectioned adapter to let our sections happen
        AppLauncherChoicesAdapter appLauncherChoicesAdapter = new AppLauncherChoicesAdapter(appContext, (AppLauncherItemChangedListener) getActivity(), flattenedItems, selectedItems, itemSelected, indexOfSelectedItem);
        // Section positions here index flattenedItems, while the inner adapter sees only launcher
        // rows.
        SimpleSectionedRecyclerViewAdapter sectionsAdapter = new SimpleSectionedRecyclerViewAdapter(appContext,R.layout.view_launcher_choice_header,R.id.section_header_text_view,appLauncherChoicesAdapter);
        sectionsAdapter.setSections(sections);
        appLauncherList.setAdapter(sectionsAdapter);

        View moreAppLaunchers = view.findViewById(R.id.more_app_launchers);
        moreAppLaunchers.setOnClickListener((v) -> {
                Activity activity = getActivity();
                // getActivity() is null once the fragment is detached, and instanceof is then
                // false, so a late click does nothing.
                if ( activity instanceof  AppLauncherSettingsActivity ) {
                    ((AppLauncherSettingsActivity)activity).startMoreAppLauncherItemsFragment();
                }
        });

        // A developer preference decides whether the link to more launchers appears; GONE also
        // removes it from the layout.
        boolean showMoreAppLaunchers =
                DeveloperPreferenceManager.getInstance(appContext).getShowAllAppsForLauncher();
        if(showMoreAppLaunchers) {
            moreAppLaunchers.setVisibility(View.VISIBLE);
        } else {
            moreAppLaunchers.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a category key to its localised header; any other key leaves the empty string.
     */
    private String getCategoryNameForLauncherType(String launcherType) {
        String categoryString = "";
        switch (launcherType) {
            case "maps":
                categoryString = getString(R.string.navigation);
                break;
            case "music":
                categoryString = getString(R.string.music);
                break;
            case "news_podcast":
                categoryString = getString(R.string.news_podcast);
                break;
            case "utilities":
                categoryString = getString(R.string.utilities);
                break;
        }
        return categoryString;
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.select_an_app);
    }

    /**
     * Being static, it holds no reference to the fragment, and the listener sits in a
     * WeakReference so the adapter does not keep the activity reachable.
     */
    static class AppLauncherChoicesAdapter extends RecyclerView.Adapter<LauncherChoicesViewHolder> {
        private LayoutInflater layoutInflater;
        private List<LauncherData> appLaunchers;
        private String itemSelected;
        private ArrayList<String> selectedItems;
        private Context context;
        /**
         * Slot in selectedItems that every click overwrites; it does not change for the adapter's
         * lifetime.
         */
        private int indexOfSelectedItem;
        private WeakReference<AppLauncherItemChangedListener> changedListenerWeakReference;

        AppLauncherChoicesAdapter(Context context, AppLauncherItemChangedListener appLauncherItemChangedListener,
                List<LauncherData> appLaunchers, ArrayList<String> selectedItems, String itemSelected, int indexOfSelectedItem) {
            this.context = context;
            this.changedListenerWeakReference = new WeakReference<>(appLauncherItemChangedListener);
            layoutInflater = LayoutInflater.from(context);
            this.appLaunchers = appLaunchers;
            this.selectedItems = selectedItems;
            this.itemSelected = itemSelected;
            this.indexOfSelectedItem = indexOfSelectedItem;
        }

        @Override
        public LauncherChoicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = layoutInflater.inflate(R.layout.view_app_launcher_choice, parent, false);
            return new LauncherChoicesViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LauncherChoicesViewHolder holder, int position) {
            final LauncherData launcherData = appLaunchers.get(position);
            final String launcherId = launcherData.getId();
            final Drawable icon = launcherData.getIcon(context);
            holder.appName.setText(launcherData.getName());
            holder.appIcon.setImageDrawable(icon);
            // The current choice gets a check and stays enabled. Launchers already used in other
            // slots are disabled, and a disabled view does not deliver clicks, so the same
            // launcher cannot fill two slots.
            if (launcherId.equals(itemSelected)) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.setEnabled(true);
            } else {
                if ( selectedItems.contains(launcherId)) {
                    holder.setEnabled(false);
                } else {
                    holder.setEnabled(true);
                }
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
            holder.itemView.setOnClickListener((v) -> {
                    // Tapping the current choice does nothing. Example: selectedItems [a, b, c]
                    // with index 1 and a tap on d gives [a, d, c].
                    if ( !launcherId.equals(itemSelected)){
                        // Removing then inserting at the same index replaces the slot's id; an
                        // index outside the list throws IndexOutOfBoundsException.
                        selectedItems.remove(indexOfSelectedItem);
                        selectedItems.add(indexOfSelectedItem,launcherId);
                        prefManager.setChosenAppLaunchers(selectedItems);
                        Analytics.setChosenApp(String.valueOf(indexOfSelectedItem), launcherData);
                        itemSelected = launcherId;
                        // A full refresh is needed because both the old row and the new row change
                        // their check and enabled state.
                        notifyDataSetChanged();
                        // If the listener has been garbage collected, only the saved preference
                        // records the change.
                        AppLauncherItemChangedListener appLauncherItemChangedListener = changedListenerWeakReference.get();
                        if ( appLauncherItemChangedListener != null ) {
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

    private static class LauncherChoicesViewHolder extends RecyclerView.ViewHolder {
        View checkIcon;
        ImageView appIcon;
        TextView appName;
        LauncherChoicesViewHolder(View itemView) {
            super(itemView);
            checkIcon = itemView.findViewById(R.id.check_icon);
            appIcon = (ImageView) itemView.findViewById(R.id.app_icon);
            appName = (TextView) itemView.findViewById(R.id.app_name);
        }

        /**
         * Disabled rows get a white overlay tint on the icon and grey text; enabling clears the
         * tint. It reads the static colours, so onViewCreated must have run first.
         */
        private void setEnabled(boolean isEnabled) {
            itemView.setEnabled(isEnabled);
            if ( isEnabled ) {
                appIcon.clearColorFilter();
                appName.setTextColor(enabledTextColor);
            } else {
                appIcon.setColorFilter(whiteOverlay);
                appName.setTextColor(disabledTextColor);
            }
        }
    }
}
