package com.ralrotor.app.ui.view;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ralrotor.app.R;

/**
 * A SwitchPreference drawn with the app's own switch (an AppCompat SwitchCompat). The platform
 * preference looks for its switch under a private id, so this one binds the switch itself and
 * keeps it showing the preference's value; a tap anywhere on the row toggles the value.
 */
public class CustomSwitchPreference extends SwitchPreference {

    @BindView(android.R.id.switchInputMethod)
    CompoundButton widget;

    public CustomSwitchPreference(Context context) {
        this(context, null);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_custom_switch);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ButterKnife.bind(this, view);
        widget.setChecked(isChecked());
    }
}
