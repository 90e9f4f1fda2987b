package com.htc.socialnetwork.facebook.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FacebookCacheImageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.htc.socialnetwork.facebook.provider.CacheImageProvider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://"+AUTHORITY);
    private static final int CACHE_IMAGE_FILENAME = 1;
    private static final String LOG_TAG = "FacebookCacheImageProvider";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // "*" matches exactly one path segment, the file name.
        sUriMatcher.addURI(AUTHORITY, "cache/*", CACHE_IMAGE_FILENAME);
    }

    public static final class CacheImage {
        public static final String PATH_NAME = "cache";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH_NAME);
        /**
         * The single-item type that getType returns for every cache URI.
         */
        public static final String MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.htc.socialnetwork.facebook.cacheimage";

        private CacheImage() {}
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; openFile makes the cache directory on demand.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case CACHE_IMAGE_FILENAME:
            return CacheImage.MIMETYPE_ITEM;
        default:
            // Any URI other than cache/<name> is rejected with an exception rather than a null
            // type.
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No rows are kept, so nothing is ever deleted. The same holds for insert, query and
        // update below.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch (sUriMatcher.match(uri)) {
        case CACHE_IMAGE_FILENAME:
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        List<String> segments = uri.getPathSegments();
        // Expected segments are "cache" and the file name.
        if (segments.size() != 2) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Validate mode.
        int parcel_mode = 0;
        // Mode letters combine: "r" reads, "w" writes and creates, and both together combine the
        // read and write bits plus create. "t" adds truncate and "a" adds append. E.g. "rwt" gives
        // read, write, create and truncate.
        if (mode.contains("r") && mode.contains("w")) {
            parcel_mode |= ParcelFileDescriptor.MODE_READ_ONLY;
            parcel_mode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
            parcel_mode |= ParcelFileDescriptor.MODE_CREATE;
        } else if (mode.contains("r")) {
            parcel_mode |= ParcelFileDescriptor.MODE_READ_ONLY;
        } else if (mode.contains("w")) {
            parcel_mode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
            parcel_mode |= ParcelFileDescriptor.MODE_CREATE;
        }

        if (mode.contains("t")) {
            parcel_mode |= ParcelFileDescriptor.MODE_TRUNCATE;
        }

        if (mode.contains("a")) {
            parcel_mode |= ParcelFileDescriptor.MODE_APPEND;
        }

        // A mode with none of r, w, t or a, e.g. "x", is rejected.
        if (parcel_mode == 0) {
            throw new IllegalArgumentException("Unknown mode " + uri + " " +mode);
        }

        // The directory is created when absent, before the file name is resolved inside it.
        File cacheDir = new File(getContext().getCacheDir(), "");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // With exactly two segments the last one is the name, so cache/a.jpg maps to a.jpg
        // directly inside the cache directory.
        File cacheFile = new File(cacheDir, segments.get(segments.size() - 1));
        try {
            // Rejects a name that resolves outside the cache directory, e.g. one with "..". The
            // trailing separator stops a sibling directory whose name begins with the cache
            // directory's name from passing the prefix test.
            String cacheDirPath = cacheDir.getCanonicalPath();
            if (!cacheDirPath.endsWith(File.separator)) {
                cacheDirPath += File.separator;
            }
            if (!cacheFile.getCanonicalPath().startsWith(cacheDirPath)) {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "openFile failed!", e);
            // Canonicalising can fail with IOException. It is reported as FileNotFoundException,
            // the exception openFile declares.
            throw new FileNotFoundException();
        }

        // The file is created only in modes that carry the create bit. A read-only open of a
        // missing file is left for ParcelFileDescriptor.open to fail with FileNotFoundException.
        if (!cacheFile.exists() && ((parcel_mode&ParcelFileDescriptor.MODE_CREATE) != 0)) {
            try {
                cacheFile.createNewFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, "openFile failed!", e);
                throw new FileNotFoundException();
            }
        }

        // Opened with the combined flags; for example, "w" gives write-only plus create.
        return ParcelFileDescriptor.open(cacheFile, parcel_mode);
    }
}
