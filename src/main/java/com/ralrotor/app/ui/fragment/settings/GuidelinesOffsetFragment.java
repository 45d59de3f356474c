/*
 * Runs the guideline offset step as a two-stage screen that stores a horizontal offset for a left
 * or right guideline position. The first tap on the next button slides the title, summary and
 * image away and slides the number pickers up from the bottom, and a second tap reads the pickers
 * and saves the offset through the host activity. Back while the pickers are shown reverses the
 * animation. Both animations use the resting positions that the one-shot layout listener records
 * after the first layout.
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
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.activity.GuidelinesSettingsActivity;
import com.ralrotor.app.ui.view.NextButtonView;

import timber.log.Timber;

public class GuidelinesOffsetFragment extends AbstractGuidelinesFragment {

    /**
     * Starting picker value handed to setUpNumberPickers.
     */
    private static final int DEFAULT_OFFSET = 22;
    private static final String OFFSET_POS_KEY = "offsetPos";

    private View title;
    private View numberPickerParent;
    private ImageView measureOffsetImage;
    private NextButtonView nextButtonView;
    private View summaryText;

    // used for animation
    private float numberPickerStartY;
    /**
     * Resting tops captured once after the first layout, so the hide animation has fixed targets
     * to return to.
     */
    private int textTopOrig;
    private int titleTopOrig;
    private int imageTopOrig;

    private AnimatorSet showPickerAnimator;
    private AnimatorSet hidePickerAnimator;
    private View rootView;

    @GuidelinesSettingsActivity.OffsetPosition
    private int offsetPos;
    private NumberPicker offsetPickerWhole;
    private NumberPicker offsetPickerFraction;
    /**
     * False while the explanatory layout is shown and true while the pickers are up; the next
     * button and back handling switch on it.
     */
    private boolean readyToInputMeasure = false;

    /**
     * Stores the position in the argument bundle rather than a field, so Android can restore it
     * when it re-creates the fragment.
     */
    public static GuidelinesOffsetFragment createInstance(@GuidelinesSettingsActivity.OffsetPosition int offsetPos) {
        GuidelinesOffsetFragment fragment = new GuidelinesOffsetFragment();
        final Bundle args = new Bundle();
        args.putInt(OFFSET_POS_KEY, offsetPos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to OFFSET_LEFT when no position argument was stored.
        offsetPos = getArguments().getInt(OFFSET_POS_KEY, GuidelinesSettingsActivity.OFFSET_LEFT);
        return inflater.inflate(R.layout.fragment_guidelines_offset, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        measureOffsetImage = view.findViewById(R.id.measure_offset_image_view);
        title = view.findViewById(R.id.settingsTitle);
        nextButtonView = view.findViewById(R.id.btn_next);

        offsetPickerWhole = view.findViewById(R.id.number_picker_whole);
        offsetPickerFraction = view.findViewById(R.id.number_picker_fraction);
        summaryText = view.findViewById(R.id.summary_text);

        numberPickerParent = view.findViewById(R.id.number_picker_parent);
        numberPickerParent.setVisibility(View.INVISIBLE);

        // The image is pinned to the edge opposite the chosen side: a left offset aligns it to the
        // parent end, any other value to the parent start. requestLayout then applies the added
        // rule.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)measureOffsetImage.getLayoutParams();
        if (offsetPos == GuidelinesSettingsActivity.OFFSET_LEFT) {
            measureOffsetImage.setImageResource(R.drawable.ic_offset_left);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            measureOffsetImage.setImageResource(R.drawable.ic_offset_right);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
        // refresh layout params
        measureOffsetImage.requestLayout();

        setUpNumberPickers(offsetPickerWhole, offsetPickerFraction, DEFAULT_OFFSET);

        nextButtonView.setOnClickListener(v -> {
                // The second tap saves. The fraction picker's index is divided by
                // FRACTION_VALUES.length, so if that array had 8 entries, whole 22 and index 4
                // would give 22.5 before Util.inchesToFeet converts the sum.
                if (readyToInputMeasure) {
                    float wholeNum = offsetPickerWhole.getValue();
                    float fractionNum = (float)offsetPickerFraction.getValue() / (float)FRACTION_VALUES.length;
                    float offsetInFeet = Util.inchesToFeet(wholeNum + fractionNum);

                    Timber.d("guidelines - save current offset: " + offsetInFeet);
                    if (guidelinesSettingsActivity != null) {
                        guidelinesSettingsActivity.setGuidelinesHOffset(offsetInFeet);
                    }
                    moveToNextFragment();
                } else {
                    // The first tap only reveals the pickers; the flag makes the next tap save.
                    readyToInputMeasure = true;
                    startShowPickerAnimation();
                }
        });
        nextButtonView.setOk();

        rootView = view;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Removes itself after the first callback, because the animations later change these same
     * views' tops and Y, and a second run would record moved positions as the originals.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            numberPickerStartY = numberPickerParent.getY();
            titleTopOrig = title.getTop();
            textTopOrig = summaryText.getTop();
            imageTopOrig = measureOffsetImage.getTop();

            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // A return with the picker hidden starts again at the first step.
        if (numberPickerParent.getVisibility() != View.VISIBLE) {
            readyToInputMeasure = false;
        }
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.gl_position);
    }

    @Override
    public String getCurrentState() {
        return "offset";
    }

    /**
     * Does nothing if a show is already running, so repeated taps do not restart it. A running
     * hide is cancelled first so both sets do not animate the same properties.
     */
    private void startShowPickerAnimation() {
        if (!ViewUtils.isAnimationRunning(showPickerAnimator)) {
            if (ViewUtils.isAnimationRunning(hidePickerAnimator)) {
                hidePickerAnimator.cancel();
            }

            showPickerAnimator = new AnimatorSet();

            final long duration = ANIMATION_DURATION_MS;
            showPickerAnimator.setDuration(duration);

            // The picker starts at the root's height, just below the visible area, and rises to
            // the Y it had after layout.
            int height = rootView.getHeight();
            int contentOffset = ViewUtils.dpToPixel(getContext(), 65);
            // The title is pushed above the top by its own height plus the summary's, and the
            // summary by its own height. The image moves to 65dp from the top.
            ObjectAnimator animatorTitle =  ObjectAnimator.ofInt(title, "top", titleTopOrig, -(title.getHeight() + summaryText.getHeight()));
            ObjectAnimator animatorSummaryText = ObjectAnimator.ofInt(summaryText, "top", textTopOrig, -summaryText.getHeight());
            ObjectAnimator animatorImage = ObjectAnimator.ofInt(measureOffsetImage, "top", imageTopOrig, contentOffset);
            ObjectAnimator animatorPickerY = ObjectAnimator.ofFloat(numberPickerParent, "Y", height, numberPickerStartY);

            // The button moves to 24dp from the right edge and up by the picker panel's height, so
            // it sits above the pickers.
            ObjectAnimator animatorNextBtnX = ObjectAnimator.ofFloat(nextButtonView, "X",
                    nextButtonView.getLeft(),
                    rootView.getWidth() -
                            nextButtonView.getWidth() -
                            ViewUtils.dpToPixel(getContext(), 24));
            ObjectAnimator animatorNextBtnY = ObjectAnimator.ofFloat(nextButtonView, "Y",
                    nextButtonView.getTop(),
                    nextButtonView.getTop() - numberPickerParent.getHeight());

            showPickerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at the start rather than the end, so the picker can be seen
                    // while it slides in.
                    numberPickerParent.setVisibility(View.VISIBLE);
                    nextButtonView.setCheck();
                }
            });

            showPickerAnimator.playTogether(animatorTitle, animatorSummaryText, animatorImage, animatorPickerY,
                    animatorNextBtnX, animatorNextBtnY);
            showPickerAnimator.start();
        }
    }

    /**
     * Mirrors the show animation but starts from each view's current position, so a show cancelled
     * halfway reverses from where it stopped.
     */
    private void startHidePickerAnimation() {
        if (!ViewUtils.isAnimationRunning(hidePickerAnimator)) {
            if (ViewUtils.isAnimationRunning(showPickerAnimator)) {
                showPickerAnimator.cancel();
            }

            hidePickerAnimator = new AnimatorSet();

            final long duration = ANIMATION_DURATION_MS;
            hidePickerAnimator.setDuration(duration);

            ObjectAnimator animatorTitle =  ObjectAnimator.ofInt(title, "top", title.getTop(), titleTopOrig);
            ObjectAnimator animatorSummaryText = ObjectAnimator.ofInt(summaryText, "top", summaryText.getTop(), textTopOrig);
            ObjectAnimator animatorImage = ObjectAnimator.ofInt(measureOffsetImage, "top", measureOffsetImage.getTop(), imageTopOrig);
            ObjectAnimator animatorPickerY = ObjectAnimator.ofFloat(numberPickerParent, "Y", numberPickerParent.getY(),
                    rootView.getHeight());

            // getLeft and getTop stay at the laid-out position while X and Y move, so they give
            // the button's resting place.
            ObjectAnimator animatorNextBtnX = ObjectAnimator.ofFloat(nextButtonView, "X",
                    nextButtonView.getX(),
                    nextButtonView.getLeft());
            ObjectAnimator animatorNextBtnY = ObjectAnimator.ofFloat(nextButtonView, "Y",
                    nextButtonView.getY(),
                    nextButtonView.getTop());

            hidePickerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // On completion the panel is hidden again and its Y is reset to the laid-out
                    // value. onStart relies on this visibility, and the show animation slides up
                    // to that Y.
                    numberPickerParent.setVisibility(View.INVISIBLE);
                    numberPickerParent.setY(numberPickerStartY);
                    nextButtonView.setOk();
                }
            });

            hidePickerAnimator.playTogether(animatorTitle, animatorSummaryText, animatorImage, animatorPickerY,
                    animatorNextBtnX, animatorNextBtnY);
            hidePickerAnimator.start();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled;
        // While the pickers are shown, back is consumed to return to the first stage; otherwise
        // the base class decides.
        if (readyToInputMeasure) {
            startHidePickerAnimation();
            readyToInputMeasure = false;
            handled = true;
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }
}
