/* Stand-in for the maker's OpenSense contacts writer (com.htc.opensense.provider.BaseContactDbWriter): writes a
 * service's friends as raw contacts of its account through ContentProviderOperations. A raw contact keeps the
 * friend's id in SOURCE_ID and a hash of its fields in SYNC1, so only changed friends are rewritten; the subclass
 * gives the data rows, the status update and the calendar events. */
package com.htc.opensense.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.htc.socialnetwork.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class BaseContactDbWriter {
    private static final String TAG = "BaseContactDbWriter";
    protected static final DateFormat sBirthDateWithYear = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    protected static final DateFormat sBirthDate = new SimpleDateFormat("MM/dd", Locale.US);

    protected final Context mContext;
    protected final ContentResolver mResolver;
    protected final String mAccountType;
    protected final String mAccountName;
    /** The account's label, e.g. the calendar's name. */
    protected String mAccountTypeName;
    /** Whether addEventOps is asked for calendar events. */
    protected boolean mSyncCalendarEvents;

    public BaseContactDbWriter(Context context, String accountType, String accountName) {
        mContext = context;
        mResolver = context.getContentResolver();
        mAccountType = accountType;
        mAccountName = accountName;
        mAccountTypeName = accountType;
    }

    /** How many friends go into one batch. */
    protected abstract int getMaxContactBatchPerRawContactBatch();

    /** The data mimetypes removed from a changed friend before addDataOps writes it again. */
    protected abstract String[] getDeleteColumns();

    /** The text of the profile row (data2). */
    protected abstract String getProfileData2Value();

    protected abstract int getHashFromUser(User user);

    /** Adds a friend's data rows; optionalRawContactId is -1 for a raw contact inserted just before. Returns the
     * index of the row that a status update belongs to, or -1. */
    protected abstract int addDataOps(ArrayList<ContentProviderOperation> ops, User user, int optionalRawContactId);

    protected abstract void addEventOps(ArrayList<ContentProviderOperation> ops, int calendarId, User user);

    /** A status update for the friend, or null. */
    protected ContentProviderOperation.Builder getStatusUpdate(User user) {
        return null;
    }

    /** An insert into uri whose column col is the raw contact id, or the back reference to operation id. */
    protected ContentProviderOperation.Builder getNewInsert(boolean backref, int id, Uri uri, String col) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(syncAdapter(uri));
        return backref ? b.withValueBackReference(col, id) : b.withValue(col, id);
    }

    public ContentProviderResult[] applyBatch(ContentResolver resolver, String authority,
            ArrayList<ContentProviderOperation> ops, boolean clear) {
        try {
            return ops.isEmpty() ? new ContentProviderResult[0] : resolver.applyBatch(authority, ops);
        } catch (Exception e) {
            Log.e(TAG, "applyBatch " + authority + " failed", e);
            return null;
        } finally {
            if (clear) ops.clear();
        }
    }

    /** Deletes the account's raw contacts whose friend id is not in keepIds. */
    public void deleteContacts(Set<String> keepIds) {
        for (String id : existing().keySet()) {
            if (!keepIds.contains(id)) {
                mResolver.delete(syncAdapter(RawContacts.CONTENT_URI),
                        RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.SOURCE_ID + "=?",
                        new String[] {mAccountType, mAccountName, id});
            }
        }
    }

    /** Inserts new friends and rewrites the ones whose hash changed. */
    public void addOrUpdateContacts(List<User> users) {
        HashMap<String, long[]> known = existing();
        int calendarId = mSyncCalendarEvents ? getCalendarId() : -1;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ArrayList<ContentProviderOperation> events = new ArrayList<ContentProviderOperation>();
        int inBatch = 0;
        for (User user : users) {
            int hash = getHashFromUser(user);
            long[] old = known.get(user.getId());
            if (old != null && old[1] == hash) continue;
            int statusRow;
            if (old == null) {
                ops.add(ContentProviderOperation.newInsert(syncAdapter(RawContacts.CONTENT_URI))
                        .withValue(RawContacts.ACCOUNT_TYPE, mAccountType).withValue(RawContacts.ACCOUNT_NAME, mAccountName)
                        .withValue(RawContacts.SOURCE_ID, user.getId()).withValue(RawContacts.SYNC1, String.valueOf(hash)).build());
                int rawIndex = ops.size() - 1;
                statusRow = addDataOps(ops, user, -1);
                ops.add(profileRow(user).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawIndex).build());
            } else {
                int rawId = (int) old[0];
                ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(syncAdapter(RawContacts.CONTENT_URI), rawId))
                        .withValue(RawContacts.SYNC1, String.valueOf(hash)).build());
                for (String mimetype : getDeleteColumns()) {
                    ops.add(ContentProviderOperation.newDelete(syncAdapter(ContactsContract.Data.CONTENT_URI))
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                                    new String[] {String.valueOf(rawId), mimetype}).build());
                }
                statusRow = addDataOps(ops, user, rawId);
            }
            ContentProviderOperation.Builder status = getStatusUpdate(user);
            if (status != null && statusRow >= 0) {
                ops.add(status.withValueBackReference(ContactsContract.StatusUpdates.DATA_ID, statusRow).build());
            }
            if (calendarId >= 0) addEventOps(events, calendarId, user);
            if (++inBatch >= getMaxContactBatchPerRawContactBatch()) {
                applyBatch(mResolver, ContactsContract.AUTHORITY, ops, true);
                inBatch = 0;
            }
        }
        applyBatch(mResolver, ContactsContract.AUTHORITY, ops, true);
        applyBatch(mResolver, CalendarContract.AUTHORITY, events, true);
    }

    private ContentProviderOperation.Builder profileRow(User user) {
        return ContentProviderOperation.newInsert(syncAdapter(ContactsContract.Data.CONTENT_URI))
                .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd." + mAccountType + ".profile")
                .withValue(ContactsContract.Data.DATA1, user.getId())
                .withValue(ContactsContract.Data.DATA2, getProfileData2Value());
    }

    /** The account's raw contacts: friend id to {raw contact id, hash}. */
    private HashMap<String, long[]> existing() {
        HashMap<String, long[]> map = new HashMap<String, long[]>();
        Cursor c = mResolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1},
                RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.DELETED + "=0",
                new String[] {mAccountType, mAccountName}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long hash = c.isNull(2) ? Long.MIN_VALUE : Long.parseLong(c.getString(2));
                    map.put(c.getString(1), new long[] {c.getLong(0), hash});
                }
            } finally {
                c.close();
            }
        }
        return map;
    }

    /** The account's calendar, made when missing; -1 when there is no calendar provider. */
    private int getCalendarId() {
        try {
            Cursor c = mResolver.query(CalendarContract.Calendars.CONTENT_URI, new String[] {CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.ACCOUNT_TYPE + "=? AND " + CalendarContract.Calendars.ACCOUNT_NAME + "=?",
                    new String[] {mAccountType, mAccountName}, null);
            if (c == null) return -1;
            try {
                if (c.moveToFirst()) return c.getInt(0);
            } finally {
                c.close();
            }
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Calendars.ACCOUNT_TYPE, mAccountType);
            v.put(CalendarContract.Calendars.ACCOUNT_NAME, mAccountName);
            v.put(CalendarContract.Calendars.NAME, mAccountTypeName);
            v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, mAccountTypeName);
            v.put(CalendarContract.Calendars.VISIBLE, 1);
            v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            Uri uri = mResolver.insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, mAccountName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, mAccountType).build(), v);
            return uri == null ? -1 : (int) ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            Log.w(TAG, "no calendar", e);
            return -1;
        }
    }

    private static Uri syncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /** The hash of a friend's fields. */
    public static class UserHash {
        public static int makeHash(String[] fields) {
            return Arrays.hashCode(fields);
        }
    }
}
