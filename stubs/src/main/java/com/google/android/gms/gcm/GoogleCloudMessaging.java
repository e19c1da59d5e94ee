/*
 * Stand-in for Google Cloud Messaging (push service). No push service answers here: register()
 * gives an id made once for this install and kept in the app's preferences, and getMessageType()
 * tells incoming message intents apart by their "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFS_NAME = "gcm_stub";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /**
     * Unlike Google's register(), which asks the GCM service for an id and throws IOException when
     * it cannot reach it, this stub never contacts a server: it makes a random id once, keeps it
     * in preferences and returns it for every sender list.
     */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null) {
            registrationId = "gcm-" + UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
        }
        Log.d("GoogleCloudMessaging", "Registered for senders " + Arrays.toString(senderIds));
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
