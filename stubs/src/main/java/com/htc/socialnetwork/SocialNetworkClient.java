/* Stand-in for the maker's social-network library client (com.htc.socialnetwork.SocialNetworkClient). Each
 * service's client lives in its part, extends this class with a public (Context) constructor and is handed out by
 * SocialNetworkFactory. The library keeps the signed-in user and the friends table (SocialNetworkDataHelper); a
 * client supplies sign-in and the service's data through the calls below. */
package com.htc.socialnetwork;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URL;
import java.util.List;

public abstract class SocialNetworkClient {
    protected final Context mContext;
    private final String mServiceName;
    private final String mAccountType;
    private SocialNetworkDataHelper mDataHelper;

    /** serviceName is the factory's name ("flickr"), accountType the Android account type. */
    protected SocialNetworkClient(Context context, String serviceName, String accountType) {
        mContext = context;
        mServiceName = serviceName;
        mAccountType = accountType;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public synchronized SocialNetworkDataHelper getDataHelper() {
        if (mDataHelper == null) mDataHelper = new SocialNetworkDataHelper(mContext, this);
        return mDataHelper;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The page where a web sign-in starts. */
    public URL getLoginURL() throws SocialNetworkException {
        throw unsupported("getLoginURL");
    }

    /** Completes a web sign-in; returns the signed-in user name, or null or "" while it is not approved. */
    public String doAuth() throws SocialNetworkException {
        throw unsupported("doAuth");
    }

    /** Signs in with a name and password; true on success. */
    public boolean doAuth(String userName, String password) throws SocialNetworkException {
        throw unsupported("doAuth");
    }

    /** The session token of the signed-in user. */
    public abstract String getSessionToken() throws SocialNetworkException, AuthenticationException;

    /** The signed-in user (id, name, icon). */
    public abstract User getLoginUser() throws SocialNetworkException, AuthenticationException;

    /** Ends the session with the service. */
    public boolean Logout() throws SocialNetworkException {
        return true;
    }

    /**
     * The signed-in user's friends for SocialNetworkDataHelper.doSync: type is its bit mask (1 friends, 65535
     * everything). Null leaves the stored friends as they are.
     */
    public List<User> getFriends(int type) throws SocialNetworkException, AuthenticationException {
        return null;
    }

    /** Called by doSync after the friends table is written, e.g. to write Contacts and Calendar. */
    public void onFriendsSynced(Context context, int type, List<User> friends)
            throws SocialNetworkException, AuthenticationException {
    }

    /** Opens the system's add-account flow for this service's account type. */
    public void launchAccountManager(Activity activity) {
        AccountManager.get(activity).addAccount(mAccountType, null, null, null, activity, null, null);
    }

    private SocialNetworkException unsupported(String call) {
        return new SocialNetworkException(SocialNetworkException.ERROR_NOT_SUPPORTED, mServiceName + ": " + call);
    }
}
