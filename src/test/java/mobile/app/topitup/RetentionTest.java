/*
 * Drives the loyalty rewards screen under Robolectric against the test server (sServer). Each test
 * registers a new user, opens the screen, waits for its two rows and then reads or clicks them.
 * The helpers share mController and mList, so open() must run before row() or claim(). claim()
 * clicks a row's button and returns the intent the activity then started, which shows whether a
 * store page or an installed app was opened.
 */
package mobile.app.topitup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.RetentionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loyalty rewards screen, its claim and the app it opens. */
public class RetentionTest extends AppTestBase {
    private String mDevice;
    private ActivityController<RetentionActivity> mController;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // The number differs on each run, so each run registers a user the server has not seen
        // before.
        mDevice = registerUser("00" + System.nanoTime());
    }

    private void open() throws Exception {
        mController = Robolectric.buildActivity(RetentionActivity.class).setup();
        mList = (ListView) mController.get().findViewById(R.id.retention_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The rows arrive only after the server answers, so the wait holds until both rows
                // the tests use (0 and 1) are laid out.
                return mList.getChildCount() == 2;
            }
        });
    }

    private String row(int position, int id) {
        return ((TextView) mList.getChildAt(position).findViewById(id)).getText().toString();
    }

    private Intent claim(int position) throws Exception {
        mList.getChildAt(position).findViewById(R.id.retention_app_claim_btn).performClick();
        return shadowOf(mController.get()).getNextStartedActivity();
    }

    @Test
    public void claimingAnAvailableDayCreditsTheUserAndOpensTheStore() throws Exception {
        open();
        assertEquals("Puzzle Town", row(0, R.id.retention_app_title));
        assertTrue(row(0, R.id.retention_app_days).startsWith("Day 1: 20 credits, available now\nDay 2: 30 credits, from "));
        Intent opened = claim(0);
        assertEquals("market://details?id=com.example.puzzle", opened.getDataString());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The balance starts at 500 and Day 1 is worth 20, so the server should reach 500
                // + 20 = 520 once the claim lands.
                return sServer.getCredits(mDevice) == 520;
            }
        });
        assertTrue(mPrefs.shouldUpdateTransactionHistory());

        // Back from the app, the day shows as claimed and the next one is not yet due.
        mController.pause().resume();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return row(0, R.id.retention_app_days).startsWith("Day 1: 20 credits, claimed\nDay 2: 30 credits, from ");
            }
        });
        assertFalse(mList.getChildAt(0).findViewById(R.id.retention_app_claim_btn).isEnabled());
    }

    @Test
    public void installedAppIsLaunched() throws Exception {
        // Registering a launcher activity for this package makes the package manager treat the app
        // as installed, so claiming row 1 starts its main activity instead of a store page.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.runner");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.runner";
        info.activityInfo.name = "com.example.runner.Main";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(launcher, info);
        open();
        Intent opened = claim(1);
        assertEquals("com.example.runner.Main", opened.getComponent().getClassName());
    }
}
