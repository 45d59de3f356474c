package com.ralrotor.app.ui.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralrotor.app.ui.ViewUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Blurry class used to blur async / sync
 */
public class Blurry {

    // Static Fields
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    // Static Functions
    /**
     * Creates the Blur builder
     * @param context source context used for blurring
     * @return a Blur Composer
     */
    public static Composer instance(final Context context) {
        // Each call builds a fresh Composer, so settings never carry over between blurs.
        return new Composer(context);
    }

    // Public Classes
    /**
     * Builder class for configuring blur parameters
     */
    public static class Composer {

        // Non-Animation Fields
        private Context context;
        private BlurFactor factor;
        private Bitmap bitmap;
        private boolean async;
        private PublishSubject<Bitmap> bitmapSubject;

        // Animation Fields
        private boolean animate;
        /**
         * Default animation duration in milliseconds.
         */
        private int duration = 300;

        public Composer(final Context context) {
            this.context = context;
            // BlurFactor defaults apply until radius, sampling or color override them.
            factor = new BlurFactor();
        }

        /**
         * Set the radius on the blur factor <br>
         * @param radius blur radius
         * @return the Blur builder
         */
        public Composer radius(final int radius) {
            factor.radius = radius;
            return this;
        }

        /**
         * Set the sampling on the blur factor <br>
         * @param sampling downsampling factor <br>
         * @return the Blur builder
         */
        public Composer sampling(final int sampling) {
            factor.sampling = sampling;
            return this;
        }

        /**
         * Set a color on the blur factor <br>
         * @param color set a color
         * @return the Blur builder
         */
        public Composer color(final int color) {
            factor.color = color;
            return this;
        }

        /**
         * Run the blur asynchronously
         * @param bitmapSubject subject that will later emit the result <br>
         *                      to be observed, if {@code null} the result is not emitted
         * @return the Blur builder
         */
        public Composer async(final PublishSubject<Bitmap> bitmapSubject) {
            // Passing null still blurs asynchronously, but the result is dropped.
            this.async = true;
            this.bitmapSubject = bitmapSubject;
            return this;
        }

        /**
         * Marks the result to be animated
         * @return the Blur builder
         */
        public Composer animate() {
            this.animate = true;
            return this;
        }

        /**
         * Marks the result to be animated with explicit duration
         * @param duration duration of the animation in milliseconds
         * @return the Blur builder
         */
        public Composer animate(final int duration) {
            this.animate = true;
            this.duration = duration;
            return this;
        }

        /**
         * Sets the bitmap to blur <br>
         * @param bitmap source bitmap
         * @return the Blur builder
         */
        public Composer capture(final Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /**
         * Function that actually runs the blur operation <br>
         * @return the blurred bitmap when run synchronously and it fits in memory, else null
         */
        public Bitmap startBlur() {
            // capture must be called before startBlur. A null bitmap fails here.
            factor.width = bitmap.getWidth();
            factor.height = bitmap.getHeight();

            // only blur when the blurred bitmaps fit in memory
            if (ViewUtils.checkBitmapFitsInMemory(factor.width, factor.height, 4)) {
                if (async) {
                    // All async blurs share one background thread, so they run one at a time in
                    // submission order. The subject emits on that thread, and this path leaves the
                    // source bitmap unrecycled.
                    Schedulers.from(EXECUTOR).createWorker().schedule(() -> {
                        final Bitmap blurredBitmap = Blur.of(context, bitmap, factor);
                        if (bitmapSubject != null) {
                            bitmapSubject.onNext(blurredBitmap);
                        }
                    });
                } else {
                    final Bitmap blurredBitmap = Blur.of(context, bitmap, factor);
                    // The synchronous path recycles the captured bitmap, so the caller must not
                    // use it afterwards.
                    bitmap.recycle();
                    if (bitmapSubject != null) {
                        bitmapSubject.onNext(blurredBitmap);
                    }
                    return blurredBitmap;
                }
            }
            return null;
        }
    }
}
