/*
 * Wraps the Flickr REST API in one process-wide engine that reads, parses and writes photos,
 * photosets, comments, favorites and contacts. getInstance reads the API key and shared secret
 * from a raw resource on the first call, then copies the given account's token and nsid into the
 * engine on each call that passes an account. Each API method gets a request map from
 * FlickrUtils.setParams over the shared base parameters (api_key, format and, once signed in,
 * auth_token), adds its own arguments, and sends it signed with the secret through getResult or
 * postResult. The JSON replies are mapped into Album, Medium, Comment or Person objects by
 * FlickrUtils loaders. Sign-in must run in order: getFrob or getLoginURL builds the browser link,
 * the user grants access, then doAuth trades the stored frob for a token.
 */
package com.htc.socialnetwork.flickr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.opensense.social.Album;
import com.htc.opensense.social.Comment;
import com.htc.opensense.social.Medium;
import com.htc.opensense.social.Person;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared engine, created only through getInstance; the API_METHOD_* names and the MAX_*
 * paging limits it uses come from FlickrConstants. Instance state (token, nsid, frob, base
 * parameters) is shared by every caller holding the engine, so a getInstance call with another
 * account replaces the identity for all of them.
 */
public final class FlickrEngine implements FlickrConstants {

    // //////// CONSTANTS ////////
    private static final String LOG_TAG = "FlickrEngine";

    /**
     * Selectors for getMedia's for_type argument; "photoset" also selects the photoset branch in
     * getComments, which uses the literal "photo" for single photos.
     */
    private static final String GET_MEDIA_FOR_TYPE_USER = "user";
    private static final String GET_MEDIA_FOR_TYPE_PHOTOSET = "photoset";
    private static final String GET_MEDIA_FOR_TYPE_CONTACTS_RECENT = "contacts_recent";
    private static final String GET_MEDIA_FOR_TYPE_SELF_RECENT = "self_recent";

    /**
     * Sent as the "extras" parameter by getMedia and getContactsMedia to ask for these extra
     * fields on each returned photo; entries are joined with a comma and a space.
     */
    private static final String sExtrasParams = new StringBuffer() //
            .append("owner_name").append(", ")
            .append("date_taken").append(", ")
            .append("date_upload").append(", ")
            .append("icon_server").append(", ")
            .append("original_format").append(", ")
            .append("last_update").append(", ")
            .append("tags").append(", ")
            .append("machine_tags").append(", ")
            .append("url_l").append(", ")
            .append("o_dims").append(", ")
            .append("views").append(", ")
            .append("media").append(", ")
            .append("path_alias").append(", ")
            .append("count_comments").append(", ")
            .append("count_faves").append(", ")
            .append("count_tags").append(", ")
            .append("count_notes").toString();

    // //////// STATIC VARIABLES ////////
    /** Static instance of Flickr engine. */
    private static FlickrEngine sFlickrEngine = null;
    /**
     * Static, yet assigned only in the constructor, which getInstance calls only while no engine
     * exists; every signed request and the auth link read it.
     */
    private static String mSecret;

    // //////// INSTANCE VARIABLES ////////
    private HashMap<String, Object> mParams;

    /**
     * Identity of the signed-in user, set either from account user data in getInstance or from the
     * auth.getToken reply in getTokenWithFrob.
     */
    private String mUserNSID;
    private String mUserName;
    private String mAuthenticatedToken;
    private String mApiKey;
    /**
     * Both are filled by getFrob; mFrob is later read by getTokenWithFrob, so doAuth depends on a
     * prior getFrob on this engine.
     */
    private String mAuthLink;
    private String mFrob;

    // //////// CLASS METHODS ////////
    public static FlickrEngine getInstance(Context context, Account account)
            throws FlickrException {
        // Credentials are read only while no engine exists; if reading fails or either key is
        // absent, nothing is cached and the next call tries the resource again.
        try {
            if (sFlickrEngine == null) {
                String api_key = null, secret = null;
                // get api_key and secret from raw file
                InputStream inStream = context.getResources()
                        .openRawResource(R.raw.initvalues);

                // Lines are matched by prefix including the trailing space, so "api_key abc"
                // yields "abc"; unmatched lines are ignored, and if a key appears twice the later
                // line wins.
                BufferedReader din = new BufferedReader(new InputStreamReader(
                        inStream));

                String curLine;
                try {
                    while ((curLine = din.readLine()) != null) {
                        if (curLine.startsWith("api_key ")) {
                            api_key = curLine.substring("api_key ".length());
                        } else if (curLine.startsWith("secret ")) {
                            secret = curLine.substring("secret ".length());
                        }
                    }
                } finally {
                    // Closes the reader even when readLine throws; that IOException then reaches
                    // the catch below and becomes error 2008.
                    din.close();
                }

                // Both values are required; with either missing the engine is not created and
                // error 2008 is raised.
                if ((api_key != null) && (secret != null)) {
                    sFlickrEngine = new FlickrEngine(api_key, secret);
                } else {
                    throw new FlickrException(2008);
                }
            }
            // With a null account the engine keeps whatever token and identity an earlier call or
            // sign-in left in it.
            if (account != null) {
                AccountManager am = AccountManager.get(context);
                // Token and nsid come from the account's user data under "authtoken" and "nsid";
                // the display name is the account name itself.
                String token = am.getUserData(account, "authtoken");
                sFlickrEngine.setAuthenticatedToken(token);
                sFlickrEngine.setLoginUserId(am.getUserData(account, "nsid"));
                sFlickrEngine.setLoginUserName(account.name);

                // Placing the token in the base map is what makes later requests authenticated;
                // isAuthenticated and checkToken both look for this key.
                sFlickrEngine.getParams().put("auth_token", token);
            }
            return sFlickrEngine;
        } catch (IOException e) {
            throw new FlickrException(2008, e);
        } catch (UnsupportedOperationException e) {
            throw new FlickrException(2008, e);
        } catch (Exception e) {
            throw new FlickrException(2008, e);
        }
    }

    // //////// CONSTRUCTORS ////////
    private FlickrEngine(String api_key, String secret) {
        // Seeds the base parameters shared by every request: the API key and a JSON response
        // format.
        mApiKey = api_key;
        mSecret = secret;

        mParams = new HashMap<String, Object>();
        mParams.put("api_key", mApiKey);
        mParams.put("format", "json");
    }

    /**
     * Returns the live map, not a copy, so puts and removes made through it (getInstance, doAuth,
     * logout) change every later request.
     */
    public HashMap<String, Object> getParams() {
        return mParams;
    }

    /** The shared secret, which also signs the upload's form fields (FlickrUtils.getSignature). */
    public String getSecret() {
        return mSecret;
    }

    // //////// INSTANCE METHODS ////////
    /**
     * Get the authentication frob.
     * 
     * @throws FlickrException
     */
    public void getFrob() throws FlickrException {
        // Asks Flickr for a frob, then turns it into the sign-in link the user must open; the
        // token request in getTokenWithFrob reuses the stored frob.
        Log.d(LOG_TAG, "getFrob");
        HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                API_METHOD_AUTH_GET_FROB);
        // The frob request is sent without an auth token even when one is present in the base
        // parameters.
        if (params.containsKey("auth_token")) {
            params.remove("auth_token");
        }
        // Reply is expected as {"frob":{"_content":...}}; a different shape becomes error 2022 and
        // leaves mFrob unchanged.
        JSONObject result = FlickrUtils.getResult(params, mSecret);
        try {
            mFrob = result.getJSONObject("frob").getString("_content");
        } catch (JSONException e) {
            Log.d(LOG_TAG, "getFrob failed!", e);
            throw new FlickrException(2022, "getFrob failed!", e);
        }
        Log.i(LOG_TAG, String.format("getFrob %s", mFrob));

        // build the mobile authentication link
        params.remove("method");
        // The link carries api_key, frob and perms=write but no method or format, and is signed
        // with the secret by encodeUri before being appended to sAuthUrl.
        params.remove("format");
        params.put("frob", mFrob);
        params.put("perms", "write");
        mAuthLink = FlickrUtils.sAuthUrl
                + FlickrUtils.encodeUri(REST_URL, params, mSecret).build()
                        .toString();
        Log.i(LOG_TAG, String.format("getFrob mAuthLink=%s", mAuthLink));
    }

    public String getAuthLink() {
        return mAuthLink;
    }

    public String getLoginUserId() {
        return mUserNSID;
    }

    public void setLoginUserId(String nsid) {
        mUserNSID = nsid;
    }

    public String getLoginUserName() {
        return mUserName;
    }

    public void setLoginUserName(String username) {
        mUserName = username;
    }

    public String getAuthenticatedToken() {
        return mAuthenticatedToken;
    }

    public void setAuthenticatedToken(String token) {
        mAuthenticatedToken = token;
    }

    /**
     * Get login URL.
     * 
     * @return java.net.URL.
     * @throws FlickrException
     */
    public URL getLoginURL() throws FlickrException {
        // Always requests a fresh frob, so any earlier link and frob are replaced; a link that
        // does not parse as a URL becomes error 2007.
        try {
            Log.d(LOG_TAG, "getLoginURL");
            getFrob();
            return new URL(getAuthLink());
        } catch (MalformedURLException e) {
            throw new FlickrException(2007, e);
        }
    }

    /**
     * Check if currently authenticated on Flickr. <br>
     * 1. check whether auth token, nsid, and auth token parameter are set.
     */
    public boolean isAuthenticated() {
        // All four must hold: the token field, the nsid, and a non-empty auth_token in the base
        // map. After logout the token is null, so this returns false even though the nsid stays
        // set.
        return getAuthenticatedToken() != null
                && getLoginUserId() != null
                && getParams().containsKey("auth_token")
                && !TextUtils.isEmpty(getParams().get("auth_token")
                        .toString());
    }

    /**
     * Get token by frob.
     * 
     * @throws FlickrException
     */
    public String doAuth() throws FlickrException {
        // Must follow getFrob and the user's approval in the browser; getTokenWithFrob also sets
        // the nsid and username from the reply.
        String token = getTokenWithFrob();
        String nsid = getLoginUserId();
        setAuthenticatedToken(token);
        // Storing the token in the base map makes every later call authenticated without the
        // caller passing it.
        getParams().put("auth_token", token);
        Log.d(LOG_TAG, String.format(
                "doAuth return: nsid=%s, username=%s", nsid,
                getLoginUserName()));
        // Prefers the username and falls back to the nsid when the username is empty.
        return !TextUtils.isEmpty(getLoginUserName()) ? getLoginUserName()
                : getLoginUserId();
    }

    /**
     * Only drops the token from the base map and the token field; nsid and username stay set, and
     * the result is always true.
     */
    public boolean logout() throws FlickrException {
        HashMap<String, Object> params = getParams();
        if (params.containsKey("auth_token")) {
            params.remove("auth_token");
        }
        setAuthenticatedToken(null);
        return true;

    }

    public String getTokenWithFrob() throws FlickrException {

        // Exchanges the frob for a token, sent without any auth token; if no frob was fetched, the
        // request goes out without one.
        HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                API_METHOD_AUTH_GET_TOKEN);

        if (params.containsKey("auth_token")) {
            params.remove("auth_token");
        }
        if (mFrob != null) {
            params.put("frob", mFrob);
        }

        try {
            // Expects auth.token._content plus auth.user.nsid and auth.user.username; a missing
            // field raises 2022 before the nsid or username are changed.
            JSONObject result = FlickrUtils.getResult(params, mSecret);
            JSONObject oAuth = result.getJSONObject("auth");
            String token = oAuth.getJSONObject("token").getString(
                    "_content");
            Log.d("tag", "getToken succeeded");

            oAuth = oAuth.getJSONObject("user");
            setLoginUserId(oAuth.getString("nsid"));
            setLoginUserName(oAuth.getString("username"));

            return token;
        } catch (JSONException e) {
            throw new FlickrException(2022, "getToken failed!", e);
        }
    }

    /**
     * Without an auth_token in the base map no request is made and the result is false.
     */
    public boolean checkToken() throws FlickrException {

        HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                API_METHOD_AUTH_CHECK_TOKEN);

        boolean rc = false;

        if (params.containsKey("auth_token")) {
            try {
                JSONObject result = FlickrUtils.getResult(params, mSecret);
                String perms = result.getJSONObject("auth").getString(
                        "perms");
                // Any granted level other than "none" (for example "read" or "write") counts as a
                // valid token.
                rc = !perms.equals("none");
            } catch (FlickrException e) {
                // Error 2013 from the call is taken to mean the token is not valid and yields
                // false; every other code is rethrown.
                if (e.getCode() != 2013) {
                    throw e;
                }
            } catch (JSONException e) {
                throw new FlickrException(2022, "checkToken failed!", e);
            }
        }
        return rc;
    }

    public List<Comment> getCommentsForPhotoset(String photoset_id)
            throws FlickrException {
        return getComments(GET_MEDIA_FOR_TYPE_PHOTOSET, photoset_id);
    }

    public List<Comment> getCommentsForPhoto(String photo_id)
            throws FlickrException {
        return getComments("photo", photo_id);
    }

    /**
     * Accepts only "photoset" or "photo" as type; each picks both the API method and the id
     * parameter name.
     */
    private List<Comment> getComments(String type, String id)
            throws FlickrException {
        List<Comment> comments = new ArrayList<Comment>();

        HashMap<String, Object> params;
        if (type.equals(GET_MEDIA_FOR_TYPE_PHOTOSET)) {
            params = FlickrUtils.setParams(getParams(),
                    API_METHOD_PHOTOSETS_COMMENTS_GET_LIST);
            params.put("photoset_id", id);
        } else if (type.equals("photo")) {
            params = FlickrUtils.setParams(getParams(),
                    API_METHOD_PHOTOS_COMMENTS_GET_LIST);
            params.put("photo_id", id);
        } else {
            throw new FlickrException(2000, String.format(
                    "getComments does not accept type %s", type));
        }

        try {
            // A parse failure anywhere, including partway through the loop, ends reading and
            // returns the comments gathered so far, which is an empty list when the reply holds no
            // comment array.
            JSONObject result = FlickrUtils.getResult(params, mSecret);
            JSONArray oComments = result.getJSONObject("comments")
                    .getJSONArray("comment");
            for (int i = 0; i < oComments.length(); i++) {
                JSONObject o = oComments.getJSONObject(i);
                comments.add(FlickrUtils.loadCommentFromJson(o, new Comment()));
            }
        } catch (JSONException e) {
            // no comments in the result
        }
        return comments;
    }

    public Person getPerson(String user_id) throws FlickrException {
        // Null and empty ids are rejected before any request.
        if (TextUtils.isEmpty(user_id)) {
            throw new FlickrException(2000,
                    "getPerson was passed an invalid user_id!");
        }

        Person person = new Person();

        HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                API_METHOD_PEOPLE_GET_INFO);
        params.put("user_id", user_id);

        try {
            JSONObject result = FlickrUtils.getResult(params, mSecret);
            JSONObject oPerson = result.getJSONObject("person");

            FlickrUtils.loadPersonFromJson(oPerson, person);
        } catch (JSONException e) {
            // A reply without a "person" object is reported with the same message as a bad id and
            // without the cause.
            throw new FlickrException(2022,
                    "getPerson was passed an invalid user_id!");
        }
        return person;
    }

    /* Photoset-related methods */
    /**
     * Create a new photoset for the calling user.
     * 
     * @param album
     * @return Album.
     * @throws FlickrException
     */
    public Album addPhotoset(Album album) throws FlickrException {
        // Title and cover photo id are required, the description is optional; the album passed in
        // is updated with the new id and web link and returned.
        if (album == null) {
            throw new FlickrException(2000,
                    "addPhotoset was passed a null album!");
        }

        // validate title and primary photo id
        if (TextUtils.isEmpty(album.getName())) {
            throw new FlickrException(2000,
                    "addPhotoset was passed an invalid album title!");
        }

        if (TextUtils.isEmpty(album.getCoverId())) {
            throw new FlickrException(2000,
                    "addPhotoset was passed an invalid album cover id!");
        }

        HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                API_METHOD_PHOTOSETS_CREATE);
        params.put("title", album.getName());
        params.put("primary_photo_id", album.getCoverId());

        if (!TextUtils.isEmpty(album.getDescription())) {
            params.put("description", album.getDescription());
        }

        try {
            // Sent with postResult since it creates data; a reply missing photoset id or url
            // raises 2022 and leaves the album unchanged.
            JSONObject result = FlickrUtils.postResult(params, mSecret);
            JSONObject obj = result.getJSONObject("photoset");

            String photoset_id = obj.getString("id");
            String photoset_url = obj.getString("url");

            album.setId(photoset_id);
            album.setWebLink(photoset_url);
        } catch (JSONException e) {
            throw new FlickrException(2022, "addPhotoset failed!", e);
        }

        return album;
    }

    public List<Album> getPhotosetsForUser(String uid) throws FlickrException {
        return getPhotosetsForUser(uid, null);
    }

    public List<Album> getPhotosetsForUser(String uid, List<String> aids)
            throws FlickrException {
        // A null or empty uid still gives a one-item list, which getPhotosets skips, so the result
        // is an empty list rather than the invalid-parameters error.
        List<String> uids = new ArrayList<String>();
        uids.add(uid);
        return getPhotosets(uids, aids);
    }

    public List<Album> getPhotosets(List<String> uids, List<String> aids)
            throws FlickrException {
        // Two modes: with user ids, each user's photoset list is fetched and aids, if any, only
        // filter it; with no user ids, each aid is fetched by id. Example: uids=[u1], aids=[a2]
        // returns only a2, and only if u1 owns it.
        List<Album> albums = new ArrayList<Album>();

        // are we fetching photosets for one or more users?
        if (uids == null) {
            uids = new ArrayList<String>();
        }

        // are we fetching one or more photosets?
        if (aids == null) {
            aids = new ArrayList<String>();
        }

        // fetch photosets for one or more users
        if (uids.size() > 0) {
            HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                    API_METHOD_PHOTOSETS_GET_LIST);
            // The same request map is reused and user_id is overwritten on each pass; empty ids
            // are skipped without a request.
            for (String uid : uids) {
                if (!TextUtils.isEmpty(uid)) {
                    params.put("user_id", uid);
                    try {
                        JSONObject result = FlickrUtils
                                .getResult(params, mSecret);
                        JSONArray oPhotosets = result.getJSONObject(
                                "photosets").getJSONArray(
                                        "photoset");
                        for (int i = 0; i < oPhotosets.length(); i++) {
                            JSONObject albumObj = oPhotosets.getJSONObject(i);
                            String aid = albumObj.getString("id");
                            if (aids.size() == 0
                                    || (aids.size() > 0 && aids.contains(aid))) {
                                // Each album is loaded with the signed-in user's nsid as an extra
                                // argument to loadAlbumFromJson.
                                Album album = FlickrUtils.loadAlbumFromJson(
                                        albumObj, new Album(),
                                        getLoginUserId());
                                albums.add(album);
                            }
                        }
                    } catch (JSONException e) {
                        // skip this user
                    }
                }
            }
        }
        // fetch photosets by id's
        else if (aids.size() > 0) {
            HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                    API_METHOD_PHOTOSETS_GET_INFO);
            for (String aid : aids) {
                if (!TextUtils.isEmpty(aid)) {
                    params.put("photoset_id", aid);
                    try {
                        JSONObject result = FlickrUtils
                                .getResult(params, mSecret);
                        JSONObject obj = result
                                .getJSONObject("photoset");
                        Album album = FlickrUtils.loadAlbumFromJson(obj,
                                new Album(), getLoginUserId());
                        albums.add(album);
                    } catch (JSONException e) {
                        // skip this photoset
                    }
                }
            }
        }

        // Checked after the branches, but when both lists are empty neither branch ran, so no
        // request was sent before this error.
        if (uids.size() == 0 && aids.size() == 0) {
            throw new FlickrException(2000,
                    "getAlbums invalid parameters!");
        }

        return albums;
    }

    public List<Medium> getPhotosForUser(String uid) throws FlickrException {
        // These wrappers pass "photos" or "videos" through to getMedia, which sends it as the
        // media filter.
        return getMediaForUser(uid, "photos");
    }

    public List<Medium> getVideosForUser(String uid) throws FlickrException {
        return getMediaForUser(uid, "videos");
    }

    public List<Medium> getPhotosForPhotoset(String photoset_id)
            throws FlickrException {
        return getMediaForPhotoset(photoset_id, "photos");
    }

    public List<Medium> getVideosForPhotoset(String photoset_id)
            throws FlickrException {
        return getMediaForPhotoset(photoset_id, "videos");
    }

    public List<Medium> getMediaForUser(String uid, String medium_type)
            throws FlickrException {
        return getMedia(GET_MEDIA_FOR_TYPE_USER, uid, medium_type, null);
    }

    /**
     * The sync time travels in a Bundle; getMedia rejects zero and divides it by 1000 before
     * sending.
     */
    public List<Medium> getMediaRecent(long previous_synctime)
            throws FlickrException {

        Bundle bundle = new Bundle();
        bundle.putLong(LAST_SYNC_SELF_MEDIA, previous_synctime);
        return getMedia(GET_MEDIA_FOR_TYPE_SELF_RECENT, null, null, bundle);
    }

    public List<Medium> getMediaForPhotoset(String photoset_id,
            String medium_type) throws FlickrException {
        return getMedia(GET_MEDIA_FOR_TYPE_PHOTOSET, photoset_id, medium_type,
                null);
    }

    /**
     * Same as getMediaRecent but for contacts' uploads; a zero time is rejected by getMedia.
     */
    public List<Medium> getContactsMediaExtensive(long previous_synctime)
            throws FlickrException {
        Bundle bundle = new Bundle();
        bundle.putLong(LAST_SYNC_CONTACTS_MEDIA, previous_synctime);
        return getMedia(GET_MEDIA_FOR_TYPE_CONTACTS_RECENT, null, null, bundle);
    }

    /**
     * One request with no paging, at most MAX_CONTACTS_PHOTOS items; a reply without a photo array
     * gives an empty list, while one without "photos" raises 2022.
     */
    public List<Medium> getContactsMedia() throws FlickrException {
        List<Medium> media = new ArrayList<Medium>();
        HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                API_METHOD_PHOTOS_GET_CONTACTS_PHOTOS);
        params.put("count", MAX_CONTACTS_PHOTOS);
        params.put("extras", sExtrasParams);

        try {
            JSONObject result = FlickrUtils.getResult(params, mSecret);
            JSONObject obj = result.getJSONObject("photos");
            JSONArray oPhotos = null;
            try {
                oPhotos = obj.getJSONArray("photo");
            } catch (JSONException e) {
                // no photo array in the result
            }

            if (oPhotos != null) {
                for (int i = 0; i < oPhotos.length(); i++) {
                    JSONObject photoObj = oPhotos.getJSONObject(i);
                    if (photoObj != null) {
                        Medium photo = FlickrUtils.loadMediumFromJson(photoObj,
                                new Medium(), null);
                        media.add(photo);
                    }
                }
            }

        } catch (JSONException e) {
            throw new FlickrException(2022,
                    "getContactsMedia failed!", e);
        }

        return media;
    }

    public List<Medium> getMedia(String for_type, String id,
            String medium_type, Bundle optional_data) throws FlickrException {
        // Checks the arguments in order: for_type must be set, an id is required for the user and
        // photoset types, and each recent type needs its sync time.
        if (TextUtils.isEmpty(for_type)) {
            throw new FlickrException(2000,
                    "getMedia was passed an invalid for_type!");
        }

        if (!for_type.equals(GET_MEDIA_FOR_TYPE_SELF_RECENT)
                && !for_type.equals(GET_MEDIA_FOR_TYPE_CONTACTS_RECENT)) {
            if (TextUtils.isEmpty(id)) {
                throw new FlickrException(2000,
                        "getMedia was passed an invalid id!");
            }
        }
        // recent types need a previous sync time
        if (for_type.equals(GET_MEDIA_FOR_TYPE_SELF_RECENT)
                && (optional_data == null || optional_data
                        .getLong(LAST_SYNC_SELF_MEDIA) == 0)) {
            throw new FlickrException(2000,
                    "getMedia was passed an invalid last_self_media_sync time!");
        }
        // Bundle.getLong returns 0 for a missing key, so an absent time and an explicit zero are
        // both rejected.
        if (for_type.equals(GET_MEDIA_FOR_TYPE_CONTACTS_RECENT)
                && (optional_data == null || optional_data
                        .getLong(LAST_SYNC_CONTACTS_MEDIA) == 0)) {
            throw new FlickrException(2000,
                    "getMedia was passed an invalid last_contacts_media_sync time!");
        }

        List<Medium> media = new ArrayList<Medium>();
        HashMap<String, Object> params = null;
        if (for_type.equals(GET_MEDIA_FOR_TYPE_USER)) {
            params = FlickrUtils.setParams(getParams(),
                    API_METHOD_PHOTOS_SEARCH);
            params.put("user_id", id);

        } else if (for_type.equals(GET_MEDIA_FOR_TYPE_PHOTOSET)) {
            params = FlickrUtils.setParams(getParams(),
                    API_METHOD_PHOTOSETS_GET_PHOTOS);
            params.put("photoset_id", id);

        } else if (for_type.equals(GET_MEDIA_FOR_TYPE_SELF_RECENT)) {

            // Time is divided by 1000 before sending, so 90,500 becomes 90; sub-second parts are
            // dropped.
            long previous_synctime = optional_data
                    .getLong(LAST_SYNC_SELF_MEDIA) / 1000;
            params = FlickrUtils.setParams(getParams(),
                    API_METHOD_PHOTOS_RECENTLY_UPDATED);
            params.put("min_date", previous_synctime);

        } else if (for_type.equals(GET_MEDIA_FOR_TYPE_CONTACTS_RECENT)) {
            long previous_synctime = optional_data
                    .getLong(LAST_SYNC_CONTACTS_MEDIA) / 1000;
                    params = FlickrUtils.setParams(getParams(),
                            API_METHOD_PHOTOS_SEARCH);
                    // Searches as the signed-in user with contacts "all", newest uploads first,
                    // limited to uploads at or after the given time.
                    params.put("user_id", "me");
                    params.put("min_upload_date", previous_synctime);
                    params.put("sort", "date-posted-desc");
                    params.put("contacts", "all");
        } else {
            throw new FlickrException(2000,
                    "getMedia was passed an invalid for_type!");
        }

        // Only the user and photoset paths receive a medium type; the recent paths pass null, so
        // no media filter is sent.
        if (!TextUtils.isEmpty(medium_type)) {
            params.put("media", medium_type);
        }

        params.put("per_page", MAX_PHOTOS_PER_PAGE);
        params.put("extras", sExtrasParams);

        // total starts at the cap only to enter the loop; page 1 replaces it with the server's
        // total capped at MAX_RETRIEVED_PHOTOS, and each item taken counts it down. With a total
        // of 250 and per_page 100, pages 1 to 3 add 100, 100 and 50, then the loop ends.
        int page = 1;
        int total = MAX_RETRIEVED_PHOTOS;
        String optional_owner_nsid;

        while (total > 0) {
            params.put("page", page);
            try {
                // Photoset replies wrap their list under "photoset", every other method under
                // "photos".
                String name = for_type.equals(GET_MEDIA_FOR_TYPE_PHOTOSET) ? "photoset"
                        : "photos";
                JSONObject obj = FlickrUtils.getResult(params,
                        mSecret).getJSONObject(name);
                if (obj != null) {
                    if (page == 1) {
                        total = obj.getInt("total");
                        if (total > MAX_RETRIEVED_PHOTOS) {
                            total = MAX_RETRIEVED_PHOTOS;
                        }
                    }
                    // Only photoset replies give the owner at the top level; it is passed so each
                    // medium can carry it, and null is passed otherwise.
                    optional_owner_nsid = for_type
                            .equals(GET_MEDIA_FOR_TYPE_PHOTOSET) ? obj
                            .getString("owner") : null;
                    obj.getInt("perpage");
                    JSONArray objs = null;
                    try {
                        objs = obj.getJSONArray("photo");
                    } catch (JSONException e) {
                        // no photo array in the result
                    }

                    if (objs != null) {
                        for (int i = 0; i < objs.length() && total > 0; i++, total--) {
                            JSONObject photoObj = objs.getJSONObject(i);
                            if (photoObj != null) {
                                Medium photo = FlickrUtils.loadMediumFromJson(
                                        photoObj, new Medium(),
                                        optional_owner_nsid);
                                media.add(photo);
                            }
                        }
                        page++;
                    } else {
                        total = 0;
                    }
                }
            } catch (JSONException e) {
                // A parse failure on the first page is an error, while one on a later page just
                // stops paging and keeps the earlier pages.
                if (page == 1) {
                    throw new FlickrException(2022,
                            "getMediaForUser failed at page 1!",
                            e);
                }
                total = 0;
            }
        }

        return media;
    }

    public void deletePhotoset(String photoset_id) throws FlickrException {
        // Sent by POST; the reply body is not read, so only an exception thrown by postResult
        // signals failure.
        if (TextUtils.isEmpty(photoset_id)) {
            throw new FlickrException(2000,
                    "deletePhotoset was passed an invalid photoset_id!");
        }

        HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                API_METHOD_PHOTOSETS_DELETE);
        params.put("photoset_id", photoset_id);
        FlickrUtils.postResult(params, mSecret);
    }

    /*
     * Photoset Meta Informaiton
     */
    public void editPhotoset(String photoset_id, String title,
            String description) throws FlickrException {
        // Id and title are required; an empty description is not sent at all.
        if (TextUtils.isEmpty(photoset_id)) {
            throw new FlickrException(2000,
                    "editPhotoset was passed an invalid photoset_id!");
        }

        if (TextUtils.isEmpty(title)) {
            throw new FlickrException(2000,
                    "editPhotoset was passed an invalid title!");
        }

        HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                API_METHOD_PHOTOSETS_EDIT_META);
        params.put("photoset_id", photoset_id);
        params.put("title", title);

        if (!TextUtils.isEmpty(description)) {
            params.put("description", description);
        }

        FlickrUtils.postResult(params, mSecret);
    }

    public void favoritePhoto(String photo_id) throws FlickrException {
        editFavorite(photo_id, true);
    }

    public void unfavoritePhoto(String photo_id) throws FlickrException {
        editFavorite(photo_id, false);
    }

    /**
     * One path serves both add and remove; the flag picks the API method and appears in the error
     * message.
     */
    private void editFavorite(String photo_id, boolean favorite)
            throws FlickrException {
        if (TextUtils.isEmpty(photo_id)) {
            throw new FlickrException(2000,
                    String.format(
                            "editFavorite was passed an invalid photo_id! favorite=%b",
                            favorite));
        }

        HashMap<String, Object> params = FlickrUtils.setParams(
                getParams(),
                favorite ? API_METHOD_FAVORITES_ADD
                        : API_METHOD_FAVORITES_REMOVE);
        params.put("photo_id", photo_id);
        FlickrUtils.postResult(params, mSecret);
    }

    public void addCommentForPhoto(String photo_id, String comment)
            throws FlickrException {
        addComment(true, photo_id, comment);
    }

    public void addCommentForPhotoset(String photoset_id, String comment)
            throws FlickrException {
        addComment(false, photoset_id, comment);
    }

    /**
     * for_photo picks both the API method and whether the id is sent as photo_id or photoset_id;
     * an empty comment text is rejected.
     */
    private void addComment(boolean for_photo, String id, String comment)
            throws FlickrException {
        if (TextUtils.isEmpty(id)) {
            throw new FlickrException(2000,
                    "addComment was passed an invalid id!");
        }
        if (TextUtils.isEmpty(comment)) {
            throw new FlickrException(2000,
                    "addComment was passed an invalid comment!");
        }

        HashMap<String, Object> params = FlickrUtils.setParams(
                getParams(),
                for_photo ? API_METHOD_PHOTOS_COMMENTS_ADD_COMMENT
                        : API_METHOD_PHOTOSETS_COMMENTS_ADD_COMMENT);
        params.put(for_photo ? "photo_id"
                : "photoset_id", id);
        params.put("comment_text", comment);
        FlickrUtils.postResult(params, mSecret);
    }

    public List<Person> getPublicContacts(String user_id)
            throws FlickrException {
        return getContacts(false, user_id);
    }

    public List<Person> getSelfContacts() throws FlickrException {
        // Uses the signed-in nsid only to pass the empty check; the self request sends no user_id,
        // so a session that never set the nsid gets error 2000.
        return getContacts(true, getLoginUserId());
    }

    private List<Person> getContacts(boolean self, String user_id)
            throws FlickrException {
        // Must specify user if fetch public contacts
        if (TextUtils.isEmpty(user_id)) {
            throw new FlickrException(2000,
                    "getContacts was passed an invalid user_id!");
        }

        List<Person> contacts = new ArrayList<Person>();
        // Self requests use contacts.getList for the signed-in account; other users' contacts come
        // from the public list and need user_id.
        HashMap<String, Object> params = FlickrUtils.setParams(getParams(),
                self ? API_METHOD_CONTACTS_GET_LIST
                        : API_METHOD_CONTACTS_GET_PUBLIC_LIST);
        if (!self) {
            params.put("user_id", user_id);
        }
        params.put("per_page", MAX_CONTACTS_PER_PAGE);

        // Same paging as getMedia: page 1 sets total from the reply, capped at
        // MAX_RETRIEVED_CONTACTS, and each contact taken counts it down until it reaches zero.
        int page = 1;
        int total = MAX_RETRIEVED_CONTACTS;

        while (total > 0) {
            params.put("page", page);
            try {
                JSONObject obj = FlickrUtils.getResult(params,
                        mSecret).getJSONObject("contacts");
                if (obj != null) {
                    if (page == 1) {
                        total = obj.getInt("total");
                        if (total > MAX_RETRIEVED_CONTACTS) {
                            total = MAX_RETRIEVED_CONTACTS;
                        }
                    }
                    obj.getInt("perpage");
                    JSONArray objs = null;
                    try {
                        objs = obj.getJSONArray("contact");
                    } catch (JSONException e) {
                        // no contact array in the result
                    }

                    if (objs != null) {
                        for (int i = 0; i < objs.length() && total > 0; i++, total--) {
                            JSONObject contactObj = objs.getJSONObject(i);
                            if (contactObj != null) {
                                Person contact = FlickrUtils
                                        .loadContactFromJson(contactObj,
                                                new Person());
                                contacts.add(contact);
                            }
                        }
                        page++;
                    } else {
                        total = 0;
                    }
                }
            } catch (JSONException e) {
                // Only a parse failure on page 1 is an error; on a later page the contacts
                // gathered so far are returned.
                if (page == 1) {
                    throw new FlickrException(2022,
                            "getContacts failed at page 1!",
                            e);
                }
                total = 0;
            }
        }
        Log.d(LOG_TAG,
                String.format(
                        "getContacts completed successfully with %d contacts.",
                        contacts.size()));
        return contacts;
    }
}
