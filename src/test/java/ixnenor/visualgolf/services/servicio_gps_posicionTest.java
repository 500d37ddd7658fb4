/*
 * Exercises the GPS position service under Robolectric. A LocalBroadcastManager receiver collects
 * every location broadcast. connected() starts the service and idles the main looper so the
 * connect callback that the client posts there has run. fix() feeds a simulated GPS location
 * through the LocationManager shadow and lets its delivery run. Tests then check the foreground
 * notification, broadcasts with and without fine-location permission, silence after destroy, and a
 * repeating log task.
 */
package ixnenor.visualgolf.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ixnenor.visualgolf.actividad_portada;

@RunWith(RobolectricTestRunner.class)
public class servicio_gps_posicionTest {

    /**
     * LocalBroadcastManager keys its instance on the application context, so listening here
     * catches broadcasts the service sends.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * This is the starting timestamp that each fix() advances.
     */
    private long fixTime = SystemClock.elapsedRealtimeNanos();

    @Before
    public void listen() {
        // The receiver only collects intents. Deliveries that are posted to the main looper land
        // once fix() idles it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(servicio_gps_posicion.ACTION_LOCATION_BROADCAST));
    }

    private ServiceController<servicio_gps_posicion> connected() {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1, after create().
        ServiceController<servicio_gps_posicion> controller = Robolectric.buildService(servicio_gps_posicion.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Each fix comes 30 s after the last one, the requested interval. */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The += both advances fixTime for the next call and stamps this fix, so the second fix is
        // 60 s after the test instance was built.
        location.setElapsedRealtimeNanos(fixTime += Duration.ofSeconds(30).toNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRunsInForegroundWithATapThatOpensThePortada() {
        servicio_gps_posicion service = connected().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("my_channel_01", notification.getChannelId());
        assertEquals("Marshall View", context.getSystemService(NotificationManager.class).getNotificationChannel("my_channel_01").getName());
        assertEquals("Partida en curso", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Toca para ver la tarjeta de juego", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(actividad_portada.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withPermissionEachFixIsBroadcastAsStrings() {
        // Permission is granted before the service starts. The next test shows that without it a
        // toast appears and nothing is broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connected();

        fix(40.4168, -3.7038);
        fix(40.5, -3.8);

        assertEquals(2, broadcasts.size());
        // Coordinates travel as String extras, so 40.5 reads back as "40.5".
        assertEquals("40.4168", broadcasts.get(0).getStringExtra(servicio_gps_posicion.EXTRA_LATITUDE));
        assertEquals("-3.7038", broadcasts.get(0).getStringExtra(servicio_gps_posicion.EXTRA_LONGITUDE));
        assertEquals("40.5", broadcasts.get(1).getStringExtra(servicio_gps_posicion.EXTRA_LATITUDE));
    }

    @Test
    public void withoutPermissionAToastAndNoBroadcast() {
        connected();

        fix(40.4168, -3.7038);

        assertEquals("Localización GPS necesaria", ShadowToast.getTextOfLatestToast());
        assertEquals(0, broadcasts.size());
    }

    @Test
    public void afterDestroyNoFixIsBroadcast() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Destroying right after connecting must keep later fixes from reaching the broadcast.
        connected().destroy();

        fix(40.4168, -3.7038);

        assertEquals(0, broadcasts.size());
    }

    @Test
    public void ejecutarTareaLogsEveryTenSeconds() {
        servicio_gps_posicion service = connected().get();

        // One call starts the task, and no log appears until 10 s of looper time pass. The count
        // is 1 after 10 s and 2 after 20 s.
        service.ejecutarTarea();
        for (int runs = 1; runs <= 2; runs++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(runs, ShadowLog.getLogsForTag(service.TAG).stream().filter(log -> log.msg.equals("ejecutarTarea")).count());
        }
    }
}
