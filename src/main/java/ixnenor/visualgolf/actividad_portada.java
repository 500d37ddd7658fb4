package ixnenor.visualgolf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ixnenor.visualgolf.services.servicio_gps_posicion;

/**
 * Launcher activity and tap target of every notification: opening it starts the GPS service.
 */
public class actividad_portada extends Activity {

    /**
     * Runs on every creation, rotation included; a running service is not started twice, it only
     * gets onStartCommand again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, servicio_gps_posicion.class));
    }
}
