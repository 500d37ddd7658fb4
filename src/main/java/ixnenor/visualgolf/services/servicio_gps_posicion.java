/*
 * Foreground service that asks the fused location provider for high-accuracy fixes every 30
 * seconds and rebroadcasts each one inside the app. onCreate builds and connects the
 * GoogleApiClient. onConnected checks the location permission and registers the service as
 * listener. onLocationChanged forwards each fix as latitude and longitude strings through
 * LocalBroadcastManager, and onDestroy disconnects the client. onStartCommand posts the ongoing
 * notification and returns START_STICKY.
 */
package ixnenor.visualgolf.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ixnenor.visualgolf.R;
import ixnenor.visualgolf.actividad_portada;

public class servicio_gps_posicion extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * There is no separator before the suffix, e.g.
     * "ixnenor.visualgolf.services.servicio_gps_posicionLocationBroadcast". Receivers must
     * register with this constant.
     */
    public static final String ACTION_LOCATION_BROADCAST = servicio_gps_posicion.class.getName() + "LocationBroadcast";
    /**
     * Both extras hold Strings built with String.valueOf, so receivers read them with
     * getStringExtra and parse them.
     */
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    /**
     * Created in Recibir_Posicion from onCreate; onDestroy relies on it being set.
     */
    GoogleApiClient mLocationClient;
    LocationRequest mLocationRequest = new LocationRequest();
    public String TAG = "Servicio_Partido";
    /**
     * Delay in milliseconds (10 seconds) between runs of ejecutarTarea's repeating task.
     */
    private final int TIEMPO = 10000;

    // Runable & Handler
    Handler handler = new Handler();

    /**
     * The request is configured before connect() so it is ready when onConnected passes it to
     * requestLocationUpdates.
     */
    private void Recibir_Posicion() {

        mLocationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // 1000 * 30 = 30000 ms. Setting the fastest interval to the same value keeps fixes from
        // arriving more often, even if other apps request faster updates.
        int interval = 1000 * 30; //Actualiza la posición cada 30 segundos
        mLocationRequest.setInterval(interval);
        mLocationRequest.setFastestInterval(interval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationClient.connect();

        Log.d(TAG, "Recibiendo posición");
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Recibir_Posicion();
        Log.d(TAG, "Servicio creado");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationBuilder();
        Log.d(TAG, "onStartCommand");
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent; onStartCommand never reads the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mLocationClient.disconnect();
        Log.d(TAG, "Servicio destruido");
    }

    /**
     * Only on Android O and later is the channel created and startForeground called. On older
     * versions the service runs without a notification. Low importance keeps the ongoing
     * notification silent.
     */
    private void notificationBuilder() {
        Log.d(TAG, "notificationBuilder");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Marshall View", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            Intent notificationIntent = new Intent(this, actividad_portada.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.notificacion_largeicon);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_icono_notificacion)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setContentTitle("Partida en curso")
                    .setContentText("Toca para ver la tarjeta de juego")
                    .build();
            // The foreground notification id must be non-zero; reusing 1 replaces the same
            // notification on each start command.
            startForeground(1, notification);
            Log.d(TAG, "Notificacion Creada");
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // If neither fine nor coarse location is granted, it shows a toast and returns without
        // registering. The service keeps running, but no fixes arrive until a later connection
        // passes this check.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "Localización GPS necesaria", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "== Error On onConnected() Permission not granted");
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        Log.d(TAG, "Connected to Google API");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection suspended");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are dropped, so receivers only ever get real coordinates.
        if (location != null) {
            sendMessageToUI(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Failed to connect to Google API");
    }

    /**
     * The runnable reposts itself after each run, so once started it logs every TIEMPO ms (first
     * after 10 s) until its callbacks are removed from handler.
     */
    public void ejecutarTarea() {
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.d(TAG, "ejecutarTarea");
                handler.postDelayed(this, TIEMPO);
            }
        }, TIEMPO);
    }

    /**
     * A local broadcast reaches only receivers registered in this app's process for
     * ACTION_LOCATION_BROADCAST.
     */
    private void sendMessageToUI(String Latitude, String Longitude) {
        Log.d(TAG, "sendMessageToUI: " + Latitude + "," + Longitude);
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        intent.putExtra(EXTRA_LATITUDE, Latitude);
        intent.putExtra(EXTRA_LONGITUDE, Longitude);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
