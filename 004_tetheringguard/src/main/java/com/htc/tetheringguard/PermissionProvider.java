/*
 * Exposes a single permission table holding per-type tethering permission values, and requires a
 * custom permission for every query and update. updatePermission maps a type number to its URI and
 * column and writes through the content resolver, which reaches update here. A successful update
 * notifies observers of the URI and broadcasts a state-change intent limited to holders of the
 * same permission. All four matched URIs read or write the whole table, so the path only selects
 * the notification URI.
 */
package com.htc.tetheringguard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class PermissionProvider extends ContentProvider {
	public static final Uri permissionUri = Uri.parse("content://com.htc.tetheringguard/permission");
	public static final Uri usbUri = Uri.parse("content://com.htc.tetheringguard/permission/usb");
	public static final Uri wifiUri = Uri.parse("content://com.htc.tetheringguard/permission/wifi");
	public static final Uri btUri = Uri.parse("content://com.htc.tetheringguard/permission/bt");

	static final boolean		debugEnabled			= TetheringDefines.debugEnabled;

    /**
     * Codes 1 to 4 map the base path and its usb, wifi and bt subpaths; unmatched URIs make query
     * return null and update return 0.
     */
    private static final UriMatcher uriMatcher;
    
    private PermissionDbHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.htc.tetheringguard", "permission", 1);
        uriMatcher.addURI("com.htc.tetheringguard", "permission/usb", 2);
        uriMatcher.addURI("com.htc.tetheringguard", "permission/wifi", 3);
        uriMatcher.addURI("com.htc.tetheringguard", "permission/bt", 4);
    }
    
    /**
     * Returns the number of updated rows, or -1 for a type outside 0 to 2 or when the resolver
     * call throws; for example, type 1 with value v writes column wifi = v through wifiUri.
     */
    public static int updatePermission(Context context, int type, int value) {
    	int updatedRows = -1;
    	
        Log.d("TetheringProvider", "updateTetheringPermissionDB: "+type+","+value);
        
        Uri contentUri = null;
		String columnName = null;
		
		// 0: usb, 1: wifi, 2: bluetooth
		switch (type) {
		case 0:
	        contentUri = PermissionProvider.usbUri;
	        columnName = "usb";
	        break;
	        
		case 1:
	        contentUri = PermissionProvider.wifiUri;
	        columnName = "wifi";
	        break;
	        
		case 2:
	        contentUri = PermissionProvider.btUri;
	        columnName = "bt";
	        break;
			
		default:
			
			return updatedRows;
		}

        ContentValues values = new ContentValues();
        values.put(columnName, value);

        try {
            updatedRows = context.getContentResolver().update(contentUri, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            updatedRows = -1;
        }
		
		return updatedRows;
	}
    
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		this.dbHelper = new PermissionDbHelper(this, getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor ret = null;
		
		enforceCallerPermission();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setStrict(true);
        qb.setTables("permission");

		int match = PermissionProvider.uriMatcher.match(uri);
        switch (match) {
	        case 1:
	        case 2:
	        case 3:
	        case 4: {
	            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

				try {
					// Reads all columns and rows of the table, whatever projection, selection or
					// order the caller passed.
					ret = qb.query(db, null, null, null, null, null, null);
				} catch (Exception e) {
					Log.e("TetheringProvider", "got exception when querying: " + e);
				}
	            
	            if (ret != null) {
	                ret.setNotificationUri(getContext().getContentResolver(), uri);
	            }
	            break;
	        }
        }
		
		return ret;
	}
	
	/**
	 * Throws SecurityException when neither the caller nor this process holds the permission; it
	 * runs before any database access.
	 */
	private void enforceCallerPermission() {
		getContext().enforceCallingOrSelfPermission("com.htc.tetheringguard.permission.TETHER_GUARD", "No permission.");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		enforceCallerPermission();
		
		int count = 0;

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        
		int match = PermissionProvider.uriMatcher.match(uri);
        switch (match) {
	        case 1:
	        case 2:
	        case 3:
	        case 4: {
	        	Log.d("TetheringProvider", "update: "+values);
	            // Applies the values to every row of the table; the caller's selection plays no
	            // part.
	            count = db.update("permission", values, null, null);
	            // Observers and the broadcast fire only when a row changed, so an empty table
	            // produces no notification.
	            if (count > 0) {
	            	getContext().getContentResolver().notifyChange(uri, null);
	            	getContext().sendBroadcast(new Intent("com.htc.intent.action.TETHERINGGUARD_STATE_CHANGE"), "com.htc.tetheringguard.permission.TETHER_GUARD");
	            }
	            break;
	        }
        }
		
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
