/*
 * Shows the active account's friends on the flickr social network as a searchable list, and opens
 * an album screen for a tapped friend. onResume gets the client and data helper and sends the user
 * to a login web view when no active user id exists; otherwise it reads friends from the local
 * user table, and after a first login it also starts a background sync. Friend rows reach the
 * adapter two ways: setIndexerCursor hands it a cursor, while refreshList and the search watcher
 * build a User list and pass it to updateList. A receiver registered only between onResume and
 * onPause handles sync completion. Static flags carry sync and first-login state across instances.
 */
package com.htc.socialnetwork.flickr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.User;
import com.htc.socialnetwork.flickr.adapter.PeopleAdapter;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.util.ArrayList;
import java.util.List;

public class FlickrUserActivity extends Activity implements FlickrConstants,
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private static final String LOG_TAG = "FlickrUserActivity";
    /**
     * REFRESH_ID is the only item added in onCreateOptionsMenu; MY_PROFILE_ID is matched in
     * onOptionsItemSelected.
     */
    private static final int REFRESH_ID = Menu.FIRST;
    private static final int MY_PROFILE_ID = Menu.FIRST + 1;
    private SocialNetworkClient mSoClient = null;
    private SocialNetworkDataHelper mSoHelper = null;
    private IntentFilter mFilter;
    private BackgroundReceiver mBackgroundReceiver;
    private ProgressBar mProgressBar;
    private String[] mOptions;
    private User mCurrentUser;
    private InputMethodManager mInputManager;
    /**
     * Index into the adapter of the last clicked or long-clicked row, with the search-box header
     * already subtracted.
     */
    private int mNewPosition;
    private SearchBoxView mSearchBox;
    private HtcListView mListView;
    private View mEmptyView;
    private TextView mFilterText;
    /**
     * Whether mEmptyView is attached as a list footer, so updateFooterView adds or removes it only
     * when that state changes.
     */
    private boolean mEmptyViewAdded;
    private PeopleAdapter mAdapter;
    private Handler mHandler;
    /**
     * Lets onResume open the login screen once; if the activity resumes still without an active
     * user it finishes instead of prompting again.
     */
    private boolean mShowLogin = true;
    /**
     * Static and so shared by every instance: true while a sync started here is running, cleared
     * by the sync-finish broadcast or a client error in onResume.
     */
    private static boolean sBackgroundUpdating;
    /**
     * Set when the login screen is launched, so the next resume that finds an active user starts
     * one background sync and clears it.
     */
    private static boolean sIsFirstLogin = false;
    /**
     * Active user id from the data helper; empty means nobody is logged in.
     */
    private String mAccountId = "";
    /**
     * Cursor currently handed to the adapter by setIndexerCursor; it is closed before being
     * replaced.
     */
    private Cursor mCursor = null; 
    /**
     * The active user's row id in the local user table, looked up once and then used as friend_of
     * in every friend query.
     */
    private String mUserRowId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackgroundReceiver = new BackgroundReceiver();
        mFilter = new IntentFilter();
        // BackgroundReceiver only sees sync-finish broadcasts; it is registered in onResume, not
        // here.
        mFilter.addAction("com.htc.socialnetwork.action.SYNC_FINISH");
        // Must run before setTitle, which looks up the title text views in the layout inflated
        // here.
        layoutAssignment();
        // An empty count makes setTitle show 0 until the first list load replaces it.
        setTitle("");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so sync results are handled only while the
        // activity is in the foreground.
        registerReceiver(mBackgroundReceiver, mFilter);
        Log.d(LOG_TAG, "onResume");
        
        try {
            if (mSoClient == null)
                mSoClient = SocialNetworkFactory.getSNClientByName("flickr", this);
            
            if (mSoHelper == null)
                mSoHelper = mSoClient.getDataHelper();
            mAccountId = mSoHelper.getActiveUserId();
            
            // No active user: the first time, open the login web view; when the activity comes
            // back and there is still no user, mShowLogin is false and the screen closes.
            if (TextUtils.isEmpty(mAccountId)) {
                Log.d(LOG_TAG, "not login");
                if ( mShowLogin ) {
                    mShowLogin = false;
                    sIsFirstLogin = true;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setClass(this, Flickr_login_webview.class);
                    startActivity(i);
                    return;
                } else {
                    finish();
                    return;
                }
            }

            Log.d(LOG_TAG, "login");
            
            // Runs only right after a login started from this screen. The flag is set here even
            // when RefreshAll finds no account and starts no sync.
            if (sIsFirstLogin) {
                // background refresh
                RefreshAll();
                sBackgroundUpdating = true;
                sIsFirstLogin = false;
                
            } 
            
            // Rebinds the adapter to a fresh unfiltered cursor, then rebuilds the User list on a
            // worker thread.
            setIndexerCursor(null);
            refreshList();
        
        } catch (SocialNetworkException e) {

            Log.e(LOG_TAG, "onResume", e);
            sBackgroundUpdating = false;
            // Error code 2010 is handled like success, loading the list from local data; any other
            // code shows the connection-error dialog, and cancelling it finishes the activity
            // through onCancel.
            if (e.getErrorCode() != 2010) {
                Dialog dialog = FlickrDialogHelper.onCreateDialog(DIALOG_CONNECTION_ERROR, this);
                dialog.setOnCancelListener(this);
                dialog.show();
                return;
                
            } else {
                setIndexerCursor(null);
                refreshList();
            }
        }

        // Because the flag is static, the indicator can also reflect a sync started by an earlier
        // instance of this screen.
        if (sBackgroundUpdating) {
            setIndicator(true);
            
        } else {
            setIndicator(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mBackgroundReceiver);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mShowLogin = true;
        if (mAdapter != null) {
            // Detaches the cursor before releasing the adapter so the list no longer reads from
            // it; the adapter is then cleared from the list as well.
            mAdapter.changeCursor(null);
            mAdapter.release();
            mAdapter = null;
        }
        if (mListView != null)
            mListView.setAdapter(null);
        
    }

    /**
     * Switches the progress bar and the empty footer text between loading and no-friends. The
     * change is posted to mHandler, so callers on any thread are applied on the UI thread. Does
     * nothing until layoutAssignment has created the views.
     */
    public void setIndicator(final boolean run) {
        if (mProgressBar == null || mEmptyView == null)
            return;

        mHandler.post(new Runnable() {

            public void run() {
                if (run) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    ((TextView) mEmptyView).setText(R.string.now_loading);
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    ((TextView) mEmptyView).setText(R.string.no_friends);
                }

            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, REFRESH_ID, 0, R.string.refresh).setIcon(R.drawable.icon_menu_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Makes sure the client exists and reads the active user name; the returned name is
            // not used here.
            case MY_PROFILE_ID:
                try {
                    if (mSoClient == null)
                        mSoClient = SocialNetworkFactory 
                                .getSNClientByName("flickr", this);
                    mSoHelper.getActiveUserName();
                } catch (SocialNetworkException e) {
                    e.printStackTrace();
                }
                break;
                
            case REFRESH_ID:
                // Both the no-network dialog and the sync path report back here: cancelling the
                // dialog finishes the activity via onCancel.
                if (!mSoClient.isNetworkAvailable()) {
                    // display failure dialog when the network is unavailable
                    Dialog dialog = FlickrDialogHelper.onCreateDialog(DIALOG_NONETWORK, this);
                    dialog.setOnCancelListener(this);
                    dialog.show();

                } else {
                    // background refresh
                    RefreshAll();
                }
                
                break;         
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Requests a type 1 sync for "flickr" only when at least one account of ACCOUNT_TYPE exists;
     * the first account serves only as that check. It then marks the sync as running and shows the
     * indicator, both cleared by BackgroundReceiver when a type 1 flickr sync finishes.
     */
    private void RefreshAll() {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts =  accountManager.getAccountsByType(ACCOUNT_TYPE);  
        Account accountAuth = null;
        if (accounts.length > 0){
            accountAuth = accounts[0];
        }        
        if (null != accountAuth){
            mSoHelper.doSync(getBaseContext(), "flickr", 1, null);
        sBackgroundUpdating = true;
        setIndicator(true);
        }              
    }

    /**
     * Writes the same title to the left and center header views as "<flickr> - <friends> (n)"; a
     * null or empty count becomes "0", so setTitle("") ends in "(0)".
     */
    private void setTitle(String count) {
        String title = getString(R.string.flickr) + " - " + getString(R.string.friends);
        count = TextUtils.isEmpty(count) ? "0" : count;
        title = title + " (" + count + ")";
        ((TextView) findViewById(R.id.common_widget_left_textview)).setText(title);
        ((TextView) findViewById(R.id.common_widget_center_textview)).setText(title);
    }

    /**
     * The query runs on a new thread so database work stays off the UI thread; the results are
     * applied through mHandler on the UI thread. Title count and footer follow the list size, so
     * zero friends shows the empty footer.
     */
    void refreshList() {
        new Thread() {
            @Override
            public void run() {
                final List<User> userList = getFilterUserList("");

                mHandler.post(new Runnable() {
                    public void run() {
                        Log.d(LOG_TAG, "refreshList");
                        mAdapter.updateList(userList, "");
                        setTitle(Integer.toString(userList.size()));
                        updateFooterView(userList.size() == 0);
                    }
                });
            }
        }.start();

    }

    /**
     * Returns friends whose user_name starts with the constraint. Single quotes become spaces
     * before the text goes into the SQL literal, and an empty constraint means no filter. Example:
     * "an" gives the clause " (user_name like 'an%')", and "o'ne" is searched as "o ne".
     */
    protected List<User> getFilterUserList(CharSequence constraint) {
        String constraintText = null;
        String szWhere = "";
        Cursor cur = null;

        if (constraint != null) {
            Log.d(LOG_TAG, "constraint " + constraint);
            constraintText = constraint.toString().replaceAll("'", " ");
            if (constraintText.length() == 0) {
                constraintText = null;
            }
        }

        if (!TextUtils.isEmpty(constraintText)) {
            constraintText = "'" + constraintText + "%'";
            szWhere = " (user_name like " + constraintText + ")";
        }
        // Creates the client and helper if needed and caches the user row id, so the first call
        // may do the lookup.
        try {
            if (mSoClient == null)
                mSoClient = SocialNetworkFactory
                        .getSNClientByName("flickr", this);
            
            if (mSoHelper == null)
                mSoHelper = mSoClient.getDataHelper();
            
            if (TextUtils.isEmpty(mUserRowId))
                mUserRowId = mSoHelper.getUserRowId(mAccountId, null);
            cur = getFriendData(mUserRowId, mSoHelper, szWhere, "user_name");

        } catch (SocialNetworkException e) {
            // On a client error cur stays null and an empty list is returned.
            e.printStackTrace();
        }
        // Columns are read by position in getFriendData's SELECT order: 0 user_id, 2 user_name, 3
        // buddy_icon_url; _id at 1 is not read. i is the index of the User just appended.
        int i = 0;

        List<User> userList = new ArrayList<User>();
        if (cur != null) {
            while (cur.moveToNext()) {
                userList.add(new User());
                userList.get(i).setId(cur.getString(0));
                userList.get(i).setUserName(cur.getString(2));
                userList.get(i).setBuddyIconURL(cur.getString(3));
                i++;
            }
            // The cursor is closed here, so it is owned by this method and not by the adapter.
            cur.close();
        }
        return userList;
    }

    protected void updateFooterView(boolean isNoData) {
        // Example: with no results and the footer already attached, nothing changes; once results
        // appear, the footer is removed.
        if (isNoData && !mEmptyViewAdded) {
            mListView.addFooterView(mEmptyView);
            ((TextView) mEmptyView).setText(R.string.no_friends);
            mEmptyViewAdded = true;
        } else if (!isNoData && mEmptyViewAdded) {
            mListView.removeFooterView(mEmptyView);
            mEmptyViewAdded = false;
        }

    }

    private void layoutAssignment() {
        setContentView(R.layout.people_list);	
        mInputManager = (InputMethodManager) getBaseContext()
                .getSystemService("input_method");
        mProgressBar = (ProgressBar) findViewById(R.id.common_widget_left_progress);

        mSearchBox = (SearchBoxView) this.getLayoutInflater().inflate(
                R.layout.search_box, null, false);
        // The tag tells the list not to draw on this view but to separate it from the next item;
        // the empty footer gets the same tag below.
        mSearchBox.setTag(new Separable(false, true));
        mSearchBox.setBackgroundColor(getResources().getColor(
                R.color.topspace_background));
        
        // The footer starts attached by the addFooterView call further down, and this flag has to
        // agree with that.
        mEmptyViewAdded = true;
        View innerView = mSearchBox.getChildAt(0);
        innerView.setBackgroundColor(Color.TRANSPARENT);
        int pad = getApplicationContext().getResources().getDimensionPixelOffset(
                R.dimen.search_box_view_padding);
        mSearchBox.setPadding(pad, 0, pad, 0);
        
        mEmptyView = this.getLayoutInflater().inflate(R.layout.empty_user, null, false);
        mEmptyView.setTag(new Separable(false, true)); 
        ((TextView)mEmptyView).setText(R.string.no_friends);
        
        mListView = (HtcListView) findViewById(R.id.listView);
        // The header shifts every list position by one, which the click listeners undo with
        // getHeaderViewsCount.
        mListView.addHeaderView(mSearchBox, null, false);
        mListView.addFooterView(mEmptyView, null, false);
        mListView.setTopBorderHeight(0);
        
        mListView.setOnItemLongClickListener(new HtcAdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(HtcAdapterView<?> a, View v, int pos, long id) {
                // Only records the position and consumes the long press, so no normal click
                // follows it.
                mNewPosition = pos - mListView.getHeaderViewsCount();
                return true;
            }
        });
        mListView.setOnItemClickListener(new HtcAdapterView.OnItemClickListener() {
            public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
                // Example: with one header, tapping list position 3 picks adapter index 2; the
                // header maps to -1 and the footer to getCount, and both fail the range check.
                mNewPosition = position - mListView.getHeaderViewsCount();
                if (mNewPosition >= 0 && mNewPosition < mAdapter.getCount()) {
                    User user = mAdapter.getItem(mNewPosition);
                    if (user != null) {
                        Intent intent = new Intent();
                        // Service type and user id are always sent; name and thumbnail URL only
                        // when non-empty. The target activity is named by PKG_ALBUM_AP and
                        // CLASS_ALBUM_AP.
                        intent.putExtra(KEY_SERVICE_TYPE, "flickr");                        
                        intent.putExtra(KEY_USER_ID, user.getId());
                        if (!TextUtils.isEmpty(user.getUserName()))
                            intent.putExtra(KEY_ITEM_NAME, user.getUserName());
                        if (!TextUtils.isEmpty(user.getBuddyIconURL()))
                            intent.putExtra(KEY_ITEM_THUMB_URL, user.getBuddyIconURL());
                        
                        intent.setClassName(PKG_ALBUM_AP,
                                CLASS_ALBUM_AP);
                        startActivity(intent);
                    }
                }
            }
        });
 
        mEmptyViewAdded = true;
        // Created on the UI thread, so every Runnable posted to it runs there.
        mHandler = new Handler();

        mListView.setFocusableInTouchMode(true);
        mListView.setFastScrollEnabled(true);
        mListView.setVerticalScrollBarEnabled(false);
        
        mFilterText = mSearchBox.getTextField();
        if (mFilterText != null) {
            mFilterText.setHint(getString(R.string.search_profile_hint));
            // Each edit in the search box re-queries the friend list through FilterTextWatcher.
            mFilterText.addTextChangedListener(new FilterTextWatcher());
        }
    }

    /**
     * Builds an options dialog with one entry, show_user_profile, and remembers the user at pos;
     * the dialog's choice is handled by onClick. pos is used directly as an adapter index.
     */
    @SuppressWarnings("unused")
    private boolean handleLongClick(HtcAdapterView<?> a, View v, int pos, long id) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setTitle(R.string.options);

        mCurrentUser = mAdapter.getItem(pos);
        mOptions = new String[] {
            getString(R.string.show_user_profile)
        };

        builder.setItems(mOptions, this);
        if (hasWindowFocus())
            builder.show();
        return true;

    }
    
    /**
     * Builds raw SQL for the current service's users flagged as friends ('F') of uid, adding
     * szWhere with AND and an ORDER BY when given. Example: uid "7" and order "user_name" give
     * "... WHERE sid = <sid> AND friend = 'F' AND friend_of = 7 ORDER BY user_name". Returns null
     * if the query throws; the caller must close the cursor.
     */
    private Cursor getFriendData(String uid, SocialNetworkDataHelper helper, String szWhere,
            String szOrder) {
        String sid = helper.getServiceId();
        String szSQL = "sid = " + sid + " AND friend = 'F' AND friend_of = " + uid;
        String strRun;        
        if ((szWhere == null) || (szWhere.length() == 0))
            strRun = "SELECT user_id, _id, user_name, buddy_icon_url FROM user WHERE " + szSQL;
        else
            strRun = "SELECT user_id, _id, user_name, buddy_icon_url FROM user WHERE " + szSQL
                    + " AND " + szWhere;

        if ((szOrder != null) && (szOrder.length() != 0))
            strRun += " ORDER BY " + szOrder; 
        
        Cursor cursor = null;
        try {
            cursor = helper.rawQuery(strRun);
        } catch (SocialNetworkException e) {
            e.printStackTrace();
        } 
        return cursor;
     }

    /**
     * Gives fixed answers to the list's divider questions, ignoring which item comes next.
     */
    class Separable implements HtcListItemSeparable {
        boolean showDraw, showSeparate;

        public Separable(boolean show, boolean separate) {
            this.showDraw = show;
            this.showSeparate = separate;
        }

        public boolean shouldDrawOnThis() {
            return showDraw;
        }

        public boolean shouldSeparate(Object nextObject) {
            return showSeparate;
        }
    }

    /**
     * Cancel listener for the connection-error and no-network dialogs: cancelling either leaves
     * the screen.
     */
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * A negative which means a dialog button rather than a list entry, giving an empty selection.
     * Any choice other than show_user_profile finishes the activity; choosing that entry leaves it
     * open.
     */
    public void onClick(DialogInterface dialog, int which) {
        String selOption = "";
        if (which >= 0)
            selOption = mOptions[which];

        if (!selOption.equals(getString(R.string.show_user_profile)))
            finish();
    }
    
    /**
     * Replaces the adapter's cursor with a fresh friend query, where a null szWhere means all
     * friends, ordered by user_name. The first call creates the adapter, binding user_name to
     * text1. The adapter is set on the list only if it has none yet.
     */
    public void setIndexerCursor(String szWhere) {
        try {
            if (mSoClient == null)
                mSoClient = SocialNetworkFactory.getSNClientByName("flickr", this);
            
            if (mSoHelper == null) 
                mSoHelper = mSoClient.getDataHelper();
            
            if (TextUtils.isEmpty(mUserRowId)) 
                mUserRowId = mSoHelper.getUserRowId(mAccountId, null);
            
            // The previous cursor is closed before a new query replaces it.
            if(mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
            
            mCursor = getFriendData(mUserRowId, mSoHelper, szWhere, "user_name");
            
            if (mAdapter == null) {
                mAdapter = new PeopleAdapter(this, 
                                        R.layout.people_item,
                                        mCursor, 
                                        new String[] {
                "user_name" 
            },new int[] {
                android.R.id.text1
            }, mHandler, true);
        } else {
            mAdapter.changeCursor(mCursor);
        }            
            
            if(mListView.getAdapter() == null)
                mListView.setAdapter(mAdapter);
            
        } catch (SocialNetworkException e) {
            e.printStackTrace();
        }
    }

    class BackgroundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.htc.socialnetwork.action.SYNC_FINISH")) {

                String result = intent
                        .getStringExtra("SYNC_RESULT");
                String SerName = intent
                        .getStringExtra("SYNC_SERVICE");
                // Defaults to -1 when the extra is missing, so a broadcast without a type is
                // ignored below.
                int SyncType = intent.getIntExtra("SYNC_TYPE",
                        -1);

                Log.d(LOG_TAG, "SocialNetworkClient.SYNC_FINISH, result = " + result
                        + ", SerName = " + SerName + ", SyncType = " + Double.toString(SyncType));

                // Reacts only to a flickr sync of type 1, the kind RefreshAll requests. Success
                // reloads both the cursor and the User list; any other result shows a
                // connection-error toast and closes the screen.
                if (SerName.equals("flickr")
                        && SyncType == 1) {
                    sBackgroundUpdating = false;
                    setIndicator(false);

                    if (result.equals("SYNC_SUCCESS")) {
                        setIndexerCursor(null);
                        refreshList();
                    } else {
                        Toast.makeText(FlickrUserActivity.this,
                                getString(R.string.connectionerror), Toast.LENGTH_SHORT)
                                .show();
                         finish();
                    }
                }
            }

        }
    }

    class FilterTextWatcher implements TextWatcher {
        
        /**
         * Runs on the UI thread after each edit and queries there. Fast scroll is enabled only for
         * empty text, which also rebinds the adapter to the full unfiltered cursor. The filtered
         * list and the typed text then go to the adapter, and the footer follows the result count.
         */
        public void afterTextChanged(Editable theText) {
            if (mFilterText != null) {
                CharSequence txt = mFilterText.getText();
                if (TextUtils.isEmpty(txt)) {
                    mListView.setFastScrollEnabled(true);
                    setIndexerCursor(null);
                } else {
                    mListView.setFastScrollEnabled(false);
                }
                List<User> list = getFilterUserList(txt);
                mAdapter.updateList(list, txt.toString());
                updateFooterView(list.size() == 0);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }
}
