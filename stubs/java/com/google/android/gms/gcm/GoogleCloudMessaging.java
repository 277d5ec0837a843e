// Stand-in for Google Cloud Messaging's client (not served by any registry): register hands out a
// new registration id for the sender, and the message type is read from the pushed intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // There is no network call and no main-thread check, unlike the real client, which refuses
        // a call from the main thread.
        return senderIds[0] + ":" + UUID.randomUUID();
    }

    /** A push without a message_type extra is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
