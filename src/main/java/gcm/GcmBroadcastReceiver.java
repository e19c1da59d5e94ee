package gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import mobile.app.topitup.service.OfferWallIntentService;

/**
 * Receives GCM's push broadcasts and hands them, extras included, to OfferWallIntentService,
 * holding a wake lock until the service is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(),
                OfferWallIntentService.class.getName());
        startWakefulService(context, intent.setComponent(component));
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
