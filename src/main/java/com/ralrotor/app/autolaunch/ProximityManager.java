/*
 * Watches the proximity sensor while the phone is on the magnet and calls
 * AutoLauncherKt.autoLaunch after something has stayed close for one second. MagnetManager starts
 * and stops it through setLastMagneticState and stops it in its own stop(). Any reading other than
 * the sensor's maximum range counts as close. Only changes between close and far act: close starts
 * a one-second timer and far cancels it. The started flag keeps start and stop from registering or
 * unregistering twice. The timer callback runs on the timer's scheduler, not on the main looper
 * that receives sensor events.
 */
package com.ralrotor.app.autolaunch;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.ralrotor.app.LockScreenWindowManager;
import com.ralrotor.app.ui.activity.TimedActivity;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

public class ProximityManager implements SensorEventListener {

    private static ProximityManager instance;

    private boolean wasLastSeenClose;
    /**
     * Stays 0 when the device has no proximity sensor.
     */
    private float maxRange;
    private Subscription proximityTimeSubscription;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private Context context;
    private boolean started;
    private Handler handler = new Handler(Looper.getMainLooper());
    private static final int TIME_CLOSE_REQUIRED_MS = 1000;

    public static ProximityManager getSharedInstance(Context context) {
        if (instance == null) {
            instance = new ProximityManager(context);
        }
        return instance;
    }

    private ProximityManager(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (proximitySensor != null) {
            this.maxRange = proximitySensor.getMaximumRange();
        }
    }

    public void start() {
        // Nothing is registered unless AutoLaunchRequirementsManager accepts the proximity
        // requirements; clearing wasLastSeenClose makes the first close reading start the timer.
        if (!started && AutoLaunchRequirementsManager.areProximityRequirementsSatisfied(context)) {
            started = true;
            wasLastSeenClose = false;
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST, handler);
        }
    }

    public void stop() {
        if (started) {
            started = false;
            sensorManager.unregisterListener(this, proximitySensor);
            cancelProximityTimerSub();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:
                float distance = event.values[0];
                checkMaxRange(distance);
                break;
        }
    }

    private void checkMaxRange(float distance) {
        // Example: with a maximum range of 5.0, a reading of 0.0 is close and 5.0 is far.
        boolean isNewValueClose = distance != maxRange;

        // Repeated close readings do not restart the timer, so a steady close reading fires it
        // exactly one second after the change.
        if (wasLastSeenClose != isNewValueClose) {
            wasLastSeenClose = isNewValueClose;
            if (wasLastSeenClose) {
                Timber.d("Proximity close");
                startProximityTimerSub();
            } else {
                Timber.d("Proximity far");
                cancelProximityTimerSub();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void startProximityTimerSub() {
        // Cancelling first leaves at most one pending timer.
        cancelProximityTimerSub();
        proximityTimeSubscription = Observable.timer(TIME_CLOSE_REQUIRED_MS, TimeUnit.MILLISECONDS)
                .subscribe(time -> {
                    // Skipped when an activity is already resumed, since the app is then in front.
                    if (!TimedActivity.areActivitiesResumed()) {
                        Timber.d("Close proximity has not changed for %s ms. Launching app", TIME_CLOSE_REQUIRED_MS);
                        LockScreenWindowManager.setRequireLockScreenAbility(true);
                        AutoLauncherKt.autoLaunch(context);
                    }
                });
    }

    private void cancelProximityTimerSub() {
        if (proximityTimeSubscription != null) {
            proximityTimeSubscription.unsubscribe();
            proximityTimeSubscription = null;
        }
    }
}
