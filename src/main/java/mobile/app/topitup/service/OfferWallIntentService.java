/*
 * Handles incoming push messages by branching on their "type" extra. Depending on the type, it
 * marks the transaction history for refresh, adds received credits to the stored totals (overall
 * and per referral depth), and, if notifications are enabled, posts a matching notification. After
 * the switch, it posts a MainActivityEvent on the default EventBus. That event carries a JSON
 * snapshot of the preferences only when a depth 1–3 referral or offer changed a per-level total.
 * The fields hold per-message state: mReceivedCredits must be set before sendCreditsNotification
 * reads it, and prefsObject is cleared at the start of each message.
 */
package mobile.app.topitup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.greenrobot.event.EventBus;

import gcm.GcmIntentService;

import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.TopItUpListener;
import mobile.app.topitup.utils.JsonParser;

import org.json.JSONObject;

public class OfferWallIntentService extends GcmIntentService {

    private static final String TAG = "GcmIntentService";
    /**
     * Fetched again at the start of every message rather than in a constructor.
     */
    private PreferencesManager mPreferencesManager;
    /**
     * Set by the referral/offer and payment branches; sendCreditsNotification reads it instead of
     * taking a parameter.
     */
    private int mReceivedCredits = 0;
    /**
     * Snapshot of the general notification preference, taken once per message and checked by most
     * branches before posting.
     */
    private boolean mNotification;
    private EventBus mEventBus = EventBus.getDefault();
    private TopItUpListener mListener;

    /**
     * Non-null only after a depth 1, 2 or 3 referral/offer. That choice selects the event variant
     * posted at the end.
     */
    private JSONObject prefsObject = null;

    private MainActivityEvent mainActivityEvent = null;

    public OfferWallIntentService() {
        super("OfferWallIntentService");
    }

    @Override
    protected void onSendError() {
        Log.e(TAG, "ERROR: ");
    }

    @Override
    protected void onMessageDeleted(int total) {
        Log.d(TAG, "Message deleted " + total);
    }

    /**
     * Each branch reads its own extras. Values such as "credits" and "value" stay strings for
     * display, except where they are parsed into mReceivedCredits. Any branch that throws skips
     * the final event post.
     */
    @Override
    protected void onMessageReceived(Intent intent) {
        Log.d(TAG, intent.getExtras().toString());
        Bundle b = intent.getExtras();
        // Defaults to empty rather than null, because a switch on a null String throws
        // NullPointerException. An empty string matches no case, so an untyped message only
        // produces the "GcmPushReceived" event.
        String pushType = "";
        if (b != null && b.containsKey("type")) {
            pushType = b.getString("type");
        }

        mPreferencesManager = PreferencesManager.getInstance(getApplicationContext());
        // Clears the snapshot left by the previous message, so an unrelated message never re-sends
        // stale preferences.
        prefsObject = null;
        mNotification = mPreferencesManager.isNotificationEnabled();
        String mCredits;
        // Unknown types match no case and change nothing, but the event below is still posted.
        switch (pushType) {
            case "daily_reward":
                mCredits = b.getString("credits");
                PreferencesManager.getInstance(getApplicationContext())
                        .setShouldUpdateTransactionHistory(true);
                if (mNotification) {
                    sendDailyRewardsNotification(mCredits);
                }
                break;
            case "coinup":
                // Any status other than exactly "success" counts as failure, and the failure text
                // omits value, currency and address.
                boolean coinupSuccess = b.getString("status").equals("success");
                String coinupValue = b.getString("value");
                String coinupCurrency = b.getString("currency");
                String coinupAddress = b.getString("address");
                PreferencesManager.getInstance(getApplicationContext())
                        .setShouldUpdateTransactionHistory(true);
                String coinupNotificationText;
                if (coinupSuccess) {
                    // The success template receives value, currency and address in that order.
                    coinupNotificationText = String.format(getResources()
                                    .getString(R.string.coinup_notification_success),
                            coinupValue,
                            coinupCurrency,
                            coinupAddress);
                } else {
                    coinupNotificationText = getResources()
                            .getString(R.string.coinup_notification_failure);
                }

                if (mNotification) {
                    sendTopUpNotification(coinupNotificationText);
                }
                break;
            case "topup":
                // Same success/failure rule as coinup. The template receives amount, currency and
                // msisdn.
                boolean success = b.getString("status").equals("success");
                mCredits = b.getString("value");
                String currency = b.getString("currency");
                String msisdn = b.getString("msisdn");
                PreferencesManager.getInstance(getApplicationContext())
                        .setShouldUpdateTransactionHistory(true);
                String topupNotificationText;
                if (success) {
                    topupNotificationText = String.format(getResources()
                                    .getString(R.string.topup_notification_success),
                            mCredits,
                            currency,
                            msisdn);
                } else {
                    topupNotificationText = getResources()
                            .getString(R.string.topup_notification_failure);
                }

                if (mNotification) {
                    sendTopUpNotification(topupNotificationText);
                }
                break;
            // Referral and offer share one path: credit both the per-depth bucket and the overall
            // balance.
            case "referral":
            case "offer":
                String mName = b.getString("name");
                // A missing or non-numeric "credits" extra throws NumberFormatException here,
                // before any preference is changed.
                mReceivedCredits = Integer.parseInt(intent.getExtras().getString("credits"));

                // A "facebook" offer (case-insensitive) gets an extra like-notification in
                // addition to the generic credits notification posted below. That pairing is why
                // the like-notification uses a negative ID.
                if (mName.equalsIgnoreCase("facebook")) {
                    mCredits = b.getString("credits");
                    mPreferencesManager.setShouldUpdateTransactionHistory(true);
                    if (mNotification) {
                        sendFacebookLikeNotification(mCredits);
                    }
                }

                String depth = b.getString("depth");
                // Depth picks which per-level total grows. For example, depth "2" with credits
                // "50" and a stored level-2 total of 120 writes 170. The JSON snapshot is taken
                // after the write, so it includes the new total. Depth "0" or any other value
                // leaves prefsObject null.
                switch (depth) {
                    case "1":
                        int level1credits = mPreferencesManager.getMultilevelLevel1Credits();
                        mPreferencesManager.setMultilevelLevel1Credits(mReceivedCredits + level1credits);
                        prefsObject = getPreferencesJson();
                        break;
                    case "2":
                        int level2credits = mPreferencesManager.getMultilevelLevel2Credits();
                        mPreferencesManager.setMultilevelLevel2Credits(mReceivedCredits + level2credits);
                        prefsObject = getPreferencesJson();
                        break;
                    case "3":
                        int level3credits = mPreferencesManager.getMultilevelLevel3Credits();
                        mPreferencesManager.setMultilevelLevel3Credits(mReceivedCredits + level3credits);
                        prefsObject = getPreferencesJson();
                        break;
                    case "0":
                        Log.i("depth", "0");
                        break;
                    default:
                        break;
                }
                // Runs for every referral/offer whatever the depth. For example, a stored balance
                // of 300 plus 50 received gives 350.
                int credits = mPreferencesManager.getUserCredits();
                mPreferencesManager.setShouldUpdateTransactionHistory(true);
                mPreferencesManager.setUserCredits(mReceivedCredits + credits);

                if (mNotification) {
                    // The credits shown come from mReceivedCredits, set above, not from the extras
                    // string.
                    sendCreditsNotification();
                }
                break;
            case "video":
                mCredits = b.getString("credits");
                PreferencesManager.getInstance(getApplicationContext())
                        .setShouldUpdateTransactionHistory(true);
                if (mNotification) {
                    sendVideoNotification(mCredits);
                }
                break;
            // facebook_referral and facebook_invitation both use the same invite text.
            case "facebook_referral":
                mCredits = b.getString("credits");
                PreferencesManager.getInstance(getApplicationContext())
                        .setShouldUpdateTransactionHistory(true);
                if (mNotification) {
                    sendFacebookShareNotification(mCredits);
                }
                break;
            case "facebook_invitation":
                mCredits = b.getString("credits");
                PreferencesManager.getInstance(getApplicationContext())
                        .setShouldUpdateTransactionHistory(true);
                if (mNotification) {
                    sendFacebookShareNotification(mCredits);
                }
                break;
            // Payment parses the credits into mReceivedCredits but changes no stored balance or
            // history flag here. The preference is read again rather than taken from
            // mNotification.
            case "payment":
                mCredits = b.getString("credits");
                mReceivedCredits = Integer.parseInt(mCredits);
                if (mPreferencesManager.isNotificationEnabled()) {
                    if (b.containsKey("status")) {
                        String status = b.getString("status");
                        assert status != null;
                        // Only a status of "fail" (any case) suppresses the notification. A
                        // message without a status is shown as a successful purchase.
                        if (!status.equalsIgnoreCase("fail")) {
                            sendPurchaseNotification(mCredits);
                        }
                    } else {
                        sendPurchaseNotification(mCredits);
                    }
                }
                break;
        }

        // Listeners use the event name to tell whether a preferences snapshot is attached.
        if (prefsObject != null) {
            mainActivityEvent = new MainActivityEvent(prefsObject, "GcmPushReceivedWithPreferences");
        } else {
            mainActivityEvent = new MainActivityEvent("GcmPushReceived");
        }

        // Posted after every type, so the UI can refresh even when no notification was shown.
        mEventBus.post(mainActivityEvent);

    }

    private void sendCustomNotification(String title, String body) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int randomId = (int) (System.currentTimeMillis() / 1000);
        Intent notify = new Intent(this, MainActivity.class);
        PendingIntent contentInten = PendingIntent.getActivity(this, randomId, notify, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(body)
                .setTicker(body)
                .setPriority(Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(contentInten);
        notificationManager.notify(randomId, mBuilder.build());
    }

    /**
     * Shared by the topup and coinup branches. BigTextStyle lets the longer success text, which
     * includes an address or msisdn, expand in full.
     */
    private void sendTopUpNotification(String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID is seconds since the epoch, so two notifications from this service in the same
        // second share an ID, and the later one replaces the earlier.
        int randomId = (int) (System.currentTimeMillis() / 1000);
        Intent notify = new Intent(this, MainActivity.class);
        PendingIntent contentInten = PendingIntent.getActivity(this, randomId, notify, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(text)
                .setTicker(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setPriority(Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(contentInten);
        notificationManager.notify(randomId, mBuilder.build());
    }

    /**
     * Text is "<mReceivedCredits> <suffix>", for example "50 " followed by the resource text. It
     * has no big-text style, so long text is cut to one line.
     */
    private void sendCreditsNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int randomId = (int) (System.currentTimeMillis() / 1000);
        Intent notify = new Intent(this, MainActivity.class);
        PendingIntent contentInten = PendingIntent.getActivity(this, randomId, notify, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_offer_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(mReceivedCredits + " " + getResources().getString(R.string.topup_notification_text))
                .setTicker(mReceivedCredits + " " + getResources().getString(R.string.topup_notification_text))
                .setPriority(Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(contentInten);
        notificationManager.notify(randomId, mBuilder.build());
    }

    /**
     * Formats the credits string into the video template, used for the content, ticker and
     * expanded text alike.
     */
    private void sendVideoNotification(String credits) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int randomId = (int) (System.currentTimeMillis() / 1000);
        Intent notify = new Intent(this, MainActivity.class);
        PendingIntent contentInten = PendingIntent.getActivity(this, randomId, notify, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_video), credits))
                .setTicker(String.format(getResources().getString(R.string.activity_page_credits_earned_from_video), credits))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_video), credits)))
                .setPriority(Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(contentInten);
        notificationManager.notify(randomId, mBuilder.build());
    }

    /**
     * Uses the invitation template with the credits string from the Facebook offer branch.
     */
    private void sendFacebookLikeNotification(String credits) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Negative, so the credits notification posted in the same second does not replace it.
        int randomId = -(int) (System.currentTimeMillis() / 1000);
        Intent notify = new Intent(this, MainActivity.class);
        PendingIntent contentInten = PendingIntent.getActivity(this, randomId, notify, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invitation), credits))
                .setTicker(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invitation), credits))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invitation), credits)))
                .setPriority(android.app.Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(contentInten);
        notificationManager.notify(randomId, mBuilder.build());
    }

    /**
     * Used by both Facebook invite-related types, with the invite template filled by the credits
     * string.
     */
    private void sendFacebookShareNotification(String credits) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int randomId = (int) (System.currentTimeMillis() / 1000);
        Intent notify = new Intent(this, MainActivity.class);
        PendingIntent contentInten = PendingIntent.getActivity(this, randomId, notify, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invite), credits))
                .setTicker(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invite), credits))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_invite), credits)))
                .setPriority(android.app.Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(contentInten);
        notificationManager.notify(randomId, mBuilder.build());
    }

    /**
     * Unlike the reminder service, it shows the credits actually received and uses a per-second
     * ID, so several of these can stack.
     */
    private void sendDailyRewardsNotification(String credits) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int randomId = (int) (System.currentTimeMillis() / 1000);
        Intent notify = new Intent(this, MainActivity.class);
        PendingIntent contentInten = PendingIntent.getActivity(this, randomId, notify, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_daily_reward), credits))
                .setTicker(String.format(getResources().getString(R.string.activity_page_credits_earned_from_daily_reward), credits))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_daily_reward), credits)))
                .setPriority(android.app.Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(contentInten);
        notificationManager.notify(randomId, mBuilder.build());
    }

    /**
     * Reached only when the payment status is absent or not "fail", and only if notifications are
     * enabled.
     */
    private void sendPurchaseNotification(String credits) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int randomId = (int) (System.currentTimeMillis() / 1000);
        Intent notify = new Intent(this, MainActivity.class);
        PendingIntent contentInten = PendingIntent.getActivity(this, randomId, notify, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getResources().getString(R.string.topup_notification_mobile_recharge_title))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_payment), credits))
                .setTicker(String.format(getResources().getString(R.string.activity_page_credits_earned_from_payment), credits))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(String.format(getResources().getString(R.string.activity_page_credits_earned_from_payment), credits)))
                .setPriority(android.app.Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(contentInten);
        notificationManager.notify(randomId, mBuilder.build());
    }

    /**
     * @return preferences as JsonObject
     */
    private JSONObject getPreferencesJson() {
        // Called only right after a per-level total is written, so the snapshot includes that
        // write.
        return JsonParser.preferenceToJson(getApplicationContext());
    }
}
