/*
 * Gives the shared SocialNetworkClient interface its Facebook behaviour on top of the
 * FacebookEngine singleton. Every call re-reads the session token and hands it to the engine
 * before use. A token from a fresh sign-in is preferred over the one the data helper stored. This
 * matters because the engine is shared and keeps whichever token it got last. Friends and events
 * come back as JSON and are turned into User and Event objects, with epoch seconds turned into
 * milliseconds.
 */
package com.htc.socialnetwork.facebook;

import android.accounts.Account;
import android.content.Context;

import com.htc.plugin.facebook.Profile;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.Event;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client that SocialNetworkFactory hands out for "facebook", over FacebookEngine: sign-in with
 * e-mail and password, the signed-in user, the friends with their details, and after the friends
 * sync the contacts, birthdays and events through FacebookContactDbWriter.
 */
public class FacebookClient extends SocialNetworkClient {
    /** The session of a sign-in that setActiveAccount has not stored yet. */
    private String mSessionToken;

    public FacebookClient(Context context) {
        super(context, "facebook", Facebook_login.FACEBOOK_ACCOUNT_TYPE);
    }

    private FacebookEngine getEngine() {
        // Passing the token on every call resets the shared engine's token, which another caller
        // may have changed in the meantime.
        return FacebookEngine.getInstance(mContext, getSessionToken());
    }

    @Override
    public boolean doAuth(String email, String password) throws SocialNetworkException {
        // The engine is taken with no token so a login does not send an old session; login returns
        // null when Facebook refuses the credentials.
        mSessionToken = FacebookEngine.getInstance(mContext, null).login(email, password);
        return mSessionToken != null;
    }

    @Override
    public String getSessionToken() {
        // A sign-in not yet stored wins over the stored session.
        return mSessionToken != null ? mSessionToken : getDataHelper().getSessionToken();
    }

    @Override
    public User getLoginUser() throws SocialNetworkException, AuthenticationException {
        Profile p = getEngine().getProfile("me");
        User user = new User();
        user.setId(p.user_id);
        user.setUserName(p.user_name);
        user.setBuddyIconURL(p.pic_square);
        return user;
    }

    @Override
    public boolean Logout() {
        getEngine().logout();
        // The engine logs out and clears its token even when the server call fails, so this always
        // reports true.
        mSessionToken = null;
        return true;
    }

    @Override
    public List<User> getFriends(int type) throws SocialNetworkException, AuthenticationException {
        JSONArray array = getEngine().getFriends("me");
        List<User> friends = new ArrayList<User>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            User u = new User();
            u.setId(opt(o, "id"));
            u.setUserName(opt(o, "name"));
            u.setBuddyIconURL(opt(o, "pic_square"));
            u.setLargeBuddyIconURL(opt(o, "pic_big"));
            u.setBirthday(opt(o, "birthday_date"));
            u.setEmailAddress(opt(o, "email"));
            u.setCellNumber(opt(o, "cell"));
            u.setPhoneNumber(opt(o, "phone"));
            JSONObject status = o.optJSONObject("status");
            if (status != null) {
                u.setStatus(opt(status, "message"));
                // Facebook gives epoch seconds, so 1300000000 becomes 1300000000000 ms; a missing
                // time gives 0.
                u.setStatusUpdateTime(status.optLong("time") * 1000);
            }
            friends.add(u);
        }
        return friends;
    }

    /** Writes the friends into Contacts (birthdays into Calendar) and their events onto them. */
    @Override
    public void onFriendsSynced(Context context, int type, List<User> friends)
            throws SocialNetworkException, AuthenticationException {
        Account account = Utils.getAccount(context);
        // Without an account or a friend list, nothing is written.
        if (account == null || friends == null) return;
        FacebookContactDbWriter writer = new FacebookContactDbWriter(context, account.name);
        Set<String> ids = new HashSet<String>();
        for (User u : friends) ids.add(u.getId());
        // The ids of the friends just fetched go to deleteContacts before the friends are added or
        // updated.
        writer.deleteContacts(ids);
        writer.addOrUpdateContacts(friends);
        JSONArray array = getEngine().getEvents("me");
        List<Event> events = new ArrayList<Event>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            Event e = new Event();
            e.setId(opt(o, "id"));
            e.setCreator(opt(o, "creator"));
            e.setName(opt(o, "name"));
            e.setDescription(opt(o, "description"));
            e.setStartTime(o.optLong("start_time") * 1000);
            e.setEndTime(o.optLong("end_time") * 1000);
            events.add(e);
        }
        writer.syncEvents(events);
    }

    private static String opt(JSONObject o, String key) {
        // A key that is missing or JSON null gives null rather than the empty string optString
        // would return.
        return o.isNull(key) ? null : o.optString(key);
    }
}
