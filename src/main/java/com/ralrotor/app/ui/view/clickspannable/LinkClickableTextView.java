/*
 * Text view whose text comes from a format string filled in with clickable parts.
 * setSpannableClickableView puts each span's own text into the format placeholders, then finds
 * where each text appears in the result and attaches the span over that range. It then installs a
 * custom movement method so taps can reach the spans, and sets a highlight color derived from the
 * primary color.
 */
package com.ralrotor.app.ui.view.clickspannable;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;

import com.ralrotor.app.R;

public class LinkClickableTextView extends AppCompatTextView {

    public LinkClickableTextView(Context context) {
        super(context);
    }

    public LinkClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpannableClickableView(@StringRes int baseText, ClickableSpanWithText... clickableSpanWithTexts) {
        setSpannableClickableView(getContext().getString(baseText), clickableSpanWithTexts);
    }

    public void setSpannableClickableView(String baseText, ClickableSpanWithText... clickableSpanWithTexts) {
        // With null base text, or a null or empty span list, the base text is shown as is; the
        // movement method and flags below still apply.
        if (baseText != null && clickableSpanWithTexts != null && clickableSpanWithTexts.length > 0) {
            String[] texts = new String[clickableSpanWithTexts.length];
            for (int i = 0; i < clickableSpanWithTexts.length; i++) {
                texts[i] = clickableSpanWithTexts[i].getText();
            }
            // The array is passed as the varargs, so placeholders such as %1$s and %2$s receive
            // the span texts in the order given.
            final SpannableString spannableString = new SpannableString(String.format(
                    baseText,
                    texts));
            for (ClickableSpanWithText clickableSpanWithText : clickableSpanWithTexts) {
                setSpanOnLink(spannableString, clickableSpanWithText.getText(), clickableSpanWithText);
            }
            setText(spannableString);
        } else {
            setText(baseText);
        }
        setMovementMethod(CustomLinkMovementMethod.getInstance());
        setHighlightColor(createHighlightColor());
        setClickable(false);
        setLongClickable(false);
        setPressed(true);
    }

    private static void setSpanOnLink(SpannableString ss, String link, ClickableSpan cs) {
        String text = ss.toString();
        // Only the first occurrence is matched, so a span whose text also appears earlier in the
        // base text attaches there, and two spans with equal text cover the same range; text that
        // is not found gets no span.
        int start = text.indexOf(link);
        if (start != -1) {
            int end = start + link.length();
            ss.setSpan(cs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private int createHighlightColor() {
        float[] hsv = new float[3];
        Color.colorToHSV(getContext().getResources().getColor(R.color.colorPrimary), hsv);
        // Halving the HSV value darkens the color, e.g. a value of 0.8 becomes 0.4, and alpha 128
        // makes the highlight about half transparent.
        hsv[2] = hsv[2] / 2.f;
        return Color.HSVToColor(128, hsv);
    }

}
