/*
 * Looks up the platform switchInputMethod view in a source view and stores it as the
 * CompoundButton field widget of a CustomSwitchPreference; unbind nulls that field and the held
 * target.
 */
package com.ralrotor.app.ui.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CustomSwitchPreference_ViewBinding<T extends CustomSwitchPreference> implements Unbinder {
  protected T target;

  @UiThread
  public CustomSwitchPreference_ViewBinding(T target, View source) {
    this.target = target;

    target.widget = Utils.findRequiredViewAsType(source, android.R.id.switchInputMethod, "field 'widget'", CompoundButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Target is set to null at the end of unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.widget = null;

    this.target = null;
  }
}
