/*
 * A base screen for a step-by-step setup flow, plus an adapter that lists Bluetooth device scan
 * results. On attach it caches the host activity, and it hooks an optional back button to that
 * activity. Each resume asks the host to reset its background video. The first resume also plays a
 * one-time entrance animation that slides in the heading and content and reveals the next button
 * after a one-second delay. The adapter shows each scan with a connect or setup label and reports
 * taps to an optional BleConnectionController.
 */
package com.ralrotor.app.ui.fragment.intro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.app.ui.view.RssiView;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Subclasses must supply getDisplayState and may override getMovieAsset, onBackPressed and
 * onPerformEntranceAnimation.
 */
public abstract class AbstractIntroFragment extends Fragment {

    public static final String WELCOME_MOVIE_ASSET = "mp4/welcome_video.mp4";
    public static final String INSTALL_MOVIE_ASSET = "mp4/install.mp4";

    protected static final String EXTRA_CONFIGURED_DEVICES = "configured_devices";
    protected static final String EXTRA_UNCONFIGURED_DEVICES = "unconfigured_devices";

    public static final String EXTRA_SELECTED_DEVICE = "selected_device";
    public static final String EXTRA_SHOULD_PERFORM_ENTER_ANIMATION = "shouldPerformEnterAnimation";

    /**
     * Values returned by getDisplayState; the DisplayState marker has source retention only, so it
     * is gone after compilation and checks nothing at runtime.
     */
    public static final int STATE_WELCOME = 0;
    public static final int STATE_WIFI_BT_INFO = 1;
    public static final int STATE_NEW_DEVICE = 2;
    public static final int STATE_EXISTING_DEVICE = 3;
    public static final int STATE_ACCOUNT_SIGN_UP = 4;
    public static final int TERMS_AND_SERVICE = 6;
    public static final int STATE_INSTALL_DEVICE = 7;
    public static final int STATE_ENTER_PASSWORD = 8;
    public static final int STATE_CONNECTING = 9;
    public static final int STATE_OTA = 10;
    public static final int STATE_CONCLUSION = 11;
    public static final int STATE_ADD_ANOTHER_LIST = 12;
    /**
     * The pending one-second delay before the next button animates; onPause cancels it through
     * RxUtil.
     */
    Subscription nextButtonEnterTimer;
    /**
     * Set in onAttach and cleared in onDetach, so callbacks that can fire while detached must
     * check it for null.
     */
    Activity activity;

    /**
     * Keeps the entrance animation to the first onResume; onDestroy clears it so a later resume
     * can animate again.
     */
    private boolean performedEnterAnimation;
    /**
     * Starts true; a false value under EXTRA_SHOULD_PERFORM_ENTER_ANIMATION in the arguments turns
     * the animation off.
     */
    private boolean shouldPerformEnterAnimation = true;

    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayState {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface MovieAsset {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        performedEnterAnimation = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields true, and with no arguments bundle the current value is kept.
            shouldPerformEnterAnimation = args.getBoolean(EXTRA_SHOULD_PERFORM_ENTER_ANIMATION, true);
        }


        // Not every layout has a back button, so a missing view is skipped.
        ImageView backButton = ((ImageView) view.findViewById(R.id.backButton));
        if (backButton != null) {
            backButton.setOnClickListener((v) -> {
                if (activity != null) {
                    activity.onBackPressed();
                }
            });
        }
    }

    /**
     * Runs only when the heading, content and btn_next views all exist; if any is missing nothing
     * animates. The heading gets 250 and the content 350 in its BounceView, so the two enter
     * staggered.
     */
    protected void onPerformEntranceAnimation() {
        View heading = getView().findViewById(R.id.heading);
        View content = getView().findViewById(R.id.content);
        NextButtonView nextButtonView = (NextButtonView) getView().findViewById(R.id.btn_next);
        if (heading != null && content != null && nextButtonView != null) {
            ViewUtils.bounceInViewsFromRight(
                    new ViewUtils.BounceView(heading, 250),
                    new ViewUtils.BounceView(content, 350));
            // Hidden first so the button cannot show before its delayed reveal.
            nextButtonView.setVisibility(View.INVISIBLE);
            startNextButtonEnterAnimation(nextButtonView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the default getMovieAsset the host receives null here.
        if (activity instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) activity).resetVideo(getMovieAsset());
        }


        // onResume runs again after every pause, so both flags are checked before animating.
        if (!performedEnterAnimation && shouldPerformEnterAnimation) {
            performedEnterAnimation = true;
            onPerformEntranceAnimation();
        }

    }

    /**
     * Base answer is false; subclasses override it to answer differently.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling triggers the doOnUnsubscribe action, which makes the button visible, so
        // pausing mid-delay does not leave it hidden.
        nextButtonEnterTimer = RxUtil.safeUnSubscribe(nextButtonEnterTimer);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    void startNextButtonEnterAnimation(NextButtonView nextButton) {
        nextButton.setVisibility(View.INVISIBLE);
        // Emits once after 1000 ms on the main thread, then calls animateVisibility; the
        // unsubscribe action also forces VISIBLE when cancelled early.
        nextButtonEnterTimer = Observable
                .timer(1000l, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(() -> {
                    nextButton.setVisibility(View.VISIBLE);
                }).subscribe((res) -> {
                    nextButton.animateVisibility();
                });
    }

    private void scaleTextureView(TextureView textureView) {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setScaleY(3.17f);
            textureView.invalidate();
            textureView.requestLayout();
        }
    }

    /**
     * Default null; subclasses return an asset path such as WELCOME_MOVIE_ASSET.
     */
    @Nullable
    public String getMovieAsset() {
        return null;
    }

    public abstract @DisplayState
    int getDisplayState();

    /**
     * onResume calls resetVideo only when the attached activity implements this.
     */
    public interface OnFragmentInteractionListener {
        void goToNextDisplay();

        void goToDisplay(AbstractIntroFragment fragment);

        void resetVideo(String movieAsset);
    }

    /**
     * HubListAdapter calls selectedDevice, passing its own configured flag with the tapped scan.
     */
    public interface BleConnectionController {
        void selectedDevice(HubManager.BleDeviceScan deviceScan, boolean configured);

        void connectToConfiguredDevice(HubManager.BleDeviceScan deviceScan, String password, OnConnectionCallback callback);

        void connectToUnConfiguredDevice(HubManager.BleDeviceScan deviceScan, OnConnectionCallback callback);

        void connectToConfiguredDevice(String deviceName, String ssid, String password, OnConnectionCallback callback);

        void clearSelectedDevice();
    }

    /**
     * Outcome of a connect attempt: onSuccess, or onFailed with the cause.
     */
    public interface OnConnectionCallback {
        void onSuccess();

        void onFailed(Throwable t);
    }

    /**
     * Looks up the row views once, from the layout inflated by onCreateViewHolder.
     */
    private static class HubListViewHolder extends RecyclerView.ViewHolder {

        TextView hubNameTextView;
        RssiView rssiView;
        TextView connectButton;
        View blinkButton;

        public HubListViewHolder(View itemView) {
            super(itemView);
            hubNameTextView = (TextView) itemView.findViewById(R.id.hub_name);
            connectButton = (TextView) itemView.findViewById(R.id.connect_button);
            rssiView = (RssiView) itemView.findViewById(R.id.rssi);
            blinkButton = itemView.findViewById(R.id.blink_button);
        }
    }

    /**
     * Each row shows one BleDeviceScan, kept in the scans list in sorted order.
     */
    static class HubListAdapter extends RecyclerView.Adapter<HubListViewHolder> {

        private LayoutInflater inflater;
        private List<HubManager.BleDeviceScan> scans;
        private BleConnectionController bleConnectionController;
        private Context context;
        private boolean configured;

        /**
         * Sorts the given list in place and keeps it, so the caller's list is reordered and
         * shared; the scan type must be Comparable. Stable ids let rows follow their device across
         * re-sorts.
         */
        HubListAdapter(Context context, List<HubManager.BleDeviceScan> list, @Nullable BleConnectionController connectionController, boolean configured) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.scans = list;
            this.bleConnectionController = connectionController;
            this.configured = configured;
            Collections.sort(this.scans);
            setHasStableIds(true);
        }

        @Override
        public HubListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HubListViewHolder(inflater.inflate(R.layout.view_hub_list, parent, false));
        }

        @Override
        public void onBindViewHolder(HubListViewHolder holder, int position) {
            HubManager.BleDeviceScan scan = scans.get(position);
            holder.hubNameTextView.setText(scan.deviceName);
            holder.rssiView.setSignalFromRssi(scan.rssi);

            // Configured devices show a connect label with no blink button; unconfigured ones show
            // a setup label and a blink button.
            if (configured) {
                holder.connectButton.setText(context.getString(R.string.connect));
                holder.blinkButton.setVisibility(View.GONE);
            } else {
                holder.connectButton.setText(context.getString(R.string.setup));
                holder.blinkButton.setVisibility(View.VISIBLE);
            }

            // Listeners are set on every bind so a recycled row acts on the scan now at this
            // position, not on the one it showed before.
            holder.blinkButton.setOnClickListener(v -> {
                HubManager.getSharedInstance(context).blinkRsmLight(scan.device);
            });

            holder.connectButton.setOnClickListener(v -> {
                // With no controller given, tapping connect does nothing.
                if (bleConnectionController != null) {
                    bleConnectionController.selectedDevice(scan, configured);
                }
            });
        }

        @Override
        public int getItemCount() {
            return scans.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is taken from the device address, so the same device keeps the same id
            // wherever sorting moves it.
            return scans.get(position).getAddress().hashCode();
        }

        public void updateDeviceList(Collection<HubManager.BleDeviceScan> list) {
            // Replaces the adapter's list contents, re-sorts them, and then redraws every row with
            // notifyDataSetChanged.
            scans.clear();
            scans.addAll(list);
            Collections.sort(scans);
            notifyDataSetChanged();
        }
    }
}
