/*
 * Runs a Flickr sign-in inside an embedded web view and then saves the session as account data.
 * onCreate builds two background tasks around the shared snClient: one fetches the login URL,
 * whose response loads it into mWebView, and one runs doAuth and stores the token and nsid.
 * onResume starts one of them, and every finished page load starts the auth task again, so doAuth
 * is retried after each navigation. When hasLogin is set, onResume shows a dialog that closes the
 * activity instead. onStop and onDestroy reset the URL, cookie syncing and web view state.
 */
package com.htc.socialnetwork.flickr;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.htc.opensense.social.SNConstants;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.socialnetwork.account.BaseLoginActivity;
import com.htc.socialnetwork.account.LoginTasks;
import com.htc.socialnetwork.account.TaskResponse;
import com.htc.socialnetwork.flickr.provider.FlickrStreamProvider;
import com.htc.widget.HtcAlertDialog;

import java.util.ArrayList;

public class Flickr_login_webview extends BaseLoginActivity implements SNConstants,FlickrConstants{
	private static final String LOG_TAG = "Flickr_login_webview";

	/**
	 * Dialog id that onResume shows when hasLogin is true; onCreateDialog builds it and any other
	 * id goes to the base class.
	 */
	public static final int DIALOG_NO_MULTIPLE_ACCOUNT = 201;
	
	private HTCWebView mWebView;
	
	/*
	 * The login URL is obtained in onResume(); it is cleared in onStop(), so a new one is fetched on the next resume.
	 */
	
	String loginUrl = null;
	/**
	 * Both tasks are built in onCreate; callers choose one with setCurrentRunnable and then call
	 * startTask.
	 */
	BaseLoginActivity.TaskCallable doAuthRunnable = null;
	BaseLoginActivity.TaskCallable getUrlRunnable = null;
	/**
	 * Only setLogoutUI sets this to true, and nothing in this class resets it.
	 */
	boolean hasLogin = false;
	
	private SocialNetworkClient snClient;

	@Override
    public void onCreate(Bundle savedInstanceState) {

		try {
			// A factory failure is only printed, so the activity still continues through
			// super.onCreate.
			snClient = SocialNetworkFactory.getSNClientByName(getServiceName() , this);
		} catch (SocialNetworkException e1) {
			e1.printStackTrace();
		}
        super.onCreate(savedInstanceState);
        
        getUrlRunnable = new TaskCallable(this) {
			
			@Override
			public String doWork() throws SocialNetworkException {
				return snClient.getLoginURL().toString() ;
			}
		} .setResponse(new GetLoginUrlResponse()) ;
        
        doAuthRunnable = new TaskCallable(this) {
			
			@Override
			public String doWork() throws SocialNetworkException {
				// The token and nsid are stored only for a non-null, non-empty result, but
				// setActiveAccount runs either way.
				String result = snClient.doAuth();
				if(result != null && !result.equals("")) {
					try {
						setFlickrAccountExtras();
					} catch(FlickrException e) {
						// Rewraps the FlickrException with its code so the task's
						// SocialNetworkException error path receives it.
						throw new SocialNetworkException(e.getCode(),e);
					}
				}
				snClient.getDataHelper().setActiveAccount();
				return result;
			}
		}.setResponse(new DoAuthResponse());
        
    }
    
    /**
     * Writes the session token and nsid twice: into the account extras Bundle and as rows keyed
     * "authtoken" and "nsid" in the stream provider. If reading the token or user fails, nothing is
     * stored and doAuth fails with a FlickrException (2013 when not signed in).
     */
    private void setFlickrAccountExtras() throws FlickrException {
	    // The session token and user are each read twice, once for the Bundle and once for the
	    // provider rows.
	    Bundle account_extras = new Bundle();
	    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	    try {
	    	account_extras.putString("authtoken", snClient.getSessionToken());
	    	account_extras.putString("nsid", snClient.getLoginUser().getId());
	    	account_extras.putString("MultipleLogin", "true");
	    	account_extras.putString("CanRemove", "true");
	    	ops.add(ContentProviderOperation.
					newInsert(FlickrStreamProvider.UserValues.CONTENT_URI)
					.withValue("_id", "authtoken")
					.withValue("value", snClient.getSessionToken())
					.build());
			ops.add(ContentProviderOperation.
					newInsert(FlickrStreamProvider.UserValues.CONTENT_URI)
					.withValue("_id", "nsid")
					.withValue("value", snClient.getLoginUser().getId())
					.build());
	    } catch (SocialNetworkException ne) {
	        Log.e(LOG_TAG, "setFlickrAccountExtras failed!", ne);
	        throw new FlickrException(ne.getErrorCode(), ne);
	    } catch (AuthenticationException ae) {
	    	Log.e(LOG_TAG, "setFlickrAccountExtras failed!", ae);
	    	// An AuthenticationException has no code of its own, so it is reported as 2013.
	    	throw new FlickrException(2013, ae);
	    }
		// Runs only after every read succeeded; a failed batch is only logged, so the extras can
		// be set while the provider rows are missing.
		setData(account_extras);
		try {
			getContentResolver().	applyBatch(FlickrStreamProvider.AUTHORITY, ops);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "setFlickrAccountExtras failed!", e);
		} catch (OperationApplicationException oae) {
			Log.e(LOG_TAG, "setFlickrAccountExtras failed!", oae);
		} finally {
		    ops.clear();
		}
	}//setFlickrAccountExtras
    
    
	@Override
	protected void initLayout() {

		// Android requires window features to be requested before setContentView, which is why
		// this comes first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.flickr_login_webview);
		// Creates the singleton that onResume, onStop and WebChrome later fetch with getInstance.
		CookieSyncManager.createInstance(this);
		mWebView = (HTCWebView) findViewById(R.id.web);
		mWebView.setWebChromeClient(new WebChrome());
		mWebView.setWebViewClient(mWebViewClient);
		WebSettings settings = mWebView.getSettings();
		settings.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);

		setZoomControls();
		
	}//initLayout
	
	
	public void setLogoutUI(){
		hasLogin = true;
	}
	
	/**
	 * Adds the web view's zoom controls along the bottom of the frame, then hides them
	 * immediately.
	 */
	public void setZoomControls() {
		FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		FrameLayout fl_webview = (FrameLayout) findViewById(R.id.fl_webview);

		View zoom = mWebView.getZoomControls();
		fl_webview.addView(zoom, ZOOM_PARAMS);
		zoom.setVisibility(View.GONE);
	}//setZoomControls

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(LOG_TAG, "onResume");
		
		if(!hasLogin){
			CookieSyncManager.getInstance().startSync();
			
			// Without a network, neither task is started on this resume.
			if (isNetworkAvailable(this)){
				/*
				 * If the login URL has been loaded, run the doAuth runnable,
				 * else get a new login URL and load it into the webView.
				 */
				if(loginUrl != null&&!TextUtils.isEmpty(mWebView.getUrl()) ){
					setCurrentRunnable(doAuthRunnable);
				} else {
					Log.d(LOG_TAG, "set response for LoginUrl");
					setCurrentRunnable(getUrlRunnable);
				}
				startTask();
			}
		}else{
			showDialog(DIALOG_NO_MULTIPLE_ACCOUNT);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		loginUrl = null;
	    CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears cache, history, form data and every cookie, so the next sign-in starts without a
		// stored session.
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.clearFormData();
		CookieManager.getInstance().removeAllCookie();
	}

	class WebChrome extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			setTitle(title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Log.d(LOG_TAG, "change progress " + newProgress);
			// The window progress bar runs from 0 to 10000, so a page progress of 50 becomes 5000,
			// which is half full.
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			if (newProgress == 100) {
				// Writes cookies to storage once a page has fully loaded.
				CookieSyncManager.getInstance().sync();
			}
		}
	}

	final WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every link inside this web view.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(LOG_TAG, "onPageFinished URL: " + url);
			// Skips the auth task when the activity is already closing.
			if(isFinishing()) {
				return;
			}
			// Also fires for the login page itself, so doAuth runs after every page, not only
			// after sign-in.
			setCurrentRunnable(doAuthRunnable);
			startTask();
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}//onConfigurationChanged

	public String getAccountType() {
		return ACCOUNT_TYPE;
	}

	public LoginTasks getLoginTask() {
		return new FlickrLoginTask(getBaseContext(),getServiceName());
	}

	public String getLoginUserName() {
		return null;
	}

	public String getProviderName() {
		// Returns the contacts authority, not the Flickr stream provider.
		return "com.android.contacts";
	}

	public String[] getProviderNames() {
		return FlickrConstants.SYNCABLE_PROVIDERS;
	}

	public String getServiceName() {
		return "flickr";
	}

	public String getServiceTitle() {
		return getString(R.string.flickr);
	}

	public String getLoginTextHint() {
		return "";
	}

	public long getSyncInterval() {
		return FlickrUtils.getSyncInterval(getApplicationContext());
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_NO_MULTIPLE_ACCOUNT) {
			Log.d(LOG_TAG, "create dialog DIALOG_NO_MULTIPLE_ACCOUNT");
			dialog = new HtcAlertDialog.Builder(this)
						.setTitle(getString(R.string.has_login))
						.setMessage(getString(R.string.not_mutiple_account))
						.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel close the activity, so the user cannot stay
								// on this screen.
								finish();
								dialog.dismiss();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								finish();
								dialog.dismiss();
							}
						})
						.create();
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is always consumed. With no history the activity finishes, and
			// otherwise the web view steps back.
			if(!mWebView.canGoBack()){
				finish();
			}
		    mWebView.goBack();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class GetLoginUrlResponse implements TaskResponse<String> {

		@Override
		public void onResult(String result) {
			dismissProgressDialog();
			// Storing the URL lets the next onResume run auth instead of fetching the URL again.
			loginUrl = result;
			mWebView.loadUrl(result);
		}

		@Override
		public void onError(SocialNetworkException e) {
			// Errors and start go to the base class's default handling.
			defaultResponse.onError(e);
		}

		@Override
		public void onStart() {
			defaultResponse.onStart();			
		}
		
	}
	
	class DoAuthResponse implements TaskResponse<String> {

		@Override
		public void onResult(String result) {
			// Only success reaches the base handler. Errors are just logged, and onStart shows
			// nothing.
			defaultResponse.onResult(result);
		}

		@Override
		public void onError(SocialNetworkException e) {
			Log.e(LOG_TAG, "DoAuth Error",e);
		}

		@Override
		public void onStart() {
		}
		
	}
	
	class FlickrLoginTask extends LoginTasks {
		public FlickrLoginTask(Context context,String serviceName) {
			super(context,serviceName);
		}
		/**
		 * Ignores userName, password and bundle. Unlike doAuthRunnable, it sets the active account
		 * only for a non-null result and stores no extras.
		 */
		public String login(String userName, String password, Bundle bundle) throws SocialNetworkException {
			Log.d(LOG_TAG, "call login");
			Log.d(LOG_TAG, "do auth ");
			String result = snClient.doAuth();
			if(result != null) {
				snClient.getDataHelper().setActiveAccount();
			}
			return result;
		}
	
		@Override
		public boolean logout(String userName) {
			boolean result = false;
			try {
				// Returns false when Logout throws.
				result = snClient.Logout();
			} catch (SocialNetworkException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

}
