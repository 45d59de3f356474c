/*
 * Watches the uncalibrated magnetometer to decide whether the phone sits on a magnetic mount, and
 * calls AutoLauncherKt.autoLaunch when it is placed on one. start() records the start time and
 * startInner picks a mode from the persisted state: watch for mounting if the phone was last off
 * the magnet for ten seconds or more, otherwise watch for removal. Every reading goes through
 * hasEnoughOfSameReading, and a result counts only after ten readings in a row agree. The settled
 * state is then written to preferences, and pauseAndResumeMagnetReadings unregisters the sensor
 * and later calls startInner again. Sensor callbacks and the resume run on the main looper.
 */
package com.ralrotor.app.autolaunch;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringDef;

import com.ralrotor.app.Analytics;
import com.ralrotor.app.LockScreenWindowManager;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.ui.activity.TimedActivity;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.rx.Schedulers;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

public class MagnetManager implements SensorEventListener {

    private static final boolean DBG = false;

    /**
     * Pause lengths used by pauseAndResumeMagnetReadings: 2 s after a settled result in
     * auto-launch mode, 5 s in mount-removal mode.
     */
    private static final int AUTO_LAUNCH_MAGNET_ALARM_TIME_MS = 2000;
    private static final int REMOVED_MOUNT_ALARM_TIME_MS = 5000;
    /**
     * How long after the last stored state change the phone must have been off the magnet before
     * startInner watches for mounting instead of removal.
     */
    private static final int MAGNET_REMOVED_TIME_MS = 10000;
    private static final int NUM_READINGS_REQUIRED = 10; // number of consecutive readings above/below threshold

    /**
     * Applied to the absolute Y and Z values; both must reach it for a reading to count as on the
     * magnet.
     */
    private static final int MAGNET_THRESHOLD = 250;

    /**
     * Created on first use by getSharedInstance; the Context passed by that first caller is kept
     * for every later caller.
     */
    private static MagnetManager instance;
    private SensorManager sensorManager;
    private Sensor magneticSensor;
    /**
     * Lets start() register only once until stop() clears it; the delayed resume also checks it so
     * a stopped manager is not restarted.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());

    private PreferencesManager prefManager;
    private DeveloperPreferenceManager devPrefManager;
    private ProximityManager proximityManager;

    static final String REASON_AUTO_LAUNCH = "autoLaunch";
    static final String REASON_MOUNT_REMOVAL = "mountRemoval";

    @StringDef({REASON_AUTO_LAUNCH, REASON_MOUNT_REMOVAL})
    private @interface MagnetReadingReason {
    }

    static final String FAST_MAGNET_SCAN = "fastMagnetScan";
    static final String SLOW_MAGNET_SCAN = "slowMagnetScan";

    @StringDef({FAST_MAGNET_SCAN, SLOW_MAGNET_SCAN})
    private @interface MagnetScanSpeed {
    }

    @MagnetReadingReason
    private String magnetMonitorReason;
    @MagnetScanSpeed
    private String magnetScanSpeed = SLOW_MAGNET_SCAN;
    /**
     * Run-length state for hasEnoughOfSameReading: how many readings in a row fell on the same
     * side of the threshold, and which side that was.
     */
    private int numReadingsReceived = 0;
    private boolean wasLastReadingOnMagnet = false;

    /**
     * Set by start() only, so the initial quick-scan window in shouldQuickScan is measured from
     * the last start, not from each resume.
     */
    private long magnetometerStartTime;

    private Subscription magnetReadingTimerSub;
    /**
     * Cleared only by start(), so at most one magnet-triggered auto-launch happens per start.
     */
    private AtomicBoolean willAutoLaunch = new AtomicBoolean(false);


    private MagnetManager(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        this.prefManager = PreferencesManager.getInstance(context);
        this.devPrefManager = DeveloperPreferenceManager.getInstance(context);
        this.proximityManager = ProximityManager.getSharedInstance(context);
    }

    public static MagnetManager getSharedInstance(Context context) {
        if (instance == null) {
            instance = new MagnetManager(context);
        }
        return instance;
    }

    public void start() {
        // compareAndSet makes a second start() while running a no-op, so the listener is not
        // registered twice.
        if (started.compareAndSet(false, true)) {
            willAutoLaunch.set(false);
            magnetometerStartTime = System.currentTimeMillis();
            startInner();
        }
    }

    private void startInner() {
        if (shouldQuickScan()) {
            updateAutoLaunchMagnetDetectSpeed(FAST_MAGNET_SCAN);
        } else {
            updateAutoLaunchMagnetDetectSpeed(SLOW_MAGNET_SCAN);
        }

        /*
         * If the phone was last seen off the magnet for long enough, watch for it being mounted
         * (REASON_AUTO_LAUNCH). Otherwise watch for it being removed from the mount (REASON_MOUNT_REMOVAL).
         */
        PreferencesManager prefsManager = PreferencesManager.getInstance(context);
        // Example: last stored change at 100,000 ms and now 112,000 ms with the phone last off
        // gives auto-launch mode; at 108,000 ms it gives mount-removal mode.
        if (prefsManager.wasLastOnMagnet() == false && hasReachedOffMagnetTimeThreshold()) {
            magnetMonitorReason = REASON_AUTO_LAUNCH;
        } else {
            magnetMonitorReason = REASON_MOUNT_REMOVAL;
        }

        Timber.d("start with reason %s. wasLastOnMagnet %s", magnetMonitorReason, prefsManager.wasLastOnMagnet());
        // Readings counted before a pause must not carry into the new registration.
        numReadingsReceived = 0;

        // Passing the main-looper handler delivers onSensorChanged on the main thread.
        sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST, handler);
    }

    private void stopMagnet() {
        sensorManager.unregisterListener(this, magneticSensor);
        cancelMagnetReadingTimerSub();
    }

    public void stop() {
        started.set(false);
        // setLastMagneticState may have started proximity monitoring, so it is stopped here as
        // well.
        proximityManager.stop();
        stopMagnet();
    }

    private void pauseAndResumeMagnetReadings() {
        stopMagnet();

        cancelMagnetReadingTimerSub();

        // Chosen before the timer is set, so the delay matches the mode that just settled;
        // startInner recomputes mode and scan speed when it resumes.
        final boolean isAutoLaunchCheck = Objects.equals(magnetMonitorReason, REASON_AUTO_LAUNCH);
        magnetReadingTimerSub = Observable.timer((isAutoLaunchCheck ? AUTO_LAUNCH_MAGNET_ALARM_TIME_MS : REMOVED_MOUNT_ALARM_TIME_MS),
                TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.background)
                .subscribe(time -> handler.post(() -> {
                    if (started.get()) {
                        startInner();
                    }
                }));
    }

    private void cancelMagnetReadingTimerSub() {
        magnetReadingTimerSub = RxUtil.safeUnSubscribe(magnetReadingTimerSub);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                // magnetMonitorReason is set in startInner before the listener is registered, so
                // it has a value once events arrive.
                switch (magnetMonitorReason) {
                    case REASON_AUTO_LAUNCH:
                        checkMagnetForAutoLaunch(event);
                        break;
                    case REASON_MOUNT_REMOVAL:
                        checkIfLeftMagnet(event);
                        break;
                }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void checkMagnetForAutoLaunch(SensorEvent event) {
        float currentX = event.values[0];
        float currentY = event.values[1];
        float currentZ = event.values[2];

        Analytics.AutoLaunchAnalytics.getSharedInstance().updateLastMagneticValues(REASON_AUTO_LAUNCH, currentX, currentY, currentZ);

        // Besides counting, this call updates wasLastReadingOnMagnet, so after it returns true
        // that field gives the side of the ten agreeing readings.
        if (hasEnoughOfSameReading(event.values)) {
            // The next decision needs a fresh run of ten readings.
            numReadingsReceived = 0;

            Timber.d("Found %s values for auto launch check\n Last reading: [x:%d,y:%d,z:%d] were %s threshold", NUM_READINGS_REQUIRED,
                    (int) currentX, (int) currentY, (int) currentZ, (wasLastReadingOnMagnet ? "above" : "below"));
            if (wasLastReadingOnMagnet) {
                Timber.d("Above threshold");
                setLastMagneticState(true);

                // autolaunch condition met
                if (!TimedActivity.areActivitiesResumed() && willAutoLaunch.compareAndSet(false, true)) {
                    Timber.d("AutoLanchInProgress!");
                    Analytics.AutoLaunchAnalytics.getSharedInstance().addMagnetStateToTimeline(true);
                    LockScreenWindowManager.setRequireLockScreenAbility(true);
                    AutoLauncherKt.autoLaunch(context);
                } else {
                    Timber.w("Cannot Autolaunch, activities are started");
                }
            } else {
                setLastMagneticState(false);
            }

            // In fast mode the sensor stays registered while shouldQuickScan holds, giving a fresh
            // result every ten readings; once it no longer holds, readings pause, and startInner
            // switches the mode to slow on resume.
            switch (magnetScanSpeed) {
                case FAST_MAGNET_SCAN:
                    if (!shouldQuickScan()) {
                        pauseAndResumeMagnetReadings(); // no longer quick scanning, so pause sensor readings for a bit
                    }
                    break;
                case SLOW_MAGNET_SCAN:
                    pauseAndResumeMagnetReadings(); // pause sensor readings for a bit
                    break;
                default:
                    break;
            }
        }


    }

    // check mount is removed
    private void checkIfLeftMagnet(SensorEvent event) {
        float currentX = event.values[0];
        float currentY = event.values[1];
        float currentZ = event.values[2];

        Analytics.AutoLaunchAnalytics.getSharedInstance().updateLastMagneticValues(REASON_MOUNT_REMOVAL, currentX, currentY, currentZ);

        if (hasEnoughOfSameReading(event.values)) {
            numReadingsReceived = 0; // reset readings

            Timber.d("Found %s values for mount removal check\n Last reading: [x:%d,y:%d,z:%d] were %s threshold", NUM_READINGS_REQUIRED,
                    (int) currentX, (int) currentY, (int) currentZ, (wasLastReadingOnMagnet ? "above" : "below"));
            if (wasLastReadingOnMagnet) {
                Timber.d("Above threshold");
                setLastMagneticState(true);
            } else {
                setLastMagneticState(false);
            }

            // Mount-removal mode always pauses after a settled result, whatever the scan speed.
            pauseAndResumeMagnetReadings(); // pause sensor readings for a bit
        }
    }

    private boolean isOnMagnet(float[] values) {
        float currentY = values[1];
        float currentZ = values[2];

        // X is ignored; e.g. Y = -300 and Z = 260 is on the magnet, while Y = 300 and Z = 100 is
        // not.
        return aboveThreshold(currentY) && aboveThreshold(currentZ);
    }

    private boolean aboveThreshold(float currReading) {
        return Math.abs(currReading) >= MAGNET_THRESHOLD;
    }

    private void setLastMagneticState(boolean isOnMagnet) {

        // Proximity monitoring follows the magnet state only when the developer preference enables
        // it.
        if (devPrefManager.isProximityAutoLaunchSet()) {
            if (isOnMagnet) {
                proximityManager.start();
            } else {
                proximityManager.stop();
            }
        }

        // if last state is different than the current state (from off to on magnet or vice versa)
        if (wasDifferentThanLastMagnetState(isOnMagnet)) {
            long currTime = System.currentTimeMillis();
            Timber.d("Set last changed magnetic state isOnMagnet(%s) at time %s", isOnMagnet, new Date(currTime));
            prefManager.setLastMagneticStateChangeTime(currTime);
        }

        prefManager.setLastSeenMagneticState(isOnMagnet);

        Analytics.AutoLaunchAnalytics.getSharedInstance().addMagnetStateToTimeline(isOnMagnet);
    }


    private boolean wasDifferentThanLastMagnetState(boolean isOnMagnet) {
        return this.prefManager.wasLastOnMagnet() != isOnMagnet;
    }

    private boolean hasReachedOffMagnetTimeThreshold() {
        // Example: a change stored at 1,000,000 ms makes this true from 1,010,000 ms onward.
        return System.currentTimeMillis() >= prefManager.getLastMagnetStateChangeTime() + MAGNET_REMOVED_TIME_MS;
    }

    /**
     * Example: nine readings on the magnet give a count of 9; an off reading resets the count to 0
     * and then raises it to 1. The count is cleared by the callers, not here.
     */
    private boolean hasEnoughOfSameReading(float[] values) {
        boolean hasEnough = false;
        boolean isNewReadingOnMagnet = isOnMagnet(values);
        if (isNewReadingOnMagnet != wasLastReadingOnMagnet) {
            numReadingsReceived = 0; // reading is different, so reset numReadings
        }

        numReadingsReceived++;
        wasLastReadingOnMagnet = isNewReadingOnMagnet;

        if (numReadingsReceived >= NUM_READINGS_REQUIRED) {
            hasEnough = true;
        }

        return hasEnough;
    }

    /**
     * Only sets the field; the next startInner overwrites it from shouldQuickScan, so a change
     * from PowerConnectionReceiver lasts until the next resume.
     */
    void updateAutoLaunchMagnetDetectSpeed(@MagnetScanSpeed String magnetScanSpeed) {
        Timber.d("Updating magnet scan speed trigger to %s", magnetScanSpeed);
        this.magnetScanSpeed = magnetScanSpeed;
    }

    /**
     * Scan quickly while powered with fast magnetometer scan enabled, or during the initial quick search period.
     */
    private boolean shouldQuickScan() {
        boolean shouldQuickScan = false;
        boolean isPowered = PowerConnectionReceiver.isConnected(context);
        long timeScanningMag = (System.currentTimeMillis() - magnetometerStartTime);
        // Example: a developer setting of 30 gives 30,000 ms, so scanning stays fast for the first
        // 30 s after start().
        long initialQuickMagSearchTimeMs = devPrefManager.getInitialQuickMagnetSearchTimeS() * 1000;
        boolean poweredQuickScanSet = isPowered && devPrefManager.getFastMagnetometerScan();
        boolean withinInitialQuickSearchTime = (timeScanningMag < initialQuickMagSearchTimeMs);
        if (poweredQuickScanSet || withinInitialQuickSearchTime) {
            shouldQuickScan = true;
        }
        return shouldQuickScan;
    }
}
