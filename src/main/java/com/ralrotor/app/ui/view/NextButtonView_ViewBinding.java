/*
 * Connects a NextButtonView's star, retry, OK-text, check and loading-image fields to child views
 * of the inflated layout, after the base binding has set up its own fields; unbind reverses this
 * by nulling the same five fields so the views can be released.
 */
package com.ralrotor.app.ui.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.ralrotor.app.R;

public class NextButtonView_ViewBinding<T extends NextButtonView> extends BaseButtonView_ViewBinding<T> {
    @UiThread
    public NextButtonView_ViewBinding(T target, View source) {
        super(target, source);

        // Each lookup fails at bind time if the id is absent from the layout or the view is not of
        // the given type.
        target.ivStar = Utils.findRequiredViewAsType(source, R.id.ivStar, "field 'ivStar'", ImageView.class);
        target.ivRetry = Utils.findRequiredViewAsType(source, R.id.ivRetry, "field 'ivRetry'", ImageView.class);
        target.tvOk = Utils.findRequiredViewAsType(source, R.id.tvOk, "field 'tvOk'", TextView.class);
        target.ivCheck = Utils.findRequiredViewAsType(source, R.id.ivCheck, "field 'ivCheck'", ImageView.class);
        target.loadingUi = Utils.findRequiredViewAsType(source, R.id.loading_ui, "field 'loadingUi'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Held in a local before super.unbind() runs, because the superclass may clear its shared
        // target reference.
        T target = this.target;

        super.unbind();

        target.ivStar = null;
        target.ivRetry = null;
        target.tvOk = null;
        target.ivCheck = null;
        target.loadingUi = null;
    }
}
