/*
 * Exercises the settings screen's two switches. The daily reward reminder schedules or cancels a
 * repeating alarm aimed at DailyRewardsNotificationIntentService, and changed switch values are
 * posted to the server's preferences endpoint once the screen stops. open() builds the activity
 * and lets it settle, and stop() pauses and stops it so the post can go out. preferencePosts()
 * counts the recorded POSTs so tests can compare before and after. The last test runs the alarm's
 * saved intent through the service by hand, then checks the notification it shows and that it
 * shows none once the reminder is off.
 */
package mobile.app.topitup;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.DailyRewardsActivity;
import mobile.app.topitup.UI.activity.SettingsActivity;
import mobile.app.topitup.service.DailyRewardsNotificationIntentService;
import mobile.app.topitup.utils.TopitupUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen; the daily reward reminder its alarm starts. */
public class SettingsTest extends AppTestBase {
    private ActivityController<SettingsActivity> mController;

    private void open(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume, so the switches already show
        // the stored preferences when they are read.
        mController = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settle(200);
    }

    private Switch daily() {
        return (Switch) mController.get().findViewById(R.id.settings_daily_reward_notification_switch);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    private void stop() throws Exception {
        mController.pause().stop();
        settle(300);
    }

    private int preferencePosts() {
        int count = 0;
        for (String request : sServer.getRequests()) {
            // Recorded requests read as the method, a space, then the path (as in "POST
            // /host/api/preferences"), so only POSTs to that path are counted.
            count += request.endsWith("/api/preferences") && request.startsWith("POST") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void turningTheReminderOnSetsTheAlarmAndPostsPreferencesOnStop() throws Exception {
        registerUser("00" + System.nanoTime());
        open(new Intent());
        assertTrue(((Switch) mController.get().findViewById(R.id.settings_notifications_switch)).isChecked());
        assertFalse(daily().isChecked());
        // A new user starts with no alarm, so the click below is what schedules one.
        assertNull(alarms().peekNextScheduledAlarm());

        daily().performClick();
        assertTrue(mPrefs.isDailyRewardsNotificationEnabled());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm repeats once a day, and its pending intent targets the notification service.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(DailyRewardsNotificationIntentService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        stop();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sServer.getPreferences() != null && sServer.getPreferences().optBoolean("daily_notifications");
            }
        });
        assertTrue(sServer.getPreferences().getBoolean("notifications"));
    }

    @Test
    public void turningTheReminderOffCancelsTheAlarm() throws Exception {
        registerUser("00" + System.nanoTime());
        mPrefs.setDailyRewardsNotificationEnabled(true);
        // Schedules the alarm from the enabled preference before the screen opens, so the click
        // below has one to cancel.
        TopitupUtils.initDailyRewardsNotificationScheduler();
        open(new Intent());
        assertTrue(daily().isChecked());
        assertNotNull(alarms().peekNextScheduledAlarm());
        daily().performClick();
        assertFalse(mPrefs.isDailyRewardsNotificationEnabled());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void switchesBackToWhereTheyWereSendNothing() throws Exception {
        registerUser("00" + System.nanoTime());
        open(new Intent());
        int before = preferencePosts();
        Switch notifications = (Switch) mController.get().findViewById(R.id.settings_notifications_switch);
        notifications.performClick();
        assertFalse(mPrefs.isNotificationEnabled());
        // The second click puts the switch back, so on stop the values match those loaded and the
        // post count stays the same.
        notifications.performClick();
        stop();
        assertEquals(before, preferencePosts());
    }

    @Test
    public void unregisteredUserGetsNoAlarm() throws Exception {
        open(new Intent());
        daily().performClick();
        assertTrue(mPrefs.isDailyRewardsNotificationEnabled());
        // The preference is stored even without registration, but no alarm is set.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /**
     * From the daily rewards prompt: the reminder is on, the server hears it when the screen
     * stops, and the alarm shows it when it goes off.
     */
    @Test
    public void reminderFromThePromptShowsTheNotificationWhenTheAlarmGoesOff() throws Exception {
        registerUser("00" + System.nanoTime());
        final int before = preferencePosts();
        // ACTIVATE_REWARD makes the screen turn the reminder on as it opens. That counts as a
        // change, so stopping posts exactly one more time.
        open(new Intent().putExtra(DailyRewardsActivity.ACTIVATE_REWARD, true));
        assertTrue(daily().isChecked());
        stop();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return preferencePosts() == before + 1;
            }
        });
        assertTrue(sServer.getPreferences().getBoolean("daily_notifications"));
        Intent fired = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        // Runs the intent the alarm would deliver straight through the service, which is what
        // happens when the alarm goes off.
        Robolectric.buildIntentService(DailyRewardsNotificationIntentService.class, fired).create().handleIntent();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        Notification shown = notifications.getNotification(1234);
        assertEquals("Your daily reward is ready. Open TopItUp to claim it!",
                shadowOf(shown).getContentText().toString());

        // Turned off again (the alarm may still fire once): nothing is shown.
        manager.cancelAll();
        mPrefs.setDailyRewardsNotificationEnabled(false);
        Robolectric.buildIntentService(DailyRewardsNotificationIntentService.class, fired).create().handleIntent();
        assertEquals(0, notifications.size());
    }
}
