/*
 * Opens VideoActivity once after starting the hub and pre-warming a headless video stream whose
 * frame matches the current orientation and night mode. Three paths can trigger the launch: the
 * first frame arriving, the stream start failing, or a developer-set delay timer firing. They
 * share one AtomicBoolean, so whichever path claims it first launches and the rest do nothing.
 * performLaunch starts the activity as a fresh task and records the launch in analytics.
 */
package com.ralrotor.app.autolaunch

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.ralrotor.app.Analytics
import com.ralrotor.app.PreferencesManager
import com.ralrotor.app.shouldUseNightMode
import com.ralrotor.app.ui.activity.VideoActivity
import com.ralrotor.firemarshal.DeveloperPreferenceManager
import com.ralrotor.firemarshal.av.HubFrame
import com.ralrotor.firemarshal.av.VideoSinkServer
import com.ralrotor.firemarshal.hub.HubManager
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import rx.Observable
import timber.log.Timber

/**
 * Encapsulates all the logic to "autolaunch."
 */
fun autoLaunch(context: Context) {
  val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
  val prefsManager = PreferencesManager.getInstance(context)
  val isNightMode = shouldUseNightMode(context)
  // Orientation picks both values together: landscape uses the landscape wide-angle preference
  // with DefaultLandscape, otherwise the portrait ones.
  val isWide: Boolean
  val frameType: HubFrame.Type
  if (isLandscape) {
    isWide = prefsManager.isLandscapeWideAngle
    frameType = HubFrame.Type.DefaultLandscape
  } else {
    isWide = prefsManager.isPortraitWideAngle
    frameType = HubFrame.Type.DefaultPortrait
  }
  // A negative delay skips the timer fallback, so the launch then waits on a frame or a stream
  // failure.
  val launchDelayMs = DeveloperPreferenceManager.getInstance(context).autoLaunchDelayMs
  val didLaunch = AtomicBoolean()
  val hubFrame = HubFrame.createFrameWithUserAdjustmentsAndFOV(frameType, context, isWide)
  hubFrame.setNightMode(isNightMode)
  HubManager.getSharedInstance(context).start()
  // Pre-warm the stream headlessly; launch as soon as the first frame arrives
  HubManager.getSharedInstance(context).primaryHub
      .flatMap { hub ->
        hub.startStreamHeadless(VideoStream.App, hubFrame, object : VideoSinkServer.Callback {
          override fun frameReceived() {
            Timber.d("Frame received!")
            // compareAndSet lets only the first frame launch; every later frame finds the flag
            // already true.
            if (didLaunch.compareAndSet(false, true)) {
              performLaunch(context)
            }
          }
        })
      }
      .subscribe({
        Timber.d("Pre warming startStream with result %s", it)
      }, {
        Timber.e(it, "Failed to pre warm startStream")
        // getAndSet returns the previous value, so a failure launches only if neither a frame nor
        // the timer already did.
        if (!didLaunch.getAndSet(true)) {
          performLaunch(context)
        }
      })
  // For example, a delay of 3000 launches after three seconds unless a frame or a failure got
  // there first.
  if (launchDelayMs >= 0) {
    Observable
        .timer(launchDelayMs.toLong(), TimeUnit.MILLISECONDS)
        .subscribe {
          if (!didLaunch.getAndSet(true)) {
            performLaunch(context)
          }
        }
  }
}

private fun performLaunch(context: Context) {
  val intent = Intent(context, VideoActivity::class.java)
  // NEW_TASK is required because the context need not be an Activity, and CLEAR_TASK removes
  // whatever was already in that task.
  intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
  intent.putExtra("extra_should_turn_screen_on", true)
  intent.putExtra("extra_is_autolaunch", true)
  Analytics.AutoLaunchAnalytics.getSharedInstance().setAutoLaunch()
  context.startActivity(intent)
}
