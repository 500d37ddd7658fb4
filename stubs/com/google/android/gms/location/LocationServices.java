// Stand-in for Google Play services' fused location: fixes come from the platform LocationManager,
// the GPS provider for high accuracy and the network provider otherwise, no closer together than
// the request's fastest interval.
package com.google.android.gms.location;

import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        /**
         * Works on an unconnected client; the real API throws IllegalStateException then.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            android.location.LocationListener platformListener = listener::onLocationChanged;
            android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.getInterval())
                    .setMinUpdateIntervalMillis(request.getFastestInterval())
                    .build();
            client.locationManager().requestLocationUpdates(provider, platformRequest, new Handler(Looper.getMainLooper())::post, platformListener);
            client.addLocationListener(platformListener);
        }
    }
}
