// Stand-in for Google Play services' GoogleCloudMessaging: registration gives an id made from the
// sender id and a random part, and message types are read from the intent as GCM delivers them.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty())
            throw new IOException("INVALID_SENDER");
        return senderId + ":" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
