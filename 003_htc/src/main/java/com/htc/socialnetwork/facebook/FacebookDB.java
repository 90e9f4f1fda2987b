/*
 * Stores posts and comments in two SQLite tables and serves them through a content provider keyed
 * by URI path. Each operation opens the database through the helper made in onCreate, maps the URI
 * to a table with getTable, runs the SQL and notifies observers when rows change. Insert acts as
 * an upsert keyed on post_id for posts and id for comments, while query, update and delete use the
 * caller's own selection. Columns come from the Facebook.Message and Facebook.Comment create
 * strings, and any version change drops and rebuilds both tables.
 */
package com.htc.socialnetwork.facebook;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.htc.plugin.facebook.Facebook;

public class FacebookDB extends ContentProvider {
	DatabaseHelper mOpenHelper;

	private String LOG_TAG = "FacebookDB";
	/**
	 * Both paths share one authority; any other URI matches as NO_MATCH.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	private static final int POST = 1;
	private static final int COMMENT = 2;

	static {
		sURIMatcher.addURI("com.htc.socialnetwork.facebook",
				"posts", POST);
		sURIMatcher.addURI("com.htc.socialnetwork.facebook",
				"comments", COMMENT);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
		} catch (SQLException ex) {
			Log.e(LOG_TAG, "mOpenHelper delete SQLException");
			ex.printStackTrace();
			return 0;
		}
		if (db == null) {
			Log.e(LOG_TAG, "db == null");
			return 0;
		}

		// The URI only names the table; rows are picked by the caller's where and whereArgs, and
		// SQLiteDatabase.delete removes every row in the table when where is null.
		WhereTable wb = getTable(uri, null);
		int count = 0;
		try {
			count = db.delete(wb.getTables(), where, whereArgs);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// Observers hear of the change only when at least one row was removed.
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Holds the table name and key clause built by getTable; where starts empty, so getWhere
	 * returns an empty string unless values were given.
	 */
	public class WhereTable {
		String table;
		StringBuilder where = new StringBuilder();

		void setTables(String item) {
			table = item;
		}

		void appendWhere(String item) {
			where.append(item);
		}

		String getWhere() {
			return where.toString();
		}

		String getTables() {
			return table;
		}
	}

	/**
	 * Maps the URI to a table and, when values are given, builds an equality clause on that
	 * table's key column. Example: a posts URI with post_id a'b gives table posts and clause
	 * post_id='a''b'.
	 */
	WhereTable getTable(Uri uri, ContentValues values) {
		int match = sURIMatcher.match(uri);
		WhereTable wb = new WhereTable();
		String where = null;
		switch (match) {
		case POST:
			wb.setTables("posts");
			where = "post_id";
			break;
		case COMMENT:
			wb.setTables("comments");
			where = "id";
			break;
		}

		// Only insert passes values, so the other operations get just the table name.
		if (values != null && where != null) {
			// quotes in the key value are doubled so it stays a single SQL literal
			String key = values.getAsString(where);
			wb.appendWhere(where);
			wb.appendWhere("='");
			wb.appendWhere(key == null ? null : key.replace("'", "''"));
			wb.appendWhere("'");
		}

		return wb;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues value) {
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
		} catch (SQLException ex) {
			Log.e(LOG_TAG, "mOpenHelper insert SQLException");
			ex.printStackTrace();
			return null;
		}
		if (db == null) {
			Log.e(LOG_TAG, "db == null");
			return null;
		}

		Uri result = null;
		Cursor cursor = null;
		// Stays -1 unless an insert succeeds or an update changes a row; SQLiteDatabase.insert
		// also returns -1 on error.
		long rowID = -1;
		// Works as an upsert. If a row matches the key clause it is updated, otherwise a new row
		// is inserted. On the update path the matched row's id is what gets appended to the URI.
		WhereTable wb = getTable(uri, value);
		try {
			cursor = db.query(wb.getTables(), new String[] { "rowid" }, wb.getWhere(), null, null,
					null, null);
			if (cursor != null && cursor.moveToNext()) {
				// row already exists, update it in place
				if (db.update(wb.getTables(), value, wb.getWhere(), null) > 0)
					rowID = cursor.getLong(0);
			} else {
				rowID = db.insert(wb.getTables(), null, value);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// A null result covers a database that would not open, an SQL error, a failed insert and
		// an update that changed nothing. Notification goes to the row URI, for example posts/5.
		if (rowID != -1) {
			result = ContentUris.withAppendedId(uri, rowID);
			getContext().getContentResolver().notifyChange(result, null);
		}

		return result;
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the file is opened on the first get…Database call, which is why
		// each operation catches SQLException there.
		mOpenHelper = new DatabaseHelper(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getReadableDatabase();
		} catch (SQLException ex) {
			Log.e(LOG_TAG, "mOpenHelper query SQLException");
			ex.printStackTrace();
			return null;
		}
		if (db == null) {
			Log.e(LOG_TAG, "db == null");
			return null;
		}
		// No values are passed, so only the table is chosen and the caller's selection is used
		// unchanged.
		WhereTable wb = getTable(uri, null);
		Cursor cursor = null;
		try {
			cursor = db.query(wb.getTables(), projection, selection,
					selectionArgs, null, null, sortOrder);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		// Observers of this URI are told about later changes made through insert, update and delete.
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		SQLiteDatabase db = null;
		try {
			db = mOpenHelper.getWritableDatabase();
		} catch (SQLException ex) {
			Log.e(LOG_TAG, "mOpenHelper update SQLException");
			ex.printStackTrace();
			return 0;
		}
		if (db == null) {
			Log.e(LOG_TAG, "db == null");
			return 0;
		}

		WhereTable wb = getTable(uri, null);

		int count = 0;
		try {
			// As in delete, the URI names only the table and the caller's where picks the rows.
			count = db.update(wb.getTables(), values, where, whereArgs);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	class DatabaseHelper extends SQLiteOpenHelper {
		final static String DBName = "facebook.db";
		/**
		 * Raising this number makes onUpgrade run, which drops both tables and loses every stored
		 * row before recreating them.
		 */
		final static int DB_Version = 17;

		public DatabaseHelper(Context context) {
			super(context, DBName, null, DB_Version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			dropTable(db);
			createTable(db);
		}

		private void createTable(SQLiteDatabase db) {
			createTable(db, "posts", Facebook.Message.CREATE_STR);
			createTable(db, "comments", Facebook.Comment.CREATE_STR);
		}

		private void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS posts");
			db.execSQL("DROP TABLE IF EXISTS comments");
		}

		/**
		 * Wraps the column string, so for posts it runs CREATE TABLE
		 * posts(<Facebook.Message.CREATE_STR>); and the string must hold only the column list.
		 * Without IF NOT EXISTS it fails on an existing table, which is why onUpgrade drops first.
		 */
		public void createTable(SQLiteDatabase db, String table,
				String createCommand) {
			StringBuilder create = new StringBuilder("CREATE TABLE ");
			create.append(table);
			create.append("(");
			create.append(createCommand);
			create.append(");");
			Log.d(LOG_TAG, "create " + create.toString());
			db.execSQL(create.toString());
		}
	}

}
