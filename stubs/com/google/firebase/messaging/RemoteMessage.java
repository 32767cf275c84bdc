// Stand-in for com.google.firebase.messaging.RemoteMessage, with the obfuscated name k() for the
// message id.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    public final Map<String, String> data;
    public final String messageId;

    public RemoteMessage(Map<String, String> data, String messageId) {
        this.data = data;
        this.messageId = messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * The message id.
     */
    public String k() {
        return messageId;
    }
}
