/*
 * Listens for a dialog being dismissed and passes that DialogInterface to the bound fragment's
 * _lambda$startPlayback$21.
 */
package com.ralrotor.app.ui.fragment;

import android.content.DialogInterface;

final class VideoFragment$$Lambda$25 implements DialogInterface.OnDismissListener {
    /**
     * The fragment is captured at construction, so the listener always calls back into the
     * fragment that was passed to lambdaFactory$.
     */
    private final VideoFragment arg$1;

    private VideoFragment$$Lambda$25(VideoFragment videoFragment) {
        this.arg$1 = videoFragment;
    }

    public static DialogInterface.OnDismissListener lambdaFactory$(VideoFragment videoFragment) {
        return new VideoFragment$$Lambda$25(videoFragment);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        this.arg$1._lambda$startPlayback$21(dialogInterface);
    }
}
