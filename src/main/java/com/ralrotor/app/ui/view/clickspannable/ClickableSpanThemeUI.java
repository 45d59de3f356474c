/*
 * Abstract clickable span that draws its text in the app's theme style: no underline, a medium
 * typeface loaded from the app's font assets, no shadow, and the primary color. Subclasses supply
 * the click handling.
 */
package com.ralrotor.app.ui.view.clickspannable;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.StringRes;
import android.text.TextPaint;

import com.ralrotor.app.R;

public abstract class ClickableSpanThemeUI extends ClickableSpanWithText {

    /**
     * Kept so that each redraw can reach the assets and resources.
     */
    private Context context;

    public ClickableSpanThemeUI(Context context, String text) {
        super(text);
        this.context = context;
    }

    public ClickableSpanThemeUI(Context context, @StringRes int textRes) {
        super(context.getString(textRes));
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        ds.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/GraphikApp-Medium.ttf"));
        ds.setShadowLayer(0, 0, 0, 0);
        ds.setColor(context.getResources().getColor(R.color.colorPrimary));
    }

}
