/*
 * Exercises FlickrStreamProvider through the ContentResolver. It covers the user_values table
 * addressed by name, the media table filled from Medium objects, and the rawquery path that runs
 * caller SQL. The helpers build ContentValues and Medium objects and read back one user value by
 * name.
 */
package com.htc.socialnetwork.flickr;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.htc.opensense.social.Medium;
import com.htc.socialnetwork.flickr.provider.FlickrStreamProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user_values, media and rawquery through content://com.htc.socialnetwork.flickr.provider.StreamProvider. */
@RunWith(RobolectricTestRunner.class)
public class FlickrStreamProviderTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The name goes in _id, so a second insert under the same name leaves one row, which then
     * holds the second value (2@N02 in the first test).
     */
    private static ContentValues userValue(String name, String value) {
        ContentValues v = new ContentValues();
        v.put("_id", name);
        v.put("value", value);
        return v;
    }

    /**
     * The ownername in the data Bundle is checked to survive the trip through getContentValues and
     * getMedium.
     */
    private static Medium medium(String id, String owner, long uploaded) {
        Medium m = new Medium();
        m.setId(id);
        m.setOwnerId(owner);
        m.setName("photo " + id);
        // The create time sets the order: inserted as 100, 300 and 200, the rows come back with id
        // 11 (300) first.
        m.setCreateTime(uploaded);
        Bundle data = new Bundle();
        data.putString("ownername", "owner " + owner);
        m.setData(data);
        return m;
    }

    /**
     * Queries the name/<name> path; it returns null when no row matches, which the test relies on
     * after delete.
     */
    private String value(String name) {
        try (Cursor c = cr.query(Uri.withAppendedPath(FlickrStreamProvider.UserValues.CONTENT_URI, "name/" + name),
                null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("value")) : null;
        }
    }

    @Test
    public void userValuesAreReplacedByNameAndDeleted() {
        assertNotNull(cr.insert(FlickrStreamProvider.UserValues.CONTENT_URI, userValue("nsid", "1@N01")));
        cr.insert(FlickrStreamProvider.UserValues.CONTENT_URI, userValue("nsid", "2@N02"));
        assertEquals("2@N02", value("nsid"));
        ContentValues v = new ContentValues();
        v.put("value", "3@N03");
        // Update and delete address the row by the same name/nsid path and report one row
        // affected.
        assertEquals(1, cr.update(Uri.withAppendedPath(FlickrStreamProvider.UserValues.CONTENT_URI, "name/nsid"), v, null, null));
        assertEquals("3@N03", value("nsid"));
        assertEquals(1, cr.delete(Uri.withAppendedPath(FlickrStreamProvider.UserValues.CONTENT_URI, "name/nsid"), null, null));
        assertNull(value("nsid"));
    }

    @Test
    public void mediaComeBackNewestFirstAndRawQueryRunsSql() {
        cr.insert(FlickrStreamProvider.Media.CONTENT_URI, FlickrStreamProvider.Media.getContentValues(medium("10", "a", 100)));
        cr.insert(FlickrStreamProvider.Media.CONTENT_URI, FlickrStreamProvider.Media.getContentValues(medium("11", "b", 300)));
        cr.insert(FlickrStreamProvider.Media.CONTENT_URI, FlickrStreamProvider.Media.getContentValues(medium("12", "a", 200)));
        try (Cursor c = cr.query(FlickrStreamProvider.Media.CONTENT_URI, null, null, null, null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            Medium newest = FlickrStreamProvider.Media.getMedium(c);
            assertEquals("11", newest.getId());
            assertEquals("owner b", newest.getData().getString("ownername"));
        }
        // The full SQL goes in the selection and the owner id is bound as an argument. Owner "a"
        // has media 10 and 12, so the count is 2.
        try (Cursor c = cr.query(FlickrStreamProvider.RawQueries.CONTENT_URI, null,
                "SELECT COUNT(*) FROM media WHERE owner_id = ?", new String[] {"a"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
        }
        // Deleting by the id path removes medium 12; the bare CONTENT_URI with no selection then
        // removes the other 2.
        assertEquals(1, cr.delete(Uri.withAppendedPath(FlickrStreamProvider.Media.CONTENT_URI, "12"), null, null));
        assertEquals(2, cr.delete(FlickrStreamProvider.Media.CONTENT_URI, null, null));
    }

    @Test
    public void unknownPathsAndBadSqlAreRefused() {
        Uri unknown = Uri.parse("content://com.htc.socialnetwork.flickr.provider.StreamProvider/albums");
        assertThrows(IllegalArgumentException.class, () -> cr.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(unknown, new ContentValues()));
        // A bad statement on the rawquery path yields a null cursor. The unknown /albums path
        // throws IllegalArgumentException for both query and insert.
        assertNull(cr.query(FlickrStreamProvider.RawQueries.CONTENT_URI, null, "SELECT * FROM nowhere", null, null));
    }
}
