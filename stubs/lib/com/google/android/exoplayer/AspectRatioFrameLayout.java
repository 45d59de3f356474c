// Stand-in for com.google.android.exoplayer.AspectRatioFrameLayout (ExoPlayer 1.x, not served by
// any registry): the app uses it only as the FrameLayout root of the video layout.
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
