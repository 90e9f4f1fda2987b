/*
 * Adapts FlickrEngine to the SocialNetworkClient interface under the name "flickr". Each call
 * looks up the engine for the first account of the client's type, delegates to it, and rewraps a
 * FlickrException as a SocialNetworkException with the same code. getFriends turns the engine's
 * self contacts into User objects. onFriendsSynced turns them back into Person objects and hands
 * them to FlickrContactDbWriter, keyed by the data helper's active user name.
 */
package com.htc.socialnetwork.flickr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.htc.opensense.social.Person;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.User;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The "flickr" client that SocialNetworkFactory hands out, over FlickrEngine: the frob/token web
 * sign-in, the session, and the friends that the library's data helper stores on doSync and that
 * go on into Contacts through FlickrContactDbWriter.
 */
public class FlickrClient extends SocialNetworkClient {

    public FlickrClient(Context context) {
        super(context, "flickr", "com.htc.socialnetwork.flickr");
    }

    /** The engine, with the session of the signed-in account when there is one. */
    private FlickrEngine getEngine() throws SocialNetworkException {
        // Only the first account of the type is used; if none exists, null is passed to
        // getInstance.
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(getAccountType());
        try {
            return FlickrEngine.getInstance(mContext, accounts.length > 0 ? accounts[0] : null);
        } catch (FlickrException e) {
            // The Flickr error code carries over, so callers can tell failures apart by code
            // alone.
            throw new SocialNetworkException(e.getCode(), e);
        }
    }

    @Override
    public URL getLoginURL() throws SocialNetworkException {
        try {
            return getEngine().getLoginURL();
        } catch (FlickrException e) {
            throw new SocialNetworkException(e.getCode(), e);
        }
    }

    @Override
    public String doAuth() throws SocialNetworkException {
        try {
            return getEngine().doAuth();
        } catch (FlickrException e) {
            throw new SocialNetworkException(e.getCode(), e);
        }
    }

    @Override
    public String getSessionToken() throws SocialNetworkException, AuthenticationException {
        // A missing token becomes an AuthenticationException, so callers never receive a null
        // session token.
        String token = getEngine().getAuthenticatedToken();
        if (token == null) {
            throw new AuthenticationException("not signed in to flickr");
        }
        return token;
    }

    @Override
    public User getLoginUser() throws SocialNetworkException, AuthenticationException {
        FlickrEngine engine = getEngine();
        // The engine's own authentication state decides this, not whether an account exists.
        if (!engine.isAuthenticated()) {
            throw new AuthenticationException("not signed in to flickr");
        }
        User user = new User();
        user.setId(engine.getLoginUserId());
        user.setUserName(engine.getLoginUserName());
        return user;
    }

    @Override
    public boolean Logout() throws SocialNetworkException {
        try {
            // The engine's logout result is passed on as is.
            return getEngine().logout();
        } catch (FlickrException e) {
            throw new SocialNetworkException(e.getCode(), e);
        }
    }

    /** The signed-in user's contacts, for the friends bit (1) of type. */
    @Override
    public List<User> getFriends(int type) throws SocialNetworkException, AuthenticationException {
        // Only bit 1 asks for friends: type 2 returns null, while type 1 or 3 returns the list.
        if ((type & 1) == 0) {
            return null;
        }
        List<User> friends = new ArrayList<User>();
        try {
            // Each contact is copied field by field; the list is empty when the engine returns no
            // contacts.
            for (Person person : getEngine().getSelfContacts()) {
                User user = new User();
                user.setId(person.getId());
                user.setUserName(person.getUserName());
                user.setFullName(person.getFullName());
                user.setBuddyIconURL(person.getBuddyIconUrl());
                friends.add(user);
            }
        } catch (FlickrException e) {
            throw new SocialNetworkException(e.getCode(), e);
        }
        return friends;
    }

    /** Writes the stored friends into Contacts under the Flickr account. */
    @Override
    public void onFriendsSynced(Context context, int type, List<User> friends) {
        // A null list means nothing was stored, so Contacts are left untouched.
        if (friends == null) {
            return;
        }
        List<Person> persons = new ArrayList<Person>();
        // Only the id, user name and buddy icon URL carry over into each Person.
        for (User user : friends) {
            Person person = new Person();
            person.setId(user.getId());
            person.setUserName(user.getUserName());
            person.setBuddyIconUrl(user.getBuddyIconURL());
            persons.add(person);
        }
        // The writer is keyed by the data helper's active user name, not by the account looked up
        // in getEngine.
        new FlickrContactDbWriter(context, getDataHelper().getActiveUserName()).syncFriends(persons);
    }
}
