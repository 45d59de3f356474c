// Stand-in for pl.charmas.android.reactivelocation.ReactiveLocationProvider (Android-ReactiveLocation,
// not served by any registry): the location settings check and location updates, answered from the
// phone's own location providers instead of Google Play services.
package pl.charmas.android.reactivelocation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Emits SUCCESS when the GPS or network location provider is on. Otherwise emits
     * RESOLUTION_REQUIRED whose resolution opens the system location settings.
     */
    public Observable<LocationSettingsResult> checkLocationSettings(LocationSettingsRequest request) {
        // The request is not read here, only whether the GPS or network provider is on; the
        // library passes it to Play services, whose answer depends on what it asks for.
        return Observable.fromCallable(() -> {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = locationManager != null
                    && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            if (enabled) {
                return new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS));
            }
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
            return new LocationSettingsResult(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    "Location is turned off", resolution));
        });
    }

    /**
     * Emits each location the phone's provider reports, at the request's interval, until
     * unsubscribed: GPS for high accuracy, else the network provider.
     */
    @SuppressWarnings("MissingPermission")
    public Observable<Location> getUpdatedLocation(LocationRequest request) {
        return Observable.<Location>create(subscriber -> {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            LocationListener listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) { subscriber.onNext(location); }
                @Override public void onStatusChanged(String p, int status, Bundle extras) { }
                @Override public void onProviderEnabled(String p) { }
                @Override public void onProviderDisabled(String p) { }
            };
            // Only the priority and the interval are taken from the request; the library hands the
            // whole request to the fused provider.
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, Looper.getMainLooper());
            subscriber.add(Subscriptions.create(() -> locationManager.removeUpdates(listener)));
        }).subscribeOn(AndroidSchedulers.mainThread());
    }
}
