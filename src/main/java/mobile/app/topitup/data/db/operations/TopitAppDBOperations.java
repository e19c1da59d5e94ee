/*
 * Writes server transactions and clicked offers into SQLite and reads the transaction history
 * back. Each batch insert runs inside one database transaction, and batchInsertTransactions
 * derives a sortable millisecond column from each timestamp with DateUtils. After new transaction
 * rows commit, a MainActivityEvent goes out on the default EventBus. getAllTransactionsCursor
 * returns the rows ordered by that derived column, and TopitAppDBUtils.parseTransaction turns them
 * back into Transaction objects.
 */
package mobile.app.topitup.data.db.operations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.data.adwall.ClickedOfferDetails;
import mobile.app.topitup.data.db.TopitAppDBHelper;
import mobile.app.topitup.data.model.Transaction;
import mobile.app.topitup.utils.DateUtils;

/**
 * Reads and writes the app's database. Values always go in as parameters.
 */
public class TopitAppDBOperations {

    public static final String ACTION_TRANSACTIONS_STORED = "TransactionsStored";

    /**
     * Stores each transaction once: a transaction id already stored is skipped. When any row was
     * new, a MainActivityEvent with ACTION_TRANSACTIONS_STORED tells an open history list to reload.
     */
    public static void batchInsertTransactions(Context context, ArrayList<Transaction> transactions) {
        SQLiteDatabase db = TopitAppDBHelper.getInstance(context).getWritableDatabase();
        int inserted = 0;
        // One transaction covers the whole batch. If any insert throws, setTransactionSuccessful
        // is never reached and endTransaction rolls back every row of this batch.
        db.beginTransaction();
        try {
            for (Transaction transaction : transactions) {
                ContentValues values = new ContentValues();
                values.put(TopitAppDBHelper.COLUMN_TRANSACTION_ID, transaction.getId());
                values.put(TopitAppDBHelper.COLUMN_TYPE, transaction.getType());
                values.put(TopitAppDBHelper.COLUMN_STATUS, transaction.getTransactionStatus());
                values.put(TopitAppDBHelper.COLUMN_TIMESTAMP, transaction.getTimestamp());
                // Sort key for the history query: "1970-01-01T00:00:01.000Z" gives 1000, and a
                // timestamp DateUtils can't read gives 0, so it sorts last in the newest-first
                // order.
                values.put(TopitAppDBHelper.COLUMN_TIME_MILLIS, DateUtils.getMillsFromTimeStamp(transaction.getTimestamp()));
                values.put(TopitAppDBHelper.COLUMN_OFFER_NAME, transaction.getOfferName());
                values.put(TopitAppDBHelper.COLUMN_VALUE, transaction.getValue());
                values.put(TopitAppDBHelper.COLUMN_RECIPIENT, transaction.getRecipient());
                values.put(TopitAppDBHelper.COLUMN_CURRENCY, transaction.getCurrency());
                values.put(TopitAppDBHelper.COLUMN_CARRIER, transaction.getCarrier());
                values.put(TopitAppDBHelper.COLUMN_COUNTRY_CODE, transaction.getCountryCode());
                values.put(TopitAppDBHelper.COLUMN_CREDITS, transaction.getCredits());
                // With CONFLICT_IGNORE, insertWithOnConflict returns -1 for a row it skips, so
                // only rows actually added raise the count.
                if (db.insertWithOnConflict(TopitAppDBHelper.TABLE_TRANSACTIONS, null, values,
                        SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The event is posted only after endTransaction, so a listener that queries sees the
        // committed rows. An empty list, or a batch of only known ids, posts nothing.
        if (inserted > 0) {
            EventBus.getDefault().post(new MainActivityEvent(ACTION_TRANSACTIONS_STORED));
        }
    }

    public static void batchInsertClickedOffers(Context context, ArrayList<ClickedOfferDetails> clickedOffers) {
        SQLiteDatabase db = TopitAppDBHelper.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            for (ClickedOfferDetails offer : clickedOffers) {
                ContentValues values = new ContentValues();
                values.put(TopitAppDBHelper.COLUMN_APP_ID, offer.getmAppid());
                values.put(TopitAppDBHelper.COLUMN_CLICK_ID, offer.getmClickid());
                values.put(TopitAppDBHelper.COLUMN_REFERRER, offer.getmReferrer());
                values.put(TopitAppDBHelper.COLUMN_DEVICE_ID, offer.getmDeviceid());
                values.put(TopitAppDBHelper.COLUMN_CLICK_DATE, offer.getmClickdate());
                // This is a plain insert with no conflict handling. A failing row makes insert
                // return -1, which is not checked, and the loop goes on to the next offer; no
                // event is posted for clicked offers.
                db.insert(TopitAppDBHelper.TABLE_CLICKED_OFFERS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every stored transaction, newest first; rows are read with TopitAppDBUtils.parseTransaction.
     * The caller closes the cursor.
     */
    public static Cursor getAllTransactionsCursor(Context context) {
        SQLiteDatabase db = TopitAppDBHelper.getInstance(context).getReadableDatabase();
        // The row id breaks ties between equal millis, so of two rows with the same time the
        // later-inserted one comes first.
        return db.query(TopitAppDBHelper.TABLE_TRANSACTIONS, null, null, null, null, null,
                TopitAppDBHelper.COLUMN_TIME_MILLIS + " DESC, " + TopitAppDBHelper.COLUMN_ROW_ID + " DESC");
    }
}
