/*
 * Turns Flickr photo rows from a content provider into list items for a host stream or people
 * screen. setDataBundle must run before loadData: it decides whether anything loads and whether
 * rows are filtered by owner ids or by a name search. loadData then groups consecutive uploads by
 * one owner into clusters in mContactPhotos, whose index is the list position. getItemViewProxy
 * renders a cluster as spanned text with an avatar and inline thumbnails, keeping built pieces in
 * soft-reference caches until unloadData clears them. onItemClick hands a cluster's photos to an
 * album activity, and a sync-response intent reloads everything.
 */
package com.htc.plugin.flickr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView.OnScrollListener;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.opensense.plugin.ItemViewProxy;
import com.htc.opensense.plugin.key.DescendingTime;
import com.htc.opensense.social.Medium;
import com.htc.plugin.flickr.graphics.drawable.RemoteUrlDrawable;
import com.htc.plugin.flickr.text.style.FlickrUserLinkSpan;
import com.htc.socialnetwork.flickr.FlickrConstants;
import com.htc.socialnetwork.flickr.R;
import com.htc.socialnetwork.flickr.provider.FlickrStreamProvider;
import com.htc.text.style.UrlDrawableSpan;
import com.htc.text.util.HtcDateUtils;

import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements both constant interfaces so their keys, actions and identity values are used
 * unqualified below.
 */
public class FlickrAdapter extends ExteriorListAdapter implements FlickrConstants, FriendStreamConstants {
    private static final String LOG_TAG = "FlickrAdapter";

    // consider two photos as belonging to the same activity if they were
    // posted within MAX_CLUSTER_TIME ms.
    private static final long MAX_CLUSTER_TIME = 600000; // 10min
    /**
     * Caps the inline thumbnails drawn per card; a cluster may hold more photos, and the count
     * text still reports the full total.
     */
    private static final int MAX_PHOTOS_PER_ACTIVITY = 3;

    /**
     * Used as the gap after the username, between thumbnails, after the date, and as the fallback
     * separation text.
     */
    private static final CharSequence BLANK_CHAR = " ";
    private static final CharSequence NOT_A_CHAR = "\uFFFC";
    private static final CharSequence LINE_FEED_CHAR = "\n";
    /**
     * Columns matched by the LIKE search in loadData; each one becomes its own OR term.
     */
    private static String[] sSearchCols = {"owner_name"};

    /**
     * Decoded once by loadDefaults and then shared by every adapter instance in the process.
     */
    private static Bitmap sDefaultAvatar;
    private static Bitmap sDefaultImage;
    /**
     * Written only inside loadDefaults, so all avatars share one size, placeholder and overlay.
     */
    private static final UrlDrawable.Options sAvatarOptions = new UrlDrawable.Options();
    /**
     * Synchronized and guarded by the null check, so concurrent constructors decode the resources
     * only once; later calls return at once.
     */
    private static synchronized void loadDefaults(Resources res) {
        if (sDefaultAvatar != null) return;
        sDefaultAvatar = BitmapFactory.decodeResource(res, R.drawable.default_avatar);
        sDefaultImage = BitmapFactory.decodeResource(res, R.drawable.default_image);
        // Forces remote avatars into a square whose side is the default avatar's width, so a
        // loaded avatar takes the same space as its placeholder.
        sAvatarOptions.forceDim.width = sAvatarOptions.forceDim.height
                = sDefaultAvatar.getWidth();
        sAvatarOptions.defaultBitmap = sDefaultAvatar;
        sAvatarOptions.overlayPos = Gravity.CENTER;
        sAvatarOptions.overlayBitmap = BitmapFactory.decodeResource(res, R.drawable.avatar_overlay);
    }

    private static final StyleSpan sBoldStyleSpan = new StyleSpan(Typeface.BOLD);
    /**
     * One Date shared across instances; getItemSeparationText overwrites its time on every call
     * before formatting it.
     */
    private static final Date mDate = new Date();
    /**
     * One shared span object, set over the whole of each freshly built subcontent.
     */
    private static final StyleSpan msItalicStyleSpan = new StyleSpan(Typeface.ITALIC);

    // store the Medium list of one status, so the index of this list equals to
    // the position of the item.
    private List<List<Medium>> mContactPhotos = new ArrayList<List<Medium>>(
            0);

    /**
     * Position-keyed caches; a SoftReference may be cleared under memory pressure, getReferent
     * then yields null and the entry is rebuilt. unloadData empties them because positions change
     * after a reload.
     */
    private HashMap<Integer, SoftReference<CharSequence>> mContentCache = new HashMap<Integer, SoftReference<CharSequence>>();
    private HashMap<Integer, SoftReference<CharSequence>> mSubcontentCache = new HashMap<Integer, SoftReference<CharSequence>>();
    /**
     * These two are keyed by owner id rather than position, so every cluster of one owner reuses
     * the same span and click listener.
     */
    private HashMap<String, SoftReference<FlickrUserLinkSpan>> mUserLinkSpanCache = new HashMap<String, SoftReference<FlickrUserLinkSpan>>();
    private HashMap<String, SoftReference<View.OnClickListener>> mUserLinkClickCache = new HashMap<String, SoftReference<View.OnClickListener>>();
    private HashMap<Integer, SoftReference<RemoteUrlDrawable>> mAvatarCache = new HashMap<Integer, SoftReference<RemoteUrlDrawable>>();
    private HashMap<Integer, SoftReference<DescendingTime>> mOrderKeyCache = new HashMap<Integer, SoftReference<DescendingTime>>();

    // The array of the people user id selected by the user.
    private ArrayList<String> mPeopleFilter = null;

    private Resources mHostRes;
    private Resources mPluginRes;

    // maximum the number of items to show in friendstream
    private int mLimit = 0;
    /**
     * Starts as the plugin's username color; setDataBundle keeps it unless the bundle supplies
     * PARAM_USER_LINK_COLOR.
     */
    private int mUserLinkColor;
    /**
     * GROUPBY_DATE or GROUPBY_USERNAME; any other value gives no separation key. A bundle without
     * the key yields 0, which is GROUPBY_DATE.
     */
    private int mGroupBy;
    private int mHostIdentity;
    /**
     * Gate checked first by loadData; only setDataBundle turns it on.
     */
    private boolean mLoadData;
    /**
     * Decided once in the constructor from the host display and read by onItemClick to choose
     * between large and standard photo URLs.
     */
    private boolean mUseLargePhoto;

    private String mSearchQuery;
    /**
     * Scratch builder reused for every content and subcontent; it is cleared before each build and
     * the result is copied out with subSequence, so cached text does not change when it is reused.
     */
    private SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
    /**
     * Per-instance options for inline thumbnails: size bounds from plugin dimensions and the
     * default image shown while loading.
     */
    private UrlDrawable.Options mLoadingOptions = new UrlDrawable.Options();

    public FlickrAdapter(Context hostContext, Context pluginContext) {
        super(hostContext, pluginContext);

        this.mHostRes = getHostContext().getResources();
        this.mPluginRes = getPluginContext().getResources();
        loadDefaults(mPluginRes);
        this.mLoadingOptions.maxDim = mPluginRes.getDimensionPixelSize(R.dimen.inline_image_max_dimension);
        this.mLoadingOptions.minDim = mPluginRes.getDimensionPixelSize(R.dimen.inline_image_min_dimension);
        this.mLoadingOptions.defaultBitmap = sDefaultImage;
        this.mUserLinkColor = mPluginRes.getColor(R.color.username);
        this.mLoadData = false;
        this.mHostIdentity = IDENTITY_FRIENDSTREAM_AP;
        this.mSearchQuery = null;
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMgr = (WindowManager)getHostContext().getSystemService(Context.WINDOW_SERVICE);
        winMgr.getDefaultDisplay().getMetrics(metrics);
        // For example an hdpi screen of any size, or a 480x800 screen of lower density, counts as
        // large; a 320x480 mdpi screen does not.
        this.mUseLargePhoto = (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
                || (metrics.widthPixels >= 800) || (metrics.heightPixels >= 800);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            unloadData();
            mPeopleFilter = null;
            mContactPhotos = null;
            mContentCache = null;
            mSubcontentCache = null;
            mUserLinkSpanCache = null;
            mUserLinkClickCache = null;
            mAvatarCache = null;
            mOrderKeyCache = null;
            mHostRes = null;
            mPluginRes = null;
            mSpannableStringBuilder = null;
            mLoadingOptions = null;
            mSearchQuery = null;
        } finally {
            super.finalize();
        }
    }

    @Override
    public void setDataBundle(Bundle dataBundle) {
        String dataTypes = dataBundle.getString(PARAM_DATA_TYPE);
        // Only "all" or "photos" enables loading; "statuses", "links" or a missing value leaves
        // the adapter empty.
        this.mLoadData = (dataTypes != null) && (dataTypes.equals(DATA_TYPE_ALL) || dataTypes.equals(DATA_TYPE_PHOTOS));
        this.mUserLinkColor = dataBundle.getInt(PARAM_USER_LINK_COLOR, mUserLinkColor);
        this.mGroupBy = dataBundle.getInt(PARAM_GROUP_BY);
        // A host given here can still be replaced by IDENTITY_PEOPLE_AP below when people data is
        // present.
        this.mHostIdentity = dataBundle.getInt(PARAM_HOST_IDENTITY, IDENTITY_FRIENDSTREAM_AP);
        this.mSearchQuery = dataBundle.getString(PARAM_SEARCH_QUERY);

        ArrayList<String> pAccountType = dataBundle.getStringArrayList(PEOPLE_ACCOUNT_TYPE);
        ArrayList<String> pUserId = dataBundle.getStringArrayList(PEOPLE_USER_ID);
        // Comes from People AP?
        if (pAccountType != null && pUserId != null) {
            this.mHostIdentity = IDENTITY_PEOPLE_AP;
            // The two lists are parallel: the account type at index i belongs to the user id at
            // index i, so mismatched or empty lists disable loading.
            if (pAccountType.size() > 0 && pUserId.size() > 0 && pAccountType.size() == pUserId.size()) {
                // Remove the useless id
                int index = 0;
                // index advances once per original element, removed or not, so it stays aligned
                // with pAccountType. Example: types [flickr, other, flickr] with ids [a, b, c]
                // removes b and leaves [a, c].
                for (Iterator<String> it = pUserId.iterator(); it.hasNext(); index++) {
                    it.next();

                    if (!ACCOUNT_TYPE.equals(pAccountType.get(index))) {
                        // Remove the id from people AP integration data
                        // usages.
                        // Because it belongs to an account that is not Flickr.
                        it.remove();
                        continue;
                    }
                }
                // If every id belonged to other accounts nothing is loaded; otherwise the
                // surviving ids become the owner filter.
                if (pUserId.size() <= 0) {
                    this.mLoadData = false;
                } else {
                    this.mPeopleFilter = pUserId;
                }
            } else {
                this.mLoadData = false;
            }
        }
    }

    @Override
    public void loadData() {
        if (!mLoadData)
            return;

        AccountManager am = AccountManager.get(getHostContext());
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts == null || accounts.length <= 0) {
            return;
        }

        // Only the first account of the Flickr type is consulted.
        Account account = accounts[0];
        if (account == null) {
            return;
        }

        ContentResolver cr = getHostContext().getContentResolver();
        Cursor c = null;
        String user_id = null;

        try {
            // Reads the stored "nsid" value from the user table; only its presence is checked
            // below, so no stored user id means no stream.
            c = cr.query(FlickrStreamProvider.UserValues.CONTENT_URI, null, "_id=?",
                    new String[] {"nsid"}, "_id DESC");
            if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                user_id = c.getString(c.getColumnIndex("value"));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "loadData failed!", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (TextUtils.isEmpty(user_id))
            return;

        try {
            StringBuilder selection = new StringBuilder();
            String[] args = null;
            // An owner filter takes precedence over the search query; with neither, the query runs
            // unfiltered.
            if ((mPeopleFilter != null) && (mPeopleFilter.size() > 0)) {
                int size = mPeopleFilter.size();
                for (int i = 0; i < size; i++) {
                    // Example: three ids build "owner_id=? OR owner_id=? OR owner_id=?", with the
                    // ids bound as args in the same order.
                    selection.append("owner_id").append("=?");
                    if (i < size - 1) {
                        selection.append(" OR ");
                    }
                }
                args = mPeopleFilter.toArray(new String[0]);
            } else if (!TextUtils.isEmpty(mSearchQuery)) {
                for (int i = sSearchCols.length - 1; i >= 0; i--) {
                    selection.append(sSearchCols[i]).append(" LIKE ");
                    // appendValueToSql quotes and escapes the value, so an apostrophe in the query
                    // stays inside one literal; the percent signs make it a substring match.
                    DatabaseUtils.appendValueToSql(selection, "%" + mSearchQuery + "%");
                    if (i > 0) {
                        selection.append(" OR ");
                    }
                }
            }

            // Newest-first order is required by the clustering below, which assumes the previous
            // photo is never older than the current one.
            c = cr.query(FlickrStreamProvider.Media.CONTENT_URI, null,
                    (selection.length() > 0)? selection.toString() : null, args,
                    "date_upload DESC");

            Medium prev_photo = null;
            int loaded = 0;
            // The limit counts photos, not clusters, and 0 means no limit. A null cursor throws
            // here and is caught and logged below.
            while (((getItemsCountLimit() == 0) || (loaded < getItemsCountLimit())) && c.moveToNext()) {
                // A photo joins the current cluster when it has the same owner as the previous
                // photo and was uploaded at most MAX_CLUSTER_TIME earlier. Example: uploads at
                // 12:00, 11:55 and 11:40 by one owner give a cluster of two, then a new cluster,
                // since 11:55 to 11:40 is 15 minutes.
                Medium photo = FlickrStreamProvider.Media.getMedium(c);
                // group photo into a status
                if (prev_photo != null
                    && photo.getOwnerId().equals(prev_photo.getOwnerId())
                    && (prev_photo.getCreateTime() - photo.getCreateTime()) <= MAX_CLUSTER_TIME) {
                    // The current cluster is always the last list added, since rows arrive in
                    // order.
                    List<Medium> photolist = mContactPhotos.get(mContactPhotos.size() - 1);
                    // The running total lives only on the cluster's last photo; the list size is
                    // the fallback when the key is absent.
                    int total_photos = photolist.get(photolist.size() - 1)
                            .getData().getInt("total",
                                    photolist.size());
                    // After the add, the new photo is last and receives total + 1, which
                    // getItemViewProxy later reads from the last photo.
                    photolist.add(photo);
                    loaded++;

                    // especial usage to save the total photos counts.
                    photolist.get(photolist.size() - 1).getData()
                            .putInt("total", total_photos + 1);
                } else {
                    List<Medium> photolist = new ArrayList<Medium>();
                    // A new cluster starts with a total of 1 stored on its only photo.
                    photo.getData().putInt("total", 1);
                    photolist.add(photo);
                    mContactPhotos.add(photolist);
                    loaded++;
                }
                // Comparison is always with the immediately previous photo, so a chain of uploads
                // each within ten minutes of the last forms one cluster even if it spans longer.
                prev_photo = photo;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "loadData failed!", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    @Override
    public void unloadData() {
        // Each inner list is cleared before removal so its Medium objects are dropped even where
        // another holder still references the list.
        for (Iterator<List<Medium>> it = mContactPhotos.iterator(); it.hasNext();) {
            List<Medium> ml = it.next();
            ml.clear();
            it.remove();
        }
        mContentCache.clear();
        mSubcontentCache.clear();
        mUserLinkSpanCache.clear();
        mUserLinkClickCache.clear();
        mAvatarCache.clear();
        mOrderKeyCache.clear();
        // The search query is dropped as well; onReceiveIntent saves and restores it around this
        // call.
        mSearchQuery = null;
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        String action = intent.getAction();
        // Unload before load, since loadData appends and would otherwise duplicate every group.
        // The search query, which unloadData drops, is kept for the reload.
        if (!TextUtils.isEmpty(action) && action.equals(ACTION_PLUGIN_SYNC_STREAM_RESPONSE)) {
            String searchQuery = mSearchQuery;
            unloadData();
            mSearchQuery = searchQuery;
            loadData();
            // Notifies observers only after the reload has finished filling mContactPhotos.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // With mLimit 0 every cluster is counted; with mLimit 5 and 8 clusters the count is 5,
        // with 3 clusters it is 3.
        return (mLimit != 0) && (mContactPhotos.size() >= mLimit) ? mLimit
                : mContactPhotos.size();
    }

    private List<Medium> getContactPhotos(int position) {
        // Out-of-range positions, including anything past the mLimit cap, yield null instead of
        // throwing.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return (mContactPhotos.get(position));
    }

    @Override
    public Object getItem(int position) {
        return getContactPhotos(position);
    }

    /**
     * Seconds, not milliseconds, of the cluster's first (newest) photo; 0 for an out-of-range
     * position.
     */
    private long getItemTime(int position) {
        if (position < 0 || position >= getCount()) {
            return 0;
        }
        return (getContactPhotos(position)
                .get(0).getCreateTime() / 1000);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= getCount()) {
            return 0;
        }
        // The id of the cluster's first photo; Long.parseLong throws NumberFormatException if that
        // id is not numeric.
        return (Long.parseLong(getContactPhotos(position)
                .get(0).getId()));
    }

    @Override
    public Comparable getItemOrderKey(int position) {
        // Cached per position; a cleared or missing reference builds a new DescendingTime from the
        // item's time in seconds.
        DescendingTime key = (DescendingTime) getReferent(mOrderKeyCache
                .get(position));
        if (key == null) {
            key = new DescendingTime(getItemTime(position));
            mOrderKeyCache.put(position,
                    new SoftReference<DescendingTime>(key));
        }
        return key;
    }

    /**
     * position must be in range, since the first photo is read directly. Date grouping returns the
     * day of year (1 to 366) in the default time zone; username grouping returns the owner name,
     * or the owner id when the name is empty.
     */
    public Object getItemSeparationKey(int position) {
        Medium item = getContactPhotos(position).get(0);
        if (item != null) {
            switch (mGroupBy) {
                case GROUPBY_DATE: {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(item.getCreateTime());
                    return cal.get(Calendar.DAY_OF_YEAR);
                }
                case GROUPBY_USERNAME: {
                    String username = item.getData().getString("ownername");
                    if (TextUtils.isEmpty(username)) {
                        username = item.getOwnerId();
                    }
                    return username;
                }
                default:
                    break;
            }
        }
        return null;
    }
    @Override
    public CharSequence getItemSeparationText(int position) {
        Medium item = getContactPhotos(position).get(0);
        if (item != null) {
            switch (mGroupBy) {
                case GROUPBY_DATE: {
                    // Overwrites the shared Date before formatting, so the text reflects only this
                    // item's time.
                    mDate.setTime(item.getCreateTime());
                    return HtcDateUtils.getDate(getHostContext()
                            .getContentResolver(), mDate);
                }
                case GROUPBY_USERNAME: {
                    String username = item.getData().getString("ownername");
                    if (TextUtils.isEmpty(username)) {
                        username = item.getOwnerId();
                    }
                    return username;
                }
                default:
                    break;
            }
        }
        // A blank rather than null when grouping is neither by date nor by username.
        return BLANK_CHAR;
    }

    @Override
    public boolean isSorted() {
        // Items are already newest first, because loadData queries by upload date descending and
        // clusters keep that order.
        return true;
    }

    /**
     * Null-tolerant dereference, covering both a missing cache entry and a reference the collector
     * has cleared.
     */
    private Object getReferent(SoftReference<?> ref) {
        return ((ref == null)? null : ref.get());
    }

    @Override
    public ItemViewProxy getItemViewProxy(int position) {
        // The widget gets its own card layout; every other host, the people screen included, uses
        // the main card.
        ItemViewProxy itemView = ItemViewProxy.obtain();
        if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET) {
            itemView.setItemLayout(R.layout.main_card);
        } else {
            itemView.setItemLayout(R.layout.widget_card);
        }
        List<Medium> photos = getContactPhotos(position);
        if ((photos != null) && (photos.size() > 0)) {
            final Medium first_photo = photos.get(0);
            // The cluster size comes from the total stored on the last photo, not from the list
            // size.
            int total_photos = photos.get(photos.size() - 1).getData().getInt("total");

            // content
            CharSequence content = (CharSequence) getReferent(mContentCache.get(position));
            if (content == null) {
                // The builder must start empty because the username span offsets below are counted
                // from 0.
                mSpannableStringBuilder.clear();

                // [username]
                String username = first_photo.getData().getString("ownername");
                if (TextUtils.isEmpty(username)) {
                    username = first_photo.getOwnerId();
                }

                // Built once per owner id and then reused; the displayed name may be the owner id,
                // but the span receives the raw owner name.
                FlickrUserLinkSpan userSpan = (FlickrUserLinkSpan) getReferent(mUserLinkSpanCache.get(first_photo.getOwnerId()));
                if (userSpan == null) {
                    userSpan = new FlickrUserLinkSpan(first_photo
                            .getOwnerId(), mUserLinkColor, true, true,
                            first_photo.getData().getString("ownername"),
                            first_photo.getData().getString("owner_buddyicon"));
                    mUserLinkSpanCache.put(first_photo.getOwnerId(), new SoftReference<FlickrUserLinkSpan>(userSpan));

                }
                // Both spans cover exactly the username; the blank appended after it stays outside
                // them.
                mSpannableStringBuilder.append(username).append(BLANK_CHAR).setSpan(userSpan, 0, username.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSpannableStringBuilder.setSpan(sBoldStyleSpan, 0,
                        username.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSpannableStringBuilder.append(LINE_FEED_CHAR);
                // [Image]
                if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET) {
                    int img_count = 0;
                    // At most MAX_PHOTOS_PER_ACTIVITY thumbnails, and none for the widget host.
                    for (Iterator<Medium> it = photos.iterator(); (img_count < MAX_PHOTOS_PER_ACTIVITY)
                            && it.hasNext(); img_count++) {
                        Medium photo = it.next();
                        photo.getData().getString("url_s");
                        String override_url = photo.getThumbnailUrl();

                        RemoteUrlDrawable img = new RemoteUrlDrawable(
                                getHostContext(), override_url,
                                mLoadingOptions, getScrollState());

                        // Bounds come from the drawable's intrinsic size so the span reserves that
                        // much room in the text.
                        img
                                .setBounds(0, 0, img.getIntrinsicWidth(), img
                                        .getIntrinsicHeight());

                        // Start loading image on background.
                        img.setStart();

                        // Example: after "Alice \n" the builder length is 7; appending the
                        // placeholder and a blank makes it 9, so the span covers 7 to 8, only the
                        // placeholder.
                        int start_offset = mSpannableStringBuilder.length();
                        /*
                         * The object replacement character is the placeholder
                         * the drawable span is drawn over; the blank after it
                         * keeps a gap between the images.
                         */
                        mSpannableStringBuilder.append(NOT_A_CHAR).append(
                                BLANK_CHAR).setSpan(new UrlDrawableSpan(img, override_url),
                                        start_offset, mSpannableStringBuilder.length() - 1,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // [Last Update] [Number]
                mSpannableStringBuilder.append(LINE_FEED_CHAR).append(getPluginContext()
                        .getString(R.string.recently_uploaded)).append(BLANK_CHAR).append(
                                getPluginContext().getString(
                                        (total_photos == 1) ? R.string.number_photos_single : R.string.number_photos_multiple,
                                                total_photos));

                // subSequence copies text and spans into a new object, so the builder can be
                // cleared for the subcontent.
                content = mSpannableStringBuilder.subSequence(0, mSpannableStringBuilder.length());

                // We shoudn't cache the contents as the state of
                // IMAGE_SCROLL_STATE_FLING,
                // but it should be return back while scroll state stop.
                if ((getScrollState() != null) && (getScrollState().getState() != OnScrollListener.SCROLL_STATE_FLING)) {
                    // Content is cached only when a scroll state exists and the list is not
                    // flinging, so a card built mid-fling is rebuilt on the next request.
                    mContentCache.put(position, new SoftReference<CharSequence>(content));
                }
            }
            itemView.setTextViewText(R.id.status_content, content);

            // subcontent: the widget always rebuilds it, the other hosts reuse the cache
            CharSequence subcontent;
            // For other hosts the cache lookup happens inside the condition, and a hit leaves
            // subcontent set; for the widget the short-circuit skips the lookup entirely.
            if (mHostIdentity == IDENTITY_FRIENDSTREAM_WIDGET
                    || (subcontent = (CharSequence) getReferent(mSubcontentCache.get(position))) == null) {
                mSpannableStringBuilder.clear();
                // Relative time of the newest photo; hosts other than the stream app also get the
                // date shown.
                mSpannableStringBuilder.append(HtcDateUtils.getRelativeDateTimeString(getHostContext(),
                        first_photo.getCreateTime(), DateUtils.SECOND_IN_MILLIS,
                        DateUtils.DAY_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE
                        | ((mHostIdentity != IDENTITY_FRIENDSTREAM_AP)? DateUtils.FORMAT_SHOW_DATE : 0)))
                .append(BLANK_CHAR);

                // The italic span covers the whole subcontent, trailing blank included.
                mSpannableStringBuilder.setSpan(msItalicStyleSpan, 0, mSpannableStringBuilder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                subcontent = mSpannableStringBuilder.subSequence(0, mSpannableStringBuilder.length());
                // Stored even for the widget, although the widget path never reads it back.
                mSubcontentCache.put(position, new SoftReference<CharSequence>(subcontent));
            }

            if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET) {
                itemView.setTextViewText(R.id.status_subcontent, subcontent);
                // The main card's second subcontent line is hidden, since this plugin fills only
                // the first.
                itemView.setViewVisibility(R.id.status_subcontent2, View.GONE);
            } else {
                itemView.setTextViewText(R.id.status_subcontent, subcontent);
            }

            // avatar
            RemoteUrlDrawable avatar = (RemoteUrlDrawable) getReferent(mAvatarCache.get(position));
            // One avatar drawable per position, created from the owner's buddy icon URL with the
            // shared avatar options.
            if (avatar == null) {
                String avatar_url = first_photo.getData().getString("owner_buddyicon");

                avatar = new RemoteUrlDrawable(getHostContext(), avatar_url, sAvatarOptions, getScrollState());
                mAvatarCache.put(position, new SoftReference<RemoteUrlDrawable>(avatar));
            }

            // Called on every request, whether the avatar is cached or new.
            avatar.setStart();
            // The two layouts use different ids for the avatar view.
            itemView.setObject((mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET)? R.id.status_icon : R.id.status_icons, "setImageDrawable", avatar);

            // click to profile
            if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET) {
                // Cached per owner id; the listener captures the first photo of the cluster that
                // created it, and only that photo's owner data is passed to performClick.
                View.OnClickListener listener = (View.OnClickListener) getReferent(mUserLinkClickCache.get(first_photo.getOwnerId()));
                if (listener == null) {
                    listener = new View.OnClickListener() {
                        public void onClick(View v) {
                            FlickrUserLinkSpan.performClick(v,
                                    first_photo.getOwnerId(),
                                    first_photo.getData().getString("ownername"),
                                    first_photo.getData().getString("owner_buddyicon"));
                        }
                    };
                    mUserLinkClickCache.put(first_photo.getOwnerId(), new SoftReference<View.OnClickListener>(listener));
                }
                itemView.setObject(R.id.status_icon, "setOnClickListener", listener);
            }
        } else {
            // Empty or out-of-range positions produce no view proxy at all.
            itemView = null;
        }

        return itemView;
    }

    /**
     * position must be in range, since the cluster is used without a null check. The ids,
     * thumbnails, photo URLs, web links and times of every photo in the cluster go to the album
     * activity.
     */
    public void onItemClick(int position) {
        List<Medium> photos = getContactPhotos(position);
        String uid = "";
        String[] pids = new String[photos.size()];
        ArrayList<java.net.URL> turls = new ArrayList<java.net.URL>(photos.size());
        ArrayList<java.net.URL> urls = new ArrayList<java.net.URL>(photos.size());
        ArrayList<java.net.URL> weblinks = new ArrayList<java.net.URL>(photos.size());
        long[] takentimes = new long[photos.size()];
        long[] lastupdatetimes = new long[photos.size()];
        // Walking backwards and inserting at index 0 keeps the URL lists in cluster order; the
        // arrays are indexed directly. A malformed URL is skipped, so a URL list can hold fewer
        // entries than pids.
        for (int i = photos.size() - 1; i >= 0; i--) {
            Medium photo = photos.get(i);
            if (i == 0) {
                uid = photo.getOwnerId();
            }
            pids[i] = photo.getId();
            try {
                turls.add(0, new java.net.URL(photo.getThumbnailUrl()));
            } catch (MalformedURLException e) {
            }
            try {
                String img_url = photo.getData().getString("url_b");
                if (TextUtils.isEmpty(img_url)) {
                    img_url = photo.getData().getString("url_o");
                }
                // Prefers url_b, then url_o, but only on large displays; otherwise, or when both
                // are empty, the photo's standard link is used.
                if (TextUtils.isEmpty(img_url) || !mUseLargePhoto) {
                    img_url = photo.getUrlLink();
                }

                urls.add(0, new java.net.URL(img_url));
            } catch (NullPointerException | MalformedURLException e) {
            }
            try {
                weblinks.add(0, new java.net.URL(photo.getWebLink()));
            } catch (MalformedURLException e) {
            }
            // Upload time and last-modified time per photo, at the same index as its id.
            takentimes[i] = photo.getCreateTime();
            lastupdatetimes[i] = photo.getLastModified();
        }

        // Targets one album activity explicitly, opening its recent-photos album with the service
        // type "flickr".
        Intent intent = new Intent(ACTION_ONLINE_ALBUM);
        intent.setClassName(PKG_ALBUM_AP, CLASS_ALBUM_AP_RECENT_PHOTOS);
        intent.putExtra(KEY_ALBUM_ID, VAL_RECENT_PHOTOS_AID);
        intent.putExtra(KEY_SERVICE_TYPE, "flickr");
        intent.putExtra(KEY_ITEM_NAME, "");
        intent.putExtra(KEY_USER_ID, uid);
        intent.putExtra(KEY_PHOTO_IDS, pids);
        intent.putExtra(KEY_THUMB_URLS, turls);
        intent.putExtra(KEY_URLS, urls);
        intent.putExtra(KEY_LINKS, weblinks);
        intent.putExtra(KEY_TAKEN_TIME, takentimes);
        intent.putExtra(KEY_UPDATE_TIME, lastupdatetimes);
        // Started from the host context rather than the plugin context.
        getHostContext().startActivity(intent);
    }
}
