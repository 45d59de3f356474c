/*
 * Lists the OTA builds offered by a server and hands the one the user taps to the hosting
 * OtaActivity as a Bundle of download arguments. onStart starts the InternetManager, Wi-Fi only
 * unless the developer preference allows cellular, and subscribes to its connectivity stream, and
 * each emission runs fetchAvailableOtas. A successful fetch stores the builds in otaBuilds and
 * sets a new OtaBuildAdapter over that same list, so the click listener's positions line up with
 * the rows shown. onStop stops the InternetManager that onStart started.
 */
package com.ralrotor.app.ui.fragment.ota;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrotor.app.AppVersion;
import com.ralrotor.app.InternetManager;
import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.ota.OtaManager;
import com.ralrotor.app.ota.OtaResponse;
import com.ralrotor.app.rest.OtaRestClient;
import com.ralrotor.app.ui.activity.OtaActivity;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.hub.OtaBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class SelectOtaBundleFragment extends AbstractOtaFragment {

    private ListView listView;
    /**
     * Replaced by each successful fetch and read by the click listener by row position; the
     * adapter wraps the same list.
     */
    private ArrayList<OtaBuild> otaBuilds;
    private ProgressBar progressBar;
    private InternetManager internetManager;
    /**
     * Application context, used by the fetch callbacks, the adapter and the toasts rather than the
     * fragment's own context.
     */
    private Context appContext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ota_select_bundle, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here because onViewCreated runs before onStart, which starts this manager, and
        // onStop, which stops it.
        internetManager = InternetManager.getSharedInstance(getContext().getApplicationContext());
        appContext = getContext().getApplicationContext();

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        listView = (ListView) view.findViewById(R.id.listView);

        view.findViewById(R.id.closeButton).setOnClickListener(v -> {
            if (activity != null) {
                activity.onBackPressed();
            }
        });

        TextView title = (TextView) view.findViewById(R.id.settingsTitle);

        // show whether unreleased (internal) or released (external) OTAs are listed
        DeveloperPreferenceManager devPrefManager = DeveloperPreferenceManager.getInstance(appContext);
        boolean allowUnreleased = devPrefManager.areUnreleasedAutoUpdatesAllowed();
        // For example, with unreleased updates allowed the title reads "Internal OTAs", otherwise
        // "External OTAs".
        title.setText(String.format("%s OTAs", allowUnreleased ? "Internal" : "External"));

        listView.setOnItemClickListener((parent, itemView, position, id) -> {

            Context context = getContext();
            // getContext() is null once the fragment is detached, so a late click is ignored.
            if (context == null) {
                return;
            }

            OtaBuild otaBuild = otaBuilds.get(position);
            // The download attempt is recorded before the arguments are built, even if the OTA
            // folder then turns out to be unavailable.
            OtaManager.saveCurrentDownloadAttemptInfo(context, otaBuilds.get(position));
            String fileName = otaBuild.getBinaryFilename();
            String otaFolder = OtaManager.getOtaFolder(context);
            // Without an OTA folder there is no target path, so a debug toast is shown and nothing
            // is passed to the activity.
            if (otaFolder != null) {
                File otaFile = new File(otaFolder, fileName);

                Bundle args = new Bundle();
                args.putInt("OTA_TYPE", OtaManager.DEV_FORCED_OTA);
                args.putString("OTA_URL", otaBuild.getBinaryUrl());
                args.putString("OTA_FILE_NAME", otaBuild.getBinaryFilename());
                args.putInt("OTA_FILE_VERSION", otaBuild.getNumber());
                args.putString("OTA_FILE_BRANCH", otaBuild.getBranch());
                // The target path joins the OTA folder and the build's file name, e.g. folder
                // "/data/ota" and "hub.bin" give "/data/ota/hub.bin".
                args.putString("OTA_ABS_FILEPATH", otaFile.getAbsolutePath());
                // Only an OtaActivity host receives the selection; any other host gets nothing.
                if (activity instanceof OtaActivity) {
                    ((OtaActivity)activity).onOtaBundleSelected(args);
                }
            }
            else {
                Util.debugToast(context, "Error! Could not access OTA file directory", true);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        internetManager.stop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Wi-Fi is required unless the developer preference for cellular downloads is on, in which
        // case any network will do.
        String requiredNetworkType = "TYPE_WIFI";
        if (shouldAllowCellularOtaDownloads()) {
            requiredNetworkType = "TYPE_ANY";
        }

        internetManager.start(requiredNetworkType);

        // The emitted value is not checked, so every emission, connected or not, starts a fetch.
        internetManager.observeInternetConnectivity().subscribe(connected -> fetchAvailableOtas());
    }

    private boolean shouldAllowCellularOtaDownloads() {
        DeveloperPreferenceManager devPrefManager = DeveloperPreferenceManager.getInstance(getContext().getApplicationContext());
        return devPrefManager.isCellDownloadsAllowed();
    }

    private void fetchAvailableOtas() {
        DeveloperPreferenceManager devPrefManager = DeveloperPreferenceManager.getInstance(getContext().getApplicationContext());
        // josh is always true here and is passed as is as the fourth query argument.
        boolean josh = true;
        boolean unlivable = devPrefManager.areUnlivableAutoUpdatesAllowed();
        boolean allowUnreleased = devPrefManager.areUnreleasedAutoUpdatesAllowed();
        AppVersion appVersion = AppVersion.getSharedInstance(appContext);

        // fetch a list of available OTAs from the server
        OtaRestClient otaRestClient = new OtaRestClient(getContext());
        // The query uses the app's current branch together with the unlivable and unreleased
        // developer flags read above.
        otaRestClient.getOtaResponse(appVersion.getBranch(), unlivable, allowUnreleased, josh, new Callback<OtaResponse>() {
            @Override
            public void success(OtaResponse otaResponse, Response response) {

                // The whole list is replaced, and the click listener reads this new list from then
                // on.
                otaBuilds = otaResponse.getBuilds();

                progressBar.setVisibility(View.GONE);
                showListView(otaBuilds);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure hides the progress bar and tells the user. The list keeps its earlier
                // contents.
                Timber.e("got a retrofit error during forced OTA update: " + error.toString());
                progressBar.setVisibility(View.GONE);
                Toast.makeText(appContext, "Could not load available OTAs", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A new adapter is built on every call, so the list shows exactly the latest fetched builds.
     */
    private void showListView(ArrayList<OtaBuild> otaBuilds) {
        OtaBuildAdapter adapter = new OtaBuildAdapter(appContext, otaBuilds);
        listView.setAdapter(adapter);
    }

    /**
     * Adapter that shows one row per OtaBuild in list order; ids are the row positions.
     */
    public static class OtaBuildAdapter extends BaseAdapter {

        Context context;
        ArrayList<OtaBuild> otaBuilds;

        class ViewHolder {
            TextView textViewOtaFileName;
        }

        OtaBuildAdapter(Context context, ArrayList<OtaBuild> otaBuilds) {
            this.context = context;
            this.otaBuilds = otaBuilds;
        }

        @Override
        public int getCount() {
            return otaBuilds.size();
        }

        @Override
        public Object getItem(int position) {
            return otaBuilds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;

            // A recycled row already carries its ViewHolder in its tag, so inflation and the view
            // lookup happen only for new rows.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.ota_list_item, null);

                holder = new ViewHolder();
                holder.textViewOtaFileName = (TextView) view.findViewById(R.id.textViewOtaFileName);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            OtaBuild build = otaBuilds.get(position);
            OtaBuild.Metadata metadata = build.getMetadata();
            // For example, branch "main", number 42 and metadata Hub 3, RSM 5, Compat 2 give
            // "Build main.42 [Hub 3, RSM 5, Compat 2]"; without metadata the title stops after
            // "Build main.42".
            String otaTitle = "Build " + build.getBranch() + "." + build.getNumber();
            if (metadata != null) {
                // Locale.US keeps the digits in ASCII whatever the device locale is.
                otaTitle += String.format(Locale.US, " [Hub %d, RSM %d, Compat %d]",
                        metadata.getHubFWVersion(),
                        metadata.getRsmFWVersion(),
                        metadata.getAppCompatVersion());
            }

            holder.textViewOtaFileName.setText(otaTitle);

            return view;
        }

    }


}
