/*
 * Collects a passcode for a Bluetooth device chosen on an earlier screen and asks the hosting
 * activity to connect with it. The device arrives as a fragment argument. The activity is reached
 * only through the BleConnectionController and OnFragmentInteractionListener interfaces, so an
 * activity implementing neither makes the buttons do nothing. A length check decides both when the
 * next button appears and whether a connect attempt starts, and connection failures become an
 * inline error under the field. Focus, taps and back presses drive one shared animator that
 * collapses the first sub text while the keyboard is up and restores it afterwards, using a height
 * measured once after the first layout.
 */
package com.ralrotor.app.ui.fragment.intro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.BackAwareEditText;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.hub.HubManager;

import timber.log.Timber;

public class EnterPasswordFragment extends AbstractIntroFragment {
  /**
   * Start delays for the collapse (keyboard shown) and expand (keyboard hidden) animations of the
   * first sub text; both animations then run for the same duration.
   */
  private static final int SHOW_KEYBOARD_DELAY_MS = 100;
  private static final int HIDE_KEYBOARD_DELAY_MS = 150;
  private static final int HIDE_SHOW_KEY_ANIMATOR_DURATION_MS = 250;

  private BackAwareEditText passwordEditText;
  private NextButtonView nextButtonView;

  private int tomatoColor;
  private int greyColor;

  private View subText1;
  private View subText2;
  private TextView errorText;

  private HubManager.BleDeviceScan selectedDevice = null;

  /**
   * Guards against repeated focus and click events restarting the same animation; onStart resets
   * it to false.
   */
  private boolean keyboardShown = false;
  /**
   * Stays 0 until the global layout listener runs, and onStart skips restoring the height while it
   * is 0.
   */
  private int subTextStartHeight;

  /**
   * Only one animator exists at a time: each show or hide cancels a running one before replacing
   * it, and onStop cancels it too.
   */
  private ValueAnimator hideShowAnimator;

  /**
   * onViewCreated reads the device back under the same "selected_device" key and puts its name in
   * the heading.
   */
  public static EnterPasswordFragment createInstance(HubManager.BleDeviceScan device) {
    EnterPasswordFragment fragment = new EnterPasswordFragment();

    Bundle args = new Bundle();

    args.putParcelable("selected_device", device);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.intro_fragment_enter_password, container, false);
  }

  @Override
  public void onPerformEntranceAnimation() {
    View heading = getView().findViewById(R.id.heading);
    View passwordTxt = getView().findViewById(R.id.password_text);

    // Heading, sub texts and field bounce in at staggered delays of 250, 350, 350 and 450.
    // subText1 and subText2 are only assigned in onViewCreated, so this must run after it.
    ViewUtils.bounceInViewsFromRight(new ViewUtils.BounceView(heading, 250),
      new ViewUtils.BounceView(subText1, 350),
      new ViewUtils.BounceView(subText2, 350),
      new ViewUtils.BounceView(passwordTxt, 450));
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Bundle args = getArguments();

    if (args != null) {
      selectedDevice = args.getParcelable("selected_device");
    }

    TextView noPasscodeTextView = (TextView) view.findViewById(R.id.right_button_tv);
    noPasscodeTextView.setVisibility(View.VISIBLE);
    noPasscodeTextView.setText(R.string.dont_have_passcode);
    // The "don't have a passcode" link sends the same device to the screen that connects without a
    // passcode.
    noPasscodeTextView.setOnClickListener(v -> {
      if (activity instanceof OnFragmentInteractionListener) {
        ConnectExistingDeviceWithoutPasswordFragment fragment = ConnectExistingDeviceWithoutPasswordFragment.Companion.createInstance(selectedDevice);
        ((OnFragmentInteractionListener) activity).goToDisplay(fragment);
      }
    });

    tomatoColor = getResources().getColor(R.color.tomato);
    greyColor = getResources().getColor(R.color.grey_text);

    passwordEditText = (BackAwareEditText) view.findViewById(R.id.password_text);

    TextView title = (TextView) view.findViewById(R.id.heading);
    title.setText(getString(R.string.enter_password_title, selectedDevice.deviceName));

    nextButtonView = (NextButtonView) view.findViewById(R.id.btn_next);
    // The button is never hidden again once shown, so the text may have shrunk below the minimum;
    // the check is repeated before connecting.
    nextButtonView.setOnClickListener(v -> {
      if (validateWifiPassword()) {
        attemptWifiConnection();
      } else {
        showErrorUi(Util.safeGetString(getContext(), R.string.passcode_error));
      }
    });

    subText1 = view.findViewById(R.id.sub_text_01);
    subText2 = view.findViewById(R.id.sub_text_02);

    errorText = (TextView) view.findViewById(R.id.input_error);

    // mutate() gives this field its own drawable state, so the tint does not spread to other views
    // sharing the background.
    passwordEditText.getBackground().mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP);

    passwordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        hideErrorUi();

        // Every edit clears any error. The button animates in the first time the text reaches the
        // minimum length, for example on typing the eighth character.
        if (validateWifiPassword() && nextButtonView.getVisibility() != View.VISIBLE) {
          nextButtonView.animateVisibility();
        }
      }

      @Override
      public void afterTextChanged(Editable s) { }
    });

    passwordEditText.setOnClickListener(v -> {
      onShowKeyboard();
      hideErrorUi();
    });

    // A back press while editing is handled as the keyboard closing, which expands the sub text
    // again.
    passwordEditText.setBackPressedListener(editText -> onHideKeyboard());

    passwordEditText.setOnFocusChangeListener((v, hasFocus) -> {
      if (hasFocus) {
        onShowKeyboard();
        hideErrorUi();
      }
    });

    // Hidden until the text watcher finds a valid length.
    nextButtonView.setVisibility(View.GONE);

    //Record the height of the sub text, used to animate it when the keyboard is opened or hidden
    subText1.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
  }

  @Override
  public void onStart() {
    super.onStart();
    keyboardShown = false;
    // Returning to this screen closes the keyboard. If a measured height exists, it undoes any
    // collapse left from before the fragment stopped.
    Util.closeKeyboard(getActivity());

    if (subTextStartHeight != 0) {
      subText1.setVisibility(View.VISIBLE);
      subText1.getLayoutParams().height = subTextStartHeight;
      subText1.requestLayout();
    }
  }

  /**
   * Removes itself after the first call, so later layouts, including the animated ones that shrink
   * subText1, cannot overwrite the measured start height.
   */
  private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
      subTextStartHeight = subText1.getHeight();
      subText1.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }
  };

  @Override
  @Nullable
  public String getMovieAsset() {
    return null;
  }

  @Override
  public int getDisplayState() {
    return STATE_ENTER_PASSWORD;
  }

  /**
   * Only runs when the activity is a BleConnectionController. It shows loading, then closes the
   * keyboard and expands the sub text before handing the device and typed passcode to the
   * activity.
   */
  private void attemptWifiConnection() {
    if (activity instanceof BleConnectionController) {
      nextButtonView.setLoading(true);
      Util.closeKeyboard(getActivity());
      onHideKeyboard();

      ((BleConnectionController) activity).connectToConfiguredDevice(selectedDevice, passwordEditText.getText().toString(),
        new OnConnectionCallback() {
          @Override
          public void onFailed(Throwable throwable) {
            nextButtonView.setLoading(false);

            Timber.e(throwable, "Failed to connect to %s", selectedDevice.getAddress());

            // A stalled connection reports a timeout naming the device that the exception carries.
            if (throwable instanceof HubManager.StalledConnectionException) {
              String errorMsg = Util.safeGetString(getContext(),
                R.string.connection_timed_out,
                ((HubManager.StalledConnectionException) throwable).getDevice().getName());

              showErrorUi(errorMsg);
            } else if (throwable instanceof HubWifiManager.WifiException) {
              String exceptionReason = ((HubWifiManager.WifiException) throwable).getWifiExceptionReason();

              // The reason "authenticationError" reuses the wrong-passcode message. Any other
              // Wi-Fi reason, and any other throwable, gets the generic failure message with the
              // selected device's name.
              if ("authenticationError".equals(exceptionReason)) {
                showErrorUi(Util.safeGetString(getContext(), R.string.passcode_error));
              } else {
                showErrorUi(Util.safeGetString(getContext(), R.string.failed_to_connect, selectedDevice.deviceName));
              }
            } else {
              showErrorUi(Util.safeGetString(getContext(), R.string.failed_to_connect, selectedDevice.deviceName));
            }
          }

          @Override
          public void onSuccess() {
            // Loading is cleared before moving on; advancing only happens if the activity is an
            // OnFragmentInteractionListener.
            nextButtonView.setLoading(false);

            if (activity instanceof OnFragmentInteractionListener) {
              ((OnFragmentInteractionListener) activity).goToNextDisplay();
            }
          }
        });
    }
  }

  private void onHideKeyboard() {
    if (keyboardShown) {
      keyboardShown = false;

      if (ViewUtils.isAnimationRunning(hideShowAnimator)) {
        hideShowAnimator.cancel();
      }

      // Expands from 0 back to the measured height. The view is made visible at start because the
      // collapse animation leaves it invisible.
      hideShowAnimator = ValueAnimator.ofInt(0, subTextStartHeight);
      hideShowAnimator.addUpdateListener(animation -> {
          subText1.getLayoutParams().height = (int) animation.getAnimatedValue();
          subText1.requestLayout();
      });

      hideShowAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
          subText1.setVisibility(View.VISIBLE);
        }
      });

      hideShowAnimator.setStartDelay(HIDE_KEYBOARD_DELAY_MS);
      hideShowAnimator.setDuration(HIDE_SHOW_KEY_ANIMATOR_DURATION_MS);
      hideShowAnimator.start();
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // A cancelled collapse can leave a partial height; onStart restores the full height when the
    // fragment returns.
    if (ViewUtils.isAnimationRunning(hideShowAnimator)) {
      hideShowAnimator.cancel();
    }
  }

  private void onShowKeyboard() {
    if (!keyboardShown) {
      keyboardShown = true;

      if (ViewUtils.isAnimationRunning(hideShowAnimator)) {
        hideShowAnimator.cancel();
      }

      // Collapses from the measured height to 0, then hides the view once the animation ends.
      hideShowAnimator = ValueAnimator.ofInt(subTextStartHeight, 0);
      hideShowAnimator.addUpdateListener(animation -> {
        subText1.getLayoutParams().height = (int) animation.getAnimatedValue();
        subText1.requestLayout();
      });

      hideShowAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          subText1.setVisibility(View.INVISIBLE);
        }
      });

      hideShowAnimator.setStartDelay(SHOW_KEYBOARD_DELAY_MS);
      hideShowAnimator.setDuration(HIDE_SHOW_KEY_ANIMATOR_DURATION_MS);
      hideShowAnimator.start();
    }
  }

  private void showErrorUi(String errorMsg) {
    errorText.setVisibility(View.VISIBLE);
    errorText.setText(errorMsg);
    // An error tints the field's background tomato; hideErrorUi puts back the grey tint set in
    // onViewCreated.
    passwordEditText.getBackground().mutate().setColorFilter(tomatoColor, PorterDuff.Mode.SRC_ATOP);
  }

  private void hideErrorUi() {
    errorText.setVisibility(View.GONE);
    passwordEditText.getBackground().mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP);
  }

  private boolean validateWifiPassword() {
    // Length is the only rule: seven characters fail and eight pass, whatever they are.
    return passwordEditText.getText().length() >= 8;
  }

}
