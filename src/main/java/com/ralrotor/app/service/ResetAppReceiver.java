/*
 * Finishes the app's activities once eight minutes pass without the reset timer being re-armed.
 * setResetAppAlarm stores a weak reference to the top activity and arms a wakeup alarm that
 * broadcasts ACTION_RESET_APP. cancelResetAppAlarm clears that reference and cancels the same
 * PendingIntent. onReceive finishes the remembered activity and its affinity unless it is a
 * VideoActivity or has been garbage collected.
 */
package com.ralrotor.app.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralrotor.app.ui.activity.VideoActivity;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class ResetAppReceiver extends BroadcastReceiver {
  public static final String ACTION_RESET_APP = "com.ralrotor.app.action.RESET_APP";
  /**
   * 1000 * 60 * 8 = 480000 ms, which onReceive divides back to 8 minutes for its log line.
   */
  public static final int RESET_APP_STATE_DURATION_MS = 1000 * 60 * 8;

  /**
   * Static so it outlives receiver instances, and weak so a finished activity can still be garbage
   * collected.
   */
  private static WeakReference<Activity> topActivityWeakReference;

  public static void setResetAppAlarm(Context context, WeakReference<Activity> weakReference) {
    Timber.d("setResetAppAlarm: activity WeakReference: " + weakReference.get());
    topActivityWeakReference = weakReference;
    ResetAppReceiver.setAlarm(context, getResetAppAlarm(context), RESET_APP_STATE_DURATION_MS);
  }

  private static void setAlarm(Context context, PendingIntent pendingIntent, int timeInMillis) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device. An
    // alarm set with a matching PendingIntent replaces the earlier one, so each call restarts the
    // eight minutes.
    alarmManager.set(
      AlarmManager.ELAPSED_REALTIME_WAKEUP,
      SystemClock.elapsedRealtime() + timeInMillis,
      pendingIntent
    );
  }

  public static void cancelResetAppAlarm(Context context) {
    Timber.d("cancelResetAppAlarm");
    topActivityWeakReference = null;
    ResetAppReceiver.cancelAlarm(context, getResetAppAlarm(context));
  }

  private static void cancelAlarm(Context context, PendingIntent pendingIntent) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
  }

  private static PendingIntent getResetAppAlarm(Context context) {
    // The same action and request code 0 make every call return a matching PendingIntent, which is
    // what lets cancel find the alarm set earlier.
    Intent wakeupIntent = new Intent(ResetAppReceiver.ACTION_RESET_APP);
    return PendingIntent.getBroadcast(
      context, 0, wakeupIntent, PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null reference means the alarm was cancelled or never set through setResetAppAlarm, so the
    // broadcast is ignored.
    if (intent.getAction().equals(ACTION_RESET_APP) && topActivityWeakReference != null) {
      Activity activity = topActivityWeakReference.get();
      Timber.d("%d minutes up, finishing activities. activity WeakReference: %s", RESET_APP_STATE_DURATION_MS/(1000*60), activity);

      if (activity != null && !(activity instanceof VideoActivity)) {
        activity.setResult(Activity.RESULT_CANCELED);
        try {
          // finishAffinity finishes this activity and those below it in the current task that
          // share its affinity.
          activity.finishAffinity();
        } catch (Exception e) {
          Timber.e(e, "Unexpected error on calling finishAffinity.");
        }
      }
    }
  }
}
