package scratchh3;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.Events.MultilevelEvent;
import mobile.app.topitup.data.db.operations.TopitAppDBOperations;
import mobile.app.topitup.data.db.utils.TopitAppDBUtils;
import mobile.app.topitup.data.model.Transaction;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchDbH3Check {
    int posts = 0;
    public void onEvent(MainActivityEvent e) { posts++; }

    @Test
    public void db() {
        Context c = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        ArrayList<Transaction> list = new ArrayList<>();
        list.add(new Transaction("ADWALL", "SUCCESSFULL", "2016-03-01T10:00:00.000Z", "a1", "Game", 5));
        list.add(new Transaction("TOPUP", "SUCCESS", "2016-03-02T10:00:00.000Z", "t1", "5", "0030123", "EUR", "Voda", "GR", 50));
        list.add(new Transaction("DAILY", "SUCCESSFULL", "2016-02-01T10:00:00Z", "d1", 2));
        TopitAppDBOperations.batchInsertTransactions(c, list);
        assertEquals(1, posts);
        TopitAppDBOperations.batchInsertTransactions(c, list);
        assertEquals(1, posts);
        Cursor cur = TopitAppDBOperations.getAllTransactionsCursor(c);
        assertEquals(3, cur.getCount());
        cur.moveToFirst();
        Transaction t = TopitAppDBUtils.parseTransaction(cur);
        assertTrue(t.isTopup()); assertEquals("0030123", t.getRecipient()); assertEquals("SUCCESS", t.getTransactionStatus()); assertEquals(50, t.getCredits());
        cur.moveToNext();
        t = TopitAppDBUtils.parseTransaction(cur);
        assertTrue(t.isAdWall()); assertEquals("Game", t.getOfferName());
        cur.moveToNext();
        assertTrue(TopitAppDBUtils.parseTransaction(cur).isDailyRewards());
        cur.close();
        MultilevelEvent m = new MultilevelEvent("ref123", "InvitationFetchSucceded");
        assertEquals("InvitationFetchSucceded", m.getmStatus()); assertEquals("ref123", m.getmMessage());
        EventBus.getDefault().unregister(this);
    }
}
