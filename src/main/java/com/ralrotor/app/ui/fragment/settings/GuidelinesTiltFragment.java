/*
 * Measures the current tilt when the next button is tapped, saves it through the hosting settings
 * activity, then plays a short confirm sequence before moving to the next fragment. The chain runs
 * tilt read, then an optional wait so the measuring state shows for at least
 * MIN_TIME_ON_SCREEN_MS, then a spring that scales in a checkmark, then a CONFIRM_ICON_TIME_MS
 * timer, then navigation and a fade. Each pending step is held in a field so onStop can cancel it,
 * and onStart resets the views to the idle state.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.RxUtil;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Fragment that guides the user through how to set a tilt angle for guidelines
 */
public class GuidelinesTiltFragment extends AbstractGuidelinesFragment {

  /**
   * Minimum time, counted from the tap, that the measuring text and loading button stay up, so a
   * fast reading does not flash past.
   */
  private static final int MIN_TIME_ON_SCREEN_MS = 1000;
  /**
   * How long the checkmark stays at full size, counted from when its spring comes to rest, before
   * moving on.
   */
  private static final int CONFIRM_ICON_TIME_MS = 700;

  private TextView measuringView;
  private NextButtonView nextButtonView;
  ImageView confirmImageView;

  /**
   * The subscriptions and the spring are kept in fields so onStop can cancel whichever step of the
   * measure, confirm and advance chain is still pending.
   */
  private Subscription tiltSub;
  private Subscription loadingDelaySub;
  Subscription goToNextFragmentDelaySub;
  private Spring confirmSpring;
  /**
   * Time of the latest tap; goToNextWithPossibleDelay subtracts it from the current time to see
   * how long the loading state has been shown.
   */
  private long startMeasureTime;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_guidelines_tilt, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    measuringView = (TextView) view.findViewById(R.id.measuring_text);
    nextButtonView = (NextButtonView) view.findViewById(R.id.btn_next);
    confirmImageView = (ImageView) view.findViewById(R.id.confirm_image);

    nextButtonView.setOnClickListener(v -> {
      startMeasureTime = System.currentTimeMillis();

      measuringView.setText(R.string.gl_tilt_measuring);
      measuringView.setVisibility(View.VISIBLE);

      nextButtonView.setLoading(true);

      tiltSub = getImmediateTilt()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(angle -> {
            Timber.d("guidelines - save current angle: " + angle);
            // set angle
            if (guidelinesSettingsActivity != null) {
              // With no settings activity attached the angle is not saved, but the flow still goes
              // on to the confirm step.
              guidelinesSettingsActivity.setGuidelineTilt(angle);
            }
            goToNextWithPossibleDelay();
          }, throwable -> {
            Timber.e(throwable, "guidelines - could not get current angle from hub");
            // The UI goes back to its defaults first, and the error text and retry state then
            // replace what reset set.
            reset();
            measuringView.setText(R.string.gl_tilt_error);
            measuringView.setVisibility(View.VISIBLE);
            nextButtonView.setRetry();
          });
    });
    nextButtonView.setOk();
  }

  @Override public void onStart() {
    super.onStart();

    // Runs on every start, so coming back after the checkmark or an error shows the button again
    // and hides the checkmark.
    reset();
  }

  @Override public void onStop() {
    super.onStop();

    Timber.d("Lifecycle - onStop");
    tiltSub = RxUtil.safeUnSubscribe(tiltSub);
    goToNextFragmentDelaySub = RxUtil.safeUnSubscribe(goToNextFragmentDelaySub);
    loadingDelaySub = RxUtil.safeUnSubscribe(loadingDelaySub);
    // A checkmark spring that comes to rest after stop would start the delay above again.
    if (confirmSpring != null) {
      confirmSpring.destroy();
      confirmSpring = null;
    }
  }

  @Override public String getSettingsTitle() {
    return getString(R.string.gl_tilt);
  }

  @Override public String getCurrentState() {
    return "tilt";
  }

  private void reset() {
    nextButtonView.setVisibility(View.VISIBLE);
    nextButtonView.setLoading(false);
    nextButtonView.setOk();

    measuringView.setVisibility(View.INVISIBLE);
    confirmImageView.setVisibility(View.INVISIBLE);
  }

  /**
   * Do a quick transition to the next fragment
   */
  private void goToNextWithPossibleDelay() {
    // if we have a minimum delay, make sure that time is spent on the loading screen
    long timeSpentMs = System.currentTimeMillis() - startMeasureTime;
    // Example: a reading after 300 ms leaves 1000 - 300 = 700 ms, so a 700 ms timer runs; a
    // reading after 1200 ms gives -200 and the checkmark shows at once.
    long timeLeftToSpend = MIN_TIME_ON_SCREEN_MS - timeSpentMs;
    if (timeLeftToSpend > 0) {
      loadingDelaySub =
          Observable.timer(timeLeftToSpend, TimeUnit.MILLISECONDS)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(timerVal -> {
                // Clears the loading state before the checkmark; showConfirmTimer then hides the
                // button and the text.
                reset();
                showConfirmTimer();
              });
    } else {
      // continue to confirm screen, already spent the min time on loading
      showConfirmTimer();
    }
  }

  /**
   * Scale in the checkmark image, show it for a small amount of time, then move to the next
   * fragment
   */
  private void showConfirmTimer() {
    measuringView.setVisibility(View.INVISIBLE);
    nextButtonView.setVisibility(View.INVISIBLE);

    SpringSystem scaleSpringSystem = SpringSystem.create();
    final Spring scaleSpring = scaleSpringSystem.createSpring();
    confirmSpring = scaleSpring;
    final SpringConfig config = SpringConfig.fromBouncinessAndSpeed(15, 20);
    scaleSpring.setSpringConfig(config);

    confirmImageView.setVisibility(View.VISIBLE);

    scaleSpring.addListener(new SimpleSpringListener() {
      @Override
      public void onSpringUpdate(Spring spring) {
        float value = (float) spring.getCurrentValue();
        // Both axes use the same spring value, so the checkmark grows evenly as the spring moves
        // toward its end value of 1.
        confirmImageView.setScaleX(value);
        confirmImageView.setScaleY(value);
      }

      @Override
      public void onSpringAtRest(Spring spring) {
        // The hold timer starts only once the scale animation has settled, so the checkmark is
        // shown at full size for the whole 700 ms.
        goToNextFragmentDelaySub = Observable.timer(CONFIRM_ICON_TIME_MS, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(timerVal -> {
              moveToNextFragment();
              confirmFadeOut();
            });
      }
    });

    scaleSpring.setEndValue(1D);
  }

  final void confirmFadeOut() {

    // The fade length follows the platform's short animation time and is not fixed here.
    int shortAnimTime =
        getResources().getInteger(android.R.integer.config_shortAnimTime);

    ObjectAnimator confirmImageFade =
        ObjectAnimator.ofFloat(confirmImageView, "alpha", 1f, 0f);
    confirmImageFade.setDuration(shortAnimTime);
    confirmImageFade.start();
  }
}
