/*
 * Shows the signed-in account's Facebook friends as a searchable list read from locally synced
 * data. On resume it gets the client and data helper; if no user is active it opens the login
 * screen once. Otherwise it builds the adapter's cursor in setIndexerCursor and loads a User list
 * on a worker thread in refreshList, with UI updates posted through mHandler. Typing in the search
 * box reruns the same friend query with a name-prefix clause. A refresh starts a sync, and a
 * SYNC_FINISH broadcast then reloads the list or finishes the activity. The static flags carry
 * login and sync state across resumes.
 */
package com.htc.socialnetwork.facebook;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import com.htc.socialnetwork.facebook.adapter.PeopleAdapter;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListItemSeparable;
import com.htc.widget.HtcListView;
import com.htc.widget.SearchBoxView;

import java.util.ArrayList;
import java.util.List;

public class FacebookUserActivity extends Activity implements Constants,
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	private static final String LOG_TAG = "FacebookUserActivity";
	/**
	 * Set when the login screen is launched; the next resume that finds an active user uses it to
	 * start one full sync, then clears it.
	 */
	private static boolean sIsFirstLogin = false;
	/**
	 * True while a sync started here is running, so a later resume shows the progress indicator;
	 * cleared by the finish broadcast or by a client exception.
	 */
	private static boolean sBackgroundUpdating = false;
	private static final int REFRESH_ID = Menu.FIRST;
	private static final int MY_PROFILE_ID = Menu.FIRST + 1;
	private PeopleAdapter mAdapter = null;


	private InputMethodManager mInputManager;
	private User mCurrentUser;
	private HtcListView mListView;
    private SearchBoxView mSearchBox;
	private TextView mFilterText;
	private String[] mOptions;
	private int mNewPos;
	private ProgressBar mProgressBar;
	private View mEmptyView;
	private boolean mEmptyViewAdded;

	private Handler mHandler;

	private SocialNetworkClient mSoClient = null;
	private SocialNetworkDataHelper mSoHelper = null;

	private BackgroundReceiver mBackgroundReceiver;
	private IntentFilter mFilter;

	/**
	 * Empty until onResume reads the active user id.
	 */
	private String mAccountId = "";
	/**
	 * Lets onResume open the login screen only once per instance, so returning without logging in
	 * finishes the activity instead of looping; onDestroy sets it back to true.
	 */
	private boolean mShowLogin = true;
	/**
	 * Owned here: setIndexerCursor closes the previous cursor before opening a new one.
	 */
	private Cursor mCursor = null;
	/**
	 * Friend queries filter on this row id, which is looked up once from mAccountId and then
	 * cached.
	 */
	private String mUserRowId = "";
	private String mLoginName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBackgroundReceiver = new BackgroundReceiver();
		mFilter = new IntentFilter();
		// The only action BackgroundReceiver acts on.
		mFilter.addAction("com.htc.socialnetwork.action.SYNC_FINISH");

		layoutAssignment();

		// An empty count makes the title read "(0)" until the first list load.
		setTitle("");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so sync results are handled only while the
		// activity is in the foreground.
		registerReceiver(mBackgroundReceiver, mFilter);

		Log.d(LOG_TAG, "onResume");
		try {

			if (mSoClient == null) {
				mSoClient = SocialNetworkFactory.getSNClientByName("facebook",
						this);
			}

			if (mSoHelper == null)
				mSoHelper = mSoClient.getDataHelper();

			mAccountId = mSoHelper.getActiveUserId();

			if (TextUtils.isEmpty(mAccountId)) {
				Log.d(LOG_TAG, "not login");
				// Returning here skips the indicator update at the end of the method.
				if (mShowLogin) {
					mShowLogin = false;
					sIsFirstLogin = true;
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setClass(this, Facebook_login.class);
					startActivity(i);
					return;
				}

				finish();
				return;
			} else {
				Log.d(LOG_TAG, "login");
				mLoginName = mSoHelper.getActiveUserName();
				// First resume after a login: start a full sync and show the indicator.
				if (sIsFirstLogin) {
					RefreshAll();
					sBackgroundUpdating = true;
					sIsFirstLogin = false;
				}
				// This comes before refreshList because mAdapter is created in setIndexerCursor,
				// and the runnable posted by refreshList calls mAdapter.updateList.
				setIndexerCursor(null);

				refreshList();
			}

		} catch (SocialNetworkException e1) {
			e1.printStackTrace();
			sBackgroundUpdating = false;
			// Any error code other than ERROR_NETWORK shows DIALOG_CONNECTION_ERROR, and cancelling it
			// finishes the activity through onCancel. With ERROR_NETWORK the list is still loaded from local data.
			if (e1.getErrorCode() != SocialNetworkException.ERROR_NETWORK) {
				Dialog d = FacebookDialogHelper.onCreateDialog(DIALOG_CONNECTION_ERROR, this);
				d.setOnCancelListener(this);
				d.show();
				return;
			} else {

				setIndexerCursor(null);

				refreshList();
			}
		}

		if (sBackgroundUpdating)
			setIndicator(true);
		else
			setIndicator(false);

	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(mBackgroundReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mShowLogin = true;

		if (mAdapter != null) {
			mAdapter.changeCursor(null);
			mAdapter.release();
			mAdapter = null;
		}

		if (mListView != null)
			mListView.setAdapter(null);
	}

	/**
	 * Posts to mHandler, so callers such as the broadcast receiver need not be on the UI thread.
	 * It does nothing until layoutAssignment has set both views.
	 */
	public void setIndicator(final boolean run) {
		if (mProgressBar == null || mEmptyView == null)
			return;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (run) {
					mProgressBar.setVisibility(View.VISIBLE);
					((TextView) mEmptyView)
							.setText(R.string.now_loading);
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
		menu.add(0, REFRESH_ID, 0, R.string.refresh).setIcon(
				R.drawable.icon_menu_refresh);
		menu.add(0, MY_PROFILE_ID, 0, R.string.myprofile).setIcon(
				R.drawable.icon_menu_profile);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item, handled or not, still passes on to the superclass.
		switch (item.getItemId()) {
		case REFRESH_ID:
			// Without a network a dialog is shown; cancelling it finishes the activity through
			// onCancel.
			if (mSoClient.isNetworkAvailable() != true) {
				Dialog d = FacebookDialogHelper.onCreateDialog(DIALOG_NONETWORK, this);
				d.setOnCancelListener(this);
				d.show();
			} else {
				RefreshAll();
			}
			break;
		case MY_PROFILE_ID: {
			Intent intent = new Intent(this, FacebookProfileTab.class);
			intent.putExtra("com.facebook.theusername", mLoginName);
			intent.putExtra("com.facebook.theuserid", mAccountId);
			// The profile screen gets an empty icon URL for the user's own profile.
			intent.putExtra("com.facebook.theusericon", "");
			startActivity(intent);
		}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A sync is requested only when Utils.getAccount returns an account. Type 1 is the sync type
	 * BackgroundReceiver waits for.
	 */
	private void RefreshAll() {
		Account MyAccount = Utils.getAccount(this);

		if (MyAccount != null) {
			mSoHelper.doSync(getBaseContext(), "facebook", 1, null);
			sBackgroundUpdating = true;
			setIndicator(true);
		}
	}

	/**
	 * For example, count "12" gives "<facebook> - <friends> (12)", and an empty count gives "(0)".
	 * The text is written to both action bar title views.
	 */
	private void setTitle(String count) {
		String titleText = getString(R.string.facebook) + " - "
				+ getString(R.string.friends);
		titleText += " (" + (TextUtils.isEmpty(count) ? "0" : count) + ")";

		TextView title = (TextView) findViewById(R.id.abs__action_bar_title);
		title.setText(titleText);
		TextView otherTitle = (TextView) findViewById(R.id.action_bar_title);
		otherTitle.setText(titleText);
	}

	void refreshList() {
		// The query runs off the UI thread; the adapter, title and footer are updated on the UI
		// thread through mHandler.
		new Thread() {

			@Override
			public void run() {
				final List<User> userList = getFilterUserList("");
				mHandler.post(new Runnable() {
					@Override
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
	 * Builds a name-prefix clause from str and returns one User per matching friend. Single quotes
	 * become spaces, so "O'Ne" gives " (user_name like 'O Ne%')". A null or empty str adds no
	 * clause. If the client or the query fails, the result is an empty list.
	 */
	protected List<User> getFilterUserList(CharSequence str) {
		String nameVal = null;
		String orig_where = "";

		Cursor c = null;
		if (str != null) {
			Log.d(LOG_TAG, "constraint " + str);
			// quotes would break the SQL literal below
			nameVal = str.toString().replaceAll("'", " ");
			if (nameVal.length() == 0)
				nameVal = null;
		}

		if (!TextUtils.isEmpty(nameVal)) {
			String queryStr = "'" + nameVal + "%'";

			orig_where = " (user_name like " + queryStr + ")";
		}

		try {
			if (mSoClient == null) {
				mSoClient = SocialNetworkFactory.getSNClientByName("facebook",
						this);
			}

			if (mSoHelper == null)
				mSoHelper = mSoClient.getDataHelper();

			// The lookup uses mAccountId, so onResume must have read it first.
			if (TextUtils.isEmpty(mUserRowId))
				mUserRowId = mSoHelper.getUserRowId(mAccountId, null);

			c = getFriendData(mUserRowId, mSoHelper, orig_where, "user_name");
		} catch (SocialNetworkException e2) {
			e2.printStackTrace();
		}

		List<User> userList = new ArrayList<User>();
		int iCount = 0;

		if (c != null) {
			// The indexes follow getFriendData's column order: 0 user_id, 1 _id, 2 user_name, 3
			// buddy_icon_url.
			while ((c.moveToNext())) {
				userList.add(new User());
				userList.get(iCount).setId(c.getString(0));
				userList.get(iCount).setUserName(c.getString(2));
				userList.get(iCount).setBuddyIconURL(c.getString(3));

				iCount++;
			}
			c.close();
		}

		return userList;
	}

	/**
	 * mEmptyViewAdded records whether the footer is attached, so the footer is added or removed
	 * only when that state changes. It starts true because layoutAssignment attaches the footer.
	 */
	protected void updateFooterView(boolean showEmptyView) {
		if (showEmptyView && !mEmptyViewAdded) {
			mListView.addFooterView(mEmptyView);
			((TextView) mEmptyView).setText(R.string.no_friends);
			mEmptyViewAdded = true;
		} else if (!showEmptyView && mEmptyViewAdded) {
			mListView.removeFooterView(mEmptyView);
			mEmptyViewAdded = false;
		}

	}

	private void layoutAssignment() {
		setContentView(R.layout.people_list);

		mInputManager = (InputMethodManager) getBaseContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		mProgressBar = (ProgressBar) findViewById(R.id.title_refresh_progress);

		// The search box becomes a non-selectable list header, so every list position is shifted
		// by the header count.
		mSearchBox = (SearchBoxView) getLayoutInflater().inflate(R.layout.search_box, null, false);
		mSearchBox.setTag(new Separable(false, true));
		mSearchBox.setBackgroundColor(getResources().getColor(R.color.topspace_background));
		// The empty view is added as a footer further down; this flag must match that.
		mEmptyViewAdded = true;
		View innerView = mSearchBox.getChildAt(0);
		innerView.setBackgroundColor(0x00000000); // transparent
		int padding = getApplicationContext().getResources().getDimensionPixelOffset(R.dimen.search_box_view_padding);
		mSearchBox.setPadding(padding, 0, padding, 0);
		// modify empty view
		mEmptyView = getLayoutInflater().inflate(R.layout.empty_user, null, false);
		mEmptyView.setTag(new Separable(false, true));
		((TextView) mEmptyView).setText(R.string.no_friends);
		
		mListView = (HtcListView) findViewById(R.id.listView);
		mListView.addHeaderView(mSearchBox, null, false);
		mListView.addFooterView(mEmptyView, null, false);
		mListView.setTopBorderHeight(0);
		mListView.setOnItemLongClickListener(new HtcAdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(HtcAdapterView<?> parent,
					View convertView, int position, long id) {
				// Converts the list position to an adapter index. Presses on the header or on the
				// empty footer fall outside 0..count-1 and are consumed by returning true.
				mNewPos = position - mListView.getHeaderViewsCount();
				return ((mNewPos >= 0 && mNewPos < (mAdapter.getCount())) ? handleLongClick(
						parent, convertView, mNewPos, id) : true);
			}
		});

		mListView
				.setOnItemClickListener(new HtcAdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(HtcAdapterView<?> parent,
							View view, int position, long id) {
						// For example, with one header the first friend row is position 1, which
						// gives index 0.
						mNewPos = position - mListView.getHeaderViewsCount();
						if (mNewPos >= 0 && mNewPos < mAdapter.getCount()) {
							Intent intent = new Intent(
									FacebookUserActivity.this,
									FacebookProfileTab.class);
							intent.putExtra(
									"com.facebook.theusername",
									mAdapter.getItem(mNewPos).getUserName());
							intent.putExtra("com.facebook.theuserid", mAdapter
									.getItem(mNewPos).getId());
							intent.putExtra(
									"com.facebook.theusericon",
									mAdapter.getItem(mNewPos)
											.getBuddyIconURL());
							Log.d(LOG_TAG,
									"Userid = "
											+ mAdapter.getItem(mNewPos).getId());
							startActivity(intent);
						}
					}

				});

		mEmptyViewAdded = true;
		// Created during onCreate, so the Runnables posted by setIndicator and refreshList run on
		// the main thread.
		mHandler = new Handler();

		mListView.setFocusableInTouchMode(true);
		// Fast scroll stays on only while the filter text is empty; FilterTextWatcher switches it.
		mListView.setFastScrollEnabled(true);
		mListView.setVerticalScrollBarEnabled(false);

		mFilterText = mSearchBox.getTextField();
		if (mFilterText != null) {
			String searchHintString = getString(R.string.search_profile_hint);
			mFilterText.setHint(searchHintString);
			mFilterText.addTextChangedListener(new FilterTextWatcher());
		}
	}

	/**
	 * Stores the pressed user and the option labels in fields, because onClick reads them by index
	 * when the dialog calls back. The dialog is shown only while the window has focus.
	 */
	private boolean handleLongClick(HtcAdapterView<?> parent, View view,
			int position, long id) {
		HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
		builder.setTitle(R.string.options);
		mCurrentUser = mAdapter.getItem(position);
		mOptions = new String[] { getString(R.string.show_user_profile) };
		builder.setItems(mOptions, this);
		if (hasWindowFocus())
			builder.show();
		return true;
	}

	class FilterTextWatcher implements TextWatcher {

		/**
		 * Unlike refreshList, this runs the query on the UI thread for each edit. Clearing the
		 * text also rebuilds the adapter cursor through setIndexerCursor.
		 */
		public void afterTextChanged(Editable s) {
			if (mFilterText != null) {
				CharSequence str = mFilterText.getText();
				if (TextUtils.isEmpty(str)) {
					mListView.setFastScrollEnabled(true);
					setIndexerCursor(null);
				} else {
					mListView.setFastScrollEnabled(false);
				}
				List<User> userList = getFilterUserList(str);
				mAdapter.updateList(userList, str.toString());
				updateFooterView(userList.size() == 0);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

	class BackgroundReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.htc.socialnetwork.action.SYNC_FINISH")) {
				final String result = intent.getStringExtra("SYNC_RESULT");
				String SerName = intent.getStringExtra("SYNC_SERVICE");
				int SyncType = intent.getIntExtra("SYNC_TYPE", -1);
				Log.d(LOG_TAG, "SocialNetworkClient.SYNC_FINISH, result = "
						+ result + ", SerName = " + SerName + ", SyncType = "
						+ Double.toString(SyncType));
				// Only the Facebook sync of type 1, the kind RefreshAll requests, is handled;
				// broadcasts about other syncs are ignored.
				if (SerName.equals("facebook") && SyncType == 1) {
					sBackgroundUpdating = false;
					setIndicator(false);
					// On success the cursor and list are reloaded; any other result shows a toast
					// and finishes the activity.
					if (result.equals("SYNC_SUCCESS")) {
						setIndexerCursor(null);
						refreshList();
					} else {
						Toast.makeText(
								FacebookUserActivity.this,
								FacebookUserActivity.this
										.getString(R.string.connectionerror),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}
	}

	/**
	 * Gives fixed answers to the HtcListItemSeparable queries; the search header and the empty
	 * footer are both tagged with draw false and separate true.
	 */
	class Separable implements HtcListItemSeparable {

		boolean showSeparate;
		boolean showDraw;

		public Separable(boolean draw, boolean separate) {
			showDraw = draw;
			showSeparate = separate;
		}

		@Override
		public boolean shouldDrawOnThis() {
			return showDraw;
		}

		@Override
		public boolean shouldSeparate(Object obj) {
			return showSeparate;
		}

	}

	/**
	 * Builds the friend query. For example, sid 3, uid 7, szWhere " (user_name like 'Jo%')" and
	 * order "user_name" give "SELECT user_id, _id, user_name, buddy_icon_url FROM user WHERE sid =
	 * 3 AND friend = 'F' AND friend_of = 7 AND  (user_name like 'Jo%') ORDER BY user_name". It
	 * returns null if the query throws, and the caller owns the returned cursor.
	 */
	private Cursor getFriendData(String uid, SocialNetworkDataHelper soHelper,
			String szWhere, String szOrder) {
		String orig_where = "";
		String orig_name = "user";
		String orig_column = "user_id, _id, user_name, buddy_icon_url";
		String sid = soHelper.getServiceId();
		String value = "sid = " + sid + " AND friend = 'F' AND friend_of = "
				+ uid;
		Cursor c = null;

		if (szWhere != null && szWhere.length() != 0) {
			orig_where = "SELECT " + orig_column + " FROM " + orig_name
					+ " WHERE " + value + " AND " + szWhere;
		} else {
			orig_where = "SELECT " + orig_column + " FROM " + orig_name
					+ " WHERE " + value;
		}

		if (szOrder != null && szOrder.length() != 0) {
			orig_where += (" ORDER BY " + szOrder);
		}

		try {
			c = soHelper.rawQuery(orig_where);
		} catch (SocialNetworkException e) {
			e.printStackTrace();
		}
		return c;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A negative which is a button rather than a list item, so the option stays empty and the
		// activity finishes. A list item's index selects a label from mOptions.
		String option = "";
		if (which >= 0)
			option = mOptions[which];

		if (option.equals(getString(R.string.show_user_profile))) {
			Intent intent = new Intent(this, FacebookProfileTab.class);
			intent.putExtra("com.facebook.theusername", mCurrentUser.getUserName());
			intent.putExtra("com.facebook.theuserid", mCurrentUser.getId());
			intent.putExtra("com.facebook.theusericon", mCurrentUser.getBuddyIconURL());
			startActivity(intent);
		} else
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(LOG_TAG,
				"onActivityResult = " + Integer.toString(requestCode));
		switch (requestCode) {
		// Coming back from network settings starts a refresh only if a network is now available.
		case ACTIVITY_NETWORK_SETTING:
			if (mSoClient.isNetworkAvailable() != true) {
			} else {
				RefreshAll();
			}
			break;
		}
	}

	/**
	 * Opens a new friend cursor with the given clause, which is null in every call shown. On the
	 * first call it creates the adapter from that cursor; later calls swap the cursor with
	 * changeCursor. The adapter is attached to the list only once.
	 */
	public void setIndexerCursor(String WHERECLAUSE) {

		try {
			if (mSoClient == null) {
				mSoClient = SocialNetworkFactory.getSNClientByName("facebook",
						this);
			}

			if (mSoHelper == null)
				mSoHelper = mSoClient.getDataHelper();

			if (TextUtils.isEmpty(mUserRowId))
				mUserRowId = mSoHelper.getUserRowId(mAccountId, null);

			// The previous cursor is closed before a new one is opened, so only one is held at a
			// time.
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}

			mCursor = getFriendData(mUserRowId, mSoHelper, WHERECLAUSE,
					"user_name");

			if (mAdapter == null) {
				mAdapter = new PeopleAdapter(FacebookUserActivity.this,
						R.layout.message_common, mCursor,
						new String[] { "user_name" },
						new int[] { android.R.id.text1 }, mHandler, true);
			} else {
				mAdapter.changeCursor(mCursor);
			}

			if (mListView.getAdapter() == null) {
				mListView.setAdapter(mAdapter);
			}

		} catch (SocialNetworkException e1) {
			e1.printStackTrace();
		}
	}

}
