package com.htc.tetheringguard;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PermissionDbHelper extends SQLiteOpenHelper {
    final PermissionProvider provider;

    public PermissionDbHelper(PermissionProvider provider, Context context) {
        // Changing this version number calls onUpgrade or onDowngrade on existing databases. Both
        // only log, so the schema and stored rows are kept.
        super(context, "permission.db", null, 65536);
        this.provider = provider;
    } // PermissionDbHelper

    //*****************************************************************************************************************
    /**
     * 
     * insertDefaults
     *  Insert default values into database (normally called once, at db creation)
     * @param db    Writable SQLite database to add data into
    **/
    private void insertDefaults(SQLiteDatabase db)
    {

        // Create data values for permission types
        ContentValues values = new ContentValues();

        // Insert default for each type
        values.put("usb", Integer.valueOf(3));
        values.put("wifi", Integer.valueOf(3));
        values.put("bt", Integer.valueOf(3));
        // Exactly one row, with usb, wifi and bt each set to 3.
        db.insert("permission", null, values);
    } // insertDefaults


    //*****************************************************************************************************************
    /**
     * 
     * onCreate
     *  Initialise database if not already created
     * @param db    Database
    **/
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Define table fields
        db.execSQL("CREATE TABLE permission(_id INTEGER PRIMARY KEY,usb INTEGER,wifi INTEGER,bt INTEGER);");
        // onCreate runs only when the database file does not exist yet, so the defaults are
        // inserted once.
        this.insertDefaults(db);
    } // onCreate

    // Downgrade callback
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade; here a
        // downgrade only logs.
        if (PermissionProvider.debugEnabled)
            Log.d("TetheringProvider", "onDowngrade: db=" + db + " oldV=" + oldVersion + " newV=" + newVersion);
    } // onDowngrade

    // Upgrade callback
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (PermissionProvider.debugEnabled)
            Log.d("TetheringProvider", "onUpgrade: db=" + db + " oldV=" + oldVersion + " newV=" + newVersion);
    } // onUpgrade

} // PermissionDbHelper
