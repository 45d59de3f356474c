package com.ralrotor.app.ui.activity

import android.view.WindowManager
import com.ralrotor.app.LockScreenWindowManager

/**
 * This class handles all logic needed to properly render an activity that can display on the lock screen.
 */
abstract class LockScreenActivity : TimedActivity() {

    override fun onStart() {
        super.onStart()

        // The flag is set or cleared on every start, so a change in the requirement applies
        // whenever the activity returns to the foreground.
        if (LockScreenWindowManager.doesRequireLockScreenAbility()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
    }

}
