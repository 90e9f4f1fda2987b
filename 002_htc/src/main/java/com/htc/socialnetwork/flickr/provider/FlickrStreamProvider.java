/*
 * Exposes a SQLite database with two tables, user_values and media, through content URIs under
 * AUTHORITY. A static UriMatcher turns each path into a code, and every CRUD method switches on
 * that code to pick the table and the row filter. List paths use the caller's where clause, while
 * ID and name paths build their own filter from the path. All methods share one process-wide
 * FlickrDatabaseHelper that onCreate fetches, so they depend on onCreate having run first. Writes
 * notify observers of the request URI, and query cursors watch that same URI so they learn of
 * those writes.
 */
package com.htc.socialnetwork.flickr.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class FlickrStreamProvider extends ContentProvider {

    private String LOG_TAG = "FlickrStreamProvider";

    /**
     * Match codes returned by sUriMatcher. Any path not registered gives NO_MATCH, which every
     * method turns into an IllegalArgumentException.
     */
    private static final int RAW_QUERIES = 1;
    private static final int USER_VALUES = 2;
    private static final int USER_VALUE_ID = 3;
    private static final int USER_VALUE_NAME = 4;
    private static final int MEDIA = 5;
    private static final int MEDIUM_ID = 6;
    
    public static final String AUTHORITY = "com.htc.socialnetwork.flickr.provider.StreamProvider";
    /**
     * The three CONTENT_URI constants below and every matcher entry are built on this authority,
     * so they must all share it.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    // Matcher used against URIs
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private FlickrDatabaseHelper mDbHelper;

    /**
     * Only supplies the URI for raw SQL; its other members come from
     * FlickrProviderUtils.AbstractRawQueries. The private constructor stops instances being
     * created outside this class.
     */
    public static final class RawQueries extends FlickrProviderUtils.AbstractRawQueries {
        private RawQueries() {
        }
        public static final Uri CONTENT_URI = Uri.withAppendedPath(FlickrStreamProvider.AUTHORITY_URI, "rawquery");
    }

    /**
     * Adds the table URI to the superclass; getTableSQL and PROJECTION_MAP, used below, come from
     * FlickrProviderUtils.AbstractUserValues.
     */
    public static final class UserValues extends FlickrProviderUtils.AbstractUserValues {
        private UserValues() {
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(FlickrStreamProvider.AUTHORITY_URI, "user_values");
    }
 
    /**
     * Adds the table URI to the superclass; getTableSQL and PROJECTION_MAP, used below, come from
     * FlickrProviderUtils.AbstractMedia.
     */
    public static final class Media extends FlickrProviderUtils.AbstractMedia {
        private Media() {
        }

        public static final Uri CONTENT_URI = Uri.withAppendedPath(FlickrStreamProvider.AUTHORITY_URI, "media");
    }

    public static final class FlickrDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "flickr.db";
        private static final int DATABASE_VERSION = 5;

        /**
         * Once created, this instance is returned to every caller for the rest of the process, so
         * all callers share one database.
         */
        private static FlickrDatabaseHelper sDatabaseHelper = null;


        /**
         * Synchronized so that two threads arriving together cannot both see null and build two
         * helpers. Only the context from the first call is used; later arguments are ignored.
         */
        public static synchronized FlickrDatabaseHelper getDatabaseHelper(Context context) {
            if (sDatabaseHelper == null) {
                sDatabaseHelper = new FlickrDatabaseHelper(context);
            }
            return sDatabaseHelper;
        }

        private FlickrDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(UserValues.getTableSQL());
            db.execSQL(Media.getTableSQL());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading from 4 to 5 keeps user_values and removes only rows whose _id starts with
            // last_sync, because % is the LIKE wildcard. Any other version pair, such as 3 to 5,
            // drops and recreates the whole table.
            if (oldVersion==4 && newVersion==5) {
                db.execSQL("delete from user_values where _id like 'last_sync%'");                
            } else {
                db.execSQL("DROP TABLE IF EXISTS user_values");
                db.execSQL(UserValues.getTableSQL());
            }
            // media is rebuilt on every upgrade path, so its rows never survive a version change.
            db.execSQL("DROP TABLE IF EXISTS media");
            db.execSQL(Media.getTableSQL());
        }

        /**
         * Goes through the ContentResolver rather than the database. That way delete() below runs
         * with a null where, removes every row of each table, and notifies observers of both table
         * URIs.
         */
        public static void clearPrivateData(Context context) {
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(UserValues.CONTENT_URI, null, null);
            resolver.delete(Media.CONTENT_URI, null, null);
        }
    }

    static {
        // Add the provider's URIs to the matcher
        sUriMatcher.addURI(FlickrStreamProvider.AUTHORITY, "rawquery", RAW_QUERIES);
        sUriMatcher.addURI(FlickrStreamProvider.AUTHORITY, "user_values", USER_VALUES);
        // # matches only a run of digits, so the id read from segment 1 of user_values/42 is
        // always numeric.
        sUriMatcher.addURI(FlickrStreamProvider.AUTHORITY, "user_values/#", USER_VALUE_ID);
        // * matches any one segment. For user_values/name/abc the path segments are [user_values,
        // name, abc], so the name sits at index 2.
        sUriMatcher.addURI(FlickrStreamProvider.AUTHORITY, "user_values/name/*", USER_VALUE_NAME);

        sUriMatcher.addURI(FlickrStreamProvider.AUTHORITY, "media", MEDIA);
        sUriMatcher.addURI(FlickrStreamProvider.AUTHORITY, "media/#", MEDIUM_ID);
    }

    /**
     * Opens the writable database before looking at the URI and returns 0 if opening fails, so an
     * unknown URI only throws once the database is open. Each branch logs a SQLException and
     * leaves count at 0 rather than throwing. RAW_QUERIES has no case here and falls to the
     * exception.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = null; 
        try {
            db = mDbHelper.getWritableDatabase();
        } catch (SQLException SQLe) {
            Log.e(LOG_TAG, "mDbHelper delete SQLException");
            Log.e(LOG_TAG, "SQLException=",SQLe);
            return count;
        }
        if (db == null) {
            Log.e(LOG_TAG, "db == null");
            return count;
        }

        switch (sUriMatcher.match(uri)) {
            case USER_VALUES:
                try {
                   count = db.delete("user_values", where, whereArgs);
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            case USER_VALUE_ID: {
                String userID = uri.getPathSegments().get(1);
                try {
                   count = db.delete("user_values", "_id=" + userID, null);
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            }
            case USER_VALUE_NAME: {
                // The name is passed as a bound argument, so any text in the segment is compared
                // as a literal value.
                String userID = uri.getPathSegments().get(2);
                try {
                   count = db.delete("user_values", "_id=?", new String[] { userID }); 
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            }
            case MEDIA:
                try {
                   count = db.delete("media", where, whereArgs);
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            case MEDIUM_ID: {
                String mediaID = uri.getPathSegments().get(1);
                try {
                   count = db.delete("media", "_id=" + mediaID, null);
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // Runs after any matched branch, even when zero rows were deleted or the delete failed.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case RAW_QUERIES:
                break;
            case USER_VALUES:
                type = "vnd.android.cursor.dir/vnd.htc.socialnetwork.flickr.uservalue";
                break;
            case USER_VALUE_ID:
            case USER_VALUE_NAME:
                type = "vnd.android.cursor.item/vnd.htc.socialnetwork.flickr.uservalue";
                break;
            case MEDIA:
                type = "vnd.android.cursor.dir/vnd.htc.socialnetwork.flickr.medium";
                break;
            case MEDIUM_ID:
                type = "vnd.android.cursor.item/vnd.htc.socialnetwork.flickr.medium";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long rowID = 0;
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        String table;
        switch (sUriMatcher.match(uri)) {
            case USER_VALUES:
                table = "user_values";
                break;
            case MEDIA:
                table = "media";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        try {
            // replace deletes any row that conflicts on a unique key and then inserts, so
            // inserting an existing _id overwrites that row. It returns -1 on error, and a caught
            // SQLException leaves rowID at 0.
            rowID = mDbHelper.getWritableDatabase().replace(table, null, values);
        } catch (SQLException SQLe) {
            Log.e(LOG_TAG, "SQLException=",SQLe);
        }
        Uri resultUri;
        // Both failure cases land here as null without notifying anyone. For example, a returned
        // id of 7 on the media URI gives media/7.
        if (rowID > 0) {
            resultUri = ContentUris.withAppendedId(uri, rowID);
            getContext().getContentResolver().notifyChange(uri, null, false);
        } else {
            resultUri = null;
        }

        return resultUri;
    }

    @Override
    public boolean onCreate() {
        // Fetches the shared helper without opening the database, so the first real open happens
        // inside a query or write.
        mDbHelper = FlickrDatabaseHelper.getDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultSort = null;

        switch (sUriMatcher.match(uri)) {
            case RAW_QUERIES:
                try {
                    // In this case selection is the whole SQL statement. Projection and sortOrder
                    // are ignored, and the cursor is never given a notification URI.
                    return mDbHelper.getReadableDatabase().rawQuery(selection, selectionArgs);
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                return null;
            case USER_VALUES:
                qb.setTables("user_values");
                // Only the list paths set a projection map taken from the superclass; the
                // single-row paths pass column names through unchanged.
                qb.setProjectionMap(UserValues.PROJECTION_MAP);
                defaultSort = "_id DESC";
                break;
            case USER_VALUE_ID:
                qb.setTables("user_values");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                defaultSort = "_id DESC";
                break;
            case USER_VALUE_NAME:
                qb.setTables("user_values");
                qb.appendWhere("_id=");
                // Quotes the segment as a SQL string literal, so name abc becomes _id='abc'.
                qb.appendWhereEscapeString(uri.getPathSegments().get(2));
                defaultSort = "_id DESC";
                break;
            case MEDIA:
                qb.setTables("media");
                qb.setProjectionMap(Media.PROJECTION_MAP);
                // Media lists sort by upload date with the newest first, while user_values sorts
                // by _id in descending order.
                defaultSort = "date_upload DESC";
                break;
            case MEDIUM_ID:
                qb.setTables("media");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                defaultSort = "date_upload DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        // Both null and the empty string count as no sort order.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultSort;
        } else {
            orderBy = sortOrder;
        }

        try {
            // The null arguments mean no GROUP BY or HAVING. A SQLException leaves c null, and the
            // caller receives null.
            c = qb.query(mDbHelper.getReadableDatabase(), projection, selection, selectionArgs,
                    null, null, orderBy);
        } catch (SQLException SQLe) {
            Log.e(LOG_TAG, "SQLException=",SQLe);
        }
        if (c != null) {
            // Tell the cursor what URI to watch, so it knows when its source data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = null; 
        try {
            db = mDbHelper.getWritableDatabase();
        } catch (SQLException SQLe) {
            Log.e(LOG_TAG, "mDbHelper update SQLException");
            Log.e(LOG_TAG, "SQLException=",SQLe);
            return count;
        }
        if (db == null) {
            Log.e(LOG_TAG, "db == null");
            return count;
        }
        
        switch (sUriMatcher.match(uri)) {
            case USER_VALUES:
                try {
                   count = db.update("user_values", values, where, whereArgs);
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            case USER_VALUE_ID: {
                String userID = uri.getPathSegments().get(1);
                try {
                   // The id is all digits because of the # match, so it is joined directly into
                   // the clause.
                   count = db.update("user_values", values, "_id=" + userID,
                        null);
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            }
            case USER_VALUE_NAME: {
                String userID = uri.getPathSegments().get(2);
                try {
                   // Like delete, the name is bound as an argument rather than joined into the
                   // SQL.
                   count = db.update("user_values", values, "_id=?",
                        new String[] { userID });
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            }
            case MEDIA:
                try {
                   count = db.update("media", values, where, whereArgs);
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            case MEDIUM_ID: {
                String mediaID = uri.getPathSegments().get(1);
                try {
                   count = db.update("media", values, "_id=" + mediaID,
                        null);
                } catch (SQLException SQLe) {
                    Log.e(LOG_TAG, "SQLException=",SQLe);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // Notifies observers even when no row changed, so watching cursors may requery for
        // nothing.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return count;
    }
}
