/*
 * Shows a daily-rewards reminder notification each time this queued service handles an intent, but
 * only when the user has that reminder switched on in the preferences. Tapping the notification
 * opens MainActivity and dismisses it.
 */
package mobile.app.topitup.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.application.PreferencesManager;

public class DailyRewardsNotificationIntentService extends IntentService {


    public DailyRewardsNotificationIntentService(String name) {
        super(name);
    }

    /**
     * Android creates services through a no-argument constructor, so this is the one used when the
     * service is started. The string names the worker thread.
     */
    public DailyRewardsNotificationIntentService() {
        super("DailyRewardsNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferencesManager mPreferencesManager = PreferencesManager.getInstance(getApplicationContext());
        // When the preference is off, the intent is consumed and nothing is shown.
        if (mPreferencesManager.isDailyRewardsNotificationEnabled()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Seconds since the epoch, truncated to int; for example, 1500000123456 ms gives
            // 1500000123. It is used only as the PendingIntent request code.
            int randomId = (int) (System.currentTimeMillis() / 1000);
            Intent notify = new Intent(this, MainActivity.class);
            PendingIntent contentInten = PendingIntent.getActivity(this, randomId, notify, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentText(getResources().getString(R.string.daily_rewards_notification_text))
                    .setTicker(getResources().getString(R.string.daily_rewards_notification_text))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getResources().getString(R.string.daily_rewards_notification_text)))
                    .setPriority(Notification.PRIORITY_MAX);
            mBuilder.setContentIntent(contentInten);
            // The ID is fixed, so each new reminder replaces the one still showing instead of
            // stacking a second copy.
            notificationManager.notify(1234, mBuilder.build());
        }
    }
}
