/*
 * Stand-in for Facebook's API servers, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that keeps its own users, friends, friend requests, posts, comments, likes, events,
 * albums and photos, and answers FacebookEngine's Graph-style requests from them, in the JSON
 * shapes that 003's parsers read (Post, FB_Comment, Profile), times in epoch seconds.
 *
 * The session is "Authorization: OAuth <token>" (or access_token=); a missing or unknown one, like
 * a wrong password, answers 401 {"error":{"code":190,...}}. "me" stands for the session's user.
 *   POST /auth/login (email, password) -> {access_token, uid}; POST /auth/logout
 *   GET  /{uid} -> the profile (uid, id, name, pic_square, pic, type and any detail fields)
 *   GET  /{uid}/friends, /{uid}/events -> {data:[...]}
 *   GET  /{uid}/home (news feed), /{uid}/feed (wall), params until|since (s), limit
 *        -> {data:[post...], profiles:[{id,name,pic_square,type}]}
 *   POST /{uid}/feed (message, attachment, action_links) -> {id}
 *   POST|DELETE /{post_id}/likes; GET|POST /{post_id}/comments (message)
 *   POST /{uid}/friendrequests (message); GET|POST /{uid}/albums (name, description, visible)
 *   POST /{album_id|me}/photos?caption= (image bytes) -> {id}, and a post with the photo
 *   POST /me/picture (image bytes); GET /pic/{uid}, /photo/{pid} -> the image (PNG made per user
 *   when none was uploaded).
 */
package com.htc.stub.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.htc.stub.LoopbackServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class FacebookServer extends LoopbackServer {

    /** A post on a wall; target is null when posted on the actor's own wall. */
    public static class Post {
        public final String id, actor, target;
        public String message;
        public long createdTime;
        public JSONObject attachment;
        public final Set<String> likes = new LinkedHashSet<String>();
        public final List<JSONObject> comments = new ArrayList<JSONObject>();

        Post(String id, String actor, String target) {
            this.id = id;
            this.actor = actor;
            this.target = target;
        }
    }

    private int mNextId = 1000;
    /** uid to the user's fields: id, name, type, email and the detail fields. */
    private final Map<String, JSONObject> mUsers = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final Map<String, Set<String>> mFriends = new HashMap<String, Set<String>>();
    /** to-uid to the requests {from, message}. */
    private final Map<String, List<JSONObject>> mRequests = new HashMap<String, List<JSONObject>>();
    private final Map<String, Post> mPosts = new LinkedHashMap<String, Post>();
    private final List<JSONObject> mEvents = new ArrayList<JSONObject>();
    private final Map<String, JSONObject> mAlbums = new LinkedHashMap<String, JSONObject>();
    private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();

    public FacebookServer start() throws IOException {
        listen("/");
        return this;
    }

    /** Adds a user ("user") or page ("page") who logs in with email and password; returns the uid. */
    public synchronized String addUser(String email, String password, String name, String type) {
        String uid = String.valueOf(++mNextId);
        JSONObject u = new JSONObject();
        try {
            u.put("id", uid).put("uid", uid).put("name", name).put("type", type).put("email", email)
                    .put("pic_square", url() + "/pic/" + uid).put("pic", url() + "/pic/" + uid)
                    .put("pic_big", url() + "/pic/" + uid + "?size=big");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mUsers.put(uid, u);
        mPasswords.put(email, password);
        mFriends.put(uid, new LinkedHashSet<String>());
        return uid;
    }

    /** Sets a profile field: birthday_date, cell, phone, about_me, current_location{..}, status{message,time}... */
    public synchronized void setField(String uid, String key, Object value) throws JSONException {
        mUsers.get(uid).put(key, value);
    }

    public synchronized void addFriends(String a, String b) {
        mFriends.get(a).add(b);
        mFriends.get(b).add(a);
    }

    public synchronized Post addPost(String actor, String target, String message, long createdTime) {
        Post p = new Post(actor + "_" + (++mNextId), actor, actor.equals(target) ? null : target);
        p.message = message;
        p.createdTime = createdTime;
        mPosts.put(p.id, p);
        return p;
    }

    public synchronized String addComment(String postId, String from, String text, long time) throws JSONException {
        String id = postId + "_" + (++mNextId);
        mPosts.get(postId).comments.add(new JSONObject().put("id", id).put("fromid", from)
                .put("text", text).put("time", time));
        return id;
    }

    public synchronized void addEvent(String creator, String name, String description, long start, long end)
            throws JSONException {
        mEvents.add(new JSONObject().put("id", String.valueOf(++mNextId)).put("creator", creator)
                .put("name", name).put("description", description).put("start_time", start).put("end_time", end));
    }

    public synchronized Post getPost(String id) {
        return mPosts.get(id);
    }

    /** Posts by actor, newest last. */
    public synchronized List<Post> getPosts(String actor) {
        List<Post> list = new ArrayList<Post>();
        for (Post p : mPosts.values()) if (p.actor.equals(actor)) list.add(p);
        return list;
    }

    public synchronized List<JSONObject> getFriendRequests(String uid) {
        List<JSONObject> list = mRequests.get(uid);
        return list == null ? new ArrayList<JSONObject>() : list;
    }

    public synchronized byte[] getImage(String key) {
        return mImages.get(key);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            String[] seg = path.substring(1).split("/");
            if (seg[0].equals("pic") || seg[0].equals("photo")) {
                out = image(seg[0] + "/" + seg[1]);
                type = "image/png";
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null ? auth.replaceFirst("^OAuth ", "") : params.get("access_token");
                out = api(ex.getRequestMethod(), seg, params, body, token).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            out = ("{\"error\":{\"code\":" + e.code + ",\"message\":" + JSONObject.quote(e.getMessage()) + "}}")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = ("{\"error\":{\"code\":1,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private synchronized JSONObject api(String method, String[] seg, Map<String, String> params, byte[] body,
            String token) throws JSONException, IOException, ApiError {
        if (seg[0].equals("auth") && seg.length > 1 && seg[1].equals("login")) {
            String email = params.get("email");
            String password = params.get("password");
            if (email == null || password == null || !password.equals(mPasswords.get(email))) {
                throw new ApiError(401, 190, "Invalid e-mail or password");
            }
            for (JSONObject u : mUsers.values()) {
                if (email.equals(u.optString("email"))) {
                    String t = UUID.randomUUID().toString();
                    mTokens.put(t, u.getString("id"));
                    return new JSONObject().put("access_token", t).put("uid", u.getString("id"));
                }
            }
        }
        String me = token == null ? null : mTokens.get(token);
        if (me == null) {
            throw new ApiError(401, 190, "Invalid OAuth access token");
        }
        if (seg[0].equals("auth")) {
            mTokens.remove(token);
            return ok();
        }
        String id = seg[0].equals("me") ? me : seg[0];
        String edge = seg.length > 1 ? seg[1] : "";
        // Any valid session may read any user's profile, friends, events, wall and albums, and may
        // post to any user's wall, because this stub checks nothing beyond the token. Facebook
        // limits these by the user's privacy settings and by the permissions granted to the token.
        if (mUsers.containsKey(id)) {
            return userEdge(method, me, id, edge, params, body);
        }
        Post post = mPosts.get(id);
        if (post != null && edge.equals("likes")) {
            if (method.equals("DELETE")) post.likes.remove(me); else post.likes.add(me);
            return ok();
        }
        if (post != null && edge.equals("comments")) {
            if (method.equals("POST")) {
                return new JSONObject().put("id", addComment(id, me, params.get("message"), now()));
            }
            JSONArray data = new JSONArray();
            Set<String> ids = new LinkedHashSet<String>();
            for (JSONObject c : post.comments) {
                data.put(c);
                ids.add(c.getString("fromid"));
            }
            return new JSONObject().put("data", data).put("profiles", profiles(ids));
        }
        JSONObject album = mAlbums.get(id);
        if (album != null && edge.equals("photos") && method.equals("POST")) {
            return photo(me, album, params.get("caption"), body);
        }
        throw new ApiError(404, 803, "Unknown path " + id + "/" + edge);
    }

    private JSONObject userEdge(String method, String me, String uid, String edge, Map<String, String> params,
            byte[] body) throws JSONException, IOException, ApiError {
        boolean post = method.equals("POST");
        if (edge.equals("")) {
            return user(uid);
        } else if (edge.equals("friends")) {
            JSONArray data = new JSONArray();
            for (String f : mFriends.get(uid)) data.put(user(f));
            return new JSONObject().put("data", data);
        } else if (edge.equals("events")) {
            JSONArray data = new JSONArray();
            for (JSONObject e : mEvents) {
                String c = e.getString("creator");
                if (c.equals(uid) || mFriends.get(uid).contains(c)) data.put(e);
            }
            return new JSONObject().put("data", data);
        } else if (edge.equals("feed") && post) {
            Post p = addPost(me, uid, params.get("message"), now());
            if (params.get("attachment") != null) p.attachment = new JSONObject(params.get("attachment"));
            return new JSONObject().put("id", p.id);
        } else if (edge.equals("home") || edge.equals("feed")) {
            return stream(me, uid, edge.equals("home"), params);
        } else if (edge.equals("friendrequests") && post) {
            if (!mRequests.containsKey(uid)) mRequests.put(uid, new ArrayList<JSONObject>());
            mRequests.get(uid).add(new JSONObject().put("from", me).put("message", params.get("message")));
            return ok();
        } else if (edge.equals("albums") && post) {
            JSONObject a = new JSONObject().put("aid", "a" + (++mNextId)).put("owner", me)
                    .put("name", params.get("name")).put("description", params.get("description"))
                    .put("visible", params.containsKey("visible") ? params.get("visible") : "everyone").put("size", 0);
            mAlbums.put(a.getString("aid"), a);
            return a;
        } else if (edge.equals("albums")) {
            JSONArray data = new JSONArray();
            for (JSONObject a : mAlbums.values()) if (a.getString("owner").equals(uid)) data.put(a);
            return new JSONObject().put("data", data);
        } else if (edge.equals("photos") && post && uid.equals(me)) {
            JSONObject album = null;
            for (JSONObject a : mAlbums.values()) {
                if (a.getString("owner").equals(me) && a.optBoolean("default")) album = a;
            }
            if (album == null) {
                album = userEdge("POST", me, me, "albums", new HashMap<String, String>(), null);
                album.put("name", "Mobile Uploads").put("default", true);
            }
            return photo(me, album, params.get("caption"), body);
        } else if (edge.equals("picture") && post && uid.equals(me)) {
            mImages.put("pic/" + me, body);
            return ok();
        }
        throw new ApiError(404, 803, "Unknown path " + uid + "/" + edge);
    }

    /** Stores the photo in the album and posts it on the owner's wall. */
    private JSONObject photo(String me, JSONObject album, String caption, byte[] body) throws JSONException, IOException {
        if (!album.getString("owner").equals(me)) {
            throw new ApiError(403, 200, "Not your album");
        }
        String pid = "p" + (++mNextId);
        mImages.put("photo/" + pid, body);
        album.put("size", album.getInt("size") + 1);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(body));
        String aid = album.getString("aid");
        JSONObject media = new JSONObject().put("type", "photo").put("src", url() + "/photo/" + pid)
                .put("href", "http://www.facebook.com/album.php?aid=" + aid + "&id=" + me)
                .put("photo", new JSONObject().put("aid", aid).put("pid", pid).put("owner", me)
                        .put("width", img == null ? 0 : img.getWidth()).put("height", img == null ? 0 : img.getHeight()));
        Post p = addPost(me, me, caption, now());
        p.attachment = new JSONObject().put("name", album.getString("name")).put("href", media.getString("href"))
                .put("media", new JSONArray().put(media));
        return new JSONObject().put("id", pid).put("post_id", p.id);
    }

    private JSONObject stream(String me, String uid, boolean home, Map<String, String> params) throws JSONException {
        long until = params.containsKey("until") ? Long.parseLong(params.get("until")) : Long.MAX_VALUE;
        long since = params.containsKey("since") ? Long.parseLong(params.get("since")) : -1;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 50;
        List<Post> list = new ArrayList<Post>(mPosts.values());
        JSONArray data = new JSONArray();
        Set<String> ids = new LinkedHashSet<String>();
        for (int i = list.size() - 1; i >= 0 && data.length() < limit; i--) {
            Post p = list.get(i);
            boolean mine = home
                    ? p.actor.equals(uid) || mFriends.get(uid).contains(p.actor) || uid.equals(p.target)
                    : uid.equals(p.target) || p.target == null && p.actor.equals(uid);
            if (!mine || p.createdTime > until || p.createdTime <= since) continue;
            data.put(post(me, p, ids));
        }
        return new JSONObject().put("data", data).put("profiles", profiles(ids));
    }

    private JSONObject post(String me, Post p, Set<String> ids) throws JSONException {
        ids.add(p.actor);
        if (p.target != null) ids.add(p.target);
        JSONArray list = new JSONArray();
        for (JSONObject c : p.comments) {
            list.put(c);
            ids.add(c.getString("fromid"));
        }
        JSONArray friends = new JSONArray();
        JSONArray sample = new JSONArray();
        for (String l : p.likes) {
            if (mFriends.get(me).contains(l)) friends.put(l); else if (!l.equals(me)) sample.put(l);
        }
        // This stub always sets can_post and can_like to true, whoever the viewer is. Facebook
        // works these out from the viewer's rights on the post.
        JSONObject o = new JSONObject().put("post_id", p.id).put("viewer_id", me).put("actor_id", p.actor)
                .put("message", p.message).put("created_time", p.createdTime).put("updated_time", p.createdTime)
                .put("permalink", "http://www.facebook.com/" + p.actor + "/posts/" + p.id)
                .put("comments", new JSONObject().put("can_post", true).put("can_remove", me.equals(p.actor))
                        .put("count", p.comments.size()).put("comment_list", list))
                .put("likes", new JSONObject().put("count", p.likes.size()).put("user_likes", p.likes.contains(me))
                        .put("can_like", true).put("friends", friends).put("sample", sample));
        if (p.target != null) o.put("target_id", p.target);
        if (p.attachment != null) o.put("attachment", p.attachment);
        return o;
    }

    private JSONArray profiles(Set<String> ids) throws JSONException {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            JSONObject u = mUsers.get(id);
            if (u != null) array.put(new JSONObject().put("id", id).put("name", u.get("name"))
                    .put("pic_square", u.get("pic_square")).put("type", u.get("type")));
        }
        return array;
    }

    private JSONObject user(String uid) throws JSONException {
        return new JSONObject(mUsers.get(uid).toString());
    }

    /** The stored image, or a solid square whose colour tells the owner apart. */
    private synchronized byte[] image(String key) throws IOException {
        byte[] bytes = mImages.get(key);
        if (bytes != null) return bytes;
        // Every picture request gets the same 48-pixel square here, and the size=big query that
        // pic_big carries is ignored. A user with no upload gets a solid colour made from the
        // key's hash. On Facebook, pic_big is a larger picture than pic_square, and a user with no
        // picture gets Facebook's default silhouette.
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = key.hashCode() & 0xffffff;
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static class ApiError extends IOException {
        final int status, code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
