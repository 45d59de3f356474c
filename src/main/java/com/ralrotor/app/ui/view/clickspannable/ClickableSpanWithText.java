/*
 * Abstract clickable span that carries the text it is meant to cover, given either directly or as
 * a string resource resolved once at construction; subclasses provide the click handling.
 */
package com.ralrotor.app.ui.view.clickspannable;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.style.ClickableSpan;

public abstract class ClickableSpanWithText extends ClickableSpan {

    private String text;

    public ClickableSpanWithText(Context context, @StringRes int textRes) {
        this.text = context.getString(textRes);
    }

    public ClickableSpanWithText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
