/*
 * Setup step that asks for a height on two number pickers, one whole and one fractional. The first
 * Next tap animates the title and summary off the top, moves the car icon up, slides the pickers
 * in from the bottom and moves the Next button. The second tap converts the picker values, hands
 * the height to the guidelines activity and moves on. Back while picking plays the reverse
 * animation and stays on this step. The selectingHeight flag decides between these, and both
 * animations use positions captured once by the global layout listener.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.NumberPicker;

import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.NextButtonView;

import timber.log.Timber;

public class GuidelinesHeightFragment extends AbstractGuidelinesFragment {
    /**
     * Starting value handed to setUpNumberPickers.
     */
    private static final int DEFAULT_HEIGHT = 32;

    /**
     * True from the first Next tap until Back hides the pickers; it decides what Next and Back do.
     */
    private boolean selectingHeight = false;

    private View rootView;
    private View title;
    private NextButtonView nextButtonView;
    private NumberPicker heightPickerWhole;
    private NumberPicker heightPickerFraction;
    private View summaryText;
    private View numberPickerParent;
    private View carIcon;

    private AnimatorSet showPickerAnimator;
    private AnimatorSet hidePickerAnimator;

    /**
     * Layout tops captured after the first layout; the show animation starts from them and the
     * hide animation returns to them.
     */
    private int imageTopOrig;
    private int textTopOrig;

    private int titleTopOrig;
    /**
     * Laid-out Y of the picker panel: the end point of the show slide and the value restored after
     * hiding.
     */
    private float numberPickerStartY;

    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs once real positions exist, then removes itself so later layouts, including
            // those during the animations, cannot overwrite the originals.
            numberPickerStartY = numberPickerParent.getY();

            titleTopOrig = title.getTop();
            textTopOrig = summaryText.getTop();
            imageTopOrig = carIcon.getTop();

            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    };

    public GuidelinesHeightFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guidelines_height, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.title = view.findViewById(R.id.settingsTitle);
        this.nextButtonView = (NextButtonView) view.findViewById(R.id.btn_next);
        this.heightPickerWhole = (NumberPicker) view.findViewById(R.id.number_picker_whole);
        this.heightPickerFraction = (NumberPicker) view.findViewById(R.id.number_picker_fraction);
        this.summaryText = view.findViewById(R.id.summary_text);
        this.numberPickerParent = view.findViewById(R.id.number_picker_parent);
        this.carIcon = view.findViewById(R.id.car_icon);

        // INVISIBLE rather than GONE, so the panel is still laid out and its Y and height can be
        // measured for the animations.
        numberPickerParent.setVisibility(View.INVISIBLE);

        setUpNumberPickers(heightPickerWhole, heightPickerFraction, DEFAULT_HEIGHT);
        nextButtonView.setOnClickListener(v -> {
            if (selectingHeight) {
                float wholeNum = heightPickerWhole.getValue();
                // The fraction is the picker index over FRACTION_VALUES.length; if that array had
                // 4 entries, index 2 would add 0.5 to the whole value.
                float fractionNum = heightPickerFraction.getValue() / (float) FRACTION_VALUES.length;

                float heightInFeet = Util.inchesToFeet(wholeNum + fractionNum);
                Timber.d("guidelines - save current height: " + heightInFeet);

                // The host may be gone, in which case the height is not handed on, but the step
                // still advances.
                if (guidelinesSettingsActivity != null) {
                    guidelinesSettingsActivity.setGuidelineHeight(heightInFeet);
                }

                moveToNextFragment();
            } else {
                // The first tap only reveals the pickers; the next tap saves.
                startShowPickerAnimation();

                selectingHeight = true;
            }
        });
        // The button starts in its OK look, switches to the star when the pickers appear, and
        // returns to OK when they are hidden.
        nextButtonView.setOk();

        rootView = view;
        // Registered after all the views are found, so the listener reads only non-null views.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void onStart() {
        // A hide animation that is still running counts as hidden, because the panel stays VISIBLE
        // until that animation ends.
        super.onStart();

        // Each time the fragment starts the step follows whether the pickers are shown, so Next
        // shows them first when hidden and saves when they are already visible.
        selectingHeight = numberPickerParent.getVisibility() == View.VISIBLE
                && !ViewUtils.isAnimationRunning(hidePickerAnimator);
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.gl_height);
    }

    @Override
    public String getCurrentState() {
        return "height";
    }

    private void startShowPickerAnimation() {
        // Repeated taps while showing are ignored. Cancelling a running hide triggers its end
        // listener, which hides the panel, and this animation's start listener shows it again.
        if (!ViewUtils.isAnimationRunning(showPickerAnimator)) {
            if (ViewUtils.isAnimationRunning(hidePickerAnimator)) {
                hidePickerAnimator.cancel();
            }

            // A new set is built each time because the start values come from the current
            // geometry.
            showPickerAnimator = new AnimatorSet();

            showPickerAnimator.setDuration(ANIMATION_DURATION_MS);

            final int rootHeight = rootView.getHeight();

            // Target top for the car icon, converted from dp to pixels.
            final int textMarginTopOrig = ViewUtils.dpToPixel(getContext(), 65);

            // Negative tops push the title and summary above the screen; the title moves up by its
            // own height plus the summary's, so it clears the summary.
            ObjectAnimator titleTopAnimator = ObjectAnimator.ofInt(title, "top", titleTopOrig, -(title.getHeight() + summaryText.getHeight()));
            ObjectAnimator textTopAnimator = ObjectAnimator.ofInt(summaryText, "top", textTopOrig, -summaryText.getHeight());

            ObjectAnimator carImageTopAnimator = ObjectAnimator.ofInt(carIcon, "top", imageTopOrig, textMarginTopOrig);
            // The panel rises from the bottom edge to its laid-out Y.
            ObjectAnimator numberPickersYAnimator = ObjectAnimator.ofFloat(numberPickerParent, "Y",
                    rootHeight, numberPickerStartY);

            // Next moves to the right edge, 24dp in; for example, a root width of 1080 px, a
            // button width of 200 px and 72 px for 24dp give an X of 808. It also rises by the
            // panel's height.
            ObjectAnimator nextBtnXAnimator = ObjectAnimator.ofFloat(nextButtonView, "X", nextButtonView.getLeft(),
                    (rootView.getWidth() - nextButtonView.getWidth()) - ViewUtils.dpToPixel(getContext(), 24));
            ObjectAnimator nextBtnYAnimator = ObjectAnimator.ofFloat(nextButtonView, "Y", nextButtonView.getTop(),
                    nextButtonView.getTop() - numberPickerParent.getHeight());

            // The panel becomes visible only as the slide begins, so it is never seen at its
            // laid-out spot beforehand.
            showPickerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    numberPickerParent.setVisibility(View.VISIBLE);
                    nextButtonView.setStar();
                }
            });

            showPickerAnimator.playTogether(
                    titleTopAnimator,
                    textTopAnimator,
                    carImageTopAnimator,
                    numberPickersYAnimator,
                    nextBtnXAnimator,
                    nextBtnYAnimator
            );

            showPickerAnimator.start();
        }
    }

    private void startHidePickerAnimation() {
        if (!ViewUtils.isAnimationRunning(hidePickerAnimator)) {
            if (ViewUtils.isAnimationRunning(showPickerAnimator)) {
                showPickerAnimator.cancel();
            }

            hidePickerAnimator = new AnimatorSet();
            hidePickerAnimator.setDuration(ANIMATION_DURATION_MS);

            // These animations start from the current values, which may be partway through a
            // cancelled show, and end at the captured originals.
            ObjectAnimator titleTopAnimator = ObjectAnimator.ofInt(title, "top", title.getTop(), titleTopOrig);
            ObjectAnimator textTopAnimator = ObjectAnimator.ofInt(summaryText, "top", summaryText.getTop(), textTopOrig);
            ObjectAnimator carImageTopAnimator = ObjectAnimator.ofInt(carIcon, "top", carIcon.getTop(), imageTopOrig);
            ObjectAnimator numbersPickersYAnimator = ObjectAnimator.ofFloat(numberPickerParent, "Y", numberPickerParent.getY(),
                    rootView.getHeight());

            // Animating X and Y changes only translation, so getLeft and getTop still give the
            // button's laid-out spot, which is the return target.
            ObjectAnimator nextBtnXAnimator = ObjectAnimator.ofFloat(nextButtonView, "X",
                    nextButtonView.getX(),
                    nextButtonView.getLeft());
            ObjectAnimator nextBtnYAnimator = ObjectAnimator.ofFloat(nextButtonView, "Y",
                    nextButtonView.getY(),
                    nextButtonView.getTop());

            hidePickerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Resetting Y restores the panel's laid-out position; this also runs when the
                    // animation is cancelled.
                    numberPickerParent.setVisibility(View.INVISIBLE);
                    numberPickerParent.setY(numberPickerStartY);
                    nextButtonView.setOk();
                }
            });

            hidePickerAnimator.playTogether(
                    titleTopAnimator,
                    textTopAnimator,
                    carImageTopAnimator,
                    numbersPickersYAnimator,
                    nextBtnXAnimator,
                    nextBtnYAnimator
            );

            hidePickerAnimator.start();
        }
    }

    @Override
    public boolean onBackPressed() {
        final boolean handled;

        // While picking, Back reverses the animation and consumes the event; otherwise the base
        // class decides.
        if (selectingHeight) {
            startHidePickerAnimation();
            selectingHeight = false;

            handled = true;
        } else {
            handled = super.onBackPressed();
        }

        return handled;
    }
}
