/*
 * Quick Settings tile, available from Android N, that on a tap enables the lock-screen ability
 * flag, starts VideoActivity as an auto-launch in a freshly cleared task and collapses the shade.
 */
package com.ralrotor.app.service;

import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;
import android.support.annotation.RequiresApi;

import com.ralrotor.app.LockScreenWindowManager;
import com.ralrotor.app.ui.activity.VideoActivity;

@RequiresApi(api = Build.VERSION_CODES.N)
public class PearlTileService extends TileService {
    @Override
    public void onClick() {
        LockScreenWindowManager.setRequireLockScreenAbility(true);

        Intent intent = new Intent(getApplicationContext(), VideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("extra_is_autolaunch", true);
        startActivityAndCollapse(intent);
    }
}
