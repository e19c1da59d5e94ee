/*
 * Checks the daily rewards screen against the stub server. Each test starts with a newly
 * registered user. Claiming day one raises the server's credit count to 510 (500 for signing up
 * plus 10) and shows a confirmation. What follows depends on when the reminder prompt was last
 * shown. open() waits for the day-one tile because the screen fills in from a server answer, and
 * claimAndConfirm() clicks that tile, so it must run after open().
 */
package mobile.app.topitup;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.DailyRewardsActivity;
import mobile.app.topitup.UI.activity.SettingsActivity;
import mobile.app.topitup.service.RequestsHandlingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily rewards screen, its claim and the reminder prompt. */
public class DailyRewardsTest extends AppTestBase {
    private String mDevice;
    private DailyRewardsActivity mActivity;

    @Before
    public void setUp() {
        // A nanoTime-based msisdn keeps each test's user separate on the shared server.
        mDevice = registerUser("00" + System.nanoTime());
    }

    private void open() throws Exception {
        mActivity = Robolectric.buildActivity(DailyRewardsActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // isShown is true only when the tile and all of its ancestors are visible, so this
                // waits past the point where the layout is merely inflated.
                return mActivity.findViewById(R.id.day_one_relative).isShown();
            }
        });
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void claimAndConfirm() throws Exception {
        mActivity.findViewById(R.id.day_one_relative).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // 510 is the 500 sign-up credits plus day one's 10.
                return sServer.getCredits(mDevice) == 510;
            }
        });
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("Your daily reward has been sent."));
        // Closing the confirmation leads either to the reminder prompt or to the screen closing,
        // and each test checks which one happened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    @Test
    public void claimFirstDayThenReminderPromptOpensSettings() throws Exception {
        open();
        assertEquals("Day 1: 10 credits", text(R.id.first_day_reward_text));
        assertEquals("Available now. Tap to claim!", text(R.id.first_day_comment_text));
        assertEquals("Not available yet", text(R.id.second_day_comment_text));

        claimAndConfirm();
        // The latest dialog is now the reminder prompt, which replaced the confirmation.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("Would you like a reminder"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // With a default of false, a missing extra fails this assertion.
        assertTrue(next.getBooleanExtra(DailyRewardsActivity.ACTIVATE_REWARD, false));
    }

    @Test
    public void claimedDayAndCountdownToTheNext() throws Exception {
        // Claims day one through the service directly, without the screen, so the screen opens
        // already in the claimed state.
        RequestsHandlingService service = Robolectric.buildService(RequestsHandlingService.class).create().get();
        service.onBind(new Intent());
        service.postDailyRewards();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sServer.getCredits(mDevice) == 510;
            }
        });
        open();
        assertEquals("Claimed", text(R.id.first_day_comment_text));
        // The next day counts down from about 24 hours. Both 23 and 24 are accepted as the hour so
        // the seconds that pass between the claim and this check do not fail the test.
        assertTrue(text(R.id.second_day_comment_text), text(R.id.second_day_comment_text).matches("Available in 2[34]:\\d\\d:\\d\\d"));
        assertEquals("Not available yet", text(R.id.third_day_comment_text));
        assertEquals("Day 5: 50 credits", text(R.id.fifth_day_reward_text));
    }

    @Test
    public void promptRecentlyShownIsSkippedAndTheScreenCloses() throws Exception {
        // A prompt shown one hour ago counts as recent, so after the claim the activity finishes
        // and no prompt fragment is added.
        mPrefs.setDailyRewardsNotificatioLastTimestamp(System.currentTimeMillis() - 3600000L);
        open();
        claimAndConfirm();
        assertTrue(mActivity.isFinishing());
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("DailyRewardsNotificationEnableDialogFragment"));
    }

    @Test
    public void decliningThePromptIsCounted() throws Exception {
        open();
        claimAndConfirm();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(50);
        // Declining records one showing and a timestamp within the last minute. The previous test
        // sets this same timestamp to make the prompt be skipped.
        assertEquals(1, mPrefs.getDailyRewardsNotificationTimesShown());
        assertTrue(mPrefs.getDailyRewardsNotificationLastTimestamp() > System.currentTimeMillis() - 60000L);
    }
}
