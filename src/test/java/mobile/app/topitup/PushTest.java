/*
 * Drives the app's push handling end to end, as GCM delivers messages, and checks each message
 * type's notification text, stored credits and bus event. deliver broadcasts the receive intent
 * and idles the main looper. It then checks that the receiver started OfferWallIntentService and
 * runs that service's handling synchronously on the same intent. Finally it reads the first
 * notification shown. Each test's Listener collects MainActivityEvents into mEvents, so tests
 * count events or read the last one. notificationsOffShowNothingButCreditsStillCount turns
 * notifications off through the shared preferences before delivering.
 */
package mobile.app.topitup;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.service.OfferWallIntentService;
import mobile.app.topitup.service.RequestsHandlingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, delivered as GCM delivers them, by type. */
public class PushTest extends AppTestBase {
    /**
     * Filled by this test instance's Listener; JUnit builds a new test instance per test, so each
     * test starts with an empty list.
     */
    private final List<MainActivityEvent> mEvents = new ArrayList<MainActivityEvent>();
    private NotificationManager mNotifications;

    /** Stands for the main screen listening on the bus. */
    public class Listener {
        /**
         * EventBus 2 finds this handler by its onEvent name and parameter type, so renaming it
         * stops events from arriving.
         */
        public void onEvent(MainActivityEvent event) {
            mEvents.add(event);
        }
    }

    @Before
    public void setUp() {
        // Registration must happen before any delivery, or the events the push service posts are
        // not recorded.
        EventBus.getDefault().register(new Listener());
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** GCM's broadcast to the receiver, which starts the push service; returns the notification text shown, or null. */
    private String deliver(Map<String, String> extras) {
        // Clearing first makes get(0) below refer to this delivery's notification and lets a push
        // that shows nothing return null instead of an earlier text.
        mNotifications.cancelAll();
        // The category must be the app's package name for the broadcast to match the app's GCM
        // receiver.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName());
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        mApp.sendBroadcast(intent);
        // Idling the main looper lets the receiver run, so the started service can be read on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(OfferWallIntentService.class.getName(), started.getComponent().getClassName());
        // Runs the intent service's work on the test thread, so the notification and preferences
        // are settled when this returns.
        Robolectric.buildIntentService(OfferWallIntentService.class, started).create().handleIntent();
        List<Notification> shown = shadowOf(mNotifications).getAllNotifications();
        // Only the first notification is read, which holds because cancelAll ran before this
        // delivery.
        return shown.isEmpty() ? null : shadowOf(shown.get(0)).getContentText().toString();
    }

    /**
     * Takes alternating keys and values; an odd count throws on keysAndValues[i + 1]. A repeated
     * key keeps its last value, and LinkedHashMap keeps the extras in the given order.
     */
    private String deliver(String... keysAndValues) {
        Map<String, String> extras = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return deliver(extras);
    }

    private MainActivityEvent lastEvent() {
        // Throws if no event has arrived, so calling it also asserts that the push posted one.
        return mEvents.get(mEvents.size() - 1);
    }

    @Test
    public void serverPushAfterARedeemIsShown() throws Exception {
        // The nanoTime suffix gives each run a fresh number on the shared server.
        final String device = registerUser("00" + System.nanoTime());
        RequestsHandlingService service = Robolectric.buildService(RequestsHandlingService.class).create().get();
        service.onBind(new Intent());
        service.sendRedeemRequest(150, "1Wallet");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the one push the server queued for the device and the local
                // balance of 350 after redeeming 150.
                return sServer.getPushes(device).size() == 1 && mPrefs.getUserCredits() == 350;
            }
        });
        // 150 credits appear as 1.50 mBTC, the same 100 credits per mBTC that RedeemTest checks.
        assertEquals("Your CoinUp transfer of 1.50 mBTC to 1Wallet was successful.",
                deliver(sServer.getPushes(device).get(0)));
        assertTrue(mPrefs.shouldUpdateTransactionHistory());
        assertEquals("GcmPushReceived", lastEvent().getAction());
    }

    @Test
    public void referralPushAddsToItsLevelAndToTheUsersCredits() throws Exception {
        // Worked numbers: a depth 2 referral of 50 takes user credits from 100 to 150 and level 2
        // credits from 20 to 70, while level 1 stays 0.
        mPrefs.setUserCredits(100);
        mPrefs.setMultilevelLevel2Credits(20);
        assertEquals("50 credits were added to your account",
                deliver("type", "referral", "name", "referral", "credits", "50", "depth", "2"));
        assertEquals(150, mPrefs.getUserCredits());
        assertEquals(70, mPrefs.getMultilevelLevel2Credits());
        assertEquals(0, mPrefs.getMultilevelLevel1Credits());
        assertEquals("GcmPushReceivedWithPreferences", lastEvent().getAction());
        // The event carries the new level 2 total in its JSON under credits2.
        assertEquals(70, lastEvent().getJsonObject().getInt("credits2"));

        // An offer (depth 0) adds only to the user's credits and carries no preferences.
        deliver("type", "offer", "name", "Puzzle Town", "credits", "150", "depth", "0");
        // 150 + 150 = 300; level 2 keeps the 70 from the referral.
        assertEquals(300, mPrefs.getUserCredits());
        assertEquals(70, mPrefs.getMultilevelLevel2Credits());
        assertEquals("GcmPushReceived", lastEvent().getAction());
    }

    @Test
    public void eachOtherTypeShowsItsOwnText() throws Exception {
        assertEquals("You earned 10 credits from your daily reward", deliver("type", "daily_reward", "credits", "10"));
        assertEquals("Your top-up of 5.00 EUR to 00301 was successful.",
                deliver("type", "topup", "status", "success", "value", "5.00", "currency", "EUR", "msisdn", "00301"));
        assertEquals("Your top-up failed. Your credits were returned.",
                deliver("type", "topup", "status", "fail", "value", "5.00", "currency", "EUR", "msisdn", "00301"));
        assertEquals("Your CoinUp transfer failed. Your credits were returned.",
                deliver("type", "coinup", "status", "fail", "value", "1.50", "currency", "mBTC", "address", "1W"));
        assertEquals("You earned 5 credits from a video", deliver("type", "video", "credits", "5"));
        assertEquals("You earned 7 credits from an invitation", deliver("type", "facebook_referral", "credits", "7"));
        assertEquals("You earned 8 credits from an invitation", deliver("type", "facebook_invitation", "credits", "8"));

        // Cleared so the assertFalse below shows that neither payment push sets the flag again.
        mPrefs.setShouldUpdateTransactionHistory(false);
        assertEquals("You bought 500 credits", deliver("type", "payment", "credits", "500", "status", "success"));
        // A failed payment shows no notification, although it still posts an event.
        assertNull(deliver("type", "payment", "credits", "500", "status", "fail"));
        assertFalse(mPrefs.shouldUpdateTransactionHistory());
        // After the daily reward, video, invitation and payment pushes above, the balance must
        // still read 0.
        assertEquals(0, mPrefs.getUserCredits());

        assertNull(deliver("type", "unknown"));
        // Ten deliveries above, one event each, including the failed payment and the unknown type,
        // which show nothing.
        assertEquals(10, mEvents.size());
    }

    @Test
    public void notificationsOffShowNothingButCreditsStillCount() throws Exception {
        mPrefs.setNotificationsEnabled(false);
        // Depth 1 sends the 100 credits to level 1 as well as to the user's credits, even with no
        // notification shown.
        assertNull(deliver("type", "referral", "name", "referral", "credits", "100", "depth", "1"));
        assertNull(deliver("type", "payment", "credits", "500"));
        assertEquals(100, mPrefs.getMultilevelLevel1Credits());
        assertEquals(100, mPrefs.getUserCredits());
        // One event per delivery, even with notifications off.
        assertEquals(2, mEvents.size());
    }
}
