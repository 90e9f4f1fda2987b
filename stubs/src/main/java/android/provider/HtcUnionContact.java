/*
 * Stand-in for the maker's contacts extension (android.provider.HtcUnionContact), which no registry
 * serves: the me-contact's id, read from the profile that ContactsContract keeps.
 */
package android.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;

public final class HtcUnionContact {
    public static final class ContactUtils {
        /** The me-contact's id under _id; empty without one. */
        public static Bundle getMyContactIds(ContentResolver resolver) {
            Bundle bundle = new Bundle();
            try (Cursor c = resolver.query(ContactsContract.Profile.CONTENT_URI,
                    new String[] {BaseColumns._ID}, null, null, null)) {
                if (c != null && c.moveToFirst()) bundle.putLong(BaseColumns._ID, c.getLong(0));
            }
            return bundle;
        }
    }
}
