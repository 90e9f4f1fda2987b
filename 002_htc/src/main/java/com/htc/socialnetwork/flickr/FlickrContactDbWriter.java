/*
 * Mirrors a Flickr user's friends into the Android contacts provider under its own account type,
 * supplying the Flickr-specific hooks that BaseContactDbWriter calls while it batches contact
 * writes. syncFriends turns each Person into a User with id, user name and avatar URL, removes
 * contacts whose ids are not in the new list, then adds or updates the rest. For each friend,
 * addDataOps queues a structured name, a nickname and an avatar URL row. Separately,
 * saveLoginUserId and removeLoginUserId manage a login row on the device owner's own contact.
 */
package com.htc.socialnetwork.flickr;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.HtcUnionContact;
import android.text.TextUtils;
import android.util.Log;

import com.htc.opensense.provider.BaseContactDbWriter;
import com.htc.opensense.social.Person;
import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlickrContactDbWriter extends BaseContactDbWriter {

    private static final String LOG_TAG = "FlickrContactDbWriter";

    private static final boolean SETTINGS_VIEW_ENABLED = false;
    /**
     * These are the two data kinds that addDataOps writes on every call that queues rows, handed
     * to the base class through getDeleteColumns.
     */
    private static final String[] DELETE_COLUMNS = new String[] {
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
    };

    private static final String ACCOUNT_TYPE = "com.htc.socialnetwork.flickr";
    private static final String ACCOUNT_TYPE_NAME = "Flickr";
    private static final String PROFILE_DATA2 = "Flickr profile";
    /**
     * Custom data MIME types, one for the login row on the owner's contact and one for a friend's
     * avatar URL; both begin with the account type.
     */
    public static final String MIMETYPE_LOGIN = ACCOUNT_TYPE + "/login";
    public static final String MIMETYPE_AVATAR_URL_SMALL = ACCOUNT_TYPE + "/smallavatar";

    public FlickrContactDbWriter(Context context, String loginUsername) {
        super(context, ACCOUNT_TYPE, loginUsername);
        mAccountTypeName = ACCOUNT_TYPE_NAME;
    }

    protected int getMaxContactBatchPerRawContactBatch() {
        return 3;
    }

    protected String[] getDeleteColumns() {
        return DELETE_COLUMNS;
    }

    protected String getProfileData2Value() {
        return PROFILE_DATA2;
    }

    /**
     * Only the user name and avatar URL feed the hash, so a change in full name alone gives the
     * same value; a null user gives -1.
     */
    protected int getHashFromUser(User user) {
        int newHash = -1;
        if (user != null) {
            String[] strForHash = new String[] {
                    user.getUserName(), user.getBuddyIconURL()
            };
            newHash = UserHash.makeHash(strForHash);
        }
        return newHash;
    }

    protected void addEventOps(final ArrayList<ContentProviderOperation> operationList,
            final int rawContactId, final User flickrUser) {
        // Do nothing for Flickr.
    }

    protected int addDataOps(final ArrayList<ContentProviderOperation> operationList,
            final User flickrUser, final int optionalRawContactId) {

        // Rows are queued only when earlier operations exist or a raw contact id is passed; an
        // empty list with -1 queues nothing and still returns -1.
        boolean isNewRawContact = false;
        int rawContactId = 0;

        // This means the operation was queued by a previous call (i.e. batch). Get the current
        // index
        // of it.
        if (operationList.size() > 0 || optionalRawContactId != -1) {
            rawContactId = optionalRawContactId;
            // We can't check if it's a new raw contact easily. So check if the passed in
            // rawContactId is -1.
            if (rawContactId == -1) {
                // With no id given, the last queued operation is taken as this raw contact's
                // insert and its index is used instead; for example, four queued operations give
                // index 3.
                rawContactId = operationList.size() - 1;
                isNewRawContact = true;
            }

            // Display name uses the full name if present, otherwise the user name; the other
            // name fields are cleared.
            operationList.add(getNewInsert(isNewRawContact, rawContactId, ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data.RAW_CONTACT_ID).withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    !TextUtils.isEmpty(flickrUser.getFullName()) ? flickrUser.getFullName() : flickrUser.getUserName()).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    null).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    null).withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    null).withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                    null).withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                    null).withValue(
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, null)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                            null)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                            null).build());

            // The nickname row holds the user name with the default nickname type.
            operationList.add(getNewInsert(isNewRawContact, rawContactId, ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data.RAW_CONTACT_ID).withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE).withValue(
                    ContactsContract.Data.DATA1, flickrUser.getUserName()).withValue(
                    ContactsContract.Data.DATA2,
                    ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT).build());

            // Small avatar
            if (!TextUtils.isEmpty(flickrUser.getBuddyIconURL())) {
                // The URL goes in DATA1 of a row with the custom avatar MIME type. For a new raw
                // contact with no avatar nothing is queued, since there is no earlier row to
                // remove.
                operationList.add(getNewInsert(isNewRawContact, rawContactId,
                        ContactsContract.Data.CONTENT_URI,
                        ContactsContract.Data.RAW_CONTACT_ID).withValue(
                        ContactsContract.Data.MIMETYPE, MIMETYPE_AVATAR_URL_SMALL).withValue(
                        ContactsContract.Data.DATA1, flickrUser.getBuddyIconURL()).build());
            } else if (!isNewRawContact) {
                // if this is existed contatct and avatar is empty, remove the previous one
                operationList.add(ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                                ContactsContract.Data.MIMETYPE + "=? AND "
                                        + ContactsContract.Data.RAW_CONTACT_ID + "=?",
                                new String[] {
                                        MIMETYPE_AVATAR_URL_SMALL, String.valueOf(rawContactId)
                                }).build());
            }
        }

        // The result is -1 in every case.
        return -1;
    }

    public void syncFriends(final List<Person> list) {
        // A null list changes nothing; an empty list still calls deleteContacts with an empty keep
        // set.
        if (list != null) {
            Set<String> keepIds = new HashSet<String>();
            List<User> contactList = new ArrayList<User>();
            for (Person me : list) {
                // Ids go into a set, so a duplicate Person collapses to one kept id while
                // contactList still holds both entries. The full name is not copied, so addDataOps
                // uses the user name for the display name whenever the new User's full name is
                // empty.
                keepIds.add(me.getId());
                User flickrUser = new User();
                flickrUser.setId(me.getId());
                flickrUser.setUserName(me.getUserName());
                flickrUser.setBuddyIconURL(me.getBuddyIconUrl());
                contactList.add(flickrUser);
            }
            // Deletion runs before adding, and the ids of the incoming list form the set to keep.
            deleteContacts(keepIds);
            addOrUpdateContacts(contactList);
        }
    }

    public void syncEvents(List<Event> events) {
        // do nothing.
    }

    public void saveLoginUserId(String screenName) {
        ContentProviderClient client = mResolver.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
        if (client != null) client.release();
        Long myContactId = -1L;
        // The owner's contact id comes from HtcUnionContact; when there is no such id, the method
        // returns before any query.
        Bundle bundle = HtcUnionContact.ContactUtils.getMyContactIds(mResolver);
        // if there has a me card, save login info to data field
        if (null != bundle && bundle.containsKey(BaseColumns._ID)) {
            myContactId = bundle.getLong(BaseColumns._ID);
        }
        if (myContactId < 0)
            return;
        // This starts as true, so a null cursor leads to an insert.
        boolean newItem = true;
        Cursor cursor = mResolver.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] {
                        String.valueOf(myContactId), MIMETYPE_LOGIN
                }, null);
        if (cursor != null) {
            try {
                if(cursor.getCount() > 0){
                    newItem = false;
                }
            } catch (Exception e) {
                // treat a failed count as no existing entry
            } finally {
                cursor.close();
            }
        }

        // An existing login row is left as it is, so a different screenName is not written over
        // it; only a call that finds no row inserts one.
        if (newItem) {
            // The row belongs to the me-contact's raw contact, not to the contact id itself.
            Long myRawContactId = -1L;
            // The first row of the profile raw contacts supplies the raw contact id, and
            // try-with-resources closes the cursor; if no row is found, nothing is inserted.
            try (Cursor raw = mResolver.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                    new String[] {BaseColumns._ID}, null, null, null)) {
                if (raw != null && raw.moveToFirst()) myRawContactId = raw.getLong(0);
            }
            if (myRawContactId < 0)
                return;
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.MIMETYPE, MIMETYPE_LOGIN);
            values.put(ContactsContract.Data.DATA1, screenName);
            values.put(ContactsContract.Data.RAW_CONTACT_ID, myRawContactId);
            mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /**
     * Deletes login rows on every contact, not just the owner's; failures are logged rather than
     * thrown.
     */
    public static void removeLoginUserId(ContentResolver contentResolver) {
        String selection = ContactsContract.Data.MIMETYPE + "=?";
        try {
            contentResolver.delete(ContactsContract.Data.CONTENT_URI, selection,
                    new String[] {
                            MIMETYPE_LOGIN
                    });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to removeLoginUserId!", e);
        }
    }
}
