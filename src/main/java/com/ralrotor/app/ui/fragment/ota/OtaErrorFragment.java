/*
 * Error screen for a failed OTA. It reads a Result from its arguments under OTA_ERROR_RESULT, maps
 * its thrift Error (or, when that is null, its throwable) to an Info holding heading, body text
 * and flags, and shows it. The recoverable flag decides the next button's action: recoverable
 * errors show Retry and call onRetry on the host, while non-recoverable ones and
 * InterfaceNotSupported send onBack. The back button sends onBack.
 */
package com.ralrotor.app.ui.fragment.ota;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.rest.UrlLoader;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.thrift.generated.common.Error;

import org.apache.thrift.TException;

import timber.log.Timber;

public class OtaErrorFragment extends AbstractOtaFragment {
    /**
     * Argument key under which the host passes the Result to show. The value is cast straight to
     * Result.
     */
    public static final String OTA_ERROR_RESULT = "OTA_ERROR_RESULT";

    private TextView heading, content;
    private NextButtonView btn_next;
    private UrlLoader urlLoader;
    private boolean hasSupportLink;
    /**
     * Set by fillContent and read by the next button's click handler to choose between retry and
     * back.
     */
    private boolean recoverable;
    private Result result;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ota_error, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        urlLoader = UrlLoader.Companion.getSharedInstance(getActivity());

        heading = (TextView) view.findViewById(R.id.heading);
        content = (TextView) view.findViewById(R.id.content);

        btn_next = (NextButtonView) view.findViewById(R.id.btn_next);
        btn_next.setVisibility(View.VISIBLE);
        // Example: NetworkError gives recoverable true, so a click calls onRetry and puts the
        // button into its loading state. TemperatureTooLow gives recoverable false and calls
        // onBack. InterfaceNotSupported is recoverable but still goes back, matching the OK label
        // fillContent gives it.
        btn_next.setOnClickListener(v -> {
            // go back or retry depending on result type
            if(!recoverable || result.thriftError==Error.InterfaceNotSupported) {
                if (activity != null && activity instanceof OnOtaListener) {
                    ((OnOtaListener) activity).onBack();
                }
            } else {
                if (activity != null && activity instanceof OnOtaListener) {
                    ((OnOtaListener) activity).onRetry();
                    // Loading is set only once onRetry has been handed to a host that implements
                    // the listener.
                    btn_next.setLoading(true);
                }
            }
        });

        ImageView btn_back = (ImageView) view.findViewById(R.id.backButton);
        btn_back.setVisibility(View.VISIBLE);
        // Hides both right-side header controls in the layout.
        view.findViewById(R.id.right_button_tv).setVisibility(View.GONE);
        view.findViewById(R.id.right_button_iv).setVisibility(View.GONE);
        btn_back.setOnClickListener(v -> {
            if (activity != null && activity instanceof OnOtaListener) {
                ((OnOtaListener) activity).onBack();
            }
        });

        // Without arguments nothing is filled in and result stays null, so heading and content
        // keep whatever the layout defines.
        if (getArguments() != null) {
            result = (Result) getArguments().get(OTA_ERROR_RESULT);
            Error error = result.thriftError;

            Timber.d("Thrift error: " + error + " ; throwable: " + result.throwable);

            // A thrift error code takes precedence; the throwable is examined only when no code
            // was reported.
            if (error != null) {
                fillContent(getInfoFromThriftError(error));
            } else {
                fillContent(getInfoFromThrowable(result.throwable));
            }
        }
    }


    /**
     * Must run after result is set, because it reads result.thriftError to pick the OK label over
     * Retry. When recoverable is false, the button's label is left as the layout set it.
     */
    public void fillContent(Info info) {
        heading.setText(info.heading);
        content.setText(info.content);
        hasSupportLink = info.hasSupportLink;
        recoverable = info.recoverable;
        if (recoverable) {
            btn_next.setVisibility(View.VISIBLE);
            if(result.thriftError==Error.InterfaceNotSupported) {
                btn_next.setOk();
            } else {
                btn_next.setRetry();
            }
        }
    }

    /**
     * Maps each Error code to text and flags. Info's constructor takes hasSupportLink before
     * recoverable, so "true, false" means a support link and no retry. Codes not listed fall back
     * to the generic not-going-through text, marked recoverable.
     */
    public Info getInfoFromThriftError(Error error) {
        Info info;
        switch (error) {
            // Temperature, battery and check-in problems are treated as conditions the user must
            // resolve first, so they are not retryable.
            case TemperatureTooLow:
                info = new Info(getString(R.string.ota_temp_too_low_head),
                        getString(R.string.ota_temp_too_low_content),
                        true, false);
                break;
            case TemperatureTooHigh:
                info = new Info(getString(R.string.ota_temp_too_high_head),
                        getString(R.string.ota_temp_too_high_content),
                        true, false);
                break;
            case BatteryTooLow:
                info = new Info(getString(R.string.ota_battery_too_low_head),
                        getString(R.string.ota_battery_too_low_content),
                        true, false);
                break;
            case NetworkError:
            case GenericError:
                info = new Info(getString(R.string.ota_not_going_through_head),
                        getString(R.string.ota_not_going_through_content_1),
                        false, true);
                break;
            case VerificationFailed:
            case FileNotFound:
            case Interrupted:
            case Canceled:
                info = new Info(getString(R.string.ota_not_going_through_head),
                        getString(R.string.ota_not_going_through_content_3),
                        false, true);
                break;
            case CheckinFailed:
                info = new Info(getString(R.string.ota_product_unavailable_head),
                        getString(R.string.ota_product_unavailable_content),
                        true, false);
                break;
            case InterfaceNotSupported:
                info = new Info(getString(R.string.ota_not_going_through_head),
                        getString(R.string.ota_not_going_through_content_2),
                        false, true);
                break;
            default:
                info = new Info(getString(R.string.ota_not_going_through_head),
                        getString(R.string.ota_not_going_through_content_3),
                        false, true);
                break;
        }
        return info;
    }

    /**
     * Used when no thrift code is present. TException and WifiException get the car adapter text
     * with both flags set. A message containing OTA_DOWNLOAD_FAILED gets the download-failed text.
     * Anything else, including a null throwable, gets the generic retryable text.
     */
    public Info getInfoFromThrowable(Throwable throwable){
        Info info;
        if(throwable instanceof TException || throwable instanceof HubWifiManager.WifiException){
            info = new Info(getString(R.string.ota_car_adapter_head),
                    getString(R.string.ota_car_adapter_content),
                    true, true);
        }else{
            // other throwables: check whether downloading the ota to the hub failed
            if(throwable!=null && throwable.getMessage()!=null && throwable.getMessage().contains(
                    "OTA_DOWNLOAD_FAILED")) {
                // Shows the raw message through Util.debugToast alongside the localized text.
                Util.debugToast(getActivity(), throwable.getMessage(), true);
                info = new Info(getString(R.string.ota_download_failed_head),
                        getString(R.string.ota_download_failed_content),
                        false, true);
            } else {
                info = new Info(getString(R.string.ota_not_going_through_head),
                        getString(R.string.ota_not_going_through_content_3),
                        false, true);
            }
        }
        return info;
    }


    /**
     * Holder for what fillContent displays. Its package-private fields are set only by the
     * constructor.
     */
    static class Info {
        String heading;
        String content;
        boolean recoverable;
        boolean hasSupportLink;

        public Info(String heading, String content, boolean hasSupportLink, boolean recoverable) {
            this.heading = heading;
            this.content = content;
            this.recoverable = recoverable;
            this.hasSupportLink = hasSupportLink;
        }

    }
}
