package com.htc.socialnetwork.flickr;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.htc.opensense.social.Album;
import com.htc.opensense.social.Comment;
import com.htc.opensense.social.Medium;
import com.htc.opensense.social.Person;
import com.htc.opensense.social.SNConstants;
import com.htc.socialnetwork.flickr.provider.FlickrStreamProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for APIs of flickr, uses REST protocol.
 */
public class FlickrUtils implements SNConstants, FlickrConstants {

    private static final String LOG_TAG     = "FlickrUtils";
    private static HttpClient   sHttpClient = null;

    /**
     * Where the REST API, the sign-in page, the upload endpoint, the static image hosts (farm%s)
     * and www.flickr.com are reached. A test or run points them at a local server.
     */
    public static String sRestUrl = "https://api.flickr.com/services/rest/";
    public static String sAuthUrl = AUTH_URL;
    public static String sUploadUrl = UPLOAD_URL;
    public static String sStaticUrl = "http://farm%s.static.flickr.com";
    public static String sWwwUrl = "http://www.flickr.com";

    /**
     * Get time marked last sync.
     * @param context Caller's context.
     * @param synctype Sync type, used as the row key.
     * @param default_synctime Default time in millisecond.
     * @return Previous sync time in millisecond, or the default if none is stored.
     */
    public static long getPreviousSyncTime(Context context, String synctype, long default_synctime) {
        long previous_synctime = 0;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(FlickrStreamProvider.UserValues.CONTENT_URI,
                    null,
                    "_id=?",
                    new String[] {synctype},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                previous_synctime = cursor.getLong(cursor.getColumnIndex("value"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A missing row, a failed query, or a stored value of zero or less all fall back to the
        // default.
        if (previous_synctime <= 0) {
            previous_synctime = default_synctime;
        }
        return previous_synctime;
    }

    /**
     * Encodes signed query parameters for a REST call.
     * @param base Base URL of the API, not used in the encoding.
     * @param uriparams HashMap of URI parameters.
     * @param secret Shared secret used in the MD5 signature.
     * @return Builder holding the sorted parameters and the "api_sig" signature.
     */
    public static Uri.Builder encodeUri(String base, HashMap<String, Object> uriparams, String secret) {
        Uri.Builder builder = new Uri.Builder();
        String sign;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // The signature is MD5 over the secret followed by every key and value in sorted key
            // order. Sorting makes it independent of HashMap iteration order.
            md.update(secret.getBytes());

            String[] keysarray = new String[uriparams.size()];
            uriparams.keySet().toArray(keysarray);
            Arrays.sort(keysarray);

            for (String key : keysarray) {
                Object value = uriparams.get(key);
                // A null value is left out of both the digest and the query, so the signature
                // always covers exactly the parameters that are sent.
                if (value == null)
                    continue;

                String strval = value.toString();
                md.update(key.getBytes());
                md.update(strval.getBytes());

                builder.appendQueryParameter(key, strval);
            }

            byte[] digest = md.digest();
            StringBuffer result = new StringBuffer();
            for (byte b : digest) {
                // The two steps turn a signed byte into 0..255: b = -1 gives 0x7f + 0x80 = 255,
                // written "ff"; b = 10 gives 10, padded to "0a". A 16-byte MD5 digest therefore
                // always becomes 32 hex characters.
                int u = b & 0x7f;
                u += b < 0 ? 0x80 : 0;
                result.append(u < 16 ? "0" : "").append(Integer.toHexString(u));
            }

            sign = result.toString();
            builder.appendQueryParameter("api_sig", sign);
        } catch (NoSuchAlgorithmException e) {
            // Only getInstance throws this exception, so nothing has been appended yet and the
            // builder comes back empty, with no api_sig.
            return builder;
        }
        return builder;
    }

    /**
     * Encodes URI for getting feeds.
     * @param uriparams HashMap of URI parameters.
     * @return Builder holding the sorted parameters.
     */
    public static Uri.Builder encodeFeedsUri(HashMap<String, Object> uriparams) {
        Uri.Builder builder = new Uri.Builder();

        Object[] keysarray = uriparams.keySet().toArray();
        Arrays.sort(keysarray);

        for (Object key : keysarray) {
            // Unlike encodeUri, null values are not skipped here; every value must be non-null. No
            // signature is added.
            String value = uriparams.get(key).toString();
            builder.appendQueryParameter(key.toString(), value);
        }

        return builder;
    }

    /**
     * @param Fparams Base parameters to copy.
     * @param method The method you want to call.
     * @return Set parameters for call.
     */
    public static HashMap<String, Object> setParams(HashMap<String, Object> Fparams, String method) {
        HashMap<String, Object> params = null;
        // The copy is taken under the caller's map lock, and "method" is written only into the
        // copy, so the shared base map never gains a "method" entry.
        synchronized (Fparams) {
            params = new HashMap<String, Object>(Fparams);
            //Builds required parameter for every call.
            params.put("method", method);
        }
        return params;
    }

    /**
     * Get result using GET.
     * @param params HashMap of URI parameters.
     * @param secret Shared secret used in the MD5 signature.
     * @return Parsed response.
     * @throws FlickrException On network or parse failure.
     */
    public static JSONObject getResult(HashMap<String, Object> params, String secret) throws FlickrException {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Log.d(LOG_TAG, String.format("getResult:  %s", entry.getKey()));
        }

        Uri.Builder contenturi = encodeUri("https://api.flickr.com/services/rest/", params, secret);
        // The builder has no scheme or authority, so it renders as just
        // "?key=value&...&api_sig=..." and is appended to the base here. encodeUri ignores its
        // base argument.
        String finalappuri = sRestUrl + contenturi.build().toString();

        HttpGet restGet = new HttpGet(finalappuri);

        // The client is built on first use and then shared by every later GET and POST.
        if (sHttpClient == null) {
            initHttpClient();
        }

        HttpResponse response = null;
        try {
            response = sHttpClient.execute(restGet);
            return getParseResult(response);
        } catch (UnknownHostException e) {
            throw new FlickrException(2021, e);
        } catch (ClientProtocolException e) {
            throw new FlickrException(2006, e);
        } catch (IOException e) {
            throw new FlickrException(2008, e);
        } catch (ConcurrentModificationException e) {
            throw new FlickrException(2019, e);
        }
    }

    /**
     * setups the Httpclient
     */
    private static void initHttpClient() {
        HttpParams param = new BasicHttpParams();
        HttpProtocolParams.setVersion(param, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(param, true);
        HttpProtocolParams.setUserAgent(param, "HTC-Android/" + "1.0");

        // Sets timeout until a connection is etablished. A value of zero means the timeout is not used.
        HttpConnectionParams.setConnectionTimeout(param, HTTP_TIMEOUT);
        // Sets default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(param, HTTP_TIMEOUT);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        // A thread-safe connection manager lets the one static client serve concurrent requests.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(param, schemeRegistry);
        sHttpClient = new DefaultHttpClient(cm, param);
    }

    /**
     * Parses result returned from your call.
     * @param response Response of call.
     * @return Parsed results in JSONObject.
     * @throws FlickrException On HTTP error, API error or invalid content.
     */
    public static JSONObject getParseResult(HttpResponse response) throws FlickrException {
        Log.d(LOG_TAG, "getParseResult");

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        String content = null;
        JSONObject obj = null;

        try {
            // The whole body is read before the status check, so the entity is consumed even when
            // a non-200 status throws below.
            response.getEntity().writeTo(out);

            final int status = response.getStatusLine().getStatusCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "getParseResult failed! HTTP_NOT_OK");
                throw new FlickrException(6,
                        String.format("HttpURLConnectionError(%d): %s",
                                status, response.getStatusLine().getReasonPhrase()));
            }

            content = out.toString();
            // Checked before the cut below, because indexOf would return -1 and substring would
            // throw on a body with no '{'.
            if (!content.contains("{")) {
                Log.e(LOG_TAG, "getParseResult failed! !content.contains({)");
                throw new FlickrException(2017);
            }
            // Cut off the wrapper around the JSON body
            content = content.substring(content.indexOf('{'), content.length() - 1);
            obj = new JSONObject(content);
            // Only a present, non-"ok" "stat" is an error. "code" must then exist, or the
            // JSONException becomes 2022. Codes 99 and 98 both map to 2013; any other code is
            // passed through as the exception code.
            if (obj.has("stat") && !obj.getString("stat").equals("ok")) {
                int errorcode = obj.getInt("code");
                if (errorcode == 99 || errorcode == 98) {
                    Log.e(LOG_TAG, "getParseResult failed! INVALID_TOKEN");
                    throw new FlickrException(2013);
                } else {
                    Log.e(LOG_TAG, String.format("getParseResult failed! STATUS_NOT_OK %d", errorcode));
                    throw new FlickrException(errorcode);
                }
            }
            // Checked on the cut text after it has parsed as JSON, so this only fires for a body
            // that is both valid JSON and carries this title.
            if (content.contains("<title>Flickr API: Bad feed</title>")) {
                Log.e(LOG_TAG, "getParseResult failed! Bad Feed");
                throw new FlickrException(2000);
            }
        } catch (JSONException e) {
            throw new FlickrException(2022, e);
        } catch (IOException e) {
            throw new FlickrException(2008, e);
        }

        Log.d(LOG_TAG, String.format("getParseResult finished successfully with obj!=null==%b", obj != null));
        return obj;
    }

    /**
     * Post result using POST.
     * @param params HashMap of URI parameters.
     * @param secret Shared secret used in the MD5 signature.
     * @return Parsed response.
     * @throws FlickrException On network or parse failure.
     */
    public static JSONObject postResult(HashMap<String, Object> params, String secret) throws FlickrException {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Log.d(LOG_TAG, String.format("postResult:  %s", entry.getKey()));
        }

        Uri.Builder contenturi = encodeUri("https://api.flickr.com/services/rest/", params, secret);
        String finalappuri = sRestUrl + contenturi.build().toString();

        HttpPost restPost = new HttpPost(finalappuri);

        if (sHttpClient == null) {
            initHttpClient();
        }

        HttpResponse response = null;

        try {
            response = sHttpClient.execute(restPost);
            return getParseResult(response);
        } catch (UnknownHostException e) {
            throw new FlickrException(2021, e);
        } catch (ClientProtocolException e) {
            throw new FlickrException(2006, e);
        } catch (IOException e) {
            throw new FlickrException(2008, e);
        } catch (ConcurrentModificationException e) {
            throw new FlickrException(2019, e);
        }
    }

    /**
     * Compute signature of request.
     * @param params HashMap of URI parameters.
     * @param secret Shared secret used in the MD5 signature.
     * @return Hex MD5 signature, empty if MD5 is unavailable.
     */
    public static String getSignature(HashMap<String, String> params, String secret) {
        StringBuffer result = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(secret.getBytes());

            Object[] objparams = params.keySet().toArray();
            Arrays.sort(objparams);

            for (Object obj : objparams) {
                // Every value must be non-null. An empty string is returned when MD5 is
                // unavailable.
                String param = params.get(obj);
                md.update(obj.toString().getBytes());
                md.update(param.getBytes());
            }

            byte[] digest = md.digest();
            for (byte b : digest) {
                // Same byte-to-unsigned conversion as in encodeUri: b = -128 gives 0 + 0x80 = 128,
                // written "80".
                int u = b & 0x7f;
                u += b < 0 ? 0x80 : 0;
                result.append(u < 0x10 ? "0" : "").append(Integer.toHexString(u));
            }
        } catch (NoSuchAlgorithmException nse) {

        }
        return result.toString();
    }

    /**
     * Parses one comment from a JSONObject.
     * @param obj JSONObject in which info of one comment placed.
     * @param comment :Own Comment object.
     * @return Parsed Comment object.
     * @throws FlickrException If a required field is missing.
     */
    public static Comment loadCommentFromJson(JSONObject obj, Comment comment) throws FlickrException {
        // All fields are read before any setter runs, so a failed parse leaves the passed comment
        // unchanged.
        if (comment == null) {
            comment = new Comment();
        }

        try {
            String id = obj.getString("id");
            String authorid = obj.getString("author");
            // The value is discarded, but the field is still required: if it is missing, the call
            // fails with 2022.
            obj.getString("authorname");
            // Seconds to milliseconds: 1300000000 becomes 1300000000000.
            long datecreate = obj.getLong("datecreate") * 1000;
            obj.getString("permalink");
            String content = obj.getString("_content");

            comment.setId(id);
            comment.setFromId(authorid);
            comment.setTime(datecreate);
            comment.setText(content);

        } catch (JSONException e) {
            throw new FlickrException(2022, e);
        }
        return comment;
    }

    /**
     * Parses a Album object from a JSONObject.
     * @param obj JSONObject in which info of a Album object placed.
     * @param album Own Album object.
     * @param uid Owner's nsid.
     * @return Parsed Album object.
     * @throws FlickrException If a required field is missing.
     */
    public static Album loadAlbumFromJson(JSONObject obj, Album album, String uid) throws FlickrException {
        if (album == null) {
            album = new Album();
        }

        try {
            //Gets one album.
            String id = obj.getString("id");
            String farm_id = obj.getString("farm");
            String server_id = obj.getString("server");
            String secret_id = obj.getString("secret");
            String primary_id = obj.getString("primary");

            // These setters run before title and description are read, so a failure there leaves
            // the album partly filled.
            album.setId(id);
            album.setCount(obj.getInt("photos"));
            album.setCoverId(primary_id);

            String cover_url = String.format(sStaticUrl + "/%s/%s_%s_%s.jpg", farm_id, server_id,
                    primary_id, secret_id, "s");
            album.setCoverThumbnailUrl(cover_url);

            // The web link is set only when an owner nsid is given.
            if (!TextUtils.isEmpty(uid)) {
                String web_url = String.format("http://www.flickr.com/photos/%s/sets/%s", uid, id);
                album.setWebLink(web_url);
            }

            String title = obj.getString("title");
            // A title given as an object arrives from getString as its JSON text and is reparsed
            // to take "_content". A plain title whose text contains "_content" is also reparsed
            // and fails with 2022.
            if (title.contains("_content")) {
                JSONObject tobj = new JSONObject(title);
                title = tobj.getString("_content");
            }
            album.setName(title);

            String description = obj.getString("description");
            if (description.contains("_content")) {
                JSONObject dobj = new JSONObject(description);
                description = dobj.getString("_content");
            }
            album.setDescription(description);

        } catch (JSONException e) {
            throw new FlickrException(2022, e);
        }

        return album;
    }

    /**
     * Parses a Person object from a JSONObject.
     * @param obj JSONObject in which info of a Person object placed.
     * @param person Own Person object.
     * @return Parsed Person object.
     * @throws FlickrException If a required field is missing.
     */
    public static Person loadPersonFromJson(JSONObject obj, Person person) throws FlickrException {
        String id = null, buddyicon_url = null;
        String iconserver = null, iconfarm = null;
        String photosurl = null, profileurl = null, mobileurl = null;
        String username = null, realname = null, pathalias = null, location = null;
        boolean ispro = false, family = false, friend = false, contact = false, ignored = false;
        int photos_count = 0, views = 0;

        try {
            id = obj.getString("nsid");

            iconserver = obj.getString("iconserver");
            iconfarm = obj.getString("iconfarm");
            // A "0" in either field means there is no custom icon, so the default icon URL is
            // used.
            if (iconserver.equals("0") || iconfarm.equals("0")) {
                buddyicon_url = sWwwUrl + "/images/buddyicon.jpg";
            } else {
                buddyicon_url = String.format(sStaticUrl + "/%s/buddyicons/%s.jpg", iconfarm, iconserver, id);
            }

            // These three URL objects are required. Every field read after this block is optional
            // and keeps its default of false, null or 0 when missing.
            photosurl = obj.getJSONObject("photosurl").getString("_content");
            profileurl = obj.getJSONObject("profileurl").getString("_content");
            mobileurl = obj.getJSONObject("mobileurl").getString("_content");

        } catch (JSONException e) {
            Log.e(LOG_TAG, "loadPersonFromJson failed!", e);
            throw new FlickrException(2022, e);
        }

        try {
            ispro = obj.getString("ispro").equals("1");
        } catch (JSONException e) {
            // ignore
        }

        try {
            family = obj.getString("family").equals("1");
        } catch (JSONException e) {
            // ignore
        }

        try {
            friend = obj.getString("friend").equals("1");
        } catch (JSONException e) {
            // ignore
        }

        try {
            contact = obj.getString("contact").equals("1");
        } catch (JSONException e) {
            // ignore
        }

        try {
            ignored = obj.getString("ignored").equals("1");
        } catch (JSONException e) {
            // ignore
        }

        try {
            pathalias = obj.getString("pathalias");
        } catch (JSONException e) {
            // ignore
        }

        try {
            username = obj.getJSONObject("username").getString("_content");
        } catch (JSONException e) {
            // ignore
        }

        try {
            realname = obj.getJSONObject("realname").getString("_content");
        } catch (JSONException e) {
            // ignore
        }

        try {
            location = obj.getJSONObject("location").getString("_content");
        } catch (JSONException e) {
            // ignore
        }

        try {
            // Count and views share one try, so a missing count also leaves views at 0.
            JSONObject pobj = obj.getJSONObject("photos");
            photos_count = pobj.getJSONObject("count").getInt("_content");
            views = pobj.getJSONObject("views").getInt("_content");
        } catch (JSONException e) {
            // ignore
        }

        // The person is created and filled only after every read, so a failed parse never touches
        // the passed object.
        if (person == null) {
            person = new Person();
        }

        person.setId(id);
        person.setBuddyIconUrl(buddyicon_url);
        if (!TextUtils.isEmpty(username)) {
            person.setUserName(username);
        }
        if (!TextUtils.isEmpty(realname)) {
            person.setFullName(realname);
        }
        if (!TextUtils.isEmpty(location)) {
            person.setCurrentLocation(location);
        }
        Bundle extradata = new Bundle();
        extradata.putString("iconserver", iconserver);
        extradata.putString("iconfarm", iconfarm);
        extradata.putString("photosurl", photosurl);
        extradata.putString("profileurl", profileurl);
        extradata.putString("mobileurl", mobileurl);
        extradata.putBoolean("ispro", ispro);
        extradata.putBoolean("family", family);
        extradata.putBoolean("friend", friend);
        extradata.putBoolean("contact", contact);
        extradata.putBoolean("ignored", ignored);
        extradata.putInt("photos_count", photos_count);
        extradata.putInt("views", views);
        // Stored as "" rather than null when absent.
        extradata.putString("pathalias", TextUtils.isEmpty(pathalias) ? "" : pathalias);
        person.setData(extradata);

        return person;
    }

    /**
     * Parses a Person object from a JSONObject in which Person object is a contact of current user.
     * @param obj JSONObject in which info of a Person object placed.
     * @param contact Own Person object.
     * @return Parsed Person object.
     * @throws FlickrException If a required field is missing.
     */
    public static Person loadContactFromJson(JSONObject obj, Person contact) throws FlickrException {
        String id = null, buddyicon_url = null;
        String iconserver = null, iconfarm = null;
        String username = null, realname = null, pathalias = null, location = null;
        boolean family = false, friend = false, ignored = false;

        try {
            id = obj.getString("nsid");
            iconserver = obj.getString("iconserver");
            iconfarm = obj.getString("iconfarm");
            if (iconserver.equals("0") || iconfarm.equals("0")) {
                buddyicon_url = sWwwUrl + "/images/buddyicon.jpg";
            } else {
                buddyicon_url = String.format(sStaticUrl + "/%s/buddyicons/%s.jpg", iconfarm, iconserver, id);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "loadContactFromJson failed!", e);
            throw new FlickrException(2022, e);
        }

        try {
            family = obj.getString("family").equals("1");
        } catch (JSONException e) {
            // ignore
        }

        try {
            friend = obj.getString("friend").equals("1");
        } catch (JSONException e) {
            // ignore
        }

        try {
            ignored = obj.getString("ignored").equals("1");
        } catch (JSONException e) {
            // ignore
        }

        try {
            // In contact entries these fields are plain strings, not the "_content" objects used
            // by loadPersonFromJson.
            username = obj.getString("username");
        } catch (JSONException e) {
            // ignore
        }

        try {
            realname = obj.getString("realname");
        } catch (JSONException e) {
            // ignore
        }

        try {
            pathalias = obj.getString("pathalias");
        } catch (JSONException e) {
            // ignore
        }

        try {
            location = obj.getString("location");
        } catch (JSONException e) {
            // ignore
        }

        if (contact == null) {
            contact = new Person();
        }

        contact.setId(id);
        contact.setBuddyIconUrl(buddyicon_url);
        if (!TextUtils.isEmpty(username)) {
            contact.setUserName(username);
        }
        if (!TextUtils.isEmpty(realname)) {
            contact.setFullName(realname);
        }
        if (!TextUtils.isEmpty(location)) {
            contact.setCurrentLocation(location);
        }
        Bundle extradata = new Bundle();
        extradata.putBoolean("family", family);
        extradata.putBoolean("friend", friend);
        extradata.putBoolean("ignored", ignored);
        extradata.putString("pathalias", TextUtils.isEmpty(pathalias) ? "" : pathalias);
        contact.setData(extradata);

        return contact;
    }

    /**
     * Parses a Medium object from a JSONObject.
     * @param obj JSONObject in which info of a Medium object placed.
     * @param medium Own Medium object.
     * @param optional_owner_nsid Owner's nsid to use instead of the "owner" field, may be null.
     * @return Parsed Medium object.
     * @throws FlickrException If a required field is missing.
     */
    public static Medium loadMediumFromJson(JSONObject obj, Medium medium, String optional_owner_nsid) throws FlickrException {
        String media_id = null;
        String owner_id = null;
        String title = null;
        String url = null;
        String url_t = null, url_s = null, url_m = null, url_b = null, url_web = null;
        String owner_buddyicon = sWwwUrl + "/images/buddyicon.jpg",
                farm = null, secret = null, server = null;
        try {
            media_id = obj.getString("id");
            // When an owner nsid is given, the "owner" field is not read and need not exist.
            if (optional_owner_nsid != null) {
                owner_id = optional_owner_nsid;
            } else {
                owner_id = obj.getString("owner");
            }
            title = obj.getString("title");
            server = obj.getString("server");
            farm = obj.getString("farm");
            secret = obj.getString("secret");

            url_t = String.format(sStaticUrl + "/%s/%s_%s_t.jpg", farm, server, media_id, secret);
            url = String.format(sStaticUrl + "/%s/%s_%s.jpg", farm, server, media_id, secret);
            url_s = String.format(sStaticUrl + "/%s/%s_%s_s.jpg", farm, server, media_id, secret);
            url_m = String.format(sStaticUrl + "/%s/%s_%s_m.jpg", farm, server, media_id, secret);

            url_web = String.format("http://www.flickr.com/photos/%s/%s", owner_id, media_id);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "loadMediumFromJson failed!", e);
            throw new FlickrException(2022, e);
        } catch (Exception e) {
            Log.e(LOG_TAG, "loadMediumFromJson failed!", e);
            throw new FlickrException(2022, e);
        }

        if (medium == null) {
            medium = new Medium();
        }

        medium.setId(media_id);
        medium.setOwnerId(owner_id);
        medium.setName(title);
        medium.setThumbnailUrl(url_t);
        medium.setUrlLink(url);
        medium.setWebLink(url_web);

        Bundle data = new Bundle();
        data.putString("server", server);
        data.putString("farm", farm);
        data.putString("secret", secret);
        data.putString("url_s", url_s);
        data.putString("url_m", url_m);
        try {
            String iconserver = obj.getString("iconserver");
            String iconfarm = obj.getString("iconfarm");
            if (iconserver.equals("0") || iconfarm.equals("0")) {
                owner_buddyicon = sWwwUrl + "/images/buddyicon.jpg";
            } else {
                owner_buddyicon = String.format(sStaticUrl + "/%s/buddyicons/%s.jpg", iconfarm, iconserver, owner_id);
            }
        } catch (JSONException e) {
            // Ignore
        } finally {
            // Runs even when the icon fields are missing, so "owner_buddyicon" is always stored,
            // falling back to the default icon.
            data.putString("owner_buddyicon", owner_buddyicon);
        }

        try {
            data.putString("ownername", obj.getString("ownername"));
        } catch (JSONException e) {
            // Ignore
        }

        //if (url_b) field, exits then has large version of image for detail,
        try {
            // The large "url_l" image is stored under the key "url_b".
            url_b = obj.getString("url_l");
            if (!TextUtils.isEmpty(url_b)) {
                data.putString("url_b", url_b);
            }
        } catch (JSONException e) {
            // Ignore
        }

        //if original photo's information exist.
        try {
            String originalformat = obj.getString("originalformat");
            String originalsecret = obj.getString("originalsecret");
            String url_o = String.format(sStaticUrl + "/%s/%s_%s_o.%s", farm, server, media_id, originalsecret, originalformat);

            data.putString("originalformat", originalformat);
            data.putString("originalsecret", originalsecret);
            data.putString("url_o", url_o);
        } catch (JSONException e) {
            // Ignore
        }

        boolean is_public = false;
        boolean is_friend = false;
        boolean is_family = false;
        try {
            // All three flags must be present. If any is missing, no privacy is set and none of
            // the flags are stored. Family takes precedence over friends when a photo is not
            // public.
            is_public = obj.getString("ispublic").equals("1");
            is_friend = obj.getString("isfriend").equals("1");
            is_family = obj.getString("isfamily").equals("1");

            String privacy = is_public ? "public" : "private";
            if (!is_public) {
                if (is_family) {
                    privacy = "family";
                } else if (is_friend) {
                    privacy = "friends";
                }
            }

            data.putBoolean("is_public", is_public);
            data.putBoolean("is_friend", is_friend);
            data.putBoolean("is_family", is_family);

            medium.setPrivacy(privacy);
        } catch (JSONException e) {
            // Ignore
        }

        // The upload of photo's timestamp, the unit is second
        try {
            // Seconds to milliseconds: 1300000000 becomes 1300000000000.
            medium.setCreateTime(obj.getLong("dateupload") * 1000);
        } catch (JSONException e) {
            // Ignore
        }

        // The last time photo is modified, the unit is second
        try {
            medium.setLastModified(obj.getLong("lastupdate") * 1000);
        } catch (JSONException e) {
            // Ignore
        }

        // Set the type of medium: 1 photo, 2 video, 0 otherwise
        try {
            // "photo" maps to 1, "video" to 2, and anything else to 0.
            String type_s = obj.getString("media");
            int type = 0;
            if (type_s.equals("photo")) {
                type = 1;
            } else if (type_s.equals("video")) {
                type = 2;
            }

            medium.setMediumType(type);
        } catch (JSONException e) {
            // Ignore
        }

        try {
            String pathalias = obj.getString("pathalias");
            // org.json returns the text "null" from getString for a JSON null. The isNull check
            // keeps that text out of the bundle.
            if (!obj.isNull("pathalias") && !TextUtils.isEmpty(pathalias)) {
                data.putString("pathalias", pathalias);
            }
        } catch (JSONException e) {
            // Ignore
        }

        try {
            data.putInt("views", obj.getInt("views"));
        } catch (JSONException e) {
            // Ignore
        }

        try {
            data.putInt("count_comments", obj.getInt("count_comments"));
        } catch (JSONException e) {
            // Ignore
        }

        try {
            data.putInt("count_faves", obj.getInt("count_faves"));
        } catch (JSONException e) {
            // Ignore
        }

        try {
            data.putInt("count_tags", obj.getInt("count_tags"));
        } catch (JSONException e) {
            // Ignore
        }

        try {
            data.putInt("count_notes", obj.getInt("count_notes"));
        } catch (JSONException e) {
            // Ignore
        }

        try {
            obj.getString("tags");
            obj.getString("machine_tags");
        } catch (JSONException e) {
            // Ignore
        }

        medium.setData(data);

        return medium;
    }

    public static long getSyncInterval(Context context) {
        long sync_interval = 7200;

        // The setting holds seconds. Null or non-numeric text fails parseLong and keeps 7200.
        String interval = Settings.System.getString(context.getContentResolver(), "SOCIAL_NETWORK_SYNC_INTERVAL");

        try {
            sync_interval = Long.parseLong(interval);
        } catch (Exception e) {
            // Ignore
        }

        // Returned in milliseconds: the default 7200 s becomes 7200000 ms.
        return sync_interval * 1000;
    }

    public static void setSyncInterval(Context context, int sync_interval) {
        // Stored as seconds in text, the unit getSyncInterval expects.
        Settings.System.putString(context.getContentResolver(), "SOCIAL_NETWORK_SYNC_INTERVAL", String.valueOf(sync_interval));
    }

}
