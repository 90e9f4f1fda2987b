/*
 * Exposes the SMS_Prefix table under the lbssms2 authority. The bare authority URI addresses the
 * whole table, and authority/<number> addresses one row by _id. Every operation uses the database
 * of the shared HtcMessageDatabaseHelper fetched in onCreate. Insert, delete and update notify
 * observers of the affected URI when they change rows, and queries ignore the caller's sort order.
 */
package com.android.providers.htcmessage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/**
 * This class provides access to a database of LBS SMS prefix entries.
 */
public class LbsProvider extends ContentProvider {

    private static final String TAG = "LbsProvider";
    private static final boolean LOCAL_LOGV = false;

    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int LBS_ALL = 0;
    private static final int LBS_ALL_ID = 1;

    static {
        sURLMatcher.addURI("lbssms2", null, LBS_ALL);
        sURLMatcher.addURI("lbssms2", "#", LBS_ALL_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    static final String TABLE_LBS = "SMS_Prefix";

    @Override
    public boolean onCreate() {
        // Because the process-wide helper is used, this provider shares one open database with
        // every other user of that helper.
        mOpenHelper = HtcMessageDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs,
            String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        Log.e(TAG, "query url: " + url);
        qb.setTables(TABLE_LBS);

        int match = sURLMatcher.match(url);
        Cursor ret = null;
        switch (match) {
            case LBS_ALL_ID:
                qb.appendWhere("(_id = " + url.getPathSegments().get(0) + ")");
                // fall through.
            case LBS_ALL:
                // The sort argument is never used; results are always ordered by app_prefix
                // descending.
                String orderBy = "app_prefix DESC";

                SQLiteDatabase db = mOpenHelper.getReadableDatabase();
                ret = qb.query(db, projectionIn, selection, selectionArgs, null, null, orderBy);
                break;

            default:
                Log.e(TAG, "Invalid request: " + url);
                break;
        }

        // A URI that does not match returns null instead of throwing.
        return ret;
    }

    @Override
    public String getType(Uri url) {
        return null;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        Uri result = null;

        int match = sURLMatcher.match(url);
        Log.d(TAG, "insert url=" + url + ", match=" + match);
        ContentValues values = null;

        String table = null;
        switch (match) {
            case LBS_ALL:
                table = TABLE_LBS;
                break;
            default:
                Log.e(TAG, "Invalid request: " + url);
                return null;

        }

        if (table.equals(TABLE_LBS)) {
            // don't check required values here
            if (initialValues == null) {
                values = new ContentValues(1);
            } else {
                // A copy is inserted, so the caller's ContentValues is not modified.
                values = new ContentValues(initialValues);
            }
        } else {
            if (initialValues == null) {
                values = new ContentValues(1);
            } else {
                values = initialValues;
            }
        }

        // Passing app_prefix as the null-column hack lets empty values still insert a row, with
        // app_prefix null.
        long rowID = mOpenHelper.getWritableDatabase().insert(table, "app_prefix", values);
        if (rowID > 0) {
            result = Uri.parse("content://lbssms2/" + rowID);

            notifyChange(result);
        } else {
            Log.e(TAG, "LbsProvider.insert: failed! " + values.toString());
        }

        return result;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        int count = 0;
        int match = sURLMatcher.match(url);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table = null;
        switch (match) {
            case LBS_ALL:
                table = TABLE_LBS;
                // On the table URI a delete error is only logged; count stays 0 and observers are
                // not notified.
                try {
                    count = db.delete(table, where, whereArgs);
                } catch (Exception e) {
                    Log.e(TAG, "delete exception " + e);
                }
                break;

            case LBS_ALL_ID:
                table = TABLE_LBS;
                int recordID = 0;
                try {
                    // The matcher admits any run of digits, so an id too large for an int fails
                    // here and is rethrown as IllegalArgumentException.
                    recordID = Integer.parseInt(url.getPathSegments().get(0));
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Bad conversation record id: "
                            + url.getPathSegments().get(0));
                }
                // concatenateWhere ANDs the id clause with the caller's where; a null or empty
                // where leaves just "_id=<id>".
                count = db
                        .delete(table, DatabaseUtils.concatenateWhere("_id=" + recordID, where),
                                whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL");
        }
        // Observers are notified on the exact URI the caller used, and only when at least one row
        // was removed.
        if (count > 0) {
            notifyChange(url);
        }
        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        String table = null;

        Log.e(TAG, "Update url: " + url);

        int count = 0;

        // The table is fixed, so only the shape of the URI decides whether an id filter is added.
        table = TABLE_LBS;
        String extraWhere = null;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (sURLMatcher.match(url)) {
            case LBS_ALL: {
                Log.d(TAG, "lbsProvider/ LBS_ALL");
                break;
            }
            case LBS_ALL_ID: {
                Log.d(TAG, "lbsProvider/ LBS_ALL_ID");
                extraWhere = "_id=" + url.getPathSegments().get(0);
                break;
            }
            default: {
                throw new UnsupportedOperationException(
                        "URI " + url + " not supported");
            }
        }

        where = DatabaseUtils.concatenateWhere(where, extraWhere);
        Log.d(TAG, "update where: " + where);
        // For a row URI the caller's where and "_id=<segment>" are combined. For the table URI,
        // extraWhere is null and where passes through unchanged.
        count = db.update(table, values, where, whereArgs);
        if (count > 0) {
            notifyChange(url);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        // A null observer argument means no registered observer is excluded from the notification.
        cr.notifyChange(uri, null);
    }
}
