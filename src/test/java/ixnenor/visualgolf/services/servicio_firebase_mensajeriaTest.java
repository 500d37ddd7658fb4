package ixnenor.visualgolf.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import ixnenor.visualgolf.actividad_portada;

@RunWith(RobolectricTestRunner.class)
public class servicio_firebase_mensajeriaTest {

    /**
     * Static and shared by every test, so the server starts and stops once per class rather than
     * once per test.
     */
    private static HttpServer server;
    /** Serves a 64x64 PNG at /foto.png; every other path is 404. */
    private static String base;

    /**
     * JUnit builds a new test instance for each test method, so each test gets a freshly created
     * service whose onCreate has already run.
     */
    private final servicio_firebase_mensajeria service = Robolectric.buildService(servicio_firebase_mensajeria.class).create().get();
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @BeforeClass
    public static void serveImage() throws IOException {
        // The path is relative to the working directory, so the tests must run from the module
        // root; a missing file fails the whole class setup with IOException.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notificacion_largeicon.png"));
        // Port 0 lets the OS pick a free port, and the real port is read back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/foto.png", exchange -> {
            // The declared length equals the byte count, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    /**
     * Every message has the same subject, body, icon and dato; only interactiva, tipo, poster and
     * media vary. A null poster or media is stored as a null map value.
     */
    private Notification receive(String interactiva, String tipo, String poster, String media) {
        Map<String, String> data = new HashMap<>();
        data.put("interactiva", interactiva);
        data.put("tipo", tipo);
        data.put("asunto", "Reserva confirmada");
        data.put("cuerpo", "Salida del hoyo 1 a las 9:00");
        data.put("icono", base + "/foto.png");
        data.put("poster", poster);
        data.put("media", media);
        data.put("dato", "42");
        // Clearing first means the size check and get(0) see only this message's notification,
        // never one left by an earlier call.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage("club", data));
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }

    private static Object picture(Notification notification) {
        return notification.extras.get(Notification.EXTRA_PICTURE);
    }

    @Test
    public void interactiveDataMessagesOpenThePortadaWithTheirFields() {
        // The poster points at a path the server answers with 404, while media is the PNG. A
        // non-null picture therefore shows it came from media.
        Notification imagen = receive("1", "imagen", base + "/none.png", base + "/foto.png");
        assertNotNull(picture(imagen));
        assertNotNull(imagen.extras.get(Notification.EXTRA_LARGE_ICON));
        assertEquals("default_notification_channel_id", imagen.getChannelId());
        assertEquals("Reservas", manager.getNotificationChannel("default_notification_channel_id").getName());
        Intent tap = shadowOf(imagen.contentIntent).getSavedIntent();
        assertEquals(actividad_portada.class.getName(), tap.getComponent().getClassName());
        assertEquals("Reserva confirmada", tap.getStringExtra("notificacion_asunto"));
        assertEquals("42", tap.getStringExtra("notificacion_dato"));
        assertEquals(base + "/foto.png", tap.getStringExtra("notificacion_media"));

        // Here media names an unserved path and the poster is the PNG, so the picture must come
        // from the poster.
        Notification video = receive("1", "imagen", base + "/foto.png", base + "/video.mp4");
        assertNotNull("a video shows its poster", picture(video));
        assertEquals("a later message opens with its own fields", base + "/video.mp4",
                shadowOf(video.contentIntent).getSavedIntent().getStringExtra("notificacion_media"));

        Notification info = receive("1", "info", null, null);
        assertEquals("Reserva confirmada", info.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Salida del hoyo 1 a las 9:00", info.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(info.contentIntent);

        Notification texto = receive("1", "texto", null, null);
        // The texto type yields a big-text style whose EXTRA_BIG_TEXT holds the full body.
        assertEquals("Salida del hoyo 1 a las 9:00", texto.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void simpleDataMessageHasNoTapAndAnUnknownTipoShowsNothing() {
        // With interactiva set to 0 there is no tap intent, but the style still follows tipo.
        Notification texto = receive("0", "texto", null, null);
        assertNull(texto.contentIntent);
        assertEquals("Salida del hoyo 1 a las 9:00", texto.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // tipo is matched case-sensitively: "IMAGEN" makes the service throw
        // IllegalStateException. receive() had already cancelled everything, so the next check
        // shows nothing was posted.
        assertThrows(IllegalStateException.class, () -> receive("1", "IMAGEN", null, base + "/foto.png"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void notificationMessageShowsItsTitleAndBody() {
        // The three-argument constructor builds a notification message whose data map is empty.
        service.onMessageReceived(new RemoteMessage("club", "Torneo", "Mañana a las 8:00"));

        // Robolectric resets the application between tests, so index 0 is this message's
        // notification.
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Torneo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mañana a las 8:00", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.contentIntent);
    }

    @Test
    public void newTokenIsLogged() {
        service.onNewToken("token-1");

        // The token itself is the whole log message under the NEW_TOKEN tag.
        assertEquals("token-1", ShadowLog.getLogsForTag("NEW_TOKEN").get(0).msg);
    }

    @Test
    public void getBitmapFromURLDownloadsAndGivesNullForABadUrl() {
        // 64 is the width of the served PNG. A 404 and a malformed URL both give null rather than
        // an exception.
        assertEquals(64, servicio_firebase_mensajeria.getBitmapFromURL(base + "/foto.png").getWidth());
        assertNull(servicio_firebase_mensajeria.getBitmapFromURL(base + "/none.png"));
        assertNull(servicio_firebase_mensajeria.getBitmapFromURL("no es una url"));
    }
}
