/*
 * Forwards every constructor argument to SendFeedbackTask unchanged and overrides only the
 * background step.
 */
package com.ralrotor.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;

import net.hockeyapp.android.tasks.SendFeedbackTask;

import timber.log.Timber;

/**
 * SendFeedbackTask that logs exceptions thrown while sending and returns null instead of
 * letting them propagate.
 */
public class SafeSendFeedbackTask extends SendFeedbackTask {
  public SafeSendFeedbackTask(Context context,
                              String urlString,
                              String name,
                              String email,
                              String subject,
                              String text,
                              List<Uri> listUris,
                              String userID,
                              Handler handler,
                              boolean sendFetched) {
    super(context,
        urlString,
        name,
        email,
        subject,
        text,
        listUris,
        userID,
        handler,
        sendFetched);
  }

  @Override
  protected HashMap<String, String> doInBackground(Void... args) {
    // Remains null unless the parent call returns normally.
    HashMap<String, String> result = null;
    try {
      result = super.doInBackground(args);
    } catch (Exception e) {
      Timber.e(e, "Caught exception in doInBackground");
    }
    return result;
  }
}
