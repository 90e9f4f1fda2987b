/*
 * Shows Facebook stream posts from a content provider as list rows for a host list that the
 * plug-in framework drives. setDataBundle turns the host's extras into an SQL selection and a load
 * flag. loadData queries the provider with that selection, newest first, and setFacebooks trims
 * the result and posts notifyDataSetChanged to the host main looper. getItemViewProxy then builds
 * each row from the message list, keeping formatted texts, avatars, order keys and click listeners
 * in soft-reference caches that unloadData empties before a reload. Context menu and click
 * handlers open a profile, a comment screen or a like request; a like runs on a background thread
 * and reloads the data on the host looper when the stored like data changes.
 */
package com.htc.plugin.facebook;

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
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Toast;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.opensense.plugin.HtcScrollState;
import com.htc.opensense.plugin.ItemViewProxy;
import com.htc.opensense.plugin.key.DescendingTime;
import com.htc.plugin.facebook.Facebook.Message;
import com.htc.plugin.facebook.graphics.drawable.RemoteUrlDrawable;
import com.htc.plugin.facebook.text.html.UrlImageGetter;
import com.htc.plugin.facebook.text.style.FacebookUserLinkSpan;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.facebook.Constants;
import com.htc.socialnetwork.facebook.FacebookEngine;
import com.htc.socialnetwork.facebook.FacebookUtils;
import com.htc.socialnetwork.facebook.FriendStreamConstants;
import com.htc.socialnetwork.facebook.R;
import com.htc.text.util.HtcDateUtils;
import com.htc.text.util.HtcStringUtils;
import com.htc.widget.HtcAdapterView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FacebookAdapter extends ExteriorListAdapter implements Constants, FriendStreamConstants {

	/**
	 * Ids given to the menu items built by getExteriorContextMenuItems and switched on in
	 * onContextItemSelected.
	 */
	public static final int CONTEXT_MENUITEM_SHOW_PROFILE = 0;
	public static final int CONTEXT_MENUITEM_LIKE = 1;

	/**
	 * Display densities compared exactly with sMetrics.density in getItemViewProxy to pick a
	 * maximum width for the message line; any other density leaves the width unset.
	 */
	private static final float QVGA = 0.75f;
	private static final float HVGA = 1.0f;
	private static final float WVGA = 1.5f;

	private static String LOG_TAG = FacebookAdapter.class.getSimpleName();

	/**
	 * Columns matched with LIKE against the search query; setDataBundle walks them from last to
	 * first, so album_name comes first in the clause.
	 */
	private static String[] sSearchCols = { "username", "targetname", "message",
				"att_name", "att_caption", "att_decription", "album_name" };

	/**
	 * Shared by all adapters and decoded once, by the first adapter that finds sDefaultAvatar
	 * null.
	 */
	private static Bitmap sDefaultAvatar;
	private static Bitmap sDefaultImage;

	/**
	 * Avatar options shared by every RemoteUrlDrawable; loadDefaultBitmaps fills them in, so they
	 * hold no default bitmap until the first constructor has run.
	 */
	private static final UrlDrawable.Options sAvatarOptions = new UrlDrawable.Options();
	/** The drawables are the plug-in's own, so they are decoded with its resources by the first adapter. */
	private void loadDefaultBitmaps() {
		sDefaultAvatar = BitmapFactory.decodeResource(mPluginRes, R.drawable.status_text_friendstream_contact_default);
		sDefaultImage = BitmapFactory.decodeResource(mPluginRes, R.drawable.facebook_default_link_logo);
		// The forced square size follows the default avatar's width, so fetched avatars are drawn
		// at the placeholder's size.
		sAvatarOptions.forceDim.width = sAvatarOptions.forceDim.height = sDefaultAvatar.getWidth();
		sAvatarOptions.defaultBitmap = sDefaultAvatar;
		sAvatarOptions.overlayPos = Gravity.CENTER;
		sAvatarOptions.overlayBitmap = BitmapFactory.decodeResource(mPluginRes, R.drawable.photo_frame_friendstream);
	}
	
    /**
     * One italic span applied to every date line; subSequence copies it into each cached text.
     */
    private static final StyleSpan msItalicStyleSpan = new StyleSpan(Typeface.ITALIC);
    
    /**
     * GROUPBY_DATE or GROUPBY_USERNAME from the bundle; any other value gives no separation key
     * and a blank separation text.
     */
    private int mGroupBy;
    /**
     * Scratch builder reused by getItemViewProxy for the content and the date line; each use
     * clears it first and copies the result out with subSequence, so cached texts do not change
     * when it is reused.
     */
    private SpannableStringBuilder mSpannableStringBuilder;
    private UrlImageGetter mImageGetter;
    private int mUserLinkColor;
	/**
	 * True only when the bundle named a data type and, for a people filter, at least one Facebook
	 * user id remained; loadData does nothing otherwise.
	 */
	private boolean mLoadData;
	private int mHostIdentity;
	private String mSearchQuery;


	/**
	 * Messages in descending post_time order; getCount caps them at the items limit.
	 */
	private List<Message> mFacebooks = new ArrayList<Message>(0);
	/**
	 * Caches keyed by list position, so an entry is valid only until the list is replaced, which
	 * is why unloadData clears them all. Soft references let the collector drop entries under
	 * memory pressure; readers go through getReferent and rebuild on null.
	 */
	private HashMap<Integer, SoftReference<CharSequence>> mContentCache = new HashMap<Integer, SoftReference<CharSequence>>();
	private HashMap<Integer, SoftReference<CharSequence>> mSubcontentCache = new HashMap<Integer, SoftReference<CharSequence>>();
	/**
	 * Keyed by the poster's user id, so all rows of one user share a listener.
	 */
	private HashMap<String, SoftReference<OnClickListener>> mUserLinkClickCache = new HashMap<String, SoftReference<OnClickListener>>();
	private HashMap<Integer, SoftReference<RemoteUrlDrawable>> mAvatarCache = new HashMap<Integer, SoftReference<RemoteUrlDrawable>>();
	private HashMap<Integer, SoftReference<DescendingTime>> mOrderKeyCache = new HashMap<Integer, SoftReference<DescendingTime>>();

	/**
	 * Message whose context menu was built last; onContextItemSelected acts on it, so
	 * getExteriorContextMenuItems must run first.
	 */
	private Message mCurrentUser = null;
	/**
	 * Upper bound on rows read from a cursor, also used when the limit is 0.
	 */
	private static final int MAX_ITEMS = 500;

	private SocialNetworkClient mSoClient = null;
	private SocialNetworkDataHelper mHelper = null;
	private FacebookEngine mFBEngine = null;

	/**
	 * Non-null while a like request runs; setLikeStatus starts no second request until it
	 * finishes.
	 */
	private Thread mFacebookLikeThread = null;
	/**
	 * Handler on the host main looper; notifications, reloads after a like and toasts are posted
	 * here.
	 */
	private Handler mHostHandler = null;

	/**
	 * Selection built by setDataBundle; null selects every row.
	 */
	private String mLoadingConstraint = null;

	/**
	 * Field initializers run after the super constructor and before the constructor body, so
	 * loadDefaultBitmaps can already use mPluginRes.
	 */
	private Resources mHostRes = getHostContext().getResources();
	private Resources mPluginRes = getPluginContext().getResources();
	/**
	 * Read once, by the first adapter, and shared by all.
	 */
	private static DisplayMetrics sMetrics = null;

	public FacebookAdapter(Context context, Context pluginContext) {
		super(context, pluginContext);

		mHostHandler = new Handler(getHostContext().getMainLooper());
		mSpannableStringBuilder = new SpannableStringBuilder();
		if (sDefaultAvatar == null)
			loadDefaultBitmaps();
		// The default link logo serves as the placeholder for images in post text.
		mImageGetter = new UrlImageGetter(getHostContext(), mPluginRes, sDefaultImage);
		mUserLinkColor = mPluginRes.getColor(com.htc.socialnetwork.facebook.R.color.Facebook_User_Link_Color);
		mLoadData = false;
		mHostIdentity = IDENTITY_FRIENDSTREAM_AP;
		mSearchQuery = null;
		
		if (sMetrics == null) {
			sMetrics = new DisplayMetrics();
			WindowManager win = (WindowManager) getPluginContext().getSystemService(Context.WINDOW_SERVICE);
			win.getDefaultDisplay().getMetrics(sMetrics);
		}

		// A failure here leaves mFBEngine null; posts still load from the provider, and a later
		// like shows its failure toast.
		try {

			if (mSoClient == null)
				mSoClient = SocialNetworkFactory.getSNClientByName("facebook", getHostContext());

			if (mHelper == null)
				mHelper = mSoClient.getDataHelper();

			if (mFBEngine == null) {
				mFBEngine = FacebookEngine.getInstance(getPluginContext(),
						mHelper.getSessionToken());
			}
		} catch (SocialNetworkException e) {
			Log.e(LOG_TAG, "Failed to instantiate FacebookEngine!", e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			unloadData();
			mFacebooks = null;
			mContentCache = null;
			mSubcontentCache = null;
			mUserLinkClickCache = null;
			mAvatarCache = null;
			mOrderKeyCache = null;
			mImageGetter = null;
			mHostRes = null;
			mPluginRes = null;
			mSpannableStringBuilder = null;
			mHostHandler = null;

			mSoClient = null;
			mHelper = null;
			mCurrentUser = null;
			mLoadingConstraint = null;
			mFacebookLikeThread = null;
			mSearchQuery = null;
		} finally {
			super.finalize();
		}
	}

	
    /**
     * The image getter gets the same scroll state that getItemViewProxy reads to detect a fling.
     */
    @Override
	public void setScrollState(HtcScrollState scrollState) {
    	super.setScrollState(scrollState);
    	mImageGetter.setState(scrollState);
	}

	/**
	 * Builds the selection from the bundle. Example: data type links and search "cat" give
	 * type='link' AND (album_name LIKE '%cat%' OR ... OR username LIKE '%cat%'). A people filter
	 * replaces the search clause and sets the People host identity.
	 */
	public void setDataBundle(Bundle extras) {
		String datatype = extras.getString(PARAM_DATA_TYPE);
		StringBuilder st = new StringBuilder();
		mLoadData = (datatype != null);

		// No data type stops loading; DATA_TYPE_ALL adds no type condition, and an unknown type
		// falls back to status.
		if (datatype != null && !DATA_TYPE_ALL.equals(datatype)) {
			st.append("type").append("='");
			
			if (datatype.equals(DATA_TYPE_LINKS))
				st.append("link");
			else if (datatype.equals(DATA_TYPE_PHOTOS))
				st.append("photo");
			else
				st.append("status");
			
			st.append("'");
		}

		// Keep the current link color when the bundle has none.
		mUserLinkColor = extras.getInt(PARAM_USER_LINK_COLOR, mUserLinkColor);
		mGroupBy = extras.getInt(PARAM_GROUP_BY);
		mHostIdentity = extras.getInt(PARAM_HOST_IDENTITY, IDENTITY_FRIENDSTREAM_AP);
		mSearchQuery = extras.getString(PARAM_SEARCH_QUERY);

		ArrayList<String> peopleAccountTypes = extras.getStringArrayList(PEOPLE_ACCOUNT_TYPE);
		ArrayList<String> peopleUserIds = extras.getStringArrayList(PEOPLE_USER_ID);

		if (peopleAccountTypes != null && peopleUserIds != null) {
			// People filtering forces the People host identity, overriding the "host" extra.
			mHostIdentity = IDENTITY_PEOPLE_AP;

			// Ids pair with types by index, so both lists must be non-empty and equally long. The
			// loop removes ids whose paired type is not the Facebook account type; i counts
			// positions in the unchanged types list, so pairing holds after removals. Example:
			// types [facebook, other], ids [a, b] leave [a] and give (userid='a').
			if (peopleAccountTypes.size() > 0 && peopleUserIds.size() > 0 && peopleAccountTypes.size() == peopleUserIds.size()) {
				int i = 0;
				for (Iterator<String> iter = peopleUserIds.iterator(); iter.hasNext(); i++) {
					iter.next();
					if (!"com.htc.socialnetwork.facebook".equals(peopleAccountTypes.get(i)))
						iter.remove();
				}

				// Every id belonged to another account type, so there is nothing to show.
				if (peopleUserIds.size() <= 0) {
					mLoadData = false;
				} else {
					if (st.length() > 0)
						st.append(" AND ");

					st.append("(");
					for (i = 0; i < peopleUserIds.size(); i++) {
						st.append("userid").append("=");
						// Each id is quoted and escaped before it joins the OR chain.
						DatabaseUtils.appendEscapedSQLString(st, peopleUserIds.get(i));
						if (i < peopleUserIds.size() - 1)
							st.append(" OR ");
					}
					st.append(")");
				}

			} else
				mLoadData = false;

		} else if (!TextUtils.isEmpty(mSearchQuery)) {
			if (st.length() > 0)
				st.append(" AND ");

			st.append("(");
			for (int i = sSearchCols.length - 1; i >= 0; i--) {
				st.append(sSearchCols[i]).append(" LIKE ");
				// appendValueToSql quotes and escapes the pattern, which wraps the query in % on
				// both sides.
				DatabaseUtils.appendValueToSql(st, "%" + mSearchQuery + "%");
				if (i > 0)
					st.append(" OR ");
			}
			st.append(")");
		}

		// A bundle without a filter clears the one of the bundle before.
		mLoadingConstraint = st.length() > 0 ? st.toString() : null;
	}

	/**
	 * Queries through the plug-in's content resolver with the stored selection, newest post first.
	 * The cursor is closed even when setFacebooks throws; a null cursor leaves the list empty
	 * after unloadData.
	 */
	public void loadData() {
		if (mLoadData) {
			ContentResolver cr = getPluginContext().getContentResolver();
			Cursor c = cr.query(Message.CONTENT_URI, null, mLoadingConstraint, null, String.format("%s DESC", "post_time"));
			if (c != null) {
				try {
					setFacebooks(c, getItemsCountLimit());
				} finally {
					c.close();
				}
			}
		}
	}

	/**
	 * Also clears mSearchQuery, but mLoadingConstraint keeps the search clause, so a following
	 * loadData still filters by it.
	 */
	public void unloadData() {
		mFacebooks.clear();
		mContentCache.clear();
		mSubcontentCache.clear();
		mUserLinkClickCache.clear();
		mAvatarCache.clear();
		mOrderKeyCache.clear();
		mSearchQuery = null;
	}

	/**
	 * A sync or compose response means the provider has new rows: the list is rebuilt and the host
	 * notified at once.
	 */
	public void onReceiveIntent(Intent intent) {
		String action = intent.getAction();

		if (!TextUtils.isEmpty(action) && (action.equals(ACTION_PLUGIN_SYNC_STREAM_RESPONSE) || action.equals(ACTION_PLUGIN_COMPOSE_MESSAGE_RESPONSE))) {
			Log.d(LOG_TAG, "onReceiveIntent action=" + action);
			unloadData();
			loadData();
			notifyDataSetChanged();
		}
	}

	/**
	 * A limit of 0 means no cap. Example: limit 20 with 35 messages gives 20; limit 20 with 12
	 * gives 12.
	 */
	public int getCount() {
		return getItemsCountLimit() != 0 && mFacebooks.size() >= getItemsCountLimit() ? getItemsCountLimit()
				: mFacebooks.size();
	}

	/**
	 * Positions outside getCount give null, which getItemViewProxy turns into a null proxy.
	 */
	private Message getFacebookMessage(int position) {
		return (position >= 0 && position < getCount()) ? mFacebooks.get(position) : null;
	}

	public Object getItem(int position) {
		return getFacebookMessage(position);
	}

	public long getItemId(int position) {
		return (position >= 0 && position < getCount()) ? position : 0;
	}

	public static Object getReferent(SoftReference<?> r) {
		return (r == null) ? null : r.get();
	}

	/**
	 * Fills a pooled proxy with the row's texts, avatar and listener; returns null when the
	 * position has no message.
	 */
	public ItemViewProxy getItemViewProxy(final int position) {
		ItemViewProxy itemView = ItemViewProxy.obtain();

		// The widget host uses the plain layout, every other host the photo layout.
		if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET)
			itemView.setItemLayout(R.layout.facebook_list_item_photo);
		else
			itemView.setItemLayout(R.layout.facebook_list_item);
		
		final Message facebook = getFacebookMessage(position);

		if (facebook != null) {
			
			// During a fling, skip expensive work and caching.
			final boolean quickLoad = (getScrollState() != null && getScrollState().getState() == OnScrollListener.SCROLL_STATE_FLING);
			
			// Cached content is reused across calls until the collector drops it or unloadData
			// clears the cache.
			CharSequence content = (CharSequence) getReferent(mContentCache.get(position));
			if (content == null) {
				mSpannableStringBuilder.clear();
				FormatStrUtils.formatStr(getHostContext(),
						mSpannableStringBuilder, facebook,
						mImageGetter, mHostIdentity == IDENTITY_FRIENDSTREAM_WIDGET,
						mUserLinkColor, quickLoad);

				// subSequence copies text and spans, so clearing the builder later leaves this
				// copy intact.
				content = mSpannableStringBuilder.subSequence(0,
						mSpannableStringBuilder.length());
				
				// Text built in quick mode during a fling is not cached, so a full build happens
				// once scrolling slows.
				if (!quickLoad)
					mContentCache.put(position, new SoftReference<CharSequence>(content));
			}
			itemView.setTextViewText(R.id.content, content);

			
			// The avatar drawable is cached even during a fling, but setStart below runs only
			// outside a fling.
			RemoteUrlDrawable d = (RemoteUrlDrawable) getReferent(mAvatarCache.get(position));
			if (d == null) {
				d = new RemoteUrlDrawable(
					getHostContext(), facebook.avatar, sAvatarOptions, getScrollState());
				mAvatarCache.put(position, new SoftReference<RemoteUrlDrawable>(d));
			}
			// The target view id follows the layout chosen above.
			itemView.setObject(mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET ? R.id.contact_icon_photo : R.id.contact_icon, "setImageDrawable", d);
			
			
			if (!quickLoad) {
				d.setStart();
				CharSequence subcontent = null;
				
				// The widget host rebuilds the date line on every call; other hosts reuse the cached one.
				if(mHostIdentity == IDENTITY_FRIENDSTREAM_WIDGET || (subcontent = (CharSequence) getReferent(mSubcontentCache.get(position))) == null) {
					mSpannableStringBuilder.clear();
					// Abbreviated relative time; hosts other than the Friend Stream app also get
					// the date. A blank is appended before the italic span covers the whole line.
					mSpannableStringBuilder
							.append(
									HtcDateUtils.getRelativeDateTimeString(
											getHostContext(), facebook.posted.getTime(),
											DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS,
											DateUtils.FORMAT_ABBREV_RELATIVE | (mHostIdentity == IDENTITY_FRIENDSTREAM_AP ? 0 : DateUtils.FORMAT_SHOW_DATE)))
							.append(HtcStringUtils.BLANK_CHAR);
					mSpannableStringBuilder.setSpan(msItalicStyleSpan, 0, mSpannableStringBuilder.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
					subcontent = mSpannableStringBuilder.subSequence(0, mSpannableStringBuilder.length());
					
					mSubcontentCache.put(position, new SoftReference<CharSequence>(subcontent));
				}

				// Like and comment summary for the post; the widget host gets its own form.
				SpannableStringBuilder textLikeOrComment = FacebookUtils.SetCommentLikeView(getPluginContext(),
						facebook, mHostIdentity == IDENTITY_FRIENDSTREAM_WIDGET);

				int iMaxWidth = -1;
				float density = sMetrics.density;
				
				// Example: density 1.5 caps the message line at 385 pixels, 0.75 at 190; a density
				// of 2.0 matches none and sets no width.
				if (density == QVGA)
					iMaxWidth = 190;
				else if (density == HVGA)
					iMaxWidth = 255;
				else if (density == WVGA)
					iMaxWidth = 385;

				if (iMaxWidth != -1)
					itemView.setInt(mHostIdentity == IDENTITY_FRIENDSTREAM_WIDGET ? R.id.message_content : R.id.message_content_photo, "setMaxWidth",iMaxWidth);
				
		
				// Inserting at 0 twice gives date line, line feed, then the like text, all in
				// textLikeOrComment, which is changed in place.
				if (!TextUtils.isEmpty(textLikeOrComment))
					subcontent = textLikeOrComment.insert(0, HtcStringUtils.LINE_FEED_CHAR)
							.insert(0, subcontent).subSequence(0, textLikeOrComment.length());
				itemView.setTextViewText(mHostIdentity == IDENTITY_FRIENDSTREAM_WIDGET ? R.id.message_content : R.id.message_content_photo, subcontent);
	
				// The photo layout hides the from-line block.
				if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET)
					itemView.setViewVisibility(R.id.from_layout  , View.GONE);
				

				if (mHostIdentity != IDENTITY_FRIENDSTREAM_WIDGET) {
					// The listener captures the final message, so it opens the profile of the post
					// it was built for.
					OnClickListener listener = (OnClickListener) getReferent(mUserLinkClickCache.get(facebook.user_id));
					if (listener == null) {
						listener = new OnClickListener() {
							public void onClick(View v) {
								FacebookUserLinkSpan.performClick(v, facebook.user_id,
										facebook.username, facebook.avatar,
										facebook.profile_type);
							}
						};
						mUserLinkClickCache.put(facebook.user_id, new SoftReference<OnClickListener>(listener));
					}
					itemView.setObject(R.id.contact_icon_photo, "setOnClickListener", listener);
				}
			}

		} else
			itemView = null;

		return itemView;

	}

	/**
	 * Sets the messages content in this adapter
	 */
	public void setFacebooks(Cursor cursor, int limit) {
		// Reads at most limit rows (500 when 0 or larger), then trims and publishes them.
		final List<Message> facebookList = getFacebooksFromCursor(cursor,
				limit);
		setFacebooks(facebookList, limit);
	}

	/**
	 * Sets the messages content in this adapter
	 */
	public void setFacebooks(List<Message> facebooks, int limit) {
		// Trims the caller's list in place from the end, keeping the newest posts, and takes
		// ownership of it; limit 0 keeps all.
		if (mFacebooks != null)
			mFacebooks.clear();

		if (limit != 0) {
			while (facebooks.size() > limit)
				facebooks.remove(facebooks.size() - 1);
		}

		mFacebooks = facebooks;

		// The host is notified on its main looper, so this can run on any thread.
		sendDataChanged();
	}

	/**
	 * Reads from the first row on. Example: limit 0 becomes 500; limit 50 with 30 rows returns 30
	 * messages.
	 */
	public static List<Message> getFacebooksFromCursor(Cursor c, int limit) {
		final List<Message> facebooks = new ArrayList<Message>();

		// get the max count of items
		if (limit == 0 || limit > MAX_ITEMS)
			limit = MAX_ITEMS;
		// get messages from cursor
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			while (limit > 0 && !c.isAfterLast()) {
				facebooks.add(new Message(c));
				limit--;
				c.moveToNext();
			}
		}
		return facebooks;
	}

	/**
	 * Order key from the post time in seconds, cached per position.
	 */
	public Comparable getItemOrderKey(int position) {

		DescendingTime key = (DescendingTime) getReferent(mOrderKeyCache.get(position));
		if (key == null) {
			key = new DescendingTime(getItemTime(position));
			mOrderKeyCache.put(position, new SoftReference<DescendingTime>(key));
		}
		return key;
	}

	/**
	 * With date grouping, posts share a group when their day of year in the default time zone
	 * matches; with user grouping, when the user names are equal.
	 */
	public Object getItemSeparationKey(int position) {
		Message item = getFacebookMessage(position);
		if (item != null) {

			switch (mGroupBy) {
			case GROUPBY_DATE: {
				final Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(item.posted.getTime());
				return cal.get(Calendar.DAY_OF_YEAR);
			}
			case GROUPBY_USERNAME:
				return item.username;
			}
		}

		return null;
	}

	public CharSequence getItemSeparationText(int position) {
		Message item = getFacebookMessage(position);
		if (item != null) {

			switch (mGroupBy) {
			case GROUPBY_DATE:
				return HtcDateUtils.getDate(getHostContext()
						.getContentResolver(), item.posted);
			case GROUPBY_USERNAME:
				return item.username;
			}
		}

		return HtcStringUtils.BLANK_CHAR;
	}

	/**
	 * True matches the descending post_time order that loadData requests.
	 */
	public boolean isSorted() {
		return true;
	}

	/**
	 * Gets the post time of a message.
	 * 
	 * @param position
	 *            The position of message.
	 * @return Post time in seconds.
	 */
	private long getItemTime(int position) {
		// Milliseconds are divided down to whole seconds, e.g. 12,345 ms gives 12; out-of-range
		// positions give 0.
		return (position >= 0 && position < getCount()) ? getFacebookMessage(position).posted.getTime() / 1000 : 0;
	}

	/**
	 * Records the chosen message for onContextItemSelected; the like entry appears only when the
	 * post can be liked and is labelled by its current state.
	 */
	public List<ExteriorContextMenuItem> getExteriorContextMenuItems(int position) {

		if (position >= 0 && position < getCount()) {

			mCurrentUser = getFacebookMessage(position);

			List<ExteriorContextMenuItem> menuItems = new ArrayList<ExteriorContextMenuItem>();
			menuItems.add(new ExteriorContextMenuItem(
					mPluginRes.getString(R.string.show_user_profile),
					CONTEXT_MENUITEM_SHOW_PROFILE));

			if (mCurrentUser != null && mCurrentUser.canLike) {
				int i = mCurrentUser.userLikes ? R.string.Unlike : R.string.Like;
				menuItems.add(new ExteriorContextMenuItem(mPluginRes.getString(i),
						CONTEXT_MENUITEM_LIKE));
			}
			return menuItems;
		}

		return null;
	}

	/**
	 * Acts on mCurrentUser, so it relies on getExteriorContextMenuItems having run for the same
	 * row; unknown ids return false.
	 */
	public boolean onContextItemSelected(int contextMenuItemId,
			HtcAdapterView.AdapterContextMenuInfo info) {

		boolean result = true;
		Intent intent = new Intent();

		switch (contextMenuItemId) {

		case CONTEXT_MENUITEM_SHOW_PROFILE:

			intent.setClassName("com.htc.socialnetwork.facebook", "com.htc.socialnetwork.facebook.FacebookProfileTab");
			intent.setAction("com.htc.socialnetwork.facebook.VIEW_PROFILE");
			intent.putExtra("com.facebook.theusername", mCurrentUser.username);
			intent.putExtra("com.facebook.theuserid", mCurrentUser.user_id);
			intent.putExtra("com.facebook.theusericon", mCurrentUser.avatar);
			intent.putExtra("com.facebook.theprofiletype", mCurrentUser.profile_type);

			getHostContext().startActivity(intent);

			break;

		case CONTEXT_MENUITEM_LIKE:

			setLikeStatus(!mCurrentUser.userLikes);

			break;

		default:
			result = false;
		}

		return result;
	}

	/**
	 * Opens the comment screen only for posts that accept comments, passing the message in the
	 * intent.
	 */
	public void onItemClick(int position) {

		Message facebook = getFacebookMessage(position);

		if (facebook.canComment) {
			Intent i = new Intent();
			i.setClassName("com.htc.socialnetwork.facebook",
					"com.htc.socialnetwork.facebook.FacebookCommentActivity");
			i.setAction("com.htc.socialnetwork.facebook.VIEW_USER_LIST");
			facebook.putMessageToIntent(i);
			getHostContext().startActivity(i);
		}
	}

	/**
	 * Sends the like or unlike on a new thread; while one runs, further calls are ignored.
	 */
	private void setLikeStatus(final boolean like) {

		final int rid = like ? R.string.set_like_failed : R.string.set_unlike_failed;
		// The thread works on the post chosen now, even when another post's menu opens meanwhile.
		final Message current = mCurrentUser;

		if (mFacebookLikeThread == null) {

			mFacebookLikeThread = new Thread(new Runnable() {

				public void run() {
					try {
						// The constructor leaves the engine null when it failed; the like fails then.
						if (mFBEngine == null)
							throw new SocialNetworkException(SocialNetworkException.ERROR_UNKNOWN_SERVICE, "no FacebookEngine");

						mFBEngine.setLike(current.post_id, like);

						// The message carries the new state and count before updLikeData receives
						// it.
						current.userLikes = like;

						if (like)
							current.like_count++;
						else
							current.like_count--;

						// The reload runs on the host main looper, which reads the list and the
						// caches that it replaces.
						if (FacebookUtils.updLikeData(getHostContext(),
								current, like)) {
							// we clear all data & reload them
							mHostHandler.post(new Runnable() {
								public void run() {
									unloadData();
									loadData();
								}
							});
						}

					} catch (SocialNetworkException e1) {
						e1.printStackTrace();
						showErrorToast(rid);
					} catch (AuthenticationException e2) {
						e2.printStackTrace();
						showErrorToast(rid);
					}
					// Cleared on success and on both caught failures, which lets the next like
					// start.
					mFacebookLikeThread = null;
				}
			});

			mFacebookLikeThread.start();
		}
	}

	private void sendDataChanged() {

		// notifyDataSetChanged is posted to the host main looper.
		mHostHandler.post(new Runnable() {

			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Posted to the host looper because the like thread cannot show a toast itself.
	 */
	private void showErrorToast(final int rid) {

		mHostHandler.post(new Runnable() {

			public void run() {
				Toast.makeText(getPluginContext(), mPluginRes.getString(rid),
						Toast.LENGTH_LONG).show();
			}
		});
	}
}
