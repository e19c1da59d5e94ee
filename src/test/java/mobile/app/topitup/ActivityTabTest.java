/*
 * Runs the activity tab end to end against the stub server. A registered user opens the main
 * screen on page 3 and sees the sign-up event. A daily reward claimed through the backend arrives
 * as a push, which is handed to OfferWallIntentService, and it must then show above the sign-up
 * event. The test then leaves the tab and returns to force a second history fetch, and checks that
 * each server event is stored once in the transactions table. list() is looked up again on every
 * call because the page and its view can appear later than the activity.
 */
package mobile.app.topitup;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.data.db.TopitAppDBHelper;
import mobile.app.topitup.service.OfferWallIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The activity tab, the main screen's last page. */
public class ActivityTabTest extends AppTestBase {

    private MainActivity mActivity;
    private ViewPager mPager;

    /**
     * The tag "android:switcher:<pager id>:3" finds the pager's page at index 3. Returns null
     * until that fragment exists and has inflated its view.
     */
    private ListView list() {
        android.support.v4.app.Fragment page = mActivity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":3");
        return page == null || page.getView() == null ? null
                : (ListView) page.getView().findViewById(R.id.activity_page_list);
    }

    /**
     * Builds a new view for the position instead of reading the one on screen, then flattens its
     * visible texts. list() must not be null by this point.
     */
    private String row(int position) {
        return texts(list().getAdapter().getView(position, null, list()));
    }

    private void waitForTopRow(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list() != null && list().getAdapter().getCount() > 0 && row(0).contains(text);
            }
        });
    }

    /**
     * Counts the history GETs the stub server has logged so far, so the test can tell when a new
     * fetch has been made.
     */
    private int historyRequests() {
        int count = 0;
        for (String request : sServer.getRequests()) {
            count += request.equals("GET /backend.sample-app.example/api/history") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void historyIsFetchedStoredOnceAndListedNewestFirst() throws Exception {
        // The time-based suffix keeps each msisdn unique on the shared server; the % 1000000000
        // limits it to at most nine digits after the prefix.
        String deviceId = registerUser("0030" + System.nanoTime() % 1000000000L);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mPager = (ViewPager) mActivity.findViewById(R.id.viewpager);
        mPager.setCurrentItem(3);
        waitForTopRow("You earned 500 credits for signing up");

        // A daily reward claimed elsewhere: its push brings it into the open tab.
        backend("POST", "/api/daily-rewards", mPrefs.getAuthToken(), "{}");
        // The first push queued for this device is the one the reward claim caused. Its key/value
        // pairs become the intent's extras.
        Map<String, String> push = sServer.getPushes(deviceId).get(0);
        Intent intent = new Intent();
        for (Map.Entry<String, String> extra : push.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        // handleIntent runs the service's work directly, so the stored event and the list update
        // follow from this call.
        Robolectric.buildIntentService(OfferWallIntentService.class, intent).handleIntent();
        // The list is newest first, so the 10-credit reward takes row 0 and pushes the sign-up
        // event down to row 1.
        waitForTopRow("You earned 10 credits from your daily reward");
        assertTrue(row(1), row(1).contains("You earned 500 credits for signing up"));

        // Leaving the tab and coming back fetches the history again, which adds no row twice.
        final int fetched = historyRequests();
        // Switching to page 0 and back to page 3 triggers a new history fetch; the wait ends once
        // the request count grows.
        mPager.setCurrentItem(0);
        mPager.setCurrentItem(3);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return historyRequests() > fetched;
            }
        });
        // Gives the fetched answer time to be stored before the database is checked.
        settle(300);
        JSONArray events = new JSONObject(backend("GET", "/api/history", mPrefs.getAuthToken(), null)).getJSONArray("events");
        assertEquals(2, events.length());
        for (int i = 0; i < events.length(); i++) {
            // Each event id matches exactly one row, so the second fetch inserted no duplicates.
            assertEquals(1, DatabaseUtils.queryNumEntries(TopitAppDBHelper.getInstance(mApp).getReadableDatabase(),
                    TopitAppDBHelper.TABLE_TRANSACTIONS, TopitAppDBHelper.COLUMN_TRANSACTION_ID + " = ?",
                    new String[]{events.getJSONObject(i).getString("id")}));
        }
        assertTrue(row(0).contains("daily reward") && row(1).contains("signing up"));
    }
}
