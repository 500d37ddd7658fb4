/*
 * Checks under Robolectric that bringing the launcher activity through its lifecycle starts the
 * GPS service. It reads the next service intent that the application shadow recorded.
 */
package ixnenor.visualgolf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ixnenor.visualgolf.services.servicio_gps_posicion;

@RunWith(RobolectricTestRunner.class)
public class actividad_portadaTest {

    @Test
    public void openingStartsTheGpsService() {
        // setup() runs create, start and resume, so onCreate has run before the assertion.
        Robolectric.buildActivity(actividad_portada.class).setup();

        assertEquals(servicio_gps_posicion.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
