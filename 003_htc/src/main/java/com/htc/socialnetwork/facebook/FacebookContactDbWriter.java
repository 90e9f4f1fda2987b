/*
 * Writes Facebook users and events into the Android contacts provider and calendar under a fixed
 * account type, using the resolver and account fields of BaseContactDbWriter. For a user,
 * addDataOps appends data-row inserts (name, nickname, phones, email, avatars, birthday, profile)
 * to an operation list. Those rows either back-reference an operation already in the list or
 * target an existing raw contact. addEventOps adds a yearly birthday calendar event. syncEvents
 * matches event creators to existing raw contacts by source id and inserts event rows in batches,
 * while saveLoginUserId and removeLoginUserId manage a login marker row on the me-contact.
 */
package com.htc.socialnetwork.facebook;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.provider.ContactsContract.StatusUpdates;
import android.provider.HtcUnionContact;
import android.text.TextUtils;
import android.util.Log;

import com.htc.opensense.provider.BaseContactDbWriter;
import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.User;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FacebookContactDbWriter extends BaseContactDbWriter {
    /**
     * Also the prefix of the login and avatar mimetypes below, so changing it changes the mimetype
     * stored in every such row.
     */
    private static final String ACCOUNT_TYPE = "com.htc.socialnetwork.facebook";
    private static final String ACCOUNT_TYPE_NAME = "Facebook";
    private static final String LOG_TAG = "FacebookContactDbWriter";
    public static final String  MIMETYPE_PROFILE = "vnd.android.cursor.item/vnd.facebook.profile";
    private static final String PROFILE_DATA2 = "Facebook profile";

    /**
     * Mimetypes returned by getDeleteColumns. The forward reference to MIMETYPE_AVATAR_URL_LARGE
     * compiles and holds the right value because that field is a constant expression, qualified by
     * class name, which the compiler inlines.
     */
    private static final String[] DELETE_COLUMNS = new String[] {
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        "vnd.android.cursor.item/htc_event_v2",
        MIMETYPE_PROFILE,
        FacebookContactDbWriter.MIMETYPE_AVATAR_URL_LARGE
    };
    
    protected int getMaxContactBatchPerRawContactBatch() {
        return 2;
    }
    
    /**
     * Written as DATA2 of the profile row in addDataOps.
     */
    protected String getProfileData2Value() {
        return PROFILE_DATA2;
    }
    
    private static final boolean SETTINGS_VIEW_ENABLED = true;
    
    public static final String MIMETYPE_LOGIN = ACCOUNT_TYPE + "/login";
    public static final String MIMETYPE_AVATAR_URL_SMALL = ACCOUNT_TYPE + "/smallavatar";
    public static final String MIMETYPE_AVATAR_URL_LARGE = ACCOUNT_TYPE + "/largeavatar";

    /**
     * Sets the base class's display name for the account and turns on calendar event syncing.
     */
    public FacebookContactDbWriter(Context cxt, String accountName) {
        super(cxt, ACCOUNT_TYPE, accountName);
        mAccountTypeName = ACCOUNT_TYPE_NAME;
        mSyncCalendarEvents = true;
    }
    
    public void syncEvents(List<Event> events) {
        // A null or empty list does nothing, and no query is made.
        if(events != null && events.size() > 0) {
        	Log.d(LOG_TAG, "syncEvents");
                
            // Build the select statement and gather up matching raw contacts
            StringBuffer where = new StringBuffer();
            // Maps each distinct creator uid to its raw contact id, with -1 meaning not found yet.
            // Duplicate creators collapse into one entry, so each uid is one selection argument.
            HashMap<String, Integer> contactRawIdHash = new HashMap<String, Integer>();
            for(Event event: events) {
                contactRawIdHash.put(event.getCreator(), Integer.valueOf(-1));
            }
            
            // Two slots for account type and name come first, then one per distinct creator.
            // Example: three events by two creators give four arguments and the clause
            // account_type=? AND account_name=? AND (sourceid=? OR sourceid=?).
            String[] selectionArgs = new String[contactRawIdHash.size() + 2];
            selectionArgs[0] = mAccountType;
            selectionArgs[1] = mAccountName;
            where.append(RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND (");
            int i = 0;
            for(Iterator<String> iterator = contactRawIdHash.keySet().iterator(); iterator.hasNext(); ) {
                String uid = iterator.next();
                if(i > 0) {
                    where.append(" OR ");
                }
                where.append(RawContacts.SOURCE_ID + "=?");
                // Offset by two past the account arguments, in the same order the placeholders are
                // appended.
                selectionArgs[i + 2] = uid;
                ++i;
            }
            where.append(")");
            
            Cursor c = mResolver.query(RawContacts.CONTENT_URI, 
                    new String[]{RawContacts._ID, RawContacts.SOURCE_ID}, 
                    where.toString(), 
                    selectionArgs, 
                    null);
            // When the query returns null, no events are inserted at all.
            if(c != null) {
                try {
                    while (c.moveToNext()) {
                        // A row that fails to read is skipped. The outer catch ends reading early,
                        // but the cursor still closes.
                        try {
                            String uid = c.getString(c.getColumnIndexOrThrow(RawContacts.SOURCE_ID));
                            int rid = c.getInt(c.getColumnIndexOrThrow(RawContacts._ID));
                            // Replaces the -1 marker. If two raw contacts share a source id, the
                            // later row wins.
                            contactRawIdHash.put(uid, Integer.valueOf(rid));
                        } catch (Exception ex) {}
                    }
                } catch (Exception ex) {
                } finally {
                    c.close();
                }
                
                // After this pass only creators with a raw contact remain, so containsKey below
                // selects exactly the events to insert.
                for(Iterator<Integer> iterator = contactRawIdHash.values().iterator(); iterator.hasNext(); ) {
                    if(iterator.next().intValue() == -1) {
                        // Remove non-matching contact
                        iterator.remove(); 
                    }
                }
                
                ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
                
                // Insert the events of the found contacts
                int count = 0;
                for(Iterator<Event> iterator = events.iterator(); iterator.hasNext(); ) {
                    Event event = iterator.next();
                    String uid = event.getCreator();

                    if (contactRawIdHash.containsKey(uid)) {
                        // One event data row per matched event, attached directly to the creator's
                        // raw contact id. The event id, start and end times, name and description
                        // go into data3 to data7.
                        cpos.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                .withValue(Data.MIMETYPE, "vnd.android.cursor.item/htc_event_v2")
                                .withValue(Data.RAW_CONTACT_ID, contactRawIdHash.get(uid).intValue())
                                .withValue("data3", Long.valueOf(event.getId()))
                                .withValue("data2", Integer.valueOf(3))
                                .withValue("data4", Long.valueOf(event.getStartTime()))
                                .withValue("data5", Long.valueOf(event.getEndTime()))
                                .withValue("data6", event.getName())
                                .withValue("data7", event.getDescription())
                                .withValue("data8", Integer.valueOf(1))
                                .withValue("data11", Integer.valueOf(0))
                                .withValue("data9", Integer.valueOf(8))
                                .build());
                        
                        ++count;
                        // Applies on every fifth matched event and when the matched event is the
                        // last one in the list. Example: 7 events, all matched, apply at the 5th
                        // and the 7th. What is left when the last event is unmatched is applied
                        // after the loop.
                        if(count > 1 && count % 5 == 0 || !iterator.hasNext()) {
                            applyBatch(mResolver, ContactsContract.AUTHORITY, cpos, true);
                        }
                    }
                }
                if (!cpos.isEmpty()) {
                    applyBatch(mResolver, ContactsContract.AUTHORITY, cpos, true);
                }
            }
        }
    }
    
    /**
     * The same static array is returned on every call, so all callers share it.
     */
    protected String[] getDeleteColumns() {
        return DELETE_COLUMNS;
    }

    @SuppressWarnings("deprecation")
	protected int addDataOps(ArrayList<ContentProviderOperation> cpos, User user, 
            int optionalRawContactId) {
        // Stays -1 when nothing is added or the user has no status.
        int statusUpdateResId = -1;
        
        // Nothing is added when cpos is empty and no raw contact id is given, since there is no
        // operation to refer back to.
        if(cpos.size() > 0 || optionalRawContactId != -1) {
            // With -1, every row back-references the operation at index cpos.size() - 1, taken
            // before any rows are added; otherwise rows name the given raw contact id directly.
            // Example: three operations already in cpos and -1 give id 2.
            boolean isBackrefAlwaysTrue = (optionalRawContactId == -1);
            int id = (optionalRawContactId == -1 ? cpos.size() - 1: optionalRawContactId);
            
            // Name and nickname
            cpos.add(getNewInsert(isBackrefAlwaysTrue, id, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, !TextUtils.isEmpty(user.getFullName())? user.getFullName() : user.getUserName())
                    .withValue(StructuredName.PREFIX, null)
                    .withValue(StructuredName.GIVEN_NAME, null)
                    .withValue(StructuredName.MIDDLE_NAME, null)
                    .withValue(StructuredName.FAMILY_NAME, null)
                    .withValue(StructuredName.SUFFIX, null)
                    .withValue(StructuredName.PHONETIC_GIVEN_NAME, null)
                    .withValue(StructuredName.PHONETIC_FAMILY_NAME, null)
                    .withValue(StructuredName.PHONETIC_MIDDLE_NAME, null)
                    .build());
            
            // The name row above takes the full name, or the user name when that is empty, and
            // writes every other name part as null. This nickname row is always added, even with
            // an empty user name.
            cpos.add(getNewInsert(isBackrefAlwaysTrue, id, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                    .withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, user.getUserName())
                    .withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT)
                    .build());
            
            // Main phone number
            if(!TextUtils.isEmpty(user.getPhoneNumber())) {
                // Main and mobile numbers become separate phone rows, each added only when
                // non-empty.
                cpos.add(getNewInsert(isBackrefAlwaysTrue, id, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.TYPE, Phone.TYPE_MAIN)
                        .withValue(Phone.NUMBER, user.getPhoneNumber())
                        .build());
            }
            
            // Mobile phone number
            if(!TextUtils.isEmpty(user.getCellNumber())) {
                cpos.add(getNewInsert(isBackrefAlwaysTrue, id, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                        .withValue(Phone.NUMBER, user.getCellNumber())
                        .build());
            }
            
            // Email address
            if(!TextUtils.isEmpty(user.getEmailAddress())) {
                cpos.add(getNewInsert(isBackrefAlwaysTrue, id, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                        .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                        .withValue(Email.TYPE, Email.TYPE_HOME)
                        .withValue(Email.ADDRESS, user.getEmailAddress())
                        .build());
            }
            
            // Avatar (small)
            if(!TextUtils.isEmpty(user.getBuddyIconURL())) {
                cpos.add(getNewInsert(isBackrefAlwaysTrue, id, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                        .withValue(Data.MIMETYPE, MIMETYPE_AVATAR_URL_SMALL)
                        .withValue(Data.DATA1, user.getBuddyIconURL())
                        .build());
            } else if(!isBackrefAlwaysTrue) {
                // Only when updating an existing raw contact is an old small-avatar row deleted
                // for a user without one; a new contact has none to remove.
                cpos.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(Data.MIMETYPE + "=? AND " + Data.RAW_CONTACT_ID + "=?", 
                        new String[]{MIMETYPE_AVATAR_URL_SMALL, String.valueOf(optionalRawContactId)})
                    .build());
            }

            // Large avatar
            if(!TextUtils.isEmpty(user.getLargeBuddyIconURL())) {
                cpos.add(getNewInsert(isBackrefAlwaysTrue, id, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                        .withValue(Data.MIMETYPE, MIMETYPE_AVATAR_URL_LARGE)
                        .withValue(Data.DATA1, user.getLargeBuddyIconURL())
                        .build());
            }
            
            // Birthday
            if(!TextUtils.isEmpty(user.getBirthday())) {
                // The format with a year is tried first, then the one without. A null result or an
                // IllegalArgumentException moves on, and if both fail no birthday row is written.
                Date dt = null;
                try {
                    dt = sBirthDateWithYear.parse(user.getBirthday(), new ParsePosition(0)); 
                } catch(IllegalArgumentException ex) {
                }
                
                if(dt == null) {
                    try {
                        dt = sBirthDate.parse(user.getBirthday(), new ParsePosition(0));
                    } catch(IllegalArgumentException ex) {
                    }
                }
                
                if(dt != null) {
                    // Start and end are the same instant, the parsed birthday.
                    cpos.add(getNewInsert(isBackrefAlwaysTrue, id, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                            .withValue(Data.MIMETYPE, "vnd.android.cursor.item/htc_event_v2")
                            .withValue("data1", null)
                            .withValue("data2", Integer.valueOf(1))
                            .withValue("data3", null)
                            .withValue("data4", Long.valueOf(dt.getTime()))
                            .withValue("data5", Long.valueOf(dt.getTime()))
                            .withValue("data6", null)
                            .withValue("data7", null)
                            .withValue("data8", Integer.valueOf(6))
                            .withValue("data9", Integer.valueOf(8))
                            .withValue("data10", null)
                            .withValue("data11", Integer.valueOf(1))
                            .build());
                }
            }
            
            // Facebook profile
            cpos.add(getNewInsert(isBackrefAlwaysTrue, id, Data.CONTENT_URI, Data.RAW_CONTACT_ID)
                    .withValue(Data.MIMETYPE, MIMETYPE_PROFILE)
                    .withValue(Data.DATA1, user.getId())
                    .withValue(Data.DATA2, getProfileData2Value())
                    .withValue(Data.DATA3, "View profile")
                    .build());
            
            // Status update
            statusUpdateResId = (!TextUtils.isEmpty(user.getStatus()) ? (cpos.size() - 1) : -1);
        }
        
        // When the user has a status, this is the index of the profile operation. Example: one
        // operation in cpos, then only name, nickname and profile rows added, gives size 4 and
        // index 3.
        return statusUpdateResId;
    }
    
    /**
     * Returns an unbuilt builder, or null when the status is empty; the label and icon are stored
     * as resource ids.
     */
    protected ContentProviderOperation.Builder getStatusUpdate(User user) {
        ContentProviderOperation.Builder statusUpdateBuilder = null;
        if(!TextUtils.isEmpty(user.getStatus())) {
            statusUpdateBuilder = ContentProviderOperation.newInsert(ContactsContract.StatusUpdates.CONTENT_URI)
                    .withValue(StatusUpdates.STATUS, user.getStatus())
                    .withValue(StatusUpdates.STATUS_TIMESTAMP, user.getStatusUpdateTime())
                    .withValue(StatusUpdates.STATUS_LABEL, R.string.facebook)
                    .withValue(StatusUpdates.STATUS_ICON, R.drawable.icon_menu_profile)
                    .withValue(StatusUpdates.STATUS_RES_PACKAGE, "com.htc.socialnetwork.provider");
        }
        
        return statusUpdateBuilder;
    }
    
    /**
     * The hash covers the user name, both numbers, email, both avatar URLs, birthday and status; a
     * null user gives -1.
     */
    protected int getHashFromUser(User user) {
        return (user != null ? BaseContactDbWriter.UserHash.makeHash(new String[]{
                user.getUserName(), 
                user.getPhoneNumber(), 
                user.getCellNumber(), 
                user.getEmailAddress(), 
                user.getBuddyIconURL(), 
                user.getLargeBuddyIconURL(), 
                user.getBirthday(), 
                user.getStatus()}) : -1);
    }

    /**
     * Adds nothing when the birthday is empty or neither format parses it.
     */
    @SuppressWarnings("deprecation")
	protected void addEventOps(ArrayList<ContentProviderOperation> cpos, int calendarId, User user) {
        // Fresh per call and used only to build the RRULE, so rules never accumulate across users.
        StringBuffer sb = new StringBuffer();
        
        if(!TextUtils.isEmpty(user.getBirthday())) {
            Date dt = null;
            try {
                dt = sBirthDateWithYear.parse(user.getBirthday(), new ParsePosition(0));
            } catch(IllegalArgumentException ex) {
            }
            
            if(dt == null) {
                try {
                    dt = sBirthDate.parse(user.getBirthday(), new ParsePosition(0));
                } catch(IllegalArgumentException ex) {
                }
            }
            
            // The RRULE adds one to getMonth(), which is zero-based, and uses getDate() for the
            // day. Example: a birthday of 5 March gives
            // FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=5;INTERVAL=1. The sync id is the user id plus
            // -birthday.
            if(dt != null) {
                // Add the birthday to the calendar as a yearly recurring all-day event
                // The account goes with the sync-adapter call, as CalendarContract keeps it on the calendar.
                cpos.add(ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI.buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, mAccountType)
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, mAccountName).build())
                    .withValue(CalendarContract.Events._SYNC_ID, user.getId() + "-birthday")
                    .withValue(CalendarContract.Events.CALENDAR_ID, Integer.valueOf(calendarId))
                    .withValue(CalendarContract.Events.DTSTART, Long.valueOf(dt.getTime()))
                    .withValue(CalendarContract.Events.DTEND, Long.valueOf(dt.getTime()))
                    .withValue(CalendarContract.Events.TITLE, user.getUserName() + "'s Birthday")
                    .withValue(CalendarContract.Events.DURATION, "P1D")
                    .withValue(CalendarContract.Events.ALL_DAY, Integer.valueOf(1))
                    .withValue(CalendarContract.Events.HAS_ALARM, Integer.valueOf(1))
                    .withValue(CalendarContract.Events.RRULE, sb.append("FREQ=YEARLY;BYMONTH=").append(dt.getMonth() + 1).append(";BYMONTHDAY=").append(dt.getDate()).append(";INTERVAL=1").toString())
                    .build());
            }
        }
    }

    /**
     * Stores the login user id as a data row on the raw contact of the me-contact (getMyContactIds), then hides
     * this account's ungrouped contacts. It does nothing when that id is missing or negative.
     */
    public void saveLoginUserId(String mCurrentLoginUserId) {
        Bundle bundle = HtcUnionContact.ContactUtils.getMyContactIds(mResolver);
        if (bundle != null && bundle.containsKey(BaseColumns._ID)) {
            long id = bundle.getLong(BaseColumns._ID);
            if(id >= 0) {
                // An existing login row on the me-contact ends the method, so a second call
                // inserts nothing and leaves the settings alone.
                Cursor cursor = mResolver.query(Data.CONTENT_URI,
                        null, 
                        Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", 
                        new String[]{String.valueOf(id), MIMETYPE_LOGIN}, 
                        null);
                if(cursor != null) {
                    try {
                        // If counting throws, the exception is swallowed and the insert goes
                        // ahead.
                        int count = cursor.getCount();
                        if(count > 0) {
                            return; // Do not insert anything if one is already available
                        }
                    } catch (Exception ex) {
                    } finally {
                        cursor.close();
                    }
                }
                
                ContentValues dataValues = new ContentValues();
                dataValues.put(Data.MIMETYPE, MIMETYPE_LOGIN);
                dataValues.put(Data.DATA1, mCurrentLoginUserId);
                // The row belongs to the me-contact's raw contact: id is the contact's own id.
                Cursor raw = mResolver.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                        new String[]{RawContacts._ID}, null, null, null);
                // Without a profile raw contact the method returns before inserting the data row
                // or changing settings. The first raw contact returned is used.
                if (raw == null) return;
                try {
                    if (!raw.moveToFirst()) return;
                    dataValues.put(Data.RAW_CONTACT_ID, raw.getLong(0));
                } finally {
                    raw.close();
                }
                mResolver.insert(Data.CONTENT_URI, dataValues);
                
                // Hide our account from My Contacts
                ContentValues settingValues = new ContentValues();
                // UNGROUPED_VISIBLE set to false for this account type and name hides its contacts
                // that belong to no group.
                settingValues.put(Settings.ACCOUNT_TYPE, mAccountType);
                settingValues.put(Settings.ACCOUNT_NAME, mAccountName);
                settingValues.put(Settings.UNGROUPED_VISIBLE, Boolean.valueOf(false));
                // Settings are written through a provider client acting as a sync adapter. A
                // RemoteException is logged and the client is still released.
                ContentProviderClient provider = mResolver.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
                try {
                    provider.insert(Settings.CONTENT_URI.buildUpon()
                            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), 
                            settingValues);
                } catch(RemoteException ex) {
                    Log.e(LOG_TAG, "Failed to write to Settings table", ex);
                } finally {
                    provider.release();
                }
            }
        }
    }
    
    /**
     * Deletes the login rows of every raw contact, not only this account's, since the selection is
     * on mimetype alone. Failures are logged, not thrown.
     */
    public static void removeLoginUserId(ContentResolver resolver) {
        try {
            resolver.delete(Data.CONTENT_URI, Data.MIMETYPE + "=?", new String[]{MIMETYPE_LOGIN});
        } catch(Exception ex) {
            Log.e(LOG_TAG, "Failed to removeLoginUserId!", ex);
        }
    }
}
