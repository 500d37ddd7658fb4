// Stand-in for Google Play services' fused location: fixes come from the platform LocationManager,
// the GPS provider for high accuracy and the network provider otherwise.
package com.google.android.gms.location;

import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            android.location.LocationListener platformListener = listener::onLocationChanged;
            client.locationManager().requestLocationUpdates(provider, request.getInterval(), 0, platformListener, Looper.getMainLooper());
            client.addLocationListener(platformListener);
        }
    }
}
