// Plain stand-in for the Google Cloud Messaging client, used because no package registry serves it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * One instance per process. register() hands out a random registration id, made on the first call
 * and returned again afterwards. No network is used.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private String registrationId;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Fails with IOException when no sender id is given. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        if (registrationId == null) {
            // Made locally in this stub; real GCM gets it from Google's servers.
            registrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        }
        return registrationId;
    }
}
