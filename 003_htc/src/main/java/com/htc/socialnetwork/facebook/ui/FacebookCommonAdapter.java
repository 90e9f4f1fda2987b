/*
 * Feeds a list view with Facebook messages and inserts date header rows between them.
 * updateListGroupByTime adds a header message before each run of posts that share a calendar day.
 * It then posts to the main thread, which starts a fresh background formatting thread and notifies
 * the list. getView draws rows with a negative user_id as headers and positive ones as posts in
 * the layout picked by mTab, inflating view stubs on demand. Post text is formatted once per
 * post_id into a soft-reference cache, filled ahead by the low-priority thread and on demand by
 * getView, each with its own builder.
 */
package com.htc.socialnetwork.facebook.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.graphics.drawable.UrlDrawable;
import com.htc.plugin.facebook.Facebook;
import com.htc.plugin.facebook.Facebook.Message;
import com.htc.plugin.facebook.FacebookAdapter;
import com.htc.plugin.facebook.FormatStrUtils;
import com.htc.plugin.facebook.text.html.UrlImageGetter;
import com.htc.plugin.facebook.text.style.FacebookUserLinkSpan;
import com.htc.socialnetwork.facebook.Constants;
import com.htc.socialnetwork.facebook.FacebookUtils;
import com.htc.socialnetwork.facebook.R;
import com.htc.text.util.HtcDateUtils;
import com.htc.widget.HtcListItemSeparable;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FacebookCommonAdapter extends BaseAdapter implements Constants {
    private static final String LOG_TAG = FacebookCommonAdapter.class.getSimpleName();
    /**
     * Shared by every adapter instance; the constructor decodes it only while it is still null, so
     * the first adapter created loads it.
     */
    public static Bitmap sDefaultAvatar;
    public static Bitmap sRoundDefaultAvatar;
    /**
     * Options for every avatar UrlDrawable: images are forced to the default avatar's size, show
     * that bitmap until loaded, and are written to disk.
     */
    public static final UrlDrawable.Options sAvatarOptions = new UrlDrawable.Options();

    /** The default avatar is the app's own, so the first adapter decodes it with its resources. */
    private static void loadDefaultAvatar(Resources res) {
        sDefaultAvatar = BitmapFactory.decodeResource(res, R.drawable.status_text_friendstream_contact_default);
        sRoundDefaultAvatar = UrlDrawable.roundifyBitmap(null, sDefaultAvatar, false);
        sAvatarOptions.forceDim = new UrlDrawable.Dimension(sDefaultAvatar.getWidth(), sDefaultAvatar.getHeight());
        sAvatarOptions.defaultBitmap  = sDefaultAvatar;
        sAvatarOptions.writeDisk = true;
    }

    private static final int MAX_ITEMS = 500;

    private boolean profileImgClickable = false;
    private Context mContext;
    /**
     * Holds posts and inserted header messages in display order; after an update it is the
     * caller's own list, headers included, not a copy.
     */
    private List<Message> mFacebooks = new ArrayList<Message>(0);
    private LayoutInflater mInflater;
    /**
     * Holds formatted text per post_id through soft references, so entries may be dropped under
     * memory pressure and rebuilt on demand. Synchronized, as the formatting thread fills it while
     * the UI thread reads and clears it.
     */
    private Map<String, SoftReference<CharSequence>> mSpannedCache = Collections.synchronizedMap(new HashMap<String, SoftReference<CharSequence>>());
    private String[] keywords = null;
    private TextFormatThread mFormatThread = null;
    private SpannableStringBuilder mSpannableStringBuilder;
    public boolean mShowMoreButton;
    /**
     * Chooses the row layout for posts: TAB_FB_UPDATES and TAB_FB_COMMENT draw post rows, and any
     * other value makes getView return null for them.
     */
    public int mTab = TAB_FB_UPDATES;
    /**
     * Name and avatar put into messages whose username is empty, filled in both by getView and by
     * formatStr.
     */
    private String mFanName = null;
    private String mFanAvatar = null;
    private int mLimit;
    private boolean isResponse;
    private Handler mHandler;
    private UrlImageGetter mImageGetter;
    private String dateFormat;
    private DateFormat timeFormat;

    public FacebookCommonAdapter(Context context, boolean response, boolean goprofile) {
        profileImgClickable = goprofile;
        isResponse = response;
        // Bound to the main looper so sendDataChanged can be called from any thread and still
        // touch the list and its views on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        if (sDefaultAvatar == null)
            loadDefaultAvatar(context.getResources());
        mImageGetter = new UrlImageGetter(context);
        mInflater = LayoutInflater.from(context);
        mSpannableStringBuilder = new SpannableStringBuilder();
        mImageGetter = new UrlImageGetter(context);
        mShowMoreButton = true;
    }

    @Override
    public int getCount() {
        return mFacebooks.size();
    }

    @Override
    public Message getItem(int position) {
        // Returns null for an empty list; otherwise an out-of-range position throws from List.get.
        return (mFacebooks != null && mFacebooks.size() != 0) ? mFacebooks.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's user_id, not its position, so two posts by the same user report the
        // same id.
        return Long.valueOf(mFacebooks.get(position).user_id);
    }

    /**
     * Only raises the stop flag; the thread clears mFormatThread itself when its loop ends.
     */
    public synchronized void dismiss() {
        if (mFormatThread != null) {
            mFormatThread.stopThread();
        }
    }

    private void sendDataChanged() {
        mHandler.post(new Runnable() {
            public void run() {
                // The formatting thread starts only after the list has been swapped, so it walks
                // the current rows. One started by an earlier update is stopped first.
                dismiss();
                mFormatThread = new TextFormatThread();
                mFormatThread.start();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The old thread is stopped and the cache cleared before the list changes, so stale post_ids
     * are never served. If list is null the old list stays but its cached text is still dropped.
     * The group flag is passed on as removeHeader.
     */
    public synchronized void updateListGroupByTime(List<Message> list, boolean group) {
        if (mFormatThread != null) {
            mFormatThread.stopThread();
            mFormatThread = null;
        }
        mSpannedCache.clear();
        if (list != null) {
            getGroupedList(list, group);
        }
        sendDataChanged();
    }

    private void getGroupedList(List<Message> list, boolean removeHeader) {
        keywords = null;
        clusterList(list, removeHeader);
        mFacebooks = list;
    }

    /**
     * Walks the list and inserts a header Message built from the formatted date before the first
     * post of each new day, comparing year, month and day in local time. After an insert at i, the
     * loop moves to i+1, which is that same post, now matching createAt, so no second header goes
     * in. With removeHeader the first element only sets the starting day; otherwise the start is
     * the epoch, so the first post gets a header. Example: posts on day A, day A, day B gives
     * header A, A, A, header B, B.
     */
    public void clusterList(List<Message> list, boolean removeHeader) {
        if (list.size() > 0) {
            Date createAt;
            int start = 0;
            if (removeHeader) {
                createAt = list.get(0).posted;
                start = 1;
            }
            else {
                createAt = new Date(0);
            }
            for (int i = start; i < list.size(); i++) {
                Message facebook = list.get(i);
                Date newCreate = facebook.posted;
                if (newCreate.getYear() != createAt.getYear()
                        || newCreate.getMonth() != createAt.getMonth()
                        || newCreate.getDate() != createAt.getDate()) {
                    Log.d(LOG_TAG, "david datetime="
                            + android.text.format.DateFormat.format(getDateFormat(), newCreate).toString());
                    // Inserting shifts the current post to i+1, and that post is the next one the
                    // loop visits.
                    list.add(i,
                            new Message(android.text.format.DateFormat.format(getDateFormat(), newCreate).toString()));
                    createAt = newCreate;

                }
            }
        }
    }

    public void setFanNamePhoto(final String name, final String avatar){
        mFanName = name;
        mFanAvatar = avatar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder = null;
        final Message facebook = getItem(position);

        Log.d(LOG_TAG, "david mTab=" + mTab);

        if (TextUtils.isEmpty(facebook.username)) {
            // Posts with no username are shown under the fan name and avatar set through
            // setFanNamePhoto.
            facebook.username = mFanName;
            facebook.avatar = mFanAvatar;
        }
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_fb_main, null);
        }
        else {
            View tmpView = convertView.findViewById(R.id.date_text_item);
            if(tmpView != null){
                tmpView.setVisibility(View.GONE);
            }
            tmpView = convertView.findViewById(R.id.comment_item);
            if(tmpView != null){
                tmpView.setVisibility(View.GONE);
            }
        }
        View displayView;
        if (Long.valueOf(facebook.user_id) > 0){
            if(mTab == TAB_FB_UPDATES){
                displayView = convertView.findViewById(R.id.comment_item);
                if (displayView == null) {
                    // A ViewStub inflates once; after that the area is found by R.id.comment_item,
                    // and its holder comes back from the tag set here.
                    displayView = ((ViewStub) convertView.findViewById(R.id.stub_comment_item)).inflate();
                    holder = new ViewHolder(true);
                    displayView.setTag(holder);
                    holder.message = (MyTextView)convertView.findViewById(R.id.message);
                    holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                    holder.from = (MyTextView)convertView.findViewById(R.id.from);
                    holder.more = (Button) convertView.findViewById(R.id.more);
                    holder.message.setTag(holder);
                    holder.from.setTag(holder);
                    holder.reply = (TextView)convertView.findViewById(R.id.replies);
                    holder.topSeparator = convertView.findViewById(R.id.separatortop);
                    holder.bottomSeparator = convertView.findViewById(R.id.separatorbottom);
                    displayView.setFocusableInTouchMode(false);
                    // This flag is adapter-wide, so once the first comment row is inflated in
                    // TAB_FB_UPDATES the more button is hidden for every later row.
                    mShowMoreButton = false;
                }
                if(holder == null){
                    holder = (ViewHolder)displayView.getTag();
                }
                SpannableStringBuilder HasLikeOrComment = FacebookUtils.SetCommentLikeView(mContext, facebook, false);
                if (!TextUtils.isEmpty(HasLikeOrComment)) {
                    holder.reply.setVisibility(View.VISIBLE);
                    holder.reply.setText(HasLikeOrComment);
                }
                else {
                    holder.reply.setVisibility(View.GONE);
                }
            }
            else if (mTab == TAB_FB_COMMENT) {
                // Same layout as TAB_FB_UPDATES, but the replies line is always hidden and the more-button
                // flag is left alone.
                displayView = convertView.findViewById(R.id.comment_item);
                if (displayView == null) {
                    displayView = ((ViewStub) convertView.findViewById(R.id.stub_comment_item)).inflate();
                    holder = new ViewHolder(true);
                    displayView.setTag(holder);
                    holder.message = (MyTextView)convertView.findViewById(R.id.message);
                    holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                    holder.from = (MyTextView)convertView.findViewById(R.id.from);
                    holder.more = (Button) convertView.findViewById(R.id.more);
                    holder.message.setTag(holder);
                    holder.from.setTag(holder);
                    TextView v = (TextView)convertView.findViewById(R.id.replies);
                    v.setVisibility(View.GONE);
                    holder.topSeparator = convertView.findViewById(R.id.separatortop);
                    holder.bottomSeparator = convertView.findViewById(R.id.separatorbottom);
                    displayView.setFocusableInTouchMode(false);
                }
                if(holder == null){
                    holder = (ViewHolder)displayView.getTag();
                }
            }
            else return null;

        }
        else if(Long.valueOf(facebook.user_id) == 0){
            return null;
        }
        else {
            displayView = convertView.findViewById(R.id.date_text_item);
            if (displayView == null) {
                displayView = ((ViewStub) convertView.findViewById(R.id.stub_date_text)).inflate();
                holder = new ViewHolder(false);
                displayView.setTag(holder);
            }
        }
        displayView.setVisibility(View.VISIBLE);
        if(holder == null){
            holder = (ViewHolder)displayView.getTag();
        }
        convertView.setTag(holder);

        // Header rows show only their message text on the title background and skip the avatar,
        // time and body below.
        if (Long.valueOf(facebook.user_id) < 0){
            displayView.setBackgroundResource(R.color.title_background);
            TextView tv = (TextView) displayView.findViewById(android.R.id.text1);
            tv.setText(facebook.message);
            return convertView;
        }
        else{
            displayView.setBackgroundResource(android.R.color.transparent);
            // Both separators are hidden first because a recycled holder may still show them;
            // setSeparaor then turns on the ones this position needs.
            holder.topSeparator.setVisibility(View.GONE);
            holder.bottomSeparator.setVisibility(View.GONE);
            setSeparaor(holder, position);
        }

        if (facebook != null) {
            try {
                UrlDrawable avatarDrawable = new UrlDrawable(mContext, facebook.avatar, sAvatarOptions);
                holder.icon.setImageDrawable(avatarDrawable);
                if (profileImgClickable) {
                    holder.icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FacebookUserLinkSpan.performClick(v, facebook.user_id, facebook.username, facebook.avatar, facebook.profile_type);
                        }
                    });
                }
                if (mShowMoreButton) {
                    holder.more.setVisibility(View.VISIBLE);
                }
                else {
                    holder.more.setVisibility(View.GONE);
                }

                // Relative time of the post, such as minutes or hours ago, with second resolution;
                // it switches to an absolute date once the post is a day old.
                holder.from.setText(HtcDateUtils.getRelativeDateTimeString(mContext,
                        facebook.posted.getTime(), DateUtils.SECOND_IN_MILLIS,
                        DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));

                // Uses the adapter's own builder; formatStr locks it, and the background thread
                // passes a different builder, so the two do not wait on each other.
                CharSequence content = formatStr(mSpannableStringBuilder, facebook);
                holder.message.setText(content, TextView.BufferType.SPANNABLE);
                holder.message.setMovementMethod(null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            convertView = null;
        }

        return convertView;
    }

    /**
     * Wraps the whole of src in one size, one color and one style span, all exclusive at both
     * ends, and returns a copy of the result. For example, getText(red, 20, "Hi", BOLD) gives "Hi"
     * drawn bold, red, at 20px.
     */
    public CharSequence getText(int color,int size,CharSequence src,int style){
        SpannableStringBuilder st = new SpannableStringBuilder(src);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        StyleSpan styleSpan = new StyleSpan(style);
        st.setSpan(sizeSpan, 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        st.setSpan(colorSpan, 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        st.setSpan(styleSpan, 0, src.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return st.subSequence(0, st.length());
    }

    /**
     * Looks up post_id in the soft-reference cache and formats only when it gets nothing back,
     * which happens on a first use or after the reference was cleared. The builder is cleared and
     * filled under its own lock because one builder serves many posts. Only a copy taken with
     * subSequence goes into the cache, so the builder can be reused at once.
     */
    private CharSequence formatStr(SpannableStringBuilder builder, Facebook.Message facebook) {

        CharSequence content = (CharSequence) FacebookAdapter.getReferent(mSpannedCache.get(facebook.post_id));
        if (content == null) {
            synchronized (builder) {
                builder.clear();
                if (TextUtils.isEmpty(facebook.username)) {
                    facebook.username = mFanName;
                    facebook.avatar = mFanAvatar;
                }
                FormatStrUtils.formatStr(mContext, builder, facebook, mImageGetter, false, mContext.getResources().getColor(R.color.Facebook_User_Link_Color), false);
                content = builder.subSequence(0, builder.length());
                mSpannedCache.put(facebook.post_id, new SoftReference<CharSequence>(
                        content));
            }
        }
        return content;

    }

    /**
     * Cached per adapter after the first call. When the system date format setting is empty, "EE,
     * MMM dd, yyyy" is used and also written back into system settings for every app reading it.
     */
    private String getDateFormat(){
        if(dateFormat == null){
            dateFormat = Settings.System.getString(mContext.getContentResolver(),Settings.System.DATE_FORMAT);
            if (TextUtils.isEmpty(dateFormat)){
                dateFormat = "EE, MMM dd, yyyy";
                Settings.System.putString(mContext.getContentResolver(),Settings.System.DATE_FORMAT,dateFormat);
            }
        }
        return dateFormat;
    }

    /**
     * Cached per adapter; follows the device's 12- or 24-hour time setting at the time of the
     * first call.
     */
    private DateFormat getTimeFormat(){
        if(timeFormat == null){
            timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        }
        return timeFormat;
    }

    /**
     * Views of one row; both HtcListItemSeparable methods return false whatever shouldDraw holds.
     */
    public static class ViewHolder implements HtcListItemSeparable{
        ImageView icon;
        MyTextView from;
        MyTextView message;
        Button more;
        View topSeparator;
        View bottomSeparator;
        TextView reply;
        MyTextView user;
        MyTextView text_like;
        MyTextView text_comment;
        boolean shouldDraw;
        public ViewHolder(boolean draw) {
            this.shouldDraw = draw;
        }
        @Override
        public boolean shouldSeparate(Object object) {
            return false;
        }
        @Override
        public boolean shouldDrawOnThis() {
            return false;
        }
    }

    // using a TextFormatThread to initialize the content of SpannableStringBuilder
    private class TextFormatThread extends Thread {
        private volatile boolean isStop = false;
        private SpannableStringBuilder _builder;

        public void stopThread() {
            isStop = true;
        }

        /**
         * Pre-formats every post row in list order so later scrolling finds the text cached. The
         * stop flag is checked after each row, so a stop takes effect within one formatting call
         * plus the 50 ms pause. Header rows and null entries are skipped.
         */
        @Override
        public void run() {
            this.setName("TextFormatting");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            if (mFacebooks == null || mFacebooks.size() == 0) {
                return;
            }
            // A builder of its own so this thread never takes the lock on the adapter's UI
            // builder.
            _builder = new SpannableStringBuilder();

            for (Iterator<Message> i = mFacebooks.iterator(); i.hasNext();) {
                Facebook.Message facebook = i.next();
                if (facebook != null && Long.valueOf(facebook.user_id) > 0) {
                    formatStr(_builder, facebook);
                }
                if (isStop) {
                    break;
                }
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {
                }
            }
            // Clears the shared reference under the adapter's lock once the pass ends or is
            // stopped, unless a newer thread has taken its place.
            synchronized (FacebookCommonAdapter.this) {
                if (mFormatThread == this) mFormatThread = null;
            }
            _builder = null;
        }
    }

    /**
     * The top separator shows at position 0 or right after a header. The bottom one shows only
     * right before a header, so the last row never gets one. For example, rows header, post, post,
     * header give the first post a top line and the second post a bottom line.
     */
    void setSeparaor(ViewHolder holder, int position) {
       if(position == 0){
           holder.topSeparator.setVisibility(View.VISIBLE);
       }
       else{
           if(Long.valueOf(getItem(position - 1).user_id)< 0)
               holder.topSeparator.setVisibility(View.VISIBLE);
       }
       if(position != mFacebooks.size() -1 ){
           if(Long.valueOf(getItem(position + 1).user_id)< 0)
               holder.bottomSeparator.setVisibility(View.VISIBLE);
       }
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows, those with a negative user_id, cannot be clicked or selected; post rows
        // can.
        return Long.valueOf(getItem(position).user_id) < 0 ? false : true;
    }
}
