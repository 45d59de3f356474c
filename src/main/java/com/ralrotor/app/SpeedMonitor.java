/*
 * Builds an Rx stream of the device's speed from high-accuracy location updates requested about
 * once a second.
 */
package com.ralrotor.app;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.location.LocationRequest;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;

import timber.log.Timber;

public class SpeedMonitor {

  /**
   * @return an observable that emits integer values of current speed in km/h
   */
  public static Observable<Integer> observeSpeed(@NonNull Context context) {
    final LocationRequest locationRequest = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setInterval(1000);
    final ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(context);
    return locationProvider.getUpdatedLocation(locationRequest)
        .filter(location -> location.hasSpeed())
        .map(location -> (int) (location.getSpeed() * 3.6f))
        .doOnNext(s -> Timber.d("Got speed event (device): %d kmph", s));
  }
}
