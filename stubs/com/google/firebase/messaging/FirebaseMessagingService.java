// Stand-in for Firebase Cloud Messaging's service base. The push server and client can't be had
// here: whoever plays the push client hands each RemoteMessage to onMessageReceived and each new
// token to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
