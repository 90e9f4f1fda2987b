/*
 * Defines the column names, content URIs and column-definition strings for two tables, comments
 * and posts, and maps between their rows and in-memory objects. Comment turns an FB_Comment into
 * ContentValues for insertion and reads one back from a Cursor row. Message holds the posts schema
 * and is also a post model that can be built from a Cursor row, a Post, an Intent or plain text.
 * getInsertValues writes a Post to ContentValues, and putMessageToIntent writes a Message into
 * Intent extras that the Intent constructor reads back under the same keys. Post times are stored
 * in seconds and turned into milliseconds when a Date is built.
 */
package com.htc.plugin.facebook;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.htc.socialnetwork.facebook.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Facebook implements Constants {
    private static final String LOG_TAG = "Facebook";

    /**
     * Schema and row mapping for the comments table; each row is keyed by the comment id and tied
     * to its post through post_id.
     */
    public static class Comment {

        public static final String AUTHORITIES = "com.htc.socialnetwork.facebook";

        public static final String ID = "id";

        public static final String POSTID = "post_id";

        public static final String FROM_ID = "from_id";

        public static final String TIME = "time";

        public static final String TEXT = "text";

        public static final String USER_NAME = "user_name";

        public static final String PIC_SQUARE = "pic_square";

        public static final String TB = "comments";

        public static final Uri CONTENT_URI = Uri.parse("content://" + Comment.AUTHORITIES + "/"
                + Comment.TB);

        /**
         * Static initializers run in textual order, so this block fills builder before CREATE_STR
         * copies it below; moving CREATE_STR above the block would leave it empty.
         */
        static StringBuilder builder = new StringBuilder();
        static {
            // The id is the primary key, so a second insert with the same id conflicts with the
            // stored row.
            builder.append(ID).append(" TEXT PRIMARY KEY,");
            builder.append(FROM_ID).append(" TEXT,");
            builder.append(TIME).append(" INTEGER,");
            builder.append(POSTID).append(" TEXT,");
            builder.append(TEXT).append(" TEXT,");
            builder.append(USER_NAME).append(" TEXT,");
            builder.append(PIC_SQUARE).append(" TEXT");

        }

        /**
         * Holds only the comma-separated column definitions, with no table name or parentheses;
         * the last column is appended without a trailing comma.
         */
        public static final String CREATE_STR = builder.toString();

        /**
         * Copies every comment field plus the given post id into insert values. time is stored as
         * the comment holds it, which is milliseconds when the comment came from the JSON
         * constructor. user_name and pic_square are the Profile fields that FB_Comment inherits.
         */
        public static ContentValues getInsertValues(FB_Comment comment, String post_id) {
            ContentValues values = new ContentValues();

            values.put(ID, comment.id);

            values.put(POSTID, post_id);

            values.put(FROM_ID, comment.fromid);

            values.put(TIME, comment.time);

            values.put(TEXT, comment.text);

            values.put(USER_NAME, comment.user_name);

            values.put(PIC_SQUARE, comment.pic_square);

            return values;

        }

        /**
         * Reads the row the cursor currently points at without moving it, so the caller must
         * position it first; getColumnIndexOrThrow throws IllegalArgumentException when a column
         * is absent. The post_id column is not read back.
         */
        public static FB_Comment getComment(Cursor cursor) {
            FB_Comment comment = new FB_Comment();

            comment.id = cursor.getString(cursor.getColumnIndexOrThrow(ID));

            comment.fromid = cursor.getString(cursor.getColumnIndexOrThrow(FROM_ID));

            comment.time = cursor.getLong(cursor.getColumnIndexOrThrow(TIME));

            comment.text = cursor.getString(cursor.getColumnIndexOrThrow(TEXT));

            comment.user_name = cursor.getString(cursor.getColumnIndexOrThrow(USER_NAME));

            comment.pic_square = cursor.getString(cursor.getColumnIndexOrThrow(PIC_SQUARE));

            return comment;
        }

    }

    /**
     * Schema and row mapping for the posts table, and also the in-memory post that the
     * constructors below fill.
     */
    public static class Message {

        public static final String AUTHORITIES = "com.htc.socialnetwork.facebook";

        public static final String POST_ID = "post_id";

        public static final String USER_ID = "userid";

        public static final String USER_NAME = "username";

        public static final String AVATAR = "avatar";

        public static final String TARGET_NAME = "targetname";

        public static final String TARGET_ID = "targetid";

        public static final String TARGET_AVATAR = "target_avatar";

        public static final String MEDIA = "media";

        public static final String MEDIA_LINKS = "media_links";

        public static final String MESSAGE = "message";

        public static final String ALBUM_NAME = "album_name";

        public static final String ALBUM_ID = "album_id";

        public static final String LIKES = "likes";

        public static final String LIKER = "liker";

        public static final String CAN_LIKE = "can_like";

        public static final String CAN_COMMENT = "can_comment";

        public static final String USER_LIKES = "user_likes";

        public static final String COMMENT_COUNT = "comment_count";

        public static final String POST_TIME = "post_time";

        public static final String ATTACH_NAME = "att_name";

        public static final String ATTACH_CAPTION = "att_caption";

        public static final String ATTACH_DESCRIPTION = "att_decription";

        /**
         * Same string as TYPE_LINK, but here it names the column holding the attachment link,
         * while TYPE_LINK is a value stored in the type column.
         */
        public static final String ATT_LINK = "link";

        public static final String TYPE = "type";

        public static final String PROFILE_TYPE = "profile_type";

        /**
         * Values for the type column; getInsertValues falls back to TYPE_STATUS_UPDATE when a post
         * has no media type.
         */
        public static final String TYPE_PHOTO = "photo";

        public static final String TYPE_LINK = "link";

        public static final String TYPE_STATUS_UPDATE = "status";

        public static final String TARGET_PROFILE_TYPE = "target_profile_type";

        public static final String TB = "posts";

        public static final Uri CONTENT_URI = Uri.parse("content://" + Message.AUTHORITIES + "/"
                + Message.TB);

        /**
         * Filled before CREATE_STR is read because static initializers run from top to bottom.
         */
        static StringBuilder builder = new StringBuilder();
        static {
            // post_id is the primary key, so a second insert with the same id conflicts with the
            // stored row.
            builder.append(POST_ID).append(" TEXT PRIMARY KEY,");

            builder.append(USER_ID).append(" TEXT,");

            builder.append(USER_NAME).append(" TEXT,");

            builder.append(AVATAR).append(" TEXT,");

            builder.append(TARGET_ID).append(" TEXT,");

            builder.append(TARGET_NAME).append(" TEXT,");

            builder.append(TARGET_AVATAR).append(" TEXT,");

            builder.append(PROFILE_TYPE).append(" TEXT,");

            builder.append(TARGET_PROFILE_TYPE).append(" TEXT,");

            builder.append(MESSAGE).append(" TEXT,");

            builder.append(MEDIA).append(" TEXT,");

            builder.append(MEDIA_LINKS).append(" TEXT,");

            builder.append(ATTACH_NAME).append(" TEXT,");

            builder.append(ATTACH_CAPTION).append(" TEXT,");

            builder.append(ATTACH_DESCRIPTION).append(" TEXT,");

            builder.append(ATT_LINK).append(" TEXT,");

            builder.append(LIKES).append(" INTEGER,");

            builder.append(USER_LIKES).append(" INTEGER,");

            builder.append(LIKER).append(" TEXT,");

            // Booleans are stored as INTEGER 1 or 0, and readers treat only 1 as true.
            builder.append(CAN_LIKE).append(" INTEGER,");

            builder.append(CAN_COMMENT).append(" INTEGER,");

            builder.append(TYPE).append(" TEXT,");

            // Post time is stored in seconds, exactly as taken from Post.created_time; readers
            // multiply by 1000 to build a Date.
            builder.append(POST_TIME).append(" INTEGER,");

            builder.append(COMMENT_COUNT).append(" INTEGER,");

            builder.append(ALBUM_NAME).append(" TEXT,");

            builder.append(ALBUM_ID).append(" TEXT");

        }

        public static final String CREATE_STR = builder.toString();

        /**
         * These defaults remain when a source leaves a value unset, such as an empty cursor:
         * user_id stays "-1" and both profile types stay "user".
         */
        public String post_id = null;

        public String user_id = "-1";

        public String username = null;

        public String avatar = null;

        public String targetId = null;

        public String targetName = null;

        public String targetAvatar = null;

        /**
         * media holds image URLs and mediaLinks holds the matching links, paired by index.
         */
        public String[] media = null;

        public String[] mediaLinks = null;

        public int like_count = 0;

        public String message = null;

        public String att_name = null;

        public String att_link = null;

        public String att_description = null;

        public String att_caption = null;

        /**
         * A millisecond Date built from a seconds value; for example, 1500 seconds becomes new
         * Date(1500000).
         */
        public Date posted = null;

        public String albumName;

        public String albumId;

        public int comment_count = 0;

        public boolean userLikes = false;

        public boolean canLike = false;

        public boolean canComment = false;

        public String liker = null;

        public String profile_type = "user";

        public String target_profile_type = "user";

        /**
         * Reads the cursor's current row only when the cursor is non-null and has at least one
         * row; otherwise every field keeps its default. The cursor is not moved, so it must
         * already point at the wanted row.
         */
        public Message(Cursor cursor) {
            if (cursor != null && cursor.getCount() > 0) {
                post_id = cursor.getString(cursor.getColumnIndexOrThrow(POST_ID));

                user_id = cursor.getString(cursor.getColumnIndexOrThrow(USER_ID));

                username = cursor.getString(cursor.getColumnIndexOrThrow(USER_NAME));

                avatar = cursor.getString(cursor.getColumnIndexOrThrow(AVATAR));

                targetId = cursor.getString(cursor.getColumnIndexOrThrow(TARGET_ID));

                targetName = cursor.getString(cursor.getColumnIndexOrThrow(TARGET_NAME));

                targetAvatar = cursor.getString(cursor.getColumnIndexOrThrow(TARGET_AVATAR));

                profile_type = cursor.getString(cursor.getColumnIndexOrThrow(PROFILE_TYPE));

                target_profile_type = cursor.getString(cursor
                        .getColumnIndexOrThrow(TARGET_PROFILE_TYPE));
                like_count = cursor.getInt(cursor.getColumnIndexOrThrow(LIKES));

                // A stored flag counts as true only when it is exactly 1.
                canLike = (cursor.getInt(cursor.getColumnIndexOrThrow(CAN_LIKE)) == 1);

                canComment = (cursor.getInt(cursor.getColumnIndexOrThrow(CAN_COMMENT)) == 1);

                userLikes = (cursor.getInt(cursor.getColumnIndexOrThrow(USER_LIKES)) == 1);

                liker = cursor.getString(cursor.getColumnIndexOrThrow(LIKER));

                long postedt = cursor.getLong(cursor.getColumnIndexOrThrow(POST_TIME));

                // stored in seconds
                posted = new Date(postedt * 1000);

                // The comma-joined URLs written by getInsertValues are split back into an array;
                // an empty or null column leaves media null.
                String medias = cursor.getString(cursor.getColumnIndexOrThrow(MEDIA));

                if (!TextUtils.isEmpty(medias)) {
                    media = TextUtils.split(medias, ",");
                }

                att_name = cursor.getString(cursor.getColumnIndexOrThrow(ATTACH_NAME));

                att_description = cursor.getString(cursor
                        .getColumnIndexOrThrow(ATTACH_DESCRIPTION));

                att_caption = cursor.getString(cursor.getColumnIndexOrThrow(ATTACH_CAPTION));

                att_link = cursor.getString(cursor.getColumnIndexOrThrow(ATT_LINK));

                albumName = cursor.getString(cursor.getColumnIndexOrThrow(ALBUM_NAME));

                albumId = cursor.getString(cursor.getColumnIndexOrThrow(ALBUM_ID));

                // Links are split only when media URLs were found, so mediaLinks stays null for
                // posts without media.
                medias = cursor.getString(cursor.getColumnIndexOrThrow(MEDIA_LINKS));

                if (media != null) {
                    mediaLinks = TextUtils.split(medias, ",");
                }

                message = cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE));

                comment_count = cursor.getInt(cursor.getColumnIndexOrThrow(COMMENT_COUNT));
            }
        }

        public Message() {
        }

        public Message(String text) {
            message = text;
        }

        /**
         * Copies a Post into the model. The from and target profiles are each optional, and their
         * fields keep the defaults when absent. created_time is in seconds, so it is scaled by
         * 1000 before the Date is made.
         */
        public Message(Post PostData) {
            post_id = PostData.post_id;

            Profile fromProfile = PostData.profile;
            if (fromProfile != null) {
                user_id = fromProfile.user_id;
                username = fromProfile.user_name;

                avatar = fromProfile.pic_square;

                profile_type = fromProfile.profile_type;
            }
            canLike = PostData.canLike;

            userLikes = PostData.userLikes;

            long postedt = PostData.created_time * 1000;

            posted = new Date(postedt);

            Profile targetProfile = PostData.targetProfile;

            if (targetProfile != null) {
                targetId = targetProfile.user_id;

                targetName = targetProfile.user_name;

                targetAvatar = targetProfile.pic_square;

                target_profile_type = targetProfile.profile_type;
            }

            // Each media item yields its image URL and link at the same index, so media[i] and
            // mediaLinks[i] describe one item; with a null list both arrays stay null.
            ArrayList<FB_Media> medias = PostData.getMedia();

            if (medias != null) {
                media = new String[medias.size()];
                mediaLinks = new String[medias.size()];
                for (int i = 0; i < medias.size(); i++) {
                    media[i] = medias.get(i).imgUrl;
                    mediaLinks[i] = medias.get(i).link;
                }
            }

            att_name = PostData.attachName;

            att_description = PostData.attachDescription;

            att_caption = PostData.attachCaption;

            att_link = PostData.link;

            albumId = PostData.albumId;

            albumName = PostData.albumName;

            canLike = PostData.canLike;

            userLikes = PostData.userLikes;

            comment_count = PostData.comment_count;

            canComment = PostData.canPostComment;

            message = PostData.message;

            // liker is taken from the first entry of the like list, and only when the like count
            // is positive and the list has an entry.
            List<String> likes = PostData.getLikes();
            // When getLikes returns null, like_count stays 0 instead of taking the post's like
            // count.
            if (likes != null) {
                like_count = PostData.getLikeCount();

                if (like_count > 0 && likes.size() > 0) {
                    liker = likes.get(0);
                }
            }

        }

        /**
         * Reads back the extras written by putMessageToIntent. getStringExtra and
         * getStringArrayExtra return null for missing keys, so user_id becomes null rather than
         * "-1" when that extra is absent. profile_type is not read here and keeps its default.
         */
        public Message(Intent intent) {
            username = intent.getStringExtra(USER_NAME);

            post_id = intent.getStringExtra(POST_ID);

            user_id = intent.getStringExtra(USER_ID);

            avatar = intent.getStringExtra(AVATAR);

            targetId = intent.getStringExtra(TARGET_ID);

            targetName = intent.getStringExtra(TARGET_NAME);

            targetAvatar = intent.getStringExtra(TARGET_AVATAR);

            target_profile_type = intent.getStringExtra(TARGET_PROFILE_TYPE);

            message = intent.getStringExtra(MESSAGE);

            media = intent.getStringArrayExtra(MEDIA);

            mediaLinks = intent.getStringArrayExtra(MEDIA_LINKS);

            att_name = intent.getStringExtra(ATTACH_NAME);

            att_caption = intent.getStringExtra(ATTACH_CAPTION);

            att_description = intent.getStringExtra(ATTACH_DESCRIPTION);

            // Missing numeric and boolean extras fall back to 0 and false.
            like_count = intent.getIntExtra(LIKES, 0);

            // putMessageToIntent puts the Date as a Serializable extra; a missing extra gives
            // null.
            posted = (Date)intent.getSerializableExtra(POST_TIME);

            att_link = intent.getStringExtra(ATT_LINK);

            canLike = intent.getBooleanExtra(CAN_LIKE, false);

            canComment = intent.getBooleanExtra(CAN_COMMENT, false);

            userLikes = intent.getBooleanExtra(USER_LIKES, false);

            comment_count = intent.getIntExtra(COMMENT_COUNT, 0);

            liker = intent.getStringExtra(LIKER);

            albumName = intent.getStringExtra(ALBUM_NAME);

            albumId = intent.getStringExtra(ALBUM_ID);
        }

        /**
         * Maps a Post to insert values for the posts table. post.profile is dereferenced without a
         * check, so it must be non-null. The target profile is optional, and its columns are left
         * out when it is null.
         */
        public static ContentValues getInsertValues(Post post) {
            ContentValues values = new ContentValues();

            values.put(POST_ID, post.post_id);

            Profile fromProfile = post.profile;

            values.put(AVATAR, fromProfile.pic_square);
            values.put(PROFILE_TYPE, fromProfile.profile_type);
            values.put(USER_ID, fromProfile.user_id);
            values.put(USER_NAME, fromProfile.user_name);

            values.put(ALBUM_NAME, post.albumName);
            values.put(ALBUM_ID, post.albumId);

            Profile targetProfile = post.targetProfile;
            if (targetProfile != null) {
                values.put(TARGET_AVATAR, targetProfile.pic_square);
                values.put(TARGET_ID, targetProfile.user_id);
                values.put(TARGET_NAME, targetProfile.user_name);
                values.put(TARGET_PROFILE_TYPE, targetProfile.profile_type);
            }

            // media urls and links are stored comma-separated
            ArrayList<FB_Media> medias = post.getMedia();
            // For two items with image URLs a and b and links x and y, MEDIA becomes "a,b" and
            // MEDIA_LINKS becomes "x,y"; a separator goes before every item except the first.
            if (medias != null && medias.size() > 0) {
                StringBuilder imgs = new StringBuilder();
                StringBuilder link_imgs = new StringBuilder();

                for (int i = 0; i < medias.size(); i++) {
                    if (i > 0) {
                        imgs.append(",");
                        link_imgs.append(",");
                    }
                    imgs.append(medias.get(i).imgUrl);
                    link_imgs.append(medias.get(i).link);
                }
                values.put(MEDIA, imgs.toString());
                values.put(MEDIA_LINKS, link_imgs.toString());
            }

            // The link column is left out, not written as null, when the post has no link.
            if (post.link != null)
                values.put(ATT_LINK, post.link);

            // created_time goes in unscaled, in seconds, which matches the multiplication by 1000
            // in the cursor constructor.
            values.put(POST_TIME, post.created_time);

            values.put(MESSAGE, post.message);

            values.put(ATTACH_NAME, post.attachName);

            values.put(ATTACH_DESCRIPTION, post.attachDescription);

            values.put(ATTACH_CAPTION, post.attachCaption);

            // Posts without a media type are stored with type "status".
            String type = (post.mediaType != null) ? post.mediaType : TYPE_STATUS_UPDATE;
            values.put(TYPE, type);

            // The like count and first liker are written only when the like list is non-null. The
            // liker needs at least one entry but, unlike in the Post constructor, not a positive
            // count.
            List<String> likes = post.getLikes();
            if (likes != null) {
                values.put(LIKES, post.getLikeCount());

                if (likes.size() > 0) {
                    values.put(LIKER, likes.get(0));
                    Log.d(LOG_TAG, "put liker " + likes.get(0));
                }
            }

            // Booleans become 1 or 0 to match the == 1 checks in the cursor constructor.
            values.put(USER_LIKES, post.userLikes ? 1 : 0);

            values.put(CAN_LIKE, post.canLike ? 1 : 0);

            values.put(CAN_COMMENT, post.canPostComment ? 1 : 0);

            values.put(COMMENT_COUNT, post.comment_count);

            return values;
        }

        /**
         * Writes the fields as Intent extras under the column-name keys that Message(Intent)
         * reads; profile_type is not written.
         */
        public void putMessageToIntent(Intent intent) {

            intent.putExtra(POST_ID, post_id);

            intent.putExtra(USER_NAME, username);

            intent.putExtra(USER_ID, user_id);

            intent.putExtra(AVATAR, avatar);

            intent.putExtra(TARGET_ID, targetId);

            intent.putExtra(TARGET_NAME, targetName);

            intent.putExtra(TARGET_AVATAR, targetAvatar);

            intent.putExtra(TARGET_PROFILE_TYPE, target_profile_type);

            intent.putExtra(MESSAGE, message);

            intent.putExtra(MEDIA, media);

            // Links are attached only when there is at least one media URL, so otherwise
            // Message(Intent) gets null mediaLinks.
            if (media != null && media.length > 0) {
                intent.putExtra(MEDIA_LINKS, mediaLinks);
            }

            intent.putExtra(ATT_LINK, att_link);

            intent.putExtra(ATTACH_NAME, att_name);

            intent.putExtra(ATTACH_CAPTION, att_caption);

            intent.putExtra(ATTACH_DESCRIPTION, att_description);

            intent.putExtra(LIKES, like_count);

            intent.putExtra(CAN_LIKE, canLike);

            intent.putExtra(CAN_COMMENT, canComment);

            intent.putExtra(USER_LIKES, userLikes);

            // Date is Serializable, so it travels through the Intent as an object.
            intent.putExtra(POST_TIME, posted);

            intent.putExtra(COMMENT_COUNT, comment_count);

            intent.putExtra(LIKER, liker);

            // Album extras are skipped when empty, so the receiver reads them as null.
            if (!TextUtils.isEmpty(albumName)) {
                intent.putExtra(ALBUM_NAME, albumName);
            }
            if (!TextUtils.isEmpty(albumId)) {
                intent.putExtra(ALBUM_ID, albumId);
            }
        }

    }

}
