// Stand-in for com.google.firebase.messaging.RemoteMessage.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    public final Map<String, String> data;
    public final String messageId;

    /**
     * Built from a map, not a Bundle.
     */
    public RemoteMessage(Map<String, String> data, String messageId) {
        this.data = data;
        this.messageId = messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }
}
