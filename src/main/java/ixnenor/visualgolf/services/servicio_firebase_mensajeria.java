/*
 * Receives Firebase Cloud Messaging pushes and shows each one as a system notification.
 * onMessageReceived uses the data map when it is non-empty and otherwise the notification payload.
 * Both paths feed the same eleven string fields into sendNotification; the notification path fixes
 * interactiva to "0" and tipo to "info". sendNotification downloads the icon (and, for "imagen",
 * the big picture) synchronously through getBitmapFromURL, picks a builder by interactiva and
 * tipo, makes sure the channel exists on Android O and later, and then posts the notification.
 * Tapping an interactive notification opens actividad_portada with the fields as extras.
 */
package ixnenor.visualgolf.services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import ixnenor.visualgolf.R;
import ixnenor.visualgolf.actividad_portada;

public class servicio_firebase_mensajeria extends FirebaseMessagingService {

    private static final String TAG = "Servicio_Mensajeria";

    /**
     * Keys that handleData reads from the data payload; the sender must use exactly these strings,
     * and any key it leaves out reaches sendNotification as null.
     */
    private static final String ASUNTO="asunto", CUERPO="cuerpo", POSTER="poster", INTERACTIVA="interactiva", TIPO="tipo",
            ICONO="icono", ORIGEN="origen", DESTINO="destino", DATO="dato", ADJUNTO="adjunto", MEDIA="media";

    /**
     * The refreshed registration token is only written to the log here; the shown code does not
     * pass it on anywhere.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        Log.e("NEW_TOKEN",token);
    }

    /**
     * The data payload wins, so a message that carries both payloads shows only its data fields. A
     * message with neither payload is logged and otherwise ignored.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if messsage contains data (Data Payload)
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            handleData(remoteMessage.getData());
        }

        // Otherwise check if message contains notification (Notification Payload)
        else if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            handleNotification(remoteMessage.getNotification());
        }
    }

    /**
     * Title and body become a simple "info" notification with no tap target. The null icon URL
     * makes getBitmapFromURL return null, so no large icon is set.
     */
    private void handleNotification(RemoteMessage.Notification notification) {
        Log.d(TAG, "handleNotification");

        String cuerpo = notification.getBody();
        String asunto = notification.getTitle();
        sendNotification("0", null, "info", asunto, cuerpo, null, null, null, null, null, null);
    }

    /**
     * Map.get returns null for absent keys, so a partial payload passes nulls through. interactiva
     * and tipo must be present, because sendNotification calls equals and switch on them.
     */
    private void handleData(Map<String,String> intentData) {
        Log.d(TAG, "handleData");

        String interactiva = intentData.get(INTERACTIVA); //Tipo interactiva
        String icono = intentData.get(ICONO); //Icono de la notificacion
        String tipo = intentData.get(TIPO); //Tipo de notificacion (IMAGEN - TEXTO - INFO)
        String asunto = intentData.get(ASUNTO); //Asunto de la notificacion e informacion
        String cuerpo = intentData.get(CUERPO); //Cuerpo de la notificacion
        String poster = intentData.get(POSTER); //Imagen de portada cuando la media es un video
        String origen = intentData.get(ORIGEN); //Origen del envio de la notificacion
        String destino = intentData.get(DESTINO); //Destino de la informacion
        String dato = intentData.get(DATO); //Informacion adicional
        String adjunto = intentData.get(ADJUNTO); //Adjunto
        String media = intentData.get(MEDIA); //Imagen o video a mostrar

        sendNotification(interactiva, icono, tipo, asunto, cuerpo, poster, origen, destino, dato, adjunto, media);
    }

    /**
     * Blocking HTTP download of an image, run on the calling thread. A null or malformed URL
     * throws MalformedURLException, which is an IOException, so it ends up here as a null result,
     * as do network failures. decodeStream also returns null when the bytes are not an image. The
     * input stream is closed before the finally block disconnects the connection.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * interactiva equal to exactly "1" gives a notification that opens actividad_portada when
     * tapped, and any other value gives a simple one. tipo must be "imagen", "info" or "texto";
     * any other string throws IllegalStateException, and a null tipo fails in the switch.
     */
    @SuppressLint("RestrictedApi")
    private void sendNotification(String interactiva, String icono, String tipo, String asunto, String cuerpo,
                                  String poster, String origen, String destino, String dato, String adjunto,
                                  String media) {

        NotificationCompat.Builder builder = null;

        // The large icon is fetched once, before branching, because all six builder variants use
        // it.
        Bitmap mIcono = getBitmapFromURL(icono);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if(interactiva.equals("1")) //Notificación interactiva
        {
            Intent resultIntent = new Intent(this, actividad_portada.class);
            // With these two flags, if actividad_portada is already in the task, the activities
            // above it are cleared and it gets the intent instead of a new instance being created.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("notificacion_asunto",asunto);
            resultIntent.putExtra("notificacion_cuerpo",cuerpo);
            resultIntent.putExtra("notificacion_poster",poster);
            resultIntent.putExtra("notificacion_origen",origen);
            resultIntent.putExtra("notificacion_destino",destino);
            resultIntent.putExtra("notificacion_dato",dato);
            resultIntent.putExtra("notificacion_adjunto",adjunto);
            resultIntent.putExtra("notificacion_media",media);
            // A request code of its own keeps an earlier pending intent, with its extras, from
            // being reused for this notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    new Random().nextInt(),
                    resultIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            // "imagen" adds a big picture, "texto" expands the full body with BigTextStyle, and
            // "info" shows only the collapsed title and text.
            switch (tipo) {
                case "imagen": //Notificación Interactiva - Tipo: IMAGEN
                    Log.d(TAG,"Notificaci\u00f3n Interactiva - Tipo:IMAGEN");

                    Bitmap mIconoGrande;
                    // Any media URL containing ".mp4" anywhere is treated as a video, and its
                    // poster is shown instead. For example, ".../clip.mp4?x=1" uses poster, while
                    // ".../foto.jpg" is downloaded itself. media must be non-null for this type.
                    if(media.contains(".mp4")) mIconoGrande = getBitmapFromURL(poster); //Video
                    else mIconoGrande = getBitmapFromURL(media); //Imagen

                    // Auto-cancel removes the notification once the user taps it and the content
                    // intent fires.
                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(mIcono)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(mIconoGrande))
                            .setContentIntent(pendingIntent);
                    break;
                case "info": //Notificación Interactiva - Tipo: INFO
                    Log.d(TAG,"Notificaci\u00f3n Interactiva - Tipo:INFO");

                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(mIcono)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setContentIntent(pendingIntent);
                    break;
                case "texto": //Notificación Interactiva - Tipo: TEXTO
                    Log.d(TAG,"Notificaci\u00f3n Interactiva - Tipo:TEXTO");

                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(mIcono)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo))
                            .setContentIntent(pendingIntent);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + tipo);
            }
        }
        else //Notificacion Simple
        {
            // Same three layouts as the interactive branch but without setContentIntent, so
            // tapping does not open any activity.
            switch (tipo) {
                case "imagen": //Notificación Simple - Tipo: IMAGEN
                    Log.d(TAG,"Notificaci\u00f3n Simple - Tipo:IMAGEN");

                    Bitmap mIconoGrande;
                    // Same ".mp4" test as in the interactive branch: the poster replaces a video
                    // URL as the big picture.
                    if(media.contains(".mp4")) mIconoGrande = getBitmapFromURL(poster); //Video
                    else mIconoGrande = getBitmapFromURL(media); //Imagen

                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(mIcono)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(mIconoGrande));
                    break;
                case "info": //Notificación Simple - Tipo: INFO
                    Log.d(TAG,"Notificaci\u00f3n Simple - Tipo:INFO");

                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(mIcono)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo);
                    break;
                case "texto": //Notificación Simple - Tipo: TEXTO
                    Log.d(TAG,"Notificaci\u00f3n Simple - Tipo:TEXTO");

                    builder = new NotificationCompat.Builder(this, channelId)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setSmallIcon(R.drawable.ic_icono_notificacion)
                            .setLargeIcon(mIcono)
                            .setContentTitle(asunto)
                            .setContentText(cuerpo)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo));
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + tipo);
            }
        }

        // The channel is created on every call. For an id that already exists, Android keeps the
        // importance the user may have changed and only updates the name.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Reservas",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // nextInt(1001) gives an id from 0 to 1000, so notifications usually stack. When two
        // happen to draw the same id, the later one replaces the earlier.
        notificationManager.notify(new Random().nextInt(1000 + 1), builder.build());

    }
}
