/*
 * Defines the two-table schema and hands out one SQLiteOpenHelper for the process.
 * SQLiteOpenHelper runs onCreate the first time the file is opened, and onUpgrade when
 * DATABASE_VERSION is above the stored version, each inside a transaction. The upgrade here drops
 * both tables and recreates them, so every stored transaction and clicked offer is lost on a
 * version bump.
 */
package mobile.app.topitup.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite schema: the credit history (one row per transaction id) and the offers the user
 * clicked. _id is the row id that CursorAdapter needs.
 */
public class TopitAppDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "topitapp.db";
    /**
     * Raising this number on an installed app triggers onUpgrade, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_TRANSACTIONS = "transactions";
    public static final String COLUMN_ROW_ID = "_id";
    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_TIME_MILLIS = "time_millis";
    public static final String COLUMN_OFFER_NAME = "offer_name";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_RECIPIENT = "recipient";
    public static final String COLUMN_CURRENCY = "currency";
    public static final String COLUMN_CARRIER = "carrier";
    public static final String COLUMN_COUNTRY_CODE = "country_code";
    public static final String COLUMN_CREDITS = "credits";

    public static final String TABLE_CLICKED_OFFERS = "clicked_offers";
    public static final String COLUMN_APP_ID = "app_id";
    public static final String COLUMN_CLICK_ID = "click_id";
    public static final String COLUMN_REFERRER = "referrer";
    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_CLICK_DATE = "click_date";

    /**
     * transaction_id is NOT NULL UNIQUE. Inserting a row whose id is already stored fails with a
     * constraint error unless the insert chooses a conflict rule such as replace.
     */
    private static final String CREATE_TRANSACTIONS = "CREATE TABLE " + TABLE_TRANSACTIONS + " ("
            + COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_TRANSACTION_ID + " TEXT NOT NULL UNIQUE, "
            + COLUMN_TYPE + " TEXT, "
            + COLUMN_STATUS + " TEXT, "
            + COLUMN_TIMESTAMP + " TEXT, "
            + COLUMN_TIME_MILLIS + " INTEGER, "
            + COLUMN_OFFER_NAME + " TEXT, "
            + COLUMN_VALUE + " TEXT, "
            + COLUMN_RECIPIENT + " TEXT, "
            + COLUMN_CURRENCY + " TEXT, "
            + COLUMN_CARRIER + " TEXT, "
            + COLUMN_COUNTRY_CODE + " TEXT, "
            + COLUMN_CREDITS + " INTEGER)";

    /**
     * No column here is unique, so the same click can be stored in several rows.
     */
    private static final String CREATE_CLICKED_OFFERS = "CREATE TABLE " + TABLE_CLICKED_OFFERS + " ("
            + COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_APP_ID + " TEXT, "
            + COLUMN_CLICK_ID + " TEXT, "
            + COLUMN_REFERRER + " TEXT, "
            + COLUMN_DEVICE_ID + " TEXT, "
            + COLUMN_CLICK_DATE + " TEXT)";

    private static TopitAppDBHelper sInstance;

    /**
     * Holds the application context rather than the caller's, so an Activity passed in is not kept
     * alive by the static field. synchronized stops two threads from each creating a helper.
     */
    public static synchronized TopitAppDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TopitAppDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private TopitAppDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TRANSACTIONS);
        db.execSQL(CREATE_CLICKED_OFFERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the drop from failing when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSACTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CLICKED_OFFERS);
        onCreate(db);
    }
}
