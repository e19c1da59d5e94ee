/*
 * Subclasses supply the three handlers, which IntentService calls on its worker thread one intent
 * at a time. The message type is read from the intent by GoogleCloudMessaging, and an intent of
 * any other type is dropped without a handler call.
 */
package gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Base of the app's push handler: hands each GCM intent to onSendError, onMessageDeleted or
 * onMessageReceived by its message type, then releases the receiver's wake lock.
 */
public abstract class GcmIntentService extends IntentService {

    public GcmIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
            // An intent with no extras, or with an empty bundle, reaches no handler but still
            // releases the wake lock.
            if (extras != null && !extras.isEmpty()) {
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    onSendError();
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    onMessageDeleted(extras.getInt("total_deleted", 0));
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    onMessageReceived(intent);
                }
            }
        } finally {
            // This sits in finally so that a handler that throws still releases the wake lock
            // taken by the receiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    protected abstract void onSendError();

    protected abstract void onMessageDeleted(int total);

    protected abstract void onMessageReceived(Intent intent);
}
