/*
 * Runs two content providers through the app's ContentResolver under Robolectric: authority
 * htcmessageutil serves an ems table of message parts, and lbssms2 serves rows of app prefix and
 * message text. The @Before step clears the database helper's static singleton, so every test
 * opens its own file. The tests cover insert, query, update and delete, unknown URIs, and the two
 * providers sharing one database. The last test builds a version-1 file by hand and checks that
 * opening it copies prefixes from an older lbssms provider.
 */
package com.android.providers.htcmessage;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtcMessageProvidersTest {
    private static final Uri EMS = Uri.parse("content://htcmessageutil/ems");
    private static final Uri LBS = Uri.parse("content://lbssms2");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    /** The helper is a process-wide singleton; each test starts on a new file. */
    @Before
    public void newDatabase() throws Exception {
        // Reflection is needed because mInstance is a private static field; for a static field the
        // target passed to set is ignored, so null is allowed. Without this reset, a later test
        // would reuse the helper and database left by an earlier one.
        java.lang.reflect.Field f = HtcMessageDatabaseHelper.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Builds one part of a two-part EMS message, so reference 7 with sequences 1 and 2 makes a
     * complete pair.
     */
    private static ContentValues ems(int ref, int seq, String address) {
        ContentValues v = new ContentValues();
        v.put("reference_number", ref);
        v.put("sequence", seq);
        v.put("count", 2);
        v.put("address", address);
        return v;
    }

    private static ContentValues prefix(String prefix, String text) {
        ContentValues v = new ContentValues();
        v.put("app_prefix", prefix);
        v.put("message_text", text);
        return v;
    }

    /**
     * Counts the rows matching a selection, and try-with-resources closes the cursor; a null
     * cursor would throw here, so only matched URIs are passed.
     */
    private int count(Uri uri, String where) {
        try (Cursor c = cr.query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void emsRowsThroughTheProvider() {
        assertNotNull(cr.insert(EMS, ems(7, 1, "+100")));
        assertNotNull(cr.insert(EMS, ems(7, 2, "+100")));
        assertNotNull(cr.insert(EMS, ems(9, 1, "+200")));
        // Three rows in all: two parts of reference 7 from +100 and one part of reference 9 from
        // +200.
        assertEquals(3, count(EMS, null));

        ContentValues status = new ContentValues();
        status.put("status", 1);
        // update returns the number of rows changed, here both parts with reference_number 7.
        assertEquals(2, cr.update(EMS, status, "reference_number=7", null));
        assertEquals(2, count(EMS, "status=1"));

        // The address selection matches the same two rows, which leaves only the reference-9 row.
        assertEquals(2, cr.delete(EMS, "address='+100'", null));
        assertEquals(1, count(EMS, null));

        // The EMS provider does not match a path with an id segment, so query and insert return
        // null and delete throws.
        Uri unknown = Uri.parse("content://htcmessageutil/ems/1");
        assertNull(cr.query(unknown, null, null, null, null));
        assertNull(cr.insert(unknown, ems(1, 1, "x")));
        assertThrows(IllegalArgumentException.class, () -> cr.delete(unknown, null, null));
    }

    @Test
    public void lbsPrefixRowsThroughTheProvider() {
        Uri rowA = cr.insert(LBS, prefix("A1", "alpha"));
        assertEquals("lbssms2", rowA.getAuthority()); // the row's URI is the provider's own
        cr.insert(LBS, prefix("B2", "beta"));
        try (Cursor c = cr.query(LBS, new String[] {"app_prefix"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("B2", c.getString(0)); // sorted by prefix, descending
        }
        // An update on the row URI changes only that row, even though no selection is given.
        assertEquals(1, cr.update(rowA, prefix("A1", "changed"), null, null));
        try (Cursor c = cr.query(rowA, new String[] {"message_text"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("changed", c.getString(0));
        }
        assertEquals(1, cr.delete(rowA, null, null));
        assertEquals(1, count(LBS, null));
        // An insert on a row URI is refused with null, while an update on an unmatched two-segment
        // path throws instead.
        assertNull(cr.insert(rowA, prefix("C3", "gamma")));
        assertThrows(UnsupportedOperationException.class,
                () -> cr.update(Uri.parse("content://lbssms2/x/y"), prefix("C3", "c"), null, null));
    }

    @Test
    public void bothProvidersShareOneDatabase() {
        cr.insert(LBS, prefix("P", "p")); // the LBS side opens the file first, at version 2
        // The EMS side then opens the file the LBS side already created, and each count sees only
        // its own table's row.
        cr.insert(EMS, ems(1, 1, "+1"));
        assertEquals(1, count(EMS, null));
        assertEquals(1, count(LBS, null));
    }

    /** The old LBS provider that the version-2 upgrade copies from. */
    public static class OldLbsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the same three rows whatever the arguments; the upgrade leaves out row 2 because
         * its prefix is empty.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "app_prefix", "message_text"});
            c.addRow(new Object[] {1, "OLD1", "first"});
            c.addRow(new Object[] {2, "", "empty prefix is skipped"});
            c.addRow(new Object[] {3, "OLD2", "second"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void upgradeFromVersionOneCopiesThePrefixes() {
        // Writes a version-1 file with an ems table and one row, so the helper's upgrade runs when
        // a provider first opens it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("htcmessageutil.db"), null);
        old.execSQL("CREATE TABLE ems (_id INTEGER PRIMARY KEY, date INTEGER, reference_number INTEGER,"
                + " count INTEGER, sequence INTEGER, status INTEGER, address TEXT );");
        old.execSQL("INSERT INTO ems (address) VALUES ('+kept')");
        old.setVersion(1);
        old.close();
        // Registers the old provider under authority lbssms, which is the source the version-2
        // upgrade reads from.
        Robolectric.setupContentProvider(OldLbsProvider.class, "lbssms");

        try (Cursor c = cr.query(LBS, new String[] {"app_prefix", "message_text"}, null, null, null)) {
            // OLD1 and OLD2 are copied and the empty prefix is not; the descending sort by prefix
            // puts OLD2 first.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("OLD2", c.getString(0));
            assertEquals("second", c.getString(1));
        }
        // The ems row written before the upgrade is still there afterwards.
        assertEquals(1, count(EMS, "address='+kept'"));
    }
}
