package com.ralrotor.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotor.app.R;

/**
 * A settings row: a title on the left and its current value (the summary) on the right. The texts
 * come from the framework attributes android:title and android:summary in the layout; the summary
 * can be changed with setSummary.
 */
public class SettingsItemView extends LinearLayout {

    private static final int[] ATTRS = {android.R.attr.title, android.R.attr.summary};

    private TextView titleView;
    private TextView summaryView;

    public SettingsItemView(Context context) {
        this(context, null);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);

        titleView = createText(context, 16, R.color.dark_grey);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        summaryView = createText(context, 14, R.color.medium_grey);
        addView(summaryView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            // obtainStyledAttributes needs ATTRS in ascending id order: title, then summary.
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, 0);
            titleView.setText(a.getText(0));
            summaryView.setText(a.getText(1));
            a.recycle();
        }
    }

    private static TextView createText(Context context, int sizeSp, int colorRes) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTextColor(ContextCompat.getColor(context, colorRes));
        textView.setSingleLine(true);
        return textView;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }
}
