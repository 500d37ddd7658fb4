// Stand-in for Firebase Cloud Messaging's RemoteMessage: a data message (sender and data pairs)
// or a notification message (sender, title and body), as the push client hands it on.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * Not in the real class, which is built from a Bundle or Builder.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
        this.notification = null;
    }

    public RemoteMessage(String from, String title, String body) {
        this.from = from;
        this.data = Collections.emptyMap();
        this.notification = new Notification(title, body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
