/*
 * Shows an intro screen for BLE devices that are already configured, taking the device list from
 * the fragment arguments. With exactly one device it shows a next button that hands that device to
 * the host activity. Otherwise it shows a list backed by HubListAdapter. Between onStart and
 * onStop it subscribes to HubManager's configured-device scan stream and pushes the results into
 * the adapter, so the adapter must already exist from onViewCreated. Tapping either setup-camera
 * view asks the host activity to move to the new-camera screen.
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
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.DividerItemDecoration;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class ExistingCameraFragment extends AbstractIntroFragment {
    private AbstractIntroFragment.HubListAdapter hubListAdapter;
    private NextButtonView nextButton;

    /**
     * Empty default, used when the fragment has no arguments; otherwise onViewCreated replaces it
     * with the list from the arguments.
     */
    private List<HubManager.BleDeviceScan> configuredDevices = new ArrayList<>();

    private Subscription configuredHubBleScanSubscription;

    /**
     * The "configured_devices" key must match the key read in onViewCreated.
     */
    public static ExistingCameraFragment createInstance(ArrayList<HubManager.BleDeviceScan> configuredDevices) {
        ExistingCameraFragment existingCameraFragment = new ExistingCameraFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("configured_devices", configuredDevices);
        existingCameraFragment.setArguments(args);
        return existingCameraFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_fragment_existing_camera, container, false);
    }

    @Override
    public void onPerformEntranceAnimation() {
        View heading = getView().findViewById(R.id.heading);
        View subText01 = getView().findViewById(R.id.sub_text_01);
        View subText02 = getView().findViewById(R.id.sub_text_02);
        View subText03 = getView().findViewById(R.id.sub_text_03);

        ViewUtils.bounceInViewsFromRight( new ViewUtils.BounceView(heading, 250)
                , new ViewUtils.BounceView(subText01, 350)
                , new ViewUtils.BounceView(subText02, 350)
                , new ViewUtils.BounceView(subText03, 350)
        );
        // The button is visible only in the single-device layout, so only that layout animates it;
        // nextButton is assigned in onViewCreated, which must run first.
        if(nextButton.getVisibility() == View.VISIBLE) {
            startNextButtonEnterAnimation(nextButton);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        final Bundle args = getArguments();

        if(args != null) {
            configuredDevices = args.getParcelableArrayList("configured_devices");
        }

        nextButton = (NextButtonView) view.findViewById(R.id.btn_next);
        TextView subText03 = (TextView) view.findViewById(R.id.sub_text_03);

        final View setUpCameraView = view.findViewById(R.id.setup_camera_view);
        final View setUpCameraInList = view.findViewById(R.id.setup_camera_view_in_list);
        final RecyclerView hubList = (RecyclerView) view.findViewById(R.id.hub_list);

        setUpCameraView.setOnClickListener(goToSetUpCameraListener);
        setUpCameraInList.setOnClickListener(goToSetUpCameraListener);

        // activity is inherited from AbstractIntroFragment; if the host does not implement
        // BleConnectionController, the adapter gets null instead of a controller.
        if(activity instanceof AbstractIntroFragment.BleConnectionController) {
            hubListAdapter = new AbstractIntroFragment.HubListAdapter(context, configuredDevices, (AbstractIntroFragment.BleConnectionController) activity, true);
        } else {
            hubListAdapter = new AbstractIntroFragment.HubListAdapter(context, configuredDevices, null, true);
        }

        // A size of 1 takes the next-button layout. A size of 0, 2 or more takes the list layout.
        // The adapter is built in both cases but is attached to hubList only in the list layout.
        if(configuredDevices.size() == 1) {
            // The device is read with get(0) at click time, and the tap is ignored if the host is
            // not a controller.
            nextButton.setOnClickListener( v -> {
                if(activity instanceof AbstractIntroFragment.BleConnectionController) {
                    ((AbstractIntroFragment.BleConnectionController) activity).selectedDevice(configuredDevices.get(0), true);
                }
            });
            nextButton.setVisibility(View.VISIBLE);

            setUpCameraView.setVisibility(View.VISIBLE);
            setUpCameraInList.setVisibility(View.GONE);

            subText03.setVisibility(View.GONE);
            hubList.setVisibility(View.GONE);

        } else {
            subText03.setVisibility(View.VISIBLE);
            hubList.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);

            hubList.setAdapter(hubListAdapter);
            hubList.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST, true, R.color.light_grey_transparent));
            // RecyclerView needs a layout manager before it lays out any rows.
            hubList.setLayoutManager(new LinearLayoutManager(context));

            setUpCameraView.setVisibility(View.GONE);
            setUpCameraInList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        HubManager hubManager  = HubManager.getSharedInstance(getContext());
        // throttleLast passes on only the newest emission in each two-second window. For example,
        // if four scan results arrive within one window, only the fourth reaches the adapter.
        // observeOn moves the adapter update to the main thread.
        configuredHubBleScanSubscription = hubManager.observeConfiguredScannedBleDevices()
                .throttleLast(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
                    // The emitted value is passed on as a raw Collection.
                    hubListAdapter.updateDeviceList((Collection) v);
                });
        hubManager.startScanningBleDevices();

        // Clears any earlier selection each time the screen becomes visible again.
        if(activity instanceof AbstractIntroFragment.BleConnectionController) {
            ((AbstractIntroFragment.BleConnectionController) activity).clearSelectedDevice();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The field takes the helper's return value, so the next onStart starts from that value
        // rather than the old subscription.
        configuredHubBleScanSubscription = RxUtil.safeUnSubscribe(configuredHubBleScanSubscription);
    }

    @Nullable
    @Override
    public String getMovieAsset() {
        return "mp4/welcome_video.mp4";
    }

    /**
     * Both setup-camera views share this listener; the log records which view was tapped. Nothing
     * happens if the host does not implement ExistingCameraViewInteraction.
     */
    private final View.OnClickListener goToSetUpCameraListener = v -> {
        if(activity instanceof ExistingCameraViewInteraction) {
            Timber.d("id first %s second %s", v.getId() == R.id.setup_camera_view, v.getId() == R.id.setup_camera_view_in_list);
            ((ExistingCameraViewInteraction) activity).goToNewCameraFragment();
        }
    };

    @Override
    public int getDisplayState() {
        return STATE_EXISTING_DEVICE;
    }

    /**
     * Host activities implement this to navigate when a setup-camera view is tapped.
     */
    public interface ExistingCameraViewInteraction {
        void goToNewCameraFragment();
    }
}
