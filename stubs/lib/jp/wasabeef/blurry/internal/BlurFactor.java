// Stand-in for jp.wasabeef.blurry.internal.BlurFactor (Blurry; the served releases have no public
// class at this name): the parameters of one blur.
package jp.wasabeef.blurry.internal;

import android.graphics.Color;

public class BlurFactor {

    /** Source size in pixels. */
    public int width;
    public int height;
    /** Box radius in pixels of the down-sampled image. */
    public int radius = 25;
    /** The image is shrunk by this factor before blurring. */
    public int sampling = 1;
    /** Drawn over the image (SRC_ATOP); transparent leaves it unchanged. */
    public int color = Color.TRANSPARENT;
}
