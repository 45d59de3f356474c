/*
 * Shows the screen that appears when video ends: a set of app-launcher tiles plus a
 * return-to-video panel, optionally in an error state described by a VideoErrorResult passed in
 * the intent. onCreate builds the tiles for the current orientation and registers a layout
 * listener that runs once, after views have sizes, to apply either the error UI or the normal
 * weight and then slide the layout in. While an error is shown, back or a touch on the layout
 * clears errorResult and animates back to the normal state. Otherwise back or the return-to-video
 * click plays an exit animation that ends with RESULT_OK and finish(). The orientation strings
 * "portrait" and "landscape" choose the axis of every animation, and any other value leaves the
 * animator sets empty.
 */
package com.ralrotor.app.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotor.app.Analytics;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.VideoErrorResult;
import com.ralrotor.app.db.LauncherData;
import com.ralrotor.app.service.HubConnectionService;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.AppLauncherView;
import com.ralrotor.app.ui.view.ReturnToVideoView;
import com.ralrotor.app.ui.view.clickspannable.ClickableSpanThemeUI;
import com.ralrotor.app.ui.view.clickspannable.ClickableSpanWithText;
import com.ralrotor.app.ui.view.clickspannable.LinkClickableTextView;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Activity that shows the user options for either launching other apps or going back to video,
 * along with any video error that occurred.
 */
public class VideoEndActivity extends LockScreenActivity {

  /**
   * Linear timing is used for the error-to-normal transition, and decelerate timing for the enter
   * and exit slides.
   */
  private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
  private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

  /**
   * Intent extra key for the VideoErrorResult parcelable; if present when the activity is created,
   * the screen opens in the error state.
   */
  public static final String EXTRA_ERROR_RESULT = "extraErrorResult";

  /**
   * Weight sums handed to returnToVideoView.setUpErrorView when the error UI is built, picked by
   * orientation in getReturnViewWeightSum.
   */
  private static final float WEIGHT_SUM_LANDSCAPE = 10f;
  private static final float WEIGHT_SUM_PORTRAIT = 15.2f;

  /** Length of animation in millis */
  private static final int ANIMATION_DURATION_MS = 400;
  /** Delay in millis before the enter animation starts */
  private static final int ENTER_ANIMATION_DELAY_MS = 250;

  private static final int NUM_ITEMS_PER_VIEW = 2; // Number of launcher items per parent layout.
  /**
   * Per-tile layout weight: in landscape two tiles of 0.5 split one parent equally, and in
   * portrait every tile gets 1 inside videoEndLayout, so N tiles share its space evenly.
   */
  private static final float LANDSCAPE_WEIGHT = 0.5f;
  private static final float PORTRAIT_WEIGHT = 1f;
  /**
   * Null means the normal state; onBackPressed, the layout touch listener and globalLayoutListener
   * all branch on it.
   */
  private VideoErrorResult errorResult;

  /**
   * Every tile created in either orientation, used to move icons and toggle clickability when
   * entering or leaving the error state.
   */
  private List<AppLauncherView> launcherViews = new ArrayList<>();
  private ReturnToVideoView returnToVideoView;

  private LinearLayout videoEndLayout;
  private TextView errorTitleTextView;
  private LinkClickableTextView errorContentTextView;
  private View settingsBtn;

  private ImageView licensePlateView;

  /**
   * Views pushed off screen by the exit animation: each tile in portrait, the two parent groups in
   * landscape; returnToVideoView is not among them because it grows instead.
   */
  private List<View> animatedEnterExitViews = new ArrayList<>();
  /**
   * Decor root; its height or width is the distance the exit and error-collapse animations travel,
   * and it carries the one-shot layout listener.
   */
  private View rootView;

  /**
   * super.onBackPressed is never called, so the activity does not close at once; it finishes only
   * when the exit animation ends, and with an error shown back just leaves the error state.
   */
  @Override public void onBackPressed() {
    if (errorResult == null) {
      createExitAnimation();
    } else {
      closeErrorInfo();
    }

  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_end);
    PreferencesManager.getInstance(getApplicationContext());

    // Null when the extra is absent, which puts the screen in its normal state.
    errorResult = getIntent().getParcelableExtra(EXTRA_ERROR_RESULT);

    Context context = getApplicationContext();
    List<String> chosenLauncherItems = LauncherData.getUserSelectedApps(context);

    returnToVideoView = (ReturnToVideoView) findViewById(R.id.return_to_video);
    videoEndLayout = (LinearLayout) findViewById(R.id.video_end_layout);
    errorTitleTextView = (TextView) findViewById(R.id.alert_text_title);
    errorContentTextView = (LinkClickableTextView) findViewById(R.id.alert_text_content);
    settingsBtn = findViewById(R.id.settings_btn);
    licensePlateView = (ImageView) findViewById(R.id.license_plate_image);

    // Tiles are added only for the two known orientation strings; any other value leaves the
    // layout without tiles.
    switch (ViewUtils.getScreenOrientation(getApplicationContext())) {
      case "portrait":
        setUpPortrait(chosenLauncherItems);
        break;
      case "landscape":
        setUpLandscape(chosenLauncherItems);
        break;
      default:
        break;
    }
    rootView = getWindow().getDecorView().getRootView();
    // Sizes are zero until the first layout pass, so the error UI and the enter animation wait for
    // globalLayoutListener, which unregisters itself after its first call.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

    // The touch is consumed only in the error state; returning false otherwise lets the layout and
    // its children handle it as usual.
    videoEndLayout.setOnTouchListener((View v, MotionEvent event) -> {
      boolean handled = false;
      if (errorResult != null) {
        // The user touched the screen when an error is present, so we should just get out of the
        // error UI state
        closeErrorInfo();
        handled = true;
      }

      return handled;
    });

    // Return to video
    returnToVideoView.setCustomClickListener(v -> {
      createExitAnimation();
    });

    // With a positive status bar height, the window draws under a translucent status bar and the
    // layout is padded down by that height so its content starts below the bar.
    int statusBarHeightPx = ViewUtils.getStatusBarHeight(this);
    if (statusBarHeightPx > 0) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      videoEndLayout.setPadding(0, statusBarHeightPx, 0, 0);
    }
  }

  /**
   * onStart runs every time the activity becomes visible, so the hub is closed on each return to
   * this screen, not only on first creation.
   */
  @Override protected void onStart() {
    super.onStart();

    // We're returning to the app launcher view, so close the hub connection.
    HubConnectionService.closeHub(this.getApplicationContext());
    Analytics.setSessionDestination(Analytics.LaunchDestination.AppLauncher, false);
  }

  /**
   * errorResult is cleared before the animation starts, so back presses and touches during the
   * collapse already take the normal path.
   */
  private void closeErrorInfo() {
    errorResult = null;
    expandUiAfterError();
  }
   /**
   * Sets up the layout for a portrait phone
   */
  private void setUpPortrait(List<String> chosenLauncherItems) {

    Context context = getApplicationContext();

    // Create new LauncherView and append list of chosen apps, both to the animation array and to
    // the view.
    for (String chosenItem : chosenLauncherItems) {
      // Each chosen ID is resolved into LauncherData and a tile, with height 0 and weight 1 so the
      // tiles divide the vertical space by weight.
      LauncherData launcherData = LauncherData.getLauncherDataFromId(context, chosenItem);
      AppLauncherView view = getLauncherView(context, launcherData);
      view.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 0, PORTRAIT_WEIGHT));
      videoEndLayout.addView(view);
      // In portrait each tile slides off on its own during the exit animation.
      animatedEnterExitViews.add(view);
      launcherViews.add(view);
    }
  }

  /**
   * Sets up the layout for a landscape phone
   */
  private void setUpLandscape(List<String> chosenLauncherItems) {

    // In landscape the two parent groups from the layout file slide off on exit rather than the
    // individual tiles.
    ViewGroup firstLaunchers = (ViewGroup) findViewById(R.id.first_launchers);
    ViewGroup secondLaunchers = (ViewGroup) findViewById(R.id.second_launchers);
    animatedEnterExitViews.add(firstLaunchers);
    animatedEnterExitViews.add(secondLaunchers);

    // Fill firstLauncher view with the two first items chosen by the person.
    fillLandscapeView(firstLaunchers, chosenLauncherItems, 0);
    // The second group takes items 2 and 3, so landscape reads indices 0 to 3 and the chosen list
    // must hold at least four IDs, or get() throws IndexOutOfBoundsException.
    fillLandscapeView(secondLaunchers, chosenLauncherItems, 2);
  }

  /**
   * Fills one of the two landscape parents with its launcher views, starting at the given index
   * of the chosen items.
   */
  private void fillLandscapeView(ViewGroup launcherView, List<String> chosenItems, int startIndex) {
    Context context = getApplicationContext();
    // Reads NUM_ITEMS_PER_VIEW consecutive items; for example startIndex 2 gives i = 2 and 3.
    for (int i = startIndex; i < startIndex + NUM_ITEMS_PER_VIEW; i++) {
      LauncherData launcherData = LauncherData
          .getLauncherDataFromId(context, chosenItems.get(i));
      AppLauncherView view = getLauncherView(context, launcherData);
      // Height 0 with weight 0.5 makes the two tiles in a parent split its height equally.
      view.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 0, LANDSCAPE_WEIGHT));
      launcherView.addView(view);
      launcherViews.add(view);
    }
  }

  /**
   * Builds the {@link AppLauncherView} and sets up the correct onclick function.
   */
  private AppLauncherView getLauncherView(Context context, LauncherData launcherData) {
    AppLauncherView appLauncherView = new AppLauncherView(context);
    Drawable icon = launcherData.getIcon(context);
    appLauncherView.setIcon(icon);
    int color = launcherData.getBgColor();
    appLauncherView.setBackgroundColor(color);
    // The launch intent is looked up at click time, so an app installed after this screen was
    // built is launched directly.
    appLauncherView.setOnClickListener(v -> {
      PackageManager pm = getPackageManager();
      Intent launcherIntent = pm.getLaunchIntentForPackage(launcherData.getPackageName());
      // A null launch intent means the package manager found no launchable activity for the
      // package; the store listing is opened instead, and the analytics flag records true for this
      // path and false for a direct launch.
      if (launcherIntent == null) {
        // App is not installed yet, so let's query play store
        Timber.d("LAUNCHER - open play store for uri: <market://details?id=%s>",
            launcherData.getPackageName());
        launcherIntent = new Intent(Intent.ACTION_VIEW);
        launcherIntent.setData(Uri.parse("market://details?id=" + launcherData.getPackageName()));
        // NEW_TASK opens the target in its own task rather than on top of this one.
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Analytics.launchedAppLauncherItem(launcherData, true);
        startActivity(launcherIntent);

      } else {
        // Launch the app using its intent
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Timber.d("LAUNCHER - open app for package: %s", launcherData.getPackageName());

        Analytics.launchedAppLauncherItem(launcherData, false);
        startActivity(launcherIntent);
      }
    });

    return appLauncherView;
  }


  /**
   * Called once from the layout listener, so the views already have sizes; the slide waits 250 ms
   * and then runs for 400 ms.
   */
  private void createEnterAnimation() {
    AnimatorSet animatorSet = new AnimatorSet();
    switch (ViewUtils.getScreenOrientation(getApplicationContext())) {
      case "portrait":
        createPortraitEnterAnimation(animatorSet);
        break;

      case "landscape":
        createLandscapeEnterAnimation(animatorSet);
        break;

      default:
        break;
    }

    // Interpolator and duration set on the AnimatorSet apply to every child animator in it.
    animatorSet.setInterpolator(DECELERATE_INTERPOLATOR);
    animatorSet.setStartDelay(ENTER_ANIMATION_DELAY_MS);
    animatorSet.setDuration(ANIMATION_DURATION_MS).start();
  }

  private void createPortraitEnterAnimation(AnimatorSet animatorSet) {
    // For portrait, we just want to animate the whole root view going up a single distance, which
    // is the whole view's height.
    View layout = videoEndLayout;
    // For example, with a height of 1920 the layout animates from translationY 1920, fully below
    // its place, back to the translation it had before this call.
    float rootHeight = layout.getHeight();
    ObjectAnimator returnToVideoAnimator = ObjectAnimator
        .ofFloat(layout, "translationY", new float[] {
            rootHeight, layout.getTranslationY()
        });
    animatorSet.play(returnToVideoAnimator);

    // The layout is moved off screen before start, so it stays hidden during the start delay
    // instead of showing in place and then jumping away.
    layout.setTranslationY(rootHeight);
  }

  private void createLandscapeEnterAnimation(AnimatorSet animatorSet) {
    // For landscape mode, we just want to animate the whole root view going sideways one single
    // distance, which is the whole view's width.
    View layout = videoEndLayout;
    // Same scheme on the X axis: with a width of 1080 the layout starts 1080 px to the right, out
    // of view.
    int rootWidth = layout.getWidth();
    ObjectAnimator returnToVideoAnimation = ObjectAnimator
        .ofFloat(layout, "translationX", new float[] {
            rootWidth, layout.getTranslationX()
        });
    animatorSet.play(returnToVideoAnimation);

    layout.setTranslationX(rootWidth);
  }

  /**
   * Reached from a back press with no error or from the return-to-video click; the activity
   * finishes only in onAnimationEnd.
   */
  private void createExitAnimation() {
    AnimatorSet animatorSet = new AnimatorSet();
    switch (ViewUtils.getScreenOrientation(getApplicationContext())) {
      case "portrait":
        createPortraitExitAnimation(animatorSet);
        break;

      case "landscape":
        createLandscapeExitAnimation(animatorSet);
        break;
      default:
        break;
    }

    animatorSet.setInterpolator(DECELERATE_INTERPOLATOR);
    animatorSet.setDuration(ANIMATION_DURATION_MS);
    animatorSet.addListener(new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animation) {
      }

      // setResult runs before finish so the caller receives RESULT_OK, and
      // overridePendingTransition right after finish suppresses the default window transition.
      @Override public void onAnimationEnd(Animator animation) {
        // Tell the calling activity that we're done with this activity.
        setResult(Activity.RESULT_OK);
        finish();

        // No exit transition animation
        overridePendingTransition(0, 0);
      }

      @Override public void onAnimationCancel(Animator animation) {
      }

      @Override public void onAnimationRepeat(Animator animation) {
      }
    });
    animatorSet.start();
  }

  private void createPortraitExitAnimation(AnimatorSet animatorSet) {
    // For portrait, we animate every view except for the returnToVideoView so that they go beyond
    // the end of the screen. The returnToVideoView grows to the full height.
    int rootViewHeight = rootView.getHeight();
    for (View view : animatedEnterExitViews) {
      ObjectAnimator yAnimator = ObjectAnimator
          .ofFloat(view, "translationY", new float[] {
              view.getTranslationY(), rootViewHeight
          });
      animatorSet.play(yAnimator);
    }

    int startHeight = returnToVideoView.getHeight();
    returnToVideoView.setPivotY(0);

    // Each frame replaces the panel's layout params with a fixed pixel height, from its current
    // height up to the root height, for example 600 to 1920; the new params carry no weight, so
    // weight no longer sizes the panel.
    ValueAnimator returnToVideoAnimation = ValueAnimator.ofInt(startHeight, rootViewHeight);
    returnToVideoAnimation.addUpdateListener(animation ->
        returnToVideoView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (Integer) animation.getAnimatedValue())));
    animatorSet.play(returnToVideoAnimation);
  }

  private void createLandscapeExitAnimation(AnimatorSet animatorSet) {
    // For landscape, we animate every view except for the returnToVideoView so that they go beyond
    // the end of the screen. The returnToVideoView grows to the full width.
    int rootViewWidth = rootView.getWidth();
    for (View view : animatedEnterExitViews) {
      ObjectAnimator xAnimation = ObjectAnimator
          .ofFloat(view, "translationX", new float[] {
              view.getTranslationX(), rootViewWidth
          });
      animatorSet.play(xAnimation);
    }

    int startWidth = returnToVideoView.getWidth();
    returnToVideoView.setPivotX(0);
    ValueAnimator backgroundGrow = ValueAnimator.ofInt(startWidth, rootViewWidth);
    // Landscape counterpart: the width grows from its current value to the root width while the
    // height stays MATCH_PARENT.
    backgroundGrow.addUpdateListener(animation ->
        returnToVideoView.setLayoutParams(new LinearLayout.LayoutParams(
            (Integer) animation.getAnimatedValue(), LinearLayout.LayoutParams.MATCH_PARENT)));
    animatorSet.play(backgroundGrow);
  }

  /**
   * Called only from the layout listener while errorResult is non-null, after layout so sizes are
   * valid.
   */
  private void showErrorUi() {
    String dbgMsg = errorResult.describeErrorResult();
    // The debug toast appears only when the description is non-empty.
    if (!TextUtils.isEmpty(dbgMsg)) {
      Util.debugToast(getApplicationContext(), dbgMsg, false);
    }
    errorResult.getThriftError();

    // Set the title and content of the error message
    ErrorString errorString = getErrorString(errorResult);
    // The null branch sets a generic title and leaves the content view's text untouched.
    if (errorString == null) {
      String stringToShow = getString(R.string.generic_error);
      errorTitleTextView.setText(stringToShow);
    } else {
      String stringToShow = errorString.title;
      errorTitleTextView.setText(stringToShow);
      errorContentTextView.setSpannableClickableView(errorString.content, errorString.clickableItems);
    }

    Timber.d("Got error: %s. Showing error message: %s",
        errorResult.describeErrorResult(), (errorString == null ? R.string.generic_error :
            errorString.title));

    // Error title, content and settings button become visible and the plate is hidden;
    // expandUiAfterError reverses each of these.
    errorTitleTextView.setVisibility(View.VISIBLE);
    errorContentTextView.setVisibility(View.VISIBLE);
    settingsBtn.setVisibility(View.VISIBLE);

    licensePlateView.setVisibility(View.GONE);

    // Portrait gives 15.2, landscape 10, and any other orientation 1.
    float returnViewWeightSum = getReturnViewWeightSum();
    returnToVideoView.setUpErrorView(returnViewWeightSum);
    returnToVideoView.setEnabled(false);

    // Open the settings screen
    settingsBtn.setOnClickListener(v -> {
      startActivity(new Intent(getApplicationContext(), SettingsPreferenceActivity.class));
      finish();
    });

    // Move the launcher icons for the error UI and disable them while the error is shown
    for (AppLauncherView view : launcherViews) {
      view.moveIconForErrorUi();
      view.setClickable(false);
    }
  }

  /**
   * Entered from closeErrorInfo, so errorResult is already null.
   */
  private void expandUiAfterError() {
    // We are putting the UI back into non-error mode, so run the reverse animation compared to
    // showErrorUi.
    AnimatorSet expandAfterUiAnimatorSet = new AnimatorSet();
    // Animators added with separate play() calls have no ordering between them, so the panel, icon
    // and slide animations all start together.
    Animator weightAnimator = returnToVideoView.getExpandAfterErrorAnimation();

    // Scale the preview with animation
    expandAfterUiAnimatorSet.play(weightAnimator);

    // Expand the app launcher icons for non-error view
    for (AppLauncherView view : launcherViews) {
      // Clickability returns at once, before the icon animation has finished.
      expandAfterUiAnimatorSet.play(view.resetIconLocationAnimation());
      view.setClickable(true);
    }

    // The orientation adds slides that bring the plate in and push the error views out along the
    // matching axis.
    String orientation = ViewUtils.getScreenOrientation(getApplicationContext());
    switch (orientation) {
      case "portrait":
        expandUiAfterErrorPortrait(expandAfterUiAnimatorSet);
        break;

      case "landscape":
        expandUiAfterErrorLandscape(expandAfterUiAnimatorSet);
        break;

      default:
        break;
    }

    expandAfterUiAnimatorSet.addListener(new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animation) {
        // The plate was GONE during the error UI, so it must be visible when the animation starts
        // for its slide-in to be seen.
        licensePlateView.setVisibility(View.VISIBLE);
      }

      // The error views are hidden only after they have slid off screen, and the return panel is
      // enabled again only here, at the very end of the transition.
      @Override public void onAnimationEnd(Animator animation) {
        errorTitleTextView.setVisibility(View.GONE);
        errorContentTextView.setVisibility(View.GONE);
        settingsBtn.setVisibility(View.GONE);
        returnToVideoView.setEnabled(true);
        // Put the app launcher icons back
        for (View view : animatedEnterExitViews) {
          view.setEnabled(true);
        }
      }

      @Override public void onAnimationCancel(Animator animation) {
      }

      @Override public void onAnimationRepeat(Animator animation) {
      }
    });
    // No duration is set on this set, so each child keeps its own duration, which for an
    // ObjectAnimator defaults to 300 ms.
    expandAfterUiAnimatorSet.setInterpolator(LINEAR_INTERPOLATOR);
    expandAfterUiAnimatorSet.start();
    // Clear out the error result from the intent.
    getIntent().putExtra(EXTRA_ERROR_RESULT, (Parcelable) null);
  }

  /**
   * Starts at 1f, which is returned when the orientation is neither known value.
   */
  private float getReturnViewWeightSum() {
    String orientation = ViewUtils.getScreenOrientation(getApplicationContext());
    float weightSum = 1f;
    switch (orientation) {
      case "portrait":
        weightSum = WEIGHT_SUM_PORTRAIT;
        break;

      case "landscape":
        weightSum = WEIGHT_SUM_LANDSCAPE;
        break;

      default:
        break;
    }

    return weightSum;
  }

  /**
   * With a root height of 1920 the plate moves from -1920, above the screen, to its current
   * translation, while both error texts and the settings button move from their current
   * translation to 1920, below it.
   */
  private void expandUiAfterErrorPortrait(AnimatorSet expandAfterUiAnimatorSet) {
    ObjectAnimator licensePlateAnimator = ObjectAnimator.ofFloat(
        licensePlateView, "translationY", -rootView.getHeight(),
        licensePlateView.getTranslationY());
    ObjectAnimator errorTextAnimator = ObjectAnimator.ofFloat(
        errorTitleTextView, "translationY", errorTitleTextView.getTranslationY(),
        rootView.getHeight());
    ObjectAnimator errorContentTextAnimator = ObjectAnimator.ofFloat(
        errorContentTextView, "translationY", errorContentTextView.getTranslationY(),
        rootView.getHeight());
    ObjectAnimator settingsAnimator = ObjectAnimator.ofFloat(
        settingsBtn, "translationY", settingsBtn.getTranslationY(),
        rootView.getHeight());
    expandAfterUiAnimatorSet.playTogether(licensePlateAnimator, errorTextAnimator,
        errorContentTextAnimator, settingsAnimator);
  }

  /**
   * Same as the portrait version on the X axis, using the root width: the plate enters from the
   * left and the error views leave to the right.
   */
  private void expandUiAfterErrorLandscape(AnimatorSet expandAfterUiAnimatorSet) {
    ObjectAnimator licensePlateAnimator = ObjectAnimator.ofFloat(
        licensePlateView, "translationX", -rootView.getWidth(),
        licensePlateView.getTranslationX());
    ObjectAnimator errorTextAnimator = ObjectAnimator.ofFloat(
        errorTitleTextView, "translationX", errorTitleTextView.getTranslationX(),
        rootView.getWidth());
    ObjectAnimator errorContentTextAnimator = ObjectAnimator.ofFloat(
        errorContentTextView, "translationX", errorContentTextView.getTranslationX(),
        rootView.getWidth());
    ObjectAnimator settingsAnimator = ObjectAnimator.ofFloat(
        settingsBtn, "translationX", settingsBtn.getTranslationX(),
        rootView.getWidth());
    expandAfterUiAnimatorSet.playTogether(licensePlateAnimator, errorTextAnimator,
        errorContentTextAnimator, settingsAnimator);
  }

  /**
   * Holds an error's title, optional body text and clickable spans; content and clickableItems are
   * null for error types that have no body.
   */
  private class ErrorString {
    private String title;
    private String content;
    private ClickableSpanWithText[] clickableItems;

    /**
     * Passing a null array to the varargs parameter stores null in clickableItems rather than an
     * empty array.
     */
    private ErrorString(String title, String content, ClickableSpanWithText... clickableItems) {
      this.title = title;
      this.content = content;
      this.clickableItems = clickableItems;
    }
  }

  /**
   * Maps the error type to its texts and builds a new ErrorString for every type; only the types
   * with a link set clickable spans.
   */
  private ErrorString getErrorString(VideoErrorResult videoErrorResult) {
    String title;
    String content = null;
    ClickableSpanWithText[] clickableSpanWithTexts = null;
    VideoErrorResult.ErrorType errorType = videoErrorResult.getErrorType();
    switch (errorType) {
      case TemperatureTooHigh:
        title = getString(R.string.alert_thermal_hot);
        break;
      case TemperatureTooLow:
        title = getString(R.string.alert_thermal_cold);
        break;
      case BatteryTooLow:
        title = getString(R.string.battery_low_title);
        ClickableSpanWithText clickRecharging = new ClickableSpanThemeUI(
            getApplicationContext(), R.string.battery_low_link) {
          @Override
          public void onClick(View widget) {
            Intent visitHelpLink = new Intent(VideoEndActivity.this, HelpRechargeActivity.class);
            startActivity(visitHelpLink);
          }
        };
        content = getString(R.string.battery_low_content);
        clickableSpanWithTexts = new ClickableSpanWithText[] { clickRecharging };
        break;
      case ForeignDevice:
        // The title names the second phone when the extras bundle holds a non-empty
        // "secondPhoneName", and falls back to a generic title when the bundle is missing or the
        // name is empty.
        String secondPhoneName = null;
        Bundle extras = videoErrorResult.getExtras();
        if (extras != null) {
          secondPhoneName = extras.getString("secondPhoneName");
        }

        if (TextUtils.isEmpty(secondPhoneName)) {
          title = getString(R.string.second_phone);
        } else {
          title = getString(R.string.second_phone_name, secondPhoneName);
        }
        break;
      case HubShutdown:
        title = getString(R.string.rearvision_no_use_title);
        ClickableSpanWithText clickForObd = new ClickableSpanThemeUI(
            getApplicationContext(), R.string.rearvision_no_use_clickable) {
              @Override
              public void onClick(View widget) {
                Intent obdHelp = new Intent(VideoEndActivity.this, ResetActivity.class);
                startActivity(obdHelp);
              }
            };
        content = getString(R.string.rearvision_no_use_msg);
        clickableSpanWithTexts =  new ClickableSpanWithText[] { clickForObd };
        break;
      case CheckinFailed:
      // Both types share the generic title and the network error body.
      case NetworkError:
        title = getString(R.string.generic_error);
        content = getString(R.string.network_error);
        break;
      case TargetWifiNotFound:
        title = getString(R.string.camera_not_found_title);
        ClickableSpanWithText clickForResetInstructions = new ClickableSpanThemeUI(
            getApplicationContext(), R.string.camera_not_found_link) {
              @Override
              public void onClick(View widget) {
                Intent resetActivityIntent = new Intent(VideoEndActivity.this, ResetActivity.class);
                startActivity(resetActivityIntent);
              }
            };
        content = getString(R.string.camera_not_found_content);
        clickableSpanWithTexts = new ClickableSpanWithText[] { clickForResetInstructions };
        break;
      // Any type not listed gets the generic title and no body.
      default:
        title =getString(R.string.generic_error);
        break;

    }
    return new ErrorString(title, content, clickableSpanWithTexts);
  }

  /**
   * Runs on the first global layout, when view sizes are known, then unregisters, so the later
   * layout passes caused by the animations do not trigger it again.
   */
  private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
    new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        if (errorResult != null) {
          // The error UI is applied before the enter animation, so the screen slides in already in
          // its error layout.
          showErrorUi();
        } else {
          returnToVideoView.setInitialWeight();
        }
        // The views have been laid out, so their sizes are known for the enter animation.
        createEnterAnimation();
        // The listener is only needed once, to set up the enter animation.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
      }
    };
}
