/*
 * Connects to a scanned BLE device, passed in the arguments, through the host activity's
 * BleConnectionController. On success it moves forward through OnFragmentInteractionListener. A
 * connect starts on every onStart and again from the next button after a failure. connectAttempt
 * works as a generation counter: each new attempt and each onStop increments it. A callback from
 * an older attempt then sees a mismatch and is ignored.
 */
package com.ralrotor.app.ui.fragment.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralrotor.app.R
import com.ralrotor.app.ui.view.NextButtonView
import com.ralrotor.firemarshal.RxUtil
import com.ralrotor.firemarshal.hub.HubManager

import rx.Subscription

import timber.log.Timber

class ConnectExistingDeviceWithoutPasswordFragment : AbstractIntroFragment() {
  private var connectSubscription: Subscription? = null
  /**
   * Example: onStart makes it 1 and onStop makes it 2, so a late onSuccess from attempt 1 no
   * longer navigates.
   */
  private var connectAttempt = 0
  private var nextButtonView: NextButtonView? = null
  private var selectedDevice: HubManager.BleDeviceScan? = null

  /**
   * Reports the same display state as the password entry step.
   */
  override fun getDisplayState(): Int = AbstractIntroFragment.STATE_ENTER_PASSWORD

  override fun onCreateView(
    inflater: LayoutInflater?, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater!!.inflate(R.layout.fragment_retrieve_device_password, container, false)
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    nextButtonView = view?.findViewById<View>(R.id.btn_next) as NextButtonView
    nextButtonView?.setOnClickListener {
      // Retry
      initiateConnect()
    }

    val args = arguments
    if (args != null) {
      // Stays null without arguments, in which case initiateConnect never connects.
      selectedDevice = args.getParcelable(ARG_SELECTED_DEVICE)
    }
  }

  override fun onStart() {
    super.onStart()
    initiateConnect()
  }

  override fun onStop() {
    super.onStop()
    connectSubscription = RxUtil.safeUnSubscribe(connectSubscription)
    // Invalidates any attempt still in flight, so its callbacks do not touch a stopped fragment.
    connectAttempt++
  }

  private fun initiateConnect() {
    connectSubscription = RxUtil.safeUnSubscribe(connectSubscription)
    val attempt = ++connectAttempt
    // If the activity is not a BleConnectionController or no device was given, the counter still
    // advances, but nothing connects and the button is not set loading.
    if (activity is BleConnectionController && selectedDevice != null) {
      // Reset when the attempt fails.
      nextButtonView?.setLoading(true)
      (activity as BleConnectionController).connectToUnConfiguredDevice(
          selectedDevice!!,
          object : OnConnectionCallback {
            override fun onSuccess() {
              // Navigates only for the latest attempt, and only if the activity still implements
              // the listener.
              if (attempt == connectAttempt && activity is OnFragmentInteractionListener) {
                (activity as OnFragmentInteractionListener).goToNextDisplay()
              }
            }

            override fun onFailed(throwable: Throwable) {
              // Stale failures are dropped so they do not reset the loading state of a newer
              // attempt.
              if (attempt != connectAttempt) return
              Timber.e(throwable, "Failed to connect to %s", selectedDevice?.address)
              // The user retries with the next button.
              nextButtonView?.setLoading(false)
            }
          })
    }
  }

  companion object {
    private const val ARG_SELECTED_DEVICE = "selected_device"

    fun createInstance(bleDeviceScan: HubManager.BleDeviceScan): ConnectExistingDeviceWithoutPasswordFragment {
      val frag =
        ConnectExistingDeviceWithoutPasswordFragment()
      val bundle = Bundle()
      bundle.putParcelable(ARG_SELECTED_DEVICE, bleDeviceScan)
      frag.arguments = bundle
      return frag
    }
  }
}
