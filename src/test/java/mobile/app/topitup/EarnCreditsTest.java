/*
 * Exercises the main screen's earn-credits page, which is pager position 1, with a registered
 * user. The usage-stats app-op is set before the activity starts because the page behaves
 * differently without usage access. openEarnCredits() must run first: it sets that mode, starts
 * MainActivity, waits for the page's view and clears any activities started so far. After that,
 * getNextStartedActivity returns only what the test's own clicks started. opened() clicks a row
 * and maps the started intent back to an activity class, or to null when nothing was started.
 */
package mobile.app.topitup;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.DailyRewardsActivity;
import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.MultilevelActivity;
import mobile.app.topitup.UI.activity.RetentionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The earn-credits list, the main screen's second page. */
public class EarnCreditsTest extends AppTestBase {

    private MainActivity mActivity;
    private View mPage;

    private void openEarnCredits(boolean usageAccess) throws Exception {
        registerUser("0030" + System.nanoTime() % 1000000000L);
        AppOpsManager appOps = (AppOpsManager) mApp.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set before the activity is built so the check made on opening already sees
        // it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), mApp.getPackageName(),
                usageAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.support.v4.app.Fragment page = mActivity.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
                mPage = page == null ? null : page.getView();
                return mPage != null;
            }
        });
        // Discards whatever the activity started while opening, so later checks see only the
        // results of the clicks.
        shadowOf(mActivity).clearNextStartedActivities();
    }

    private Class<?> opened(int row) throws Exception {
        mPage.findViewById(row).performClick();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        // Returns null when the click started nothing, which is what the test without usage access
        // expects.
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        openEarnCredits(true);
        assertEquals(DailyRewardsActivity.class, opened(R.id.earn_credits_daily_rewards_layout));
        assertEquals(RetentionActivity.class, opened(R.id.earn_credits_loyalty_rewards_layout));
        assertEquals(MultilevelActivity.class, opened(R.id.earn_credits_multilevel_layout));
    }

    @Test
    public void inviteSharesTheReferrersLinkSkippingListedApps() throws Exception {
        openEarnCredits(true);
        // The share targets must be added before the click so the chooser is built from them.
        addShareTargets();
        mPage.findViewById(R.id.earn_credits_fb_invite_layout).performClick();
        String link = sharedText(mActivity);
        String referrer = new org.json.JSONObject(backend("GET", "/api/referrer", mPrefs.getAuthToken(), null)).getString("referrer");
        // The shared link must carry the referrer code that the backend reports for this user.
        assertTrue(link, link.contains("referrer=" + referrer));
    }

    @Test
    public void videosSayNoVideoIsAvailableFromEachSource() throws Exception {
        openEarnCredits(true);
        for (int i = 0; i < 3; i++) {
            // Three clicks give three toasts; the last one must be the vungle_ad_unavailable
            // string.
            mPage.findViewById(R.id.earn_credits_videos_layout).performClick();
        }
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(mApp.getString(R.string.vungle_ad_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutUsageAccessRowsAskForItAndOkOpensTheSettings() throws Exception {
        openEarnCredits(false);
        // Without usage access, the confirmation dialog appears on its own as soon as the page
        // opens.
        DialogFragment dialog = usageDialog();
        assertNotNull(dialog);
        dialog.dismiss();
        settle(100);
        assertNull(usageDialog());
        // After the dialog is dismissed, a row click starts no activity and brings the dialog back
        // instead.
        assertNull(opened(R.id.earn_credits_daily_rewards_layout));
        settle(100);
        dialog = usageDialog();
        assertNotNull(dialog);
        String shown = texts(dialog.getDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("needs usage access"));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        // The dialog's OK button opens the system's usage-access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    /**
     * Returns null while no fragment with this tag is attached.
     */
    private DialogFragment usageDialog() {
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("UsageStatisticsConfirmDialog");
    }
}
