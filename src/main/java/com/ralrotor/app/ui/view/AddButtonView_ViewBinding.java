/*
 * Binds the plus ImageView of an AddButtonView from its source view after the parent binding, and
 * clears that field again on unbind.
 */
package com.ralrotor.app.ui.view;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.ralrotor.app.R;

public class AddButtonView_ViewBinding<T extends AddButtonView> extends BaseButtonView_ViewBinding<T> {
  @UiThread
  public AddButtonView_ViewBinding(T target, View source) {
    super(target, source);

    target.ivPlus = Utils.findRequiredViewAsType(source, R.id.ivPlus, "field 'ivPlus'", ImageView.class);
  }

  @Override
  public void unbind() {
    // The target is read before super.unbind(), so the local copy is used to clear the field
    // afterwards.
    T target = this.target;
    super.unbind();

    target.ivPlus = null;
  }
}
