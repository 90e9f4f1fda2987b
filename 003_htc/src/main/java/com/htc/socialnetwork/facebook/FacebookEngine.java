/*
 * Every call goes through request and send. Parameters become a query string or, for POST, a form
 * body; the current token goes in an Authorization header; the JSON answer is parsed and checked
 * for an error. One instance lives per process with one session token that each getInstance call
 * overwrites, so the token used is whichever caller asked last. Public methods turn answers into
 * Profile, Post, FB_Comment or album maps, filling names and pictures from the "profiles" array
 * sent alongside.
 */
package com.htc.socialnetwork.facebook;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.htc.plugin.facebook.FB_Comment;
import com.htc.plugin.facebook.Post;
import com.htc.plugin.facebook.Profile;
import com.htc.socialnetwork.AuthenticationException;
import com.htc.socialnetwork.SocialNetworkException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Facebook API: JSON over HTTP, Graph style (GET reads, POST writes, DELETE removes,
 * the session token as access_token). The address is the system property
 * {@link #API_URL_PROPERTY}, read at each request, by default Facebook's. Times on the wire are
 * epoch seconds. An answer {"error":{"code":..,"message":..}} throws: code 190 (bad or missing
 * session) an AuthenticationException, any other a SocialNetworkException with that code.
 */
public class FacebookEngine {
    private static final String LOG_TAG = "FacebookEngine";
    public static final String API_URL_PROPERTY = "com.htc.socialnetwork.facebook.api";
    public static final String DEFAULT_API_URL = "https://graph.facebook.com";
    /** The web site that deep links log into. */
    public static final String WEB_URL = "http://www.facebook.com/";
    /**
     * The code Facebook uses for a bad or missing session; send turns it into an
     * AuthenticationException.
     */
    private static final int ERROR_SESSION = 190;
    /**
     * Given to SocialNetworkExceptions made from answers that cannot be parsed or lack an expected
     * field.
     */
    private static final int ERROR_FORMAT = 2011;

    private static FacebookEngine sEngine = null;
    private String mSessionToken;

    private FacebookEngine() {
    }

    /** One engine per process; each call hands it the current session token. */
    public static synchronized FacebookEngine getInstance(Context context, String sessionToken) {
        // Created on first use; the Context is not kept.
        if (sEngine == null) {
            sEngine = new FacebookEngine();
        }
        // Overwrites the token for every holder of the engine, including another thread about to
        // send a request.
        sEngine.mSessionToken = sessionToken;
        return sEngine;
    }

    public static String getApiUrl() {
        // Read at each request, so changing the property redirects later calls without a new
        // engine.
        return System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
    }

    public String getSessionToken() {
        return mSessionToken;
    }

    /** Logs in with e-mail and password; keeps and returns the session, null when refused. */
    public String login(String email, String password) throws SocialNetworkException {
        try {
            JSONObject o = request("POST", "/auth/login", "email", email, "password", password);
            // The answer's access_token replaces whatever token the engine held; an answer without
            // it is a format error.
            mSessionToken = o.getString("access_token");
            return mSessionToken;
        } catch (AuthenticationException e) {
            // A refusal arrives as code 190 and gives null rather than an exception.
            return null;
        } catch (JSONException e) {
            throw error(ERROR_FORMAT, e);
        }
    }

    public void logout() {
        try {
            // Failures are only logged: the local token is cleared whether or not the server ended
            // the session.
            request("POST", "/auth/logout");
        } catch (Exception e) {
            Log.w(LOG_TAG, "logout", e);
        }
        mSessionToken = null;
    }

    /** A profile with uid, name, pic_square, type and the COMPLETE_FIELDS details. */
    public Profile getProfile(String uid) throws SocialNetworkException, AuthenticationException {
        try {
            // Spaces are removed from the field list, so "a, b" goes out as "a,b".
            JSONObject o = request("GET", "/" + uid, "fields", Profile.COMPLETE_FIELDS.replace(" ", ""));
            Profile p = new Profile(o);
            p.setCompleteInfo(o);
            // pic is taken only when present and not JSON null; otherwise whatever Profile set
            // stays.
            if (!o.isNull("pic")) p.pic = o.getString("pic");
            return p;
        } catch (JSONException e) {
            throw error(ERROR_FORMAT, e);
        }
    }

    /**
     * The friends of uid, each a JSON object: id, name, pic_square, pic_big, birthday_date
     * (MM/dd/yyyy or MM/dd), email, cell, phone, status {message, time}.
     */
    public JSONArray getFriends(String uid) throws SocialNetworkException, AuthenticationException {
        return data(request("GET", "/" + uid + "/friends"));
    }

    /** The events of uid and its friends: id, creator, name, description, start_time, end_time. */
    public JSONArray getEvents(String uid) throws SocialNetworkException, AuthenticationException {
        return data(request("GET", "/" + uid + "/events"));
    }

    /**
     * Posts, newest first. With filter "nf" the viewer's news feed, else the wall of sourceId.
     * time is in milliseconds: posts up to it, or after it when newer is true; limit 0 is the
     * server's default. Actor and target profiles and the comments' names and pictures are
     * filled.
     */
    public Post[] getStream(String viewerId, String sourceId, int limit, long time, String filter,
            boolean newer) throws SocialNetworkException {
        // With filter "nf" the path is /viewerId/home and sourceId is unused; otherwise it is
        // /sourceId/feed and viewerId is unused.
        String path = "nf".equals(filter) ? "/" + viewerId + "/home" : "/" + sourceId + "/feed";
        JSONObject o;
        try {
            // A limit of 0 or less passes null, which query drops. The time goes out in seconds as
            // "since" or "until": 1300000000123 ms becomes 1300000000.
            o = request("GET", path, "limit", limit > 0 ? String.valueOf(limit) : null,
                    newer ? "since" : "until", String.valueOf(time / 1000));
        } catch (AuthenticationException e) {
            // This signature has no AuthenticationException, so a session error reaches the caller
            // as a SocialNetworkException with code 190.
            throw error(ERROR_SESSION, e);
        }
        try {
            HashMap<String, JSONObject> profiles = profiles(o);
            JSONArray array = data(o);
            Post[] posts = new Post[array.length()];
            for (int i = 0; i < posts.length; i++) {
                Post post = new Post(array.getJSONObject(i));
                // Profiles are looked up by id in the answer's "profiles" list; an id not listed
                // gives null.
                post.setProfile(profile(profiles, post.actor_id));
                if (!TextUtils.isEmpty(post.target_id)) {
                    post.setTargetProfile(profile(profiles, post.target_id));
                }
                if (post.albumId != null) {
                    // For album posts the attachment name doubles as the album name.
                    post.albumName = post.attachName;
                }
                fillComments(profiles, post.comments);
                posts[i] = post;
            }
            return posts;
        } catch (JSONException e) {
            throw error(ERROR_FORMAT, e);
        }
    }

    /** Publishes on uid's wall; attachment and actionLinks are JSON text or null. */
    public String publishStream(String uid, String message, String attachment, String actionLinks)
            throws SocialNetworkException {
        try {
            // A null message, attachment or actionLinks is left out of the body; the result is
            // null when the answer has no id.
            return request("POST", "/" + uid + "/feed", "message", message,
                    "attachment", attachment, "action_links", actionLinks).optString("id", null);
        } catch (AuthenticationException e) {
            throw error(ERROR_SESSION, e);
        }
    }

    public void setLike(String postId, boolean like) throws SocialNetworkException, AuthenticationException {
        // POST adds the like and DELETE removes it, on the same path.
        request(like ? "POST" : "DELETE", "/" + postId + "/likes");
    }

    public FB_Comment[] getComments(String postId) throws SocialNetworkException, AuthenticationException {
        JSONObject o = request("GET", "/" + postId + "/comments");
        try {
            HashMap<String, JSONObject> profiles = profiles(o);
            JSONArray array = data(o);
            FB_Comment[] comments = new FB_Comment[array.length()];
            for (int i = 0; i < comments.length; i++) {
                comments[i] = new FB_Comment(array.getJSONObject(i));
            }
            fillComments(profiles, comments);
            return comments;
        } catch (JSONException e) {
            throw error(ERROR_FORMAT, e);
        }
    }

    /** Returns the new comment's id. */
    public String addComment(String postId, String text) throws SocialNetworkException, AuthenticationException {
        // null when the answer has no id.
        return request("POST", "/" + postId + "/comments", "message", text).optString("id", null);
    }

    /** Sends uid a friend request with a message. */
    public boolean addFriend(String uid, String message) throws SocialNetworkException, AuthenticationException {
        // false when the answer has no success field.
        return request("POST", "/" + uid + "/friendrequests", "message", message).optBoolean("success");
    }

    /** Albums of uid, keyed album_id, album_name, photo_count, visible. */
    public List<HashMap<String, String>> getAlbums(String uid) throws SocialNetworkException, AuthenticationException {
        JSONArray array = data(request("GET", "/" + uid + "/albums"));
        List<HashMap<String, String>> albums = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < array.length(); i++) {
            albums.add(album(array.optJSONObject(i)));
        }
        return albums;
    }

    /** Creates an album of the logged-in user; visible is the privacy value (friends, everyone...). */
    public HashMap<String, String> createAlbum(String name, String description, String visible)
            throws SocialNetworkException, AuthenticationException {
        // The created album comes back in the same map shape as getAlbums.
        return album(request("POST", "/me/albums", "name", name, "description", description, "visible", visible));
    }

    /** Uploads a photo (JPEG or PNG bytes) to an album, or to the default album when null; returns its id. */
    public String uploadPhoto(String albumId, byte[] photo, String caption)
            throws SocialNetworkException, AuthenticationException {
        // The caption travels in the query because the body is the raw photo, sent as image/jpeg
        // in every case; a null albumId posts to /me/photos.
        return send("POST", "/" + (albumId != null ? albumId : "me") + "/photos"
                + query("caption", caption), photo, "image/jpeg").optString("id", null);
    }

    /** Makes the photo the logged-in user's profile picture. */
    public void setProfilePicture(byte[] photo) throws SocialNetworkException, AuthenticationException {
        send("POST", "/me/picture", photo, "image/jpeg");
    }

    /** A web address that opens url on the site already logged in as uid. */
    public String getDeepLink(String url, String uid) {
        // Uri.Builder encodes each parameter, so url may hold its own query characters.
        return Uri.parse(WEB_URL).buildUpon().appendPath("login.php")
                .appendQueryParameter("next", url)
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("access_token", mSessionToken).build().toString();
    }

    private static HashMap<String, String> album(JSONObject o) {
        HashMap<String, String> album = new HashMap<String, String>();
        album.put("album_id", o.optString("aid"));
        album.put("album_name", o.optString("name"));
        // A missing size gives "0"; the other missing keys give "".
        album.put("photo_count", o.optString("size", "0"));
        album.put("visible", o.optString("visible"));
        return album;
    }

    private static void fillComments(HashMap<String, JSONObject> profiles, FB_Comment[] comments)
            throws JSONException {
        if (comments == null) return;
        for (FB_Comment c : comments) {
            if (c == null) continue;
            Profile p = profile(profiles, c.fromid);
            // user_id is set from fromid even when no profile matches; the name and picture only
            // when one does.
            c.user_id = c.fromid;
            if (p != null) {
                c.user_name = p.user_name;
                c.pic_square = p.pic_square;
            }
        }
    }

    private static HashMap<String, JSONObject> profiles(JSONObject o) {
        HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
        JSONArray array = o.optJSONArray("profiles");
        // With no "profiles" array the map is empty, so every later lookup returns null.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject p = array.optJSONObject(i);
            map.put(p.optString("id"), p);
        }
        return map;
    }

    private static Profile profile(HashMap<String, JSONObject> profiles, String id) throws JSONException {
        JSONObject o = profiles.get(id);
        return o == null ? null : new Profile(o);
    }

    private static JSONArray data(JSONObject o) {
        JSONArray array = o.optJSONArray("data");
        // A missing "data" array gives an empty one, so callers' loops run zero times.
        return array != null ? array : new JSONArray();
    }

    private static String query(String... params) {
        Uri.Builder b = new Uri.Builder();
        // Reads name and value pairs; a null value drops its pair and an odd last name is ignored.
        // For example ("limit", null, "until", "1300") gives "?until=1300", and no pairs give "".
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) b.appendQueryParameter(params[i], params[i + 1]);
        }
        return b.build().toString();
    }

    private JSONObject request(String method, String path, String... params)
            throws SocialNetworkException, AuthenticationException {
        String q = query(params);
        if ("POST".equals(method)) {
            // For POST the leading "?" is cut off and the rest becomes the form body; with no
            // parameters an empty body is still sent.
            return send(method, path, q.length() > 0 ? q.substring(1).getBytes() : new byte[0],
                    "application/x-www-form-urlencoded");
        }
        // Other methods carry the parameters in the address and send no body.
        return send(method, path + q, null, null);
    }

    private JSONObject send(String method, String path, byte[] body, String type)
            throws SocialNetworkException, AuthenticationException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getApiUrl() + path).openConnection();
            conn.setRequestMethod(method);
            // 30 seconds to connect and 60 to read before an IOException.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            if (mSessionToken != null) {
                // The token travels in an OAuth Authorization header whenever one is set, login
                // and logout included.
                conn.setRequestProperty("Authorization", "OAuth " + mSessionToken);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", type);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which can be null; an absent
            // body then parses as "{}".
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            JSONObject o = new JSONObject(in == null ? "{}" : read(in));
            JSONObject err = o.optJSONObject("error");
            // An error object fails the call even with a success status, and a status of 400 or
            // more fails it even without one.
            if (err != null || status >= 400) {
                // The code falls back to the HTTP status: a 404 with no error object becomes code
                // 404 with message "HTTP 404".
                int code = err != null ? err.optInt("code", status) : status;
                String message = err != null ? err.optString("message") : "HTTP " + status;
                Log.w(LOG_TAG, method + " " + path + ": " + code + " " + message);
                if (code == ERROR_SESSION) {
                    throw new AuthenticationException(message);
                }
                throw new SocialNetworkException(code, message);
            }
            return o;
        } catch (IOException e) {
            // Connection and read failures come out as ERROR_NETWORK. A body that is not JSON, an
            // HTML error page for instance, comes out as ERROR_FORMAT, not as its HTTP status.
            throw error(SocialNetworkException.ERROR_NETWORK, e);
        } catch (JSONException e) {
            throw error(ERROR_FORMAT, e);
        } finally {
            // The connection is released on every path, errors included.
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(readAll(in), "UTF-8");
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads 4 KB at a time until read reports the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Passes the exception on as the cause so logs show the underlying failure.
     */
    private static SocialNetworkException error(int code, Exception cause) {
        return new SocialNetworkException(code, cause);
    }
}
