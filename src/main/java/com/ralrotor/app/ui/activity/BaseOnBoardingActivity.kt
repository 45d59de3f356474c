package com.ralrotor.app.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.FragmentManager
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.ralrotor.app.PreferencesManager
import com.ralrotor.app.R
import com.ralrotor.app.db.DatabaseManager
import com.ralrotor.app.ota.OtaManager
import com.ralrotor.app.ui.fragment.intro.AbstractIntroFragment
import com.ralrotor.app.ui.fragment.intro.InstallDeviceFragment
import com.ralrotor.firemarshal.InstallationIdentifier
import com.ralrotor.firemarshal.RxUtil
import com.ralrotor.firemarshal.hub.HubManager
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.IOException
import java.util.Date

/** Base activity to facilitate on-boarding a new origin hub installation.
 * <p/>
 * This class shows an animated background that can be changed via the [AbstractIntroFragment.getMovieAsset].
 * It also provide hub management functions to connect to a configured origin hub Wifi or discover a new origin hub from
 * an unconfigured origin hub Bluetooth low energy device.
 */

abstract class BaseOnBoardingActivity : TimedActivity(), TextureView.SurfaceTextureListener,
        AbstractIntroFragment.OnFragmentInteractionListener, AbstractIntroFragment.BleConnectionController,
        InstallDeviceFragment.InstallDeviceViewInteraction {
    private val SELECT_CAR_OBD_REQUEST_CODE = 1002
    private val BLE_CONNECTION_ERROR_REQUEST_CODE = 1003
    /**
     * Subscription for the un-configured hub BLE scan. Released on stop.
     */
    protected var unConfiguredHubBleScanSubscription: Subscription? = null
    /**
     * Subscription for the configured hub BLE scan. Released on stop.
     */
    protected var configuredHubBleScanSubscription: Subscription? = null
    /**
     * @see .connectToUnConfiguredDevice
     */
    private var discoverHubFromBleSub: Subscription? = null
    /**
     * @see .connectToConfiguredDevice
     */
    private var connectToHubWifiSub: Subscription? = null

    /** Whether a hub has been connected to. */
    protected var connectedToDevice: Boolean = false
    private var surface: Surface? = null

    /** Requests the app to reset the video to the movieAsset. Ignore if not animating. */
    override fun resetVideo(movieAsset: String?) {
        // Without a surface there is nothing to draw on. onSurfaceTextureAvailable opens the
        // current fragment's video once the texture exists.
        if (this.surface == null) {
            return  // Not animating.
        }
        // The mask is updated first. Then the old player is released before a new one is created,
        // so only one player ever holds the surface.
        setMaskForMovieAsset(movieAsset)
        closeMediaPlayer()
        openMediaPlayer(movieAsset)
    }

    private var textureView: TextureView? = null
    private var mediaPlayer: MediaPlayer? = null
    private var maskView: View? = null

    /**
     * The fragment manager.
     */
    protected var fm: FragmentManager? = null

    /** The hub manager. Use to discover and provision an origin hub. */
    protected var hubManager: HubManager? = null

    /** Car information returned by the OBD locator, attached to the vehicle record once a hub is connected.
     *
     * @see .startFindOBDActivity
     * @see .onActivityResult
     */
    private var year: String? = null
    private var make: String? = null
    private var model: String? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the shown fragment first, including the request codes handled
        // below.
        val currentFragment = currentDisplayFragment
        currentFragment?.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_CAR_OBD_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                if (data != null) {
                    extractCarInfoData(data)
                }
            }
        } else if (requestCode == BLE_CONNECTION_ERROR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only an OK result from the error screen moves on, with the hub it connected to.
                // Any other result leaves the current display in place.
                hubManager?.primaryHub?.first()?.observeOn(AndroidSchedulers.mainThread())?.subscribe { hub ->
                    onHubConnected(hub)
                    goToNextDisplay()
                }
            }
        }
    }

    override fun onBackPressed() {
        // The shown fragment gets first chance at back. The default handling runs if it
        // reports the press unhandled or if no intro fragment is shown.
        val currentFragment = fm?.findFragmentById(R.id.fragment_container)
        if (currentFragment is AbstractIntroFragment) {
            val backPressHandled = currentFragment.onBackPressed()
            if (!backPressHandled) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        textureView = findViewById<View>(R.id.textureView) as TextureView
        // The listener is set before the texture exists, so onSurfaceTextureAvailable can start
        // the first video.
        textureView!!.surfaceTextureListener = this

        maskView = findViewById(R.id.maskView)
        fm = supportFragmentManager

        hubManager = HubManager.getSharedInstance(applicationContext)
    }


    /**
     * Subclasses MUST call super to release scanning resources on stop.
     */
    override fun onStop() {
        super.onStop()
        // Each field takes safeUnSubscribe's return value, so later calls never act on a stopped
        // subscription.
        discoverHubFromBleSub = RxUtil.safeUnSubscribe(discoverHubFromBleSub)
        connectToHubWifiSub = RxUtil.safeUnSubscribe(connectToHubWifiSub)
        unConfiguredHubBleScanSubscription = RxUtil.safeUnSubscribe(unConfiguredHubBleScanSubscription)
        configuredHubBleScanSubscription = RxUtil.safeUnSubscribe(configuredHubBleScanSubscription)
        // The BLE scan is stopped in the manager as well, since it outlives these subscriptions.
        hubManager?.stopScanningBleDevices()
    }

    // TextureView.SurfaceTextureListener
    /**
     * @see TextureView.SurfaceTextureListener.onSurfaceTextureAvailable
     */
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {

        surface = Surface(surfaceTexture)
        val fragment = currentDisplayFragment
        fragment?.let { openMediaPlayer(fragment.movieAsset) }
    }

    /**
     * @see TextureView.SurfaceTextureListener.onSurfaceTextureSizeChanged
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    private fun scaleTextureView(textureView: TextureView?) {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The scale is applied only in landscape, and again each time a video opens.
            textureView?.scaleY = 3.17f
            textureView?.invalidate()
            textureView?.requestLayout()
        }
    }

    /**
     * @see TextureView.SurfaceTextureListener.onSurfaceTextureDestroyed
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {

        // The player is closed before the Surface is released so it stops drawing to the surface
        // before it goes away.
        closeMediaPlayer()
        val currentSurface = this.surface

        currentSurface?.release()

        // A null surface marks "not animating". resetVideo ignores requests until
        // onSurfaceTextureAvailable sets it again.
        this.surface = null

        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // call.
        return true
    }

    /**
     * @see TextureView.SurfaceTextureListener.onSurfaceTextureUpdated
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    private fun closeMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun openMediaPlayer(movieAsset: String?) {
        if (movieAsset != null) {
            try {
                val afd: AssetFileDescriptor
                // openFd needs the asset stored uncompressed in the package. A compressed asset
                // throws an IOException, which is logged below, and no video plays.
                afd = assets.openFd(movieAsset)

                mediaPlayer = MediaPlayer()
                // Offset and length are needed because the asset is a slice of a larger file, not
                // a file of its own.
                try {
                    mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                } finally {
                    afd.close()
                }
                mediaPlayer?.setSurface(surface)
                // prepare() runs synchronously on the calling thread and must finish before
                // start().
                mediaPlayer?.prepare()
                scaleTextureView(this.textureView)
                mediaPlayer?.start()
                mediaPlayer?.isLooping = true
            } catch (e: IllegalArgumentException) {
                Timber.e(e, "Error preparing video")
            } catch (se: SecurityException) {
                Timber.e(se, "Error preparing video")
            } catch (ioe: IOException) {
                Timber.e(ioe, "Error preparing video")
            } catch (ise: IllegalStateException) {
                Timber.e(ise, "Error preparing video")
            }

        } // else this is a fragment without a movieAsset. It is okay not to have video. Don't update.
    }

    protected fun setMaskForMovieAsset(movieAsset: String?) {
        if (maskView != null && movieAsset != null) {
            // Only these two assets get a visible mask. Any other asset hides it.
            when (movieAsset) {
                "mp4/welcome_video.mp4" -> {
                    maskView!!.visibility = View.VISIBLE
                    maskView!!.setBackgroundResource(R.drawable.welcome_gradient)
                    return
                }
                "mp4/install.mp4" -> {
                    maskView!!.visibility = View.VISIBLE
                    maskView!!.setBackgroundResource(R.color.mask_color)
                    return
                }
            }
            maskView!!.visibility = View.GONE
        }
    }

    /**
     * Sets the mask view for a fragment that has no movieAsset.
     */
    protected fun setMaskForNoMovieAsset() {
        if (maskView != null) {
            maskView!!.visibility = View.VISIBLE
            maskView!!.setBackgroundResource(R.color.grey_bkg)
        }
    }

    /**
     *
     * @return The currently displayed fragment or `null` if no fragment is currently displayed. A displayed fragment is the
     * top of the back stack.
     */
    protected val currentDisplayFragment: AbstractIntroFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container) as? AbstractIntroFragment

    // AbstractIntroFragment.OnFragmentInteractionListener
    /**
     * @see AbstractIntroFragment.OnFragmentInteractionListener.goToDisplay
     */
    override fun goToDisplay(fragment: AbstractIntroFragment) {
        val currentDisplay = currentDisplayFragment
        // This is read before the replace so it describes the outgoing fragment.
        val curFragHasVideo = currentDisplay?.movieAsset != null
        val nextFragHasVideo = fragment.movieAsset != null
        val transaction = supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
        // The commit may run after the state is saved. In that case the transaction can be lost
        // when the activity is restored, but no exception is thrown.
        transaction.commitAllowingStateLoss()

        val movieAsset = fragment.movieAsset

        // The grey mask is used only when neither the outgoing nor the incoming fragment has
        // video. Leaving a video screen for one without video passes a null asset to
        // setMaskForMovieAsset, which returns early, so the current mask stays as it is.
        if (!curFragHasVideo && !nextFragHasVideo) {
            Timber.d("Set mask for no video")
            setMaskForNoMovieAsset()
        } else {
            Timber.d("Set mask for video. curFragHasVideo %b nextFragHasVideo %b", curFragHasVideo, nextFragHasVideo)
            setMaskForMovieAsset(movieAsset)
        }
    }


    // AbstractIntroFragment.BleConnectionController
    /**
     * @see AbstractIntroFragment.BleConnectionController.connectToConfiguredDevice
     */
    override fun connectToConfiguredDevice(deviceScan: HubManager.BleDeviceScan,
                                           password: String,
                                           callback: AbstractIntroFragment.OnConnectionCallback) {
        // Scanning stops before connecting, and any earlier attempt is unsubscribed, so only one
        // Wi-Fi connection is in flight.
        hubManager?.stopScanningBleDevices()
        connectToHubWifiSub = RxUtil.safeUnSubscribe(connectToHubWifiSub)
        // If the direct connection errors, it falls back to a Wi-Fi scan. Results are observed on
        // the main thread because the callbacks update the UI.
        connectToHubWifiSub = hubManager
                ?.connectToHubWifi(deviceScan.device, password)
                ?.onErrorResumeNext { throwable -> connectToConfiguredDeviceWifiFallback(deviceScan, password, throwable) }
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ hub ->
                    onHubConnected(hub)
                    callback.onSuccess()
                }) { throwable -> callback.onFailed(throwable) }
    }

    /**
     * Connect to a Wi-Fi that matched our target configured origin hub.
     *
     * @param ssid     the Wifi SSID to connect
     * @param password the associated password with the Wi-Fi
     * @param btleMac  the BLE address of the hub
     * @param callback the result callback
     */
    override fun connectToConfiguredDevice(ssid: String,
                                           password: String,
                                           btleMac: String,
                                           callback: AbstractIntroFragment.OnConnectionCallback) {
        hubManager?.stopScanningBleDevices()
        connectToHubWifiSub = RxUtil.safeUnSubscribe(connectToHubWifiSub)
        // The scan stops and the prior subscription is dropped here too. This attempt has no
        // fallback, so any error goes straight to the callback.
        connectToHubWifiSub = hubManager?.connectToHubWiFi(ssid, password, btleMac)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                        { hub ->
                            onHubConnected(hub)
                            callback.onSuccess()
                        },
                        { throwable -> callback.onFailed(throwable) }
                )
    }


    /**
     * Invoked if [HubManager.connectToHubWifi] fails. Scans for Wifi networks matching the BLE host name. If exactly
     * one network matches, connects to it; otherwise the initial error is emitted.
     *
     * @param bleDeviceScan the scanned BLE device whose host name is matched
     * @param wifiPassword  the password used when connecting to the Wifi
     * @param initialError  the error of the first connection attempt
     */
    private fun connectToConfiguredDeviceWifiFallback(bleDeviceScan: HubManager.BleDeviceScan, wifiPassword: String, initialError: Throwable): Observable<HubManager.Hub>? {
        return hubManager?.let { manager ->
            manager.scanWiFiNetworkMatchingBleHostName(bleDeviceScan.deviceName)
                    .flatMap { scanResults ->
                        val hubConnection: Observable<HubManager.Hub>
                        // The fallback connects only on exactly one matching network. With zero or
                        // several matches it re-emits the first connection error, not an error
                        // about the scan, so callers see the same failure as without the fallback.
                        if (scanResults.size == 1) {

                            hubConnection = manager.connectToHubWiFi(
                                    scanResults[0].SSID,
                                    wifiPassword,
                                    bleDeviceScan.address)
                        } else {

                            Timber.w("Configured hub Wifi fallback returned %d results. Treating as failure", scanResults.size)
                            hubConnection = Observable.error(initialError)
                        }
                        hubConnection
                    }
        }
    }

    /**
     * A callback to notify this base class that a [HubManager.Hub] has been successfully connected to.
     *
     * @param hub the target connected hub
     */
    open fun onHubConnected(hub: HubManager.Hub) {
        // This runs on the main thread for all three connection paths, before the fragment's
        // callback fires.
        hub.registerPhone(InstallationIdentifier.getUuid(applicationContext))
        PreferencesManager.getInstance(applicationContext).setDidCompleteRegistration(false)
        connectedToDevice = true

        val vehicleDao = DatabaseManager.getVehicleDao(applicationContext)
        val today = Date()
        // If any one of the three is missing, placeholders are stored. A partial selection is not
        // cleared on this path and carries over to the next hub.
        if (year == null || make == null || model == null) {
            // we haven't selected a vehicle for some reason
            vehicleDao.addVehicle(hub.bleBeaconUuid, "<make>", "<model>",
                    "<year>", "<year>/<make>/<model>", today.time, "ADMIN", hub.wifiPassword)
                    .subscribe({ row -> Timber.d("Successfully inserted db row %s", row) },
                            { throwable -> Timber.e(throwable, "Failed to insert db row") })
        } else {
            // The display name joins the values with spaces, e.g. year "2015", make "A" and model
            // "B" give "2015 A B". The insert result is only logged.
            vehicleDao.addVehicle(hub.bleBeaconUuid, make, model, year, "$year $make $model", today.time,
                    "ADMIN", hub.wifiPassword).subscribe(
                    { row -> Timber.d("Successfully inserted db row %s", row) },
                    { throwable -> Timber.e(throwable, "Failed to insert db row") })

            // clear the selection information
            year = null
            make = null
            model = null
        }
    }

    /**
     * Connect to an un-configured origin hub.
     *
     * @param bleDeviceScan target ble device
     * @param callback      the result callback
     */
    override fun connectToUnConfiguredDevice(bleDeviceScan: HubManager.BleDeviceScan, callback: AbstractIntroFragment.OnConnectionCallback) {
        // Discovery shares the same rules: scanning stops and a pending discovery is cancelled
        // before starting.
        hubManager?.stopScanningBleDevices()
        discoverHubFromBleSub = RxUtil.safeUnSubscribe(discoverHubFromBleSub)
        discoverHubFromBleSub = hubManager?.discoverHubFromBleDevice(bleDeviceScan.device)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                        { hub ->
                            onHubConnected(hub)
                            callback.onSuccess()
                        },
                        { throwable -> callback.onFailed(throwable) }
                )

    }


    /**
     * @see AbstractIntroFragment.BleConnectionController.startFindOBDActivity
     */
    override fun startFindOBDActivity() {
        val obdIntent = Intent(this, OBDLocatorActivity::class.java)
        startActivityForResult(obdIntent, SELECT_CAR_OBD_REQUEST_CODE)
    }

    fun showBleConnectionError(selectedDevice: HubManager.BleDeviceScan?) {
        val connectionIntent = Intent(applicationContext, BleConnectionErrorActivity::class.java)
        // The cast picks the Parcelable overload of putExtra. A null device is passed through
        // as-is.
        connectionIntent.putExtra("selected_device", selectedDevice as Parcelable?)
        startActivityForResult(connectionIntent, BLE_CONNECTION_ERROR_REQUEST_CODE)
    }

    /**
     * Extract car info data form the activity result. Log the values. Save the values as member data.
     *
     * @param intent the data from the activity
     */
    private fun extractCarInfoData(intent: Intent) {

        // A missing extra yields null, and any null among the three makes onHubConnected store a
        // placeholder vehicle.
        year = intent.getStringExtra("YEAR_SELECTION")
        make = intent.getStringExtra("MAKE_SELECTION")
        model = intent.getStringExtra("MODEL_SELECTION")
        Timber.d("Got car info make: %s, model: %s, year: %s", make, model, year)
    }

    /**
     * Finishes the intro. Starts the [OtaActivity] and finishes this activity.
     */
    fun finishIntro() {
        startActivity(OtaActivity.createIntent(this, OtaManager.ONBOARDING_COMPAT_OTA, false))
        // finish() removes the intro from the back stack, so back from the next screen does not
        // return here.
        finish()
    }

}
