/*
 * Serves a single SQLite table of EMS rows through a content provider under the "htcmessageutil"
 * authority. A static UriMatcher maps only the path "ems" to code 1, and query, insert, update and
 * delete each match the URI first, then act on that table. Unknown URIs give null from query and
 * insert, and an exception from delete and update. The helper set in onCreate is shared by every
 * operation, so onCreate must run before them. Insert and delete signal the base URI, which
 * query's cursors watch.
 */
package com.android.providers.htcmessage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class HtcMessageProvider extends ContentProvider {
    private static final String TAG = "HtcMessageProvider";
    private static final boolean LOCAL_LOGV = false;

    private SQLiteOpenHelper mOpenHelper;

    private static final String DATABASE_NAME = "htcmessageutil.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_EMS = "ems";
    /**
     * Base URI that query cursors observe; notifyChange signals it after each insert and each
     * delete that removes rows.
     */
    private static final Uri NOTIFICATION_URI = Uri.parse("content://htcmessageutil");

    private static final int HTCSMS_EMS_MESSAGE = 1;

    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sURLMatcher.addURI("htcmessageutil", TABLE_EMS, HTCSMS_EMS_MESSAGE);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY takes the SQLite rowid, so inserted rows get positive ids.
            db
                    .execSQL("CREATE TABLE ems (_id INTEGER PRIMARY KEY, date INTEGER, reference_number INTEGER, count INTEGER, sequence INTEGER, status INTEGER, address TEXT );");
            Log.d(TAG, "HtcMessageUtil Databasehelper onCreate()");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to " + newVersion + ", which will destroy all old data");

            // Any version change drops the table and rebuilds it, losing all stored rows.
            db.execSQL("DROP TABLE IF EXISTS ems");
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Every read and write below goes through the helper returned here.
        mOpenHelper = HtcMessageDatabaseHelper.getHelper(getContext());
        Log.d(TAG, "HtcMessageUtil, onCreate()");
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor ret = null;
        int match = sURLMatcher.match(url);
        switch (match) {
            case HTCSMS_EMS_MESSAGE:
                Log.d(TAG, "query ems table");
                qb.setTables(TABLE_EMS);
                String orderBy = null;
                // A null or empty sort leaves orderBy null, so SQLite returns rows in no
                // guaranteed order.
                if (!TextUtils.isEmpty(sort)) {
                    orderBy = sort;
                }
                SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                ret = qb.query(db, projectionIn, selection, selectionArgs, null,
                        null, orderBy);
                // Watching the base URI lets this cursor see the notifications that insert and
                // delete send.
                ret.setNotificationUri(getContext().getContentResolver(),
                        NOTIFICATION_URI);
                break;
            default:
                Log.d(TAG, "Invalid request: " + url);
                return null;
        }
        return ret;
    }

    @Override
    public String getType(Uri url) {
        return null;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        int match = sURLMatcher.match(url);

        Log.d("Alden1", "======= url/match: "+url+" / "+match);
        Log.d(TAG, "insert url=" + url + ", match=" + match);
        switch (match) {
            case HTCSMS_EMS_MESSAGE:
                Log.d(TAG, "insert ems table");
                String table = TABLE_EMS;
                // If values are empty, for example when initialValues is null, SQLite cannot
                // insert a row with no columns. It sets address to NULL instead, giving a row with
                // only its generated _id.
                String nullColumnHack = "address";
                ContentValues values;
                if (initialValues == null) {
                    values = new ContentValues(1);
                } else {
                    values = initialValues;
                }
                long rowID = mOpenHelper.getWritableDatabase().insert(table,
                        nullColumnHack, values);
                if (rowID > 0) {
                    Log.d("Alden1", "=======insert = rowId: "+rowID);
                    Uri uri = Uri.parse("content://htcmessageutil/" + table + "/" + rowID);
                    notifyChange(uri);
                    return uri;
                }

                Log.d(TAG, "HtcMessageProvider.insert: failed! " + values.toString());
                break;
            default:
                Log.d(TAG, "Invalid request: " + url);
                return null;
        }
        return null;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count = 0;
        int match = sURLMatcher.match(url);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (match) {
            case HTCSMS_EMS_MESSAGE:
                try {
                    // A failing delete is logged and swallowed, leaving count at 0. The caller
                    // then sees zero rows and no notification is sent.
                    count = db.delete(TABLE_EMS, where, whereArgs);
                } catch (Exception e) {
                    Log.d(TAG, "delete exception " + e);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
        // Observers are told only when at least one row was removed.
        if (count > 0)
            notifyChange(url);
        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        String table = TABLE_EMS;
        // The database is opened before the URI is checked, so an unknown URI still opens it
        // before throwing.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = sURLMatcher.match(url);
        switch (match) {
            case HTCSMS_EMS_MESSAGE:
                // Unlike insert and delete, update sends no change notification.
                count = db.update(table, values, where, whereArgs);
                break;
            default:
                throw new UnsupportedOperationException("URI " + url + " not supported");
        }
        return count;
    }

    /**
     * Observers of the given URI and of the provider's own URI are both notified.
     */
    private void notifyChange(Uri uri) {
        // With a null observer, every registered observer of each URI is notified.
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        cr.notifyChange(NOTIFICATION_URI, null);
    }

}
