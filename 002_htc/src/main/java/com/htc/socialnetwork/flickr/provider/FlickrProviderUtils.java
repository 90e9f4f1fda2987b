/*
 * Holds the schema constants for the Flickr provider's tables and converts media rows to and from
 * Medium objects. AbstractUserValues describes a key-value table whose _id column holds the key.
 * AbstractMedia adds the media table's columns, projection map, CREATE TABLE statement and two
 * mapping methods. getContentValues writes Medium fields and Bundle entries into columns, and
 * getMedium reads them back. Several Bundle keys differ from their column names, so both methods
 * must use the same key for each column. The other nested types only carry table and column names.
 */
package com.htc.socialnetwork.flickr.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.htc.opensense.social.Medium;
import com.htc.socialnetwork.flickr.FlickrConstants;

import java.util.HashMap;

public final class FlickrProviderUtils {
    private static final String LOG_TAG = "FlickrProviderUtils";

    /**
     * Only names a table; no columns or SQL are defined for it here.
     */
    public static abstract class AbstractRawQueries {
        public static final String TABLE_NAME = "rawquery";
    }

    /**
     * ACCOUNT_NAME and ACCOUNT_TYPE have the same string values as AccountManager.KEY_ACCOUNT_NAME
     * and KEY_ACCOUNT_TYPE.
     */
    public static interface AccountColumns{
        public static final String ACCOUNT_NAME = "authAccount";
        public static final String ACCOUNT_TYPE = "accountType";
        public static final String ACCOUNT_ID = "account_id";
    }

    public static interface HashColumns {
        /**
         * Mixed into AbstractMedia, whose table and projection both include this column.
         */
        public static final String COL_HASH = "hash";
    }

    public static abstract class AbstractUserValues implements BaseColumns {
        public static final String TABLE_NAME = "user_values";
        public static final String MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.htc.socialnetwork.flickr.uservalue";
        public static final String MIMETYPE_DIR = "vnd.android.cursor.dir/vnd.htc.socialnetwork.flickr.uservalue";
        /**
         * _id holds the key as text, so rows sort by key in reverse text order, for example "zoom"
         * before "apple", not by insertion.
         */
        public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " DESC"; // sort by id, descending.

        /**
         * The key is the _id column declared TEXT PRIMARY KEY, so a second row with the same name
         * violates uniqueness instead of being added.
         */
        public static final String COL_NAME = BaseColumns._ID;
        public static final String COL_VALUE = "value";
        /**
         * Identity map over the only two columns, built with a double-brace initializer as an
         * anonymous HashMap subclass.
         */
        public static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>(){
            {
                put(BaseColumns._ID, BaseColumns._ID);
                put(COL_VALUE, COL_VALUE);
            }
        };

        //create table
        public static String getTableSQL() {
            // Produces "CREATE TABLE user_values (_id TEXT PRIMARY KEY, value TEXT );".
            return String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT );",
                            TABLE_NAME,
                            COL_NAME,
                            COL_VALUE);
        }
    }

    //media
    public static abstract class AbstractMedia implements BaseColumns, HashColumns, FlickrConstants{
        public static final String TABLE_NAME = "media";
        public static final String MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.htc.socialnetwork.flickr.medium";
        public static final String MIMETYPE_DIR = "vnd.android.cursor.dir/vnd.htc.socialnetwork.flickr.medium";
        /**
         * Newest upload first; date_upload holds the long returned by Medium.getCreateTime.
         */
        public static final String DEFAULT_SORT_ORDER = "date_upload DESC"; // sort by upload date, descending.

        /**
         * The medium id is stored as text in the _id primary key.
         */
        public static final String COL_MEDIUM_ID = BaseColumns._ID;
        public static final String COL_OWNER_ID = "owner_id";
        public static final String COL_OWNER_BUDDY_ICON_URL = "owner_buddyicon";
        public static final String COL_NAME = "name";
        public static final String COL_THUMBNAIL_URL = "thumbnail_url";
        public static final String COL_PHOTOLINK_URL = "photolink_url";
        public static final String COL_WEBLINK_URL = "weblink_url";
        public static final String COL_SERVER = "server";
        public static final String COL_FARM = "farm";
        public static final String COL_SECRET = "secret";
        public static final String COL_SMALL_SQUARE_URL = "url_s";
        public static final String COL_SMALL_URL = "url_m";
        public static final String COL_LARGE_URL = "url_b";
        public static final String COL_OWNER_NAME = "owner_name";
        public static final String COL_ORIGINAL_FORMAT = "original_format";
        public static final String COL_ORIGINAL_SECRET = "original_secret";
        public static final String COL_ORIGINAL_URL = "url_o";
        public static final String COL_PRIVACY = "privacy";
        public static final String COL_IS_PUBLIC = "is_public";
        public static final String COL_IS_FRIEND = "is_friend";
        public static final String COL_IS_FAMILY = "is_family";
        public static final String COL_DATE_UPLOAD = "date_upload";
        public static final String COL_LAST_UPDATE = "last_update";
        public static final String COL_MEDIUM_TYPE = "medium_type";
        public static final String COL_PATH_ALIAS = "path_alias";
        public static final String COL_VIEWS = "views";
        public static final String COL_COUNT_COMMENTS = "count_comments";
        public static final String COL_COUNT_FAVORITES = "count_favorites";
        public static final String COL_COUNT_TAGS = "count_tags";
        public static final String COL_COUNT_NOTES = "count_notes";

        /**
         * Maps all 31 table columns to themselves, including hash from HashColumns.
         */
        public static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>(){
            {
                put(COL_MEDIUM_ID, COL_MEDIUM_ID);
                put(COL_OWNER_ID, COL_OWNER_ID);
                put(COL_OWNER_BUDDY_ICON_URL, COL_OWNER_BUDDY_ICON_URL);
                put(COL_NAME, COL_NAME);
                put(COL_THUMBNAIL_URL, COL_THUMBNAIL_URL);
                put(COL_PHOTOLINK_URL, COL_PHOTOLINK_URL);
                put(COL_WEBLINK_URL, COL_WEBLINK_URL);
                put(COL_SERVER, COL_SERVER);
                put(COL_FARM, COL_FARM);
                put(COL_SECRET, COL_SECRET);
                put(COL_SMALL_SQUARE_URL, COL_SMALL_SQUARE_URL);
                put(COL_SMALL_URL, COL_SMALL_URL);
                put(COL_LARGE_URL, COL_LARGE_URL);
                put(COL_OWNER_NAME, COL_OWNER_NAME);
                put(COL_ORIGINAL_FORMAT, COL_ORIGINAL_FORMAT);
                put(COL_ORIGINAL_SECRET, COL_ORIGINAL_SECRET);
                put(COL_ORIGINAL_URL, COL_ORIGINAL_URL);
                put(COL_PRIVACY, COL_PRIVACY);
                put(COL_IS_PUBLIC, COL_IS_PUBLIC);
                put(COL_IS_FRIEND, COL_IS_FRIEND);
                put(COL_IS_FAMILY, COL_IS_FAMILY);
                put(COL_DATE_UPLOAD, COL_DATE_UPLOAD);
                put(COL_LAST_UPDATE, COL_LAST_UPDATE);
                put(COL_MEDIUM_TYPE, COL_MEDIUM_TYPE);
                put(COL_PATH_ALIAS, COL_PATH_ALIAS);
                put(COL_VIEWS, COL_VIEWS);
                put(COL_COUNT_COMMENTS, COL_COUNT_COMMENTS);
                put(COL_COUNT_FAVORITES, COL_COUNT_FAVORITES);
                put(COL_COUNT_TAGS, COL_COUNT_TAGS);
                put(COL_COUNT_NOTES, COL_COUNT_NOTES);
                put(COL_HASH, COL_HASH);
            }
        };

        //create table
        public static String getTableSQL() {
            // Placeholders are filled by position: the table name first, then 31 columns whose
            // types live in the format string. The first 18, up to privacy, are TEXT; the three
            // is_ flags are BOOLEAN; date_upload and last_update are TIMESTAMP; medium_type is
            // INTEGER; path_alias is TEXT; views and the four counts are INTEGER; hash is TEXT. A
            // new column needs a typed placeholder and an argument at the same position, or the
            // types shift onto the wrong columns.
            return String.format("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s BOOLEAN, %s BOOLEAN, %s BOOLEAN, %s TIMESTAMP, %s TIMESTAMP, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT);",
                    TABLE_NAME, COL_MEDIUM_ID,
                    COL_OWNER_ID,
                    COL_OWNER_BUDDY_ICON_URL,
                    COL_NAME,
                    COL_THUMBNAIL_URL,
                    COL_PHOTOLINK_URL,
                    COL_WEBLINK_URL,
                    COL_SERVER,
                    COL_FARM,
                    COL_SECRET,
                    COL_SMALL_SQUARE_URL,
                    COL_SMALL_URL,
                    COL_LARGE_URL,
                    COL_OWNER_NAME,
                    COL_ORIGINAL_FORMAT,
                    COL_ORIGINAL_SECRET,
                    COL_ORIGINAL_URL,
                    COL_PRIVACY,
                    COL_IS_PUBLIC,
                    COL_IS_FRIEND,
                    COL_IS_FAMILY,
                    COL_DATE_UPLOAD,
                    COL_LAST_UPDATE,
                    COL_MEDIUM_TYPE,
                    COL_PATH_ALIAS,
                    COL_VIEWS,
                    COL_COUNT_COMMENTS,
                    COL_COUNT_FAVORITES,
                    COL_COUNT_TAGS,
                    COL_COUNT_NOTES,
                    COL_HASH);
        }

        /**
         * Rebuilds a Medium from the cursor's current row. Fields with setters are set directly,
         * and the rest go into a Bundle under the keys getContentValues reads. Indexes are looked
         * up by name on each call, so the cursor must include every column used here;
         * getColumnIndex returns -1 for an absent one.
         */
        public static final Medium getMedium(Cursor c) {
            Medium medium = new Medium();
            Bundle data = new Bundle();
            medium.setId(c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_MEDIUM_ID)));
            medium.setOwnerId(c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_OWNER_ID)));
            data.putString("owner_buddyicon", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_OWNER_BUDDY_ICON_URL)));
            medium.setName(c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_NAME)));
            medium.setThumbnailUrl(c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_THUMBNAIL_URL)));
            medium.setUrlLink(c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_PHOTOLINK_URL)));
            medium.setWebLink(c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_WEBLINK_URL)));
            data.putString("server", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_SERVER)));
            data.putString("farm", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_FARM)));
            data.putString("secret", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_SECRET)));
            data.putString("url_s", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_SMALL_SQUARE_URL)));
            data.putString("url_m", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_SMALL_URL)));
            data.putString("url_b", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_LARGE_URL)));
            // The Bundle key ownername differs from the column owner_name, as do originalformat,
            // originalsecret and pathalias; both mapping methods must keep these keys in step.
            data.putString("ownername", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_OWNER_NAME)));
            data.putString("originalformat", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_ORIGINAL_FORMAT)));
            data.putString("originalsecret", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_ORIGINAL_SECRET)));
            data.putString("url_o", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_ORIGINAL_URL)));
            medium.setPrivacy(c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_PRIVACY)));
            // SQLite returns booleans as integers here; any nonzero value reads as true.
            data.putBoolean("is_public", c.getInt(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_IS_PUBLIC)) != 0);
            data.putBoolean("is_friend", c.getInt(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_IS_FRIEND)) != 0);
            data.putBoolean("is_family", c.getInt(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_IS_FAMILY)) != 0);
            // Read as longs, matching the longs getContentValues stores in the TIMESTAMP columns.
            medium.setCreateTime(c.getLong(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_DATE_UPLOAD)));
            medium.setLastModified(c.getLong(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_LAST_UPDATE)));
            medium.setMediumType(c.getInt(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_MEDIUM_TYPE)));
            data.putString("pathalias", c.getString(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_PATH_ALIAS)));
            data.putInt("views", c.getInt(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_VIEWS)));
            data.putInt("count_comments", c.getInt(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_COUNT_COMMENTS)));
            // The Bundle key count_faves maps to the column count_favorites, in both directions.
            data.putInt("count_faves", c.getInt(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_COUNT_FAVORITES)));
            data.putInt("count_tags", c.getInt(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_COUNT_TAGS)));
            data.putInt("count_notes", c.getInt(c.getColumnIndex(FlickrProviderUtils.AbstractMedia.COL_COUNT_NOTES)));
            medium.setData(data);
            return medium;
        }

        public static final ContentValues getContentValues(Medium medium) {
            // Expects medium.getData() to return a Bundle, since every Bundle-backed column reads
            // from it; an absent string key stores null.
            Bundle data = medium.getData();
            ContentValues values = new ContentValues();

            values.put(FlickrProviderUtils.AbstractMedia.COL_MEDIUM_ID, medium.getId());
            values.put(FlickrProviderUtils.AbstractMedia.COL_OWNER_ID, medium.getOwnerId());
            values.put(FlickrProviderUtils.AbstractMedia.COL_OWNER_BUDDY_ICON_URL, data.getString("owner_buddyicon"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_NAME, medium.getName());
            values.put(FlickrProviderUtils.AbstractMedia.COL_THUMBNAIL_URL, medium.getThumbnailUrl());
            values.put(FlickrProviderUtils.AbstractMedia.COL_PHOTOLINK_URL, medium.getUrlLink());
            values.put(FlickrProviderUtils.AbstractMedia.COL_WEBLINK_URL, medium.getWebLink());
            values.put(FlickrProviderUtils.AbstractMedia.COL_SERVER, data.getString("server"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_FARM, data.getString("farm"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_SECRET, data.getString("secret"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_SMALL_SQUARE_URL, data.getString("url_s"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_SMALL_URL, data.getString("url_m"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_LARGE_URL, data.getString("url_b"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_OWNER_NAME, data.getString("ownername"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_ORIGINAL_FORMAT, data.getString("originalformat"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_ORIGINAL_SECRET, data.getString("originalsecret"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_ORIGINAL_URL, data.getString("url_o"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_PRIVACY, medium.getPrivacy());
            // A Bundle without these flags stores the row as public and neither friend nor family.
            values.put(FlickrProviderUtils.AbstractMedia.COL_IS_PUBLIC, data.getBoolean("is_public", true));
            values.put(FlickrProviderUtils.AbstractMedia.COL_IS_FRIEND, data.getBoolean("is_friend", false));
            values.put(FlickrProviderUtils.AbstractMedia.COL_IS_FAMILY, data.getBoolean("is_family", false));
            values.put(FlickrProviderUtils.AbstractMedia.COL_DATE_UPLOAD, medium.getCreateTime());
            values.put(FlickrProviderUtils.AbstractMedia.COL_LAST_UPDATE, medium.getLastModified());
            values.put(FlickrProviderUtils.AbstractMedia.COL_MEDIUM_TYPE, medium.getMediumType());
            values.put(FlickrProviderUtils.AbstractMedia.COL_PATH_ALIAS, data.getString("pathalias"));
            // Bundle.getInt without a default gives 0 for an absent key, so missing view and count
            // values are stored as 0.
            values.put(FlickrProviderUtils.AbstractMedia.COL_VIEWS, data.getInt("views"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_COUNT_COMMENTS, data.getInt("count_comments"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_COUNT_FAVORITES, data.getInt("count_faves"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_COUNT_TAGS, data.getInt("count_tags"));
            values.put(FlickrProviderUtils.AbstractMedia.COL_COUNT_NOTES, data.getInt("count_notes"));
            // Filled from getHash, which returns null for every medium, so the hash column is
            // stored as null.
            values.put(FlickrProviderUtils.AbstractMedia.COL_HASH, getHash(medium));

            return values;
        }

        public static final String getHash(Medium medium) {
            return null;
        }
    }
}
