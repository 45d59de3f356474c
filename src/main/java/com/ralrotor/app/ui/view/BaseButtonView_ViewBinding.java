/*
 * Looks up vCircle in a source view and stores it in a BaseButtonView field; unbind clears that
 * field and the held target.
 */
package com.ralrotor.app.ui.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ralrotor.app.R;

public class BaseButtonView_ViewBinding<T extends BaseButtonView> implements Unbinder {
  protected T target;

  @UiThread
  public BaseButtonView_ViewBinding(T target, View source) {
    this.target = target;

    target.vCircle = Utils.findRequiredViewAsType(source, R.id.vCircle, "field 'vCircle'", CircleView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Because target is set to null at the end of unbind, a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vCircle = null;

    this.target = null;
  }
}
