/*
 * Rebuilds a Transaction from the current row of a transactions cursor by reading columns by name.
 * It picks one of the three Transaction constructors by the stored type string, so each type gets
 * only the fields that constructor takes.
 */
package mobile.app.topitup.data.db.utils;

import android.database.Cursor;

import mobile.app.topitup.data.db.TopitAppDBHelper;
import mobile.app.topitup.data.model.Transaction;

/**
 * Turns database rows back into model objects.
 */
public class TopitAppDBUtils {

    /**
     * The transaction at the cursor's current row, built with the constructor its type was parsed
     * with.
     */
    public static Transaction parseTransaction(Cursor cursor) {
        String type = getString(cursor, TopitAppDBHelper.COLUMN_TYPE);
        String status = getString(cursor, TopitAppDBHelper.COLUMN_STATUS);
        String timestamp = getString(cursor, TopitAppDBHelper.COLUMN_TIMESTAMP);
        String id = getString(cursor, TopitAppDBHelper.COLUMN_TRANSACTION_ID);
        // Columns are looked up by name, so a cursor missing any of them throws
        // IllegalArgumentException from getColumnIndexOrThrow.
        int credits = cursor.getInt(cursor.getColumnIndexOrThrow(TopitAppDBHelper.COLUMN_CREDITS));

        if (Transaction.Type.TOPUP.name().equals(type)) {
            return new Transaction(type, status, timestamp, id,
                    getString(cursor, TopitAppDBHelper.COLUMN_VALUE),
                    getString(cursor, TopitAppDBHelper.COLUMN_RECIPIENT),
                    getString(cursor, TopitAppDBHelper.COLUMN_CURRENCY),
                    getString(cursor, TopitAppDBHelper.COLUMN_CARRIER),
                    getString(cursor, TopitAppDBHelper.COLUMN_COUNTRY_CODE),
                    credits);
        } else if (Transaction.Type.ADWALL.name().equals(type)) {
            return new Transaction(type, status, timestamp, id,
                    getString(cursor, TopitAppDBHelper.COLUMN_OFFER_NAME), credits);
        }
        // Any other type, including a null one, gets the base constructor, which leaves the offer
        // name and top-up fields null.
        return new Transaction(type, status, timestamp, id, credits);
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
