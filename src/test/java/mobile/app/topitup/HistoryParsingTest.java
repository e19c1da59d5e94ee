/*
 * Makes one server action of each kind through RequestsHandlingService: two top-ups, one of which
 * ends in failure, a redeem and a daily reward. After each action it waits for the push the server
 * sends. It then fetches the history and checks the types and statuses that were stored. Rows from
 * earlier tests stay in the shared database, so stored() reads only rows whose _id is above the
 * maximum taken just before the fetch.
 */
package mobile.app.topitup;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mobile.app.topitup.data.db.TopitAppDBHelper;
import mobile.app.topitup.service.RequestsHandlingService;

import static org.junit.Assert.assertEquals;

/** The history events the server makes for each kind of action, stored under their transaction types. */
public class HistoryParsingTest extends AppTestBase {
    private String mDevice;

    /**
     * Each action's push is awaited before the next action starts, so the server creates its
     * events one at a time.
     */
    private void waitForPushes(final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sServer.getPushes(mDevice).size() == count;
            }
        });
    }

    /** Rows stored after the given row id (the database outlives a test), as "TYPE STATUS". */
    private List<String> stored(String afterRowId) {
        List<String> rows = new ArrayList<String>();
        // Sorting by type and then status gives a fixed order whatever order the events arrive in,
        // which is why the expected list is alphabetical.
        Cursor cursor = db().rawQuery("SELECT type, status FROM " + TopitAppDBHelper.TABLE_TRANSACTIONS
                + " WHERE _id > ? ORDER BY type, status", new String[]{afterRowId});
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(0) + " " + cursor.getString(1));
        }
        cursor.close();
        return rows;
    }

    private SQLiteDatabase db() {
        return TopitAppDBHelper.getInstance(mApp).getReadableDatabase();
    }

    @Test
    public void eventTypesAndTopupFailureAreStored() throws Exception {
        mDevice = registerUser("00" + System.nanoTime());
        RequestsHandlingService service = Robolectric.buildService(RequestsHandlingService.class).create().get();
        service.onBind(new Intent());
        service.postTopup("gr-wind-5", "00306900000001");
        waitForPushes(1);
        service.postTopup("gr-cosmote-5", "00306900000001");
        waitForPushes(2);
        service.sendRedeemRequest(100, "1Wallet");
        waitForPushes(3);
        service.postDailyRewards();
        waitForPushes(4);

        // IFNULL turns an empty table into 0, so every stored row then counts as new.
        final String before = String.valueOf(DatabaseUtils.longForQuery(db(),
                "SELECT IFNULL(MAX(_id), 0) FROM " + TopitAppDBHelper.TABLE_TRANSACTIONS, null));
        service.getTransactionHistory();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Five rows: the four actions plus the registration event.
                return stored(before).size() == 5;
            }
        });
        assertEquals(Arrays.asList("COINUP SUCCESSFULL", "DAILY SUCCESSFULL", "REGISTRATION SUCCESSFULL",
                "TOPUP FAIL", "TOPUP SUCCESS"), stored(before));
    }
}
