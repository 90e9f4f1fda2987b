/* Stand-in for the maker's social-network library store (com.htc.socialnetwork.SocialNetworkDataHelper): keeps
 * each service's signed-in user (its Android account and session) and the friends table "user" in SQLite, runs
 * the friends sync through the service's client and broadcasts SYNC_FINISH. */
package com.htc.socialnetwork;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class SocialNetworkDataHelper {
    private static final String TAG = "SocialNetworkDataHelper";
    public static final String ACTION_SYNC_FINISH = "com.htc.socialnetwork.action.SYNC_FINISH";
    public static final String SYNC_SUCCESS = "SYNC_SUCCESS";
    public static final String SYNC_FAIL = "SYNC_FAIL";

    private final Context mContext;
    private final SocialNetworkClient mClient;
    private final SharedPreferences mPrefs;
    private final SQLiteOpenHelper mDb;

    public SocialNetworkDataHelper(Context context, SocialNetworkClient client) {
        mContext = context;
        mClient = client;
        mPrefs = context.getSharedPreferences("socialnetwork_" + client.getServiceName(), Context.MODE_PRIVATE);
        mDb = new SQLiteOpenHelper(context, "socialnetwork.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE service (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_name TEXT,"
                        + " buddy_icon_url TEXT, sid INTEGER, friend TEXT, friend_of INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The row id of this service in the table "service", as text. */
    public synchronized String getServiceId() {
        SQLiteDatabase db = mDb.getWritableDatabase();
        String name = mClient.getServiceName();
        try (Cursor c = db.rawQuery("SELECT _id FROM service WHERE name = ?", new String[] {name})) {
            if (c.moveToFirst()) return c.getString(0);
        }
        ContentValues v = new ContentValues();
        v.put("name", name);
        return String.valueOf(db.insert("service", null, v));
    }

    /** The row id in "user" of userId; friendOf null means the signed-in user's own row, else a friend's row. */
    public String getUserRowId(String userId, String friendOf) {
        String sql = "SELECT _id FROM user WHERE sid = ? AND user_id = ? AND friend_of " + (friendOf == null ? "= 0" : "= ?");
        String[] args = friendOf == null ? new String[] {getServiceId(), userId}
                : new String[] {getServiceId(), userId, friendOf};
        try (Cursor c = mDb.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public Cursor rawQuery(String sql) throws SocialNetworkException {
        try {
            return mDb.getReadableDatabase().rawQuery(sql, null);
        } catch (SQLiteException e) {
            throw new SocialNetworkException(0, e);
        }
    }

    public String getActiveUserId() {
        return mPrefs.getString("user_id", null);
    }

    public String getActiveUserName() {
        return mPrefs.getString("user_name", null);
    }

    public String getSessionToken() {
        return mPrefs.getString("session_token", null);
    }

    /** The signed-in user: user_id, user_name and buddy_icon_url, each null when none is signed in. */
    public HashMap<String, String> getActiveUserData() {
        HashMap<String, String> data = new HashMap<String, String>();
        for (String key : new String[] {"user_id", "user_name", "buddy_icon_url"}) {
            data.put(key, mPrefs.getString(key, null));
        }
        return data;
    }

    /** Makes the client's signed-in user the active one of this service, with its own row in "user". */
    public void setActiveAccount() throws SocialNetworkException {
        User me;
        String token;
        try {
            me = mClient.getLoginUser();
            token = mClient.getSessionToken();
        } catch (AuthenticationException e) {
            throw new SocialNetworkException(SocialNetworkException.ERROR_NO_ACCOUNT, e);
        }
        if (me == null || me.getId() == null) {
            throw new SocialNetworkException(SocialNetworkException.ERROR_NO_ACCOUNT, "no signed-in user");
        }
        String name = me.getUserName() != null ? me.getUserName() : me.getId();
        mPrefs.edit().putString("user_id", me.getId()).putString("user_name", name)
                .putString("buddy_icon_url", me.getBuddyIconURL()).putString("session_token", token).apply();
        if (getUserRowId(me.getId(), null) == null) {
            ContentValues v = row(me);
            v.put("friend_of", 0);
            mDb.getWritableDatabase().insert("user", null, v);
        }
    }

    /** Signs the service out: removes its accounts, its session and its rows in "user". */
    public void removeActiveAccount() {
        AccountManager am = AccountManager.get(mContext);
        for (Account a : am.getAccountsByType(mClient.getAccountType())) {
            am.removeAccountExplicitly(a);
        }
        mPrefs.edit().clear().apply();
        mDb.getWritableDatabase().delete("user", "sid = ?", new String[] {getServiceId()});
    }

    /**
     * Fetches the signed-in user's friends through the client, stores them in "user" (friend 'F', friend_of the
     * user's own row), hands them to the client and broadcasts SYNC_FINISH with SYNC_RESULT, SYNC_SERVICE and
     * SYNC_TYPE.
     */
    public void doSync(Context context, String service, int type, Bundle extras) {
        String result = SYNC_SUCCESS;
        try {
            String myRow = getActiveUserId() == null ? null : getUserRowId(getActiveUserId(), null);
            if (myRow == null) {
                throw new SocialNetworkException(SocialNetworkException.ERROR_NO_ACCOUNT, "not signed in");
            }
            List<User> friends = mClient.getFriends(type);
            if (friends != null) {
                SQLiteDatabase db = mDb.getWritableDatabase();
                String sid = getServiceId();
                db.beginTransaction();
                try {
                    db.delete("user", "sid = ? AND friend_of = ?", new String[] {sid, myRow});
                    for (User u : friends) {
                        ContentValues v = row(u);
                        v.put("friend", "F");
                        v.put("friend_of", Long.parseLong(myRow));
                        db.insert("user", null, v);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            mClient.onFriendsSynced(context, type, friends);
        } catch (Exception e) {
            Log.e(TAG, "doSync " + service + " failed", e);
            result = SYNC_FAIL;
        }
        context.sendBroadcast(new Intent(ACTION_SYNC_FINISH).putExtra("SYNC_RESULT", result)
                .putExtra("SYNC_SERVICE", service).putExtra("SYNC_TYPE", type));
    }

    private ContentValues row(User u) {
        ContentValues v = new ContentValues();
        v.put("user_id", u.getId());
        v.put("user_name", u.getUserName());
        v.put("buddy_icon_url", u.getBuddyIconURL());
        v.put("sid", Long.parseLong(getServiceId()));
        return v;
    }
}
