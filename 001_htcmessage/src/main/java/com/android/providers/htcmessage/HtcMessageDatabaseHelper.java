package com.android.providers.htcmessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class HtcMessageDatabaseHelper extends SQLiteOpenHelper {
    private final static String TAG = "HtcMessageDatabaseHelper";
    static final String DATABASE_NAME = "htcmessageutil.db";
    static final int DATABASE_VERSION = 2;
    private Context mContext;

    private static final boolean DEBUG = false;

    // private constructor for singleton
    private HtcMessageDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The context is kept only so migrateLbsdata can reach a ContentResolver during onUpgrade.
        mContext = context;
    }

    private static HtcMessageDatabaseHelper mInstance = null;

    /**
     * Synchronized so that concurrent first calls build a single helper; the context passed on the
     * first call is the one kept, and later arguments are ignored.
     */
    static synchronized HtcMessageDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HtcMessageDatabaseHelper(context);
        }
        return mInstance;
    }

    public static HtcMessageDatabaseHelper getHelper(Context context) {
        return getInstance(context);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // create TABLE ems
        createEmsTables(db);
        createLbsTables(db);
    }

    private void createEmsTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ems (" + "_id INTEGER PRIMARY KEY, " + "date INTEGER, "
                + "reference_number INTEGER, " + "count INTEGER, " + "sequence INTEGER, "
                + "status INTEGER, " + "address TEXT " + ");");

        Log.d(TAG, "ema, table Create");

    }

    private void createLbsTables(SQLiteDatabase db) {
        // These column names must match the ones migrateLbsdata writes and the app_prefix column
        // LbsProvider sorts on.
        db.execSQL("CREATE TABLE SMS_Prefix (" + "_id INTEGER PRIMARY KEY," + "app_prefix TEXT,"
                + "message_text TEXT" + ");");
        Log.d(TAG, "Lbs, table Create");
    }

    private void migrateLbsdata(SQLiteDatabase db) {

        Uri oldLbsUri = Uri.parse("content://lbssms");

        // The order of this projection matters: index 1 is read as app_prefix and index 2 as
        // message_text below, and _id is not copied, so migrated rows get new ids.
        Cursor c = mContext.getContentResolver().query(oldLbsUri,
                new String[]{"_id", "app_prefix", "message_text"}, null, null, null);
        if (c == null) {
            Log.d(TAG, "migrate LBS data cursor is null <<<");
            return;
        }

        while (c.moveToNext()) {

            String prefix = c.getString(1);// prefix
            Log.d(TAG, "prefix >" + prefix);
            // Rows with a null or empty prefix are skipped; for example a source row with prefix
            // "" and text "x" is not copied.
            if (prefix != null && prefix.length() > 0) {

                // A failing insert is logged and skipped so that one bad row does not stop the
                // remaining rows.
                try {
                    String apname = c.getString(2);
                    ContentValues values = new ContentValues(2);
                    values.put("app_prefix", prefix);
                    values.put("message_text", apname);
                    db.insert("SMS_Prefix", null, values);

                } catch (Exception ex) {
                    Log.e(TAG, "migrate data exception >" + ex);
                    continue;
                }

            }

        }// end while
        if (c != null)
            c.close();
        Log.d(TAG, "migrate lbs data");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + currentVersion + ".");

        // Only version 1 has a step-wise path. If the step throws, the break leaves the switch
        // after endTransaction has rolled back, and control reaches the drop-and-recreate path
        // below.
        switch (oldVersion) {
            case 1:
                // Example: oldVersion 1 and currentVersion 2 create SMS_Prefix, commit, migrate
                // and return, and the ems rows are kept.
                if (currentVersion > 1) {
                    db.beginTransaction();
                    try {
                        upgradeDatabaseToVersion2(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        break;
                    } finally {
                        db.endTransaction();
                    }

                    // migrate data
                    migrateLbsdata(db);
                    return;
                }
                return;

            default:
                break;
        }

        // If upgrading from an unknown version, or the upgrade failed,
        // then erase everything and start with a fresh database.
        Log.w(TAG, "Destroying all old data.");

        // Both tables are rebuilt through onCreate, and then the migration repopulates SMS_Prefix
        // from the old provider.
        dropEmsTables(db);
        dropLbsTables(db);
        onCreate(db);

        // migrate data
        migrateLbsdata(db);
    }

    private void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS ems");
        db.execSQL("DROP TABLE IF EXISTS SMS_Prefix");
    }

    private void dropEmsTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS ems");
    }

    private void dropLbsTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SMS_Prefix");
    }

    /**
     * The version 2 schema differs from version 1 only by the SMS_Prefix table.
     */
    private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
        createLbsTables(db);
    }
}
