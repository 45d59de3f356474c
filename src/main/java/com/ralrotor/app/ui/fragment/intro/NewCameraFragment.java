/*
 * Intro step that lists unconfigured cameras found over BLE and, when configured cameras are
 * known, offers a path to join an existing one. createInstance packs both device lists into the
 * fragment arguments, and onViewCreated reads them back to seed the list adapter and to decide
 * whether the join option is visible. While the fragment is started, it subscribes to the hub
 * manager's stream of unconfigured scan results, refreshes the adapter from it, and starts
 * scanning. The subscription is released in onStop.
 */
package com.ralrotor.app.ui.fragment.intro;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.DividerItemDecoration;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Lists unconfigured cameras found over BLE and offers joining an existing camera
 **/

@SuppressWarnings("FieldCanBeLocal")
public class NewCameraFragment extends AbstractIntroFragment {

    /**
     * Created in each onStart and released in the matching onStop, so it exists only while the
     * fragment is started.
     */
    private Subscription unConfiguredHubBleScanSubscription;
    private List<HubManager.BleDeviceScan> unconfiguredDevices = new ArrayList<>();
    private ArrayList<HubManager.BleDeviceScan> configuredDevices = new ArrayList<>();
    /**
     * Built in onViewCreated; the scan subscription in onStart pushes device updates into it.
     */
    private AbstractIntroFragment.HubListAdapter hubListAdapter;

    /**
     * Passes both lists through the arguments bundle under the same keys that onViewCreated reads.
     */
    public static NewCameraFragment createInstance(ArrayList<HubManager.BleDeviceScan> configuredDevices, ArrayList<HubManager.BleDeviceScan> unconfiguredDevices) {
        NewCameraFragment newCameraFragment = new NewCameraFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("configured_devices", configuredDevices);
        args.putParcelableArrayList("unconfigured_devices", unconfiguredDevices);
        newCameraFragment.setArguments(args);

        return newCameraFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_fragment_new_camera, container, false);
    }

    @Override
    public void onPerformEntranceAnimation() {
        // Depends on getView(), so this is valid only after the view exists.
        final View heading = getView().findViewById(R.id.heading);
        final View subText = getView().findViewById(R.id.sub_text_01);

        ViewUtils.bounceInViewsFromRight(new ViewUtils.BounceView(heading, 250), new ViewUtils.BounceView(subText, 350));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();

        Bundle args = getArguments();
        if (args != null) {
            // If a key is absent from the bundle, these fields become null instead of keeping
            // their empty initial lists. The visibility check below tests configuredDevices for
            // null.
            unconfiguredDevices = args.getParcelableArrayList("unconfigured_devices");
            configuredDevices = args.getParcelableArrayList("configured_devices");
        }

        RecyclerView hubList = (RecyclerView) view.findViewById(R.id.hub_list);
        // When the activity is not a BleConnectionController, the adapter gets null in place of a
        // controller.
        if (activity instanceof AbstractIntroFragment.BleConnectionController) {
            hubListAdapter = new AbstractIntroFragment.HubListAdapter(context, unconfiguredDevices, (AbstractIntroFragment.BleConnectionController) activity, false);
        } else {
            hubListAdapter = new AbstractIntroFragment.HubListAdapter(context, unconfiguredDevices, null, false);
        }
        hubList.setAdapter(hubListAdapter);
        hubList.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST, true, R.color.light_grey_transparent));
        hubList.setLayoutManager(new LinearLayoutManager(context));

        final View joinExistingView = view.findViewById(R.id.pair_to_existing);

        // Hands the known configured devices to ExistingCameraFragment under the same argument
        // key, then asks the activity to show that fragment.
        joinExistingView.setOnClickListener(v -> {
            if (activity instanceof AbstractIntroFragment.OnFragmentInteractionListener) {
                AbstractIntroFragment fragment = new ExistingCameraFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("configured_devices", configuredDevices);
                fragment.setArguments(bundle);
                ((AbstractIntroFragment.OnFragmentInteractionListener) activity).goToDisplay(fragment);
            }
        });

        // A null or empty configured list hides the join option entirely.
        if (configuredDevices != null && configuredDevices.size() > 0) {
            joinExistingView.setVisibility(View.VISIBLE);
        } else {
            joinExistingView.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public String getMovieAsset() {
        return "mp4/welcome_video.mp4";
    }

    @Override
    public int getDisplayState() {
        return STATE_NEW_DEVICE;
    }

    @Override
    public void onStart() {
        super.onStart();

        final HubManager hubManager = HubManager.getSharedInstance(getContext());

        // throttleLast delivers at most the latest device list every 2 seconds, which limits
        // adapter refreshes during a burst of scan results. Updates are delivered on the main
        // thread because they change the RecyclerView's adapter.
        unConfiguredHubBleScanSubscription = hubManager.observeUnConfiguredScannedBleDevices()
                .throttleLast(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devices -> hubListAdapter.updateDeviceList(devices));
        // The subscription is set up before scanning starts, so results from the start of the scan
        // reach the adapter.
        hubManager.startScanningBleDevices();
        if (activity instanceof AbstractIntroFragment.BleConnectionController) {
            ((AbstractIntroFragment.BleConnectionController) activity).clearSelectedDevice();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The helper's return value replaces the field, so the next onStart begins from that
        // returned value.
        unConfiguredHubBleScanSubscription = RxUtil.safeUnSubscribe(unConfiguredHubBleScanSubscription);
    }
}
