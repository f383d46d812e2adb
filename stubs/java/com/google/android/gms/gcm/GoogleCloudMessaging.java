// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), written from this app's callers.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Plain stand-in: register hands out a registration id built from the sender id and a random
 * UUID, as the messaging service would hand out a fresh token.
 */
public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        return String.join(",", senderIds) + ":" + UUID.randomUUID().toString();
    }
}
