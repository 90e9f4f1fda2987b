/*
 * Holds the Flickr client's shared constants, and nothing else: account and package identifiers,
 * sync intervals and provider authorities, paging limits, UI request codes and dialog codes, REST
 * parameter and response element names, URL templates, and API method names. Every field of an
 * interface is implicitly public, static and final, so implementing classes read these names
 * unqualified and other classes reach them through the interface name. The strings and primitives
 * are compile-time constants, which the compiler copies into each class that uses them, so
 * changing a value requires recompiling those classes. SYNCABLE_PROVIDERS is the only field that
 * is an array, and the two SYNC_PROVIDER_AUTHORITY indices must stay in step with its order.
 */
package com.htc.socialnetwork.flickr;

import android.provider.ContactsContract;

public interface FlickrConstants {
    /**
     * The account type and FLICKR_PACKAGE_NAME hold the same string but are separate constants, so
     * editing one does not change the other.
     */
    final static String ACCOUNT_TYPE = "com.htc.socialnetwork.flickr";
    final static int FRIENDS_LIST_ID = 5;
    final static String FLICKR_PACKAGE_NAME = "com.htc.socialnetwork.flickr";
    /**
     * A fully qualified class name kept as a plain string: renaming or moving that class does not
     * update it, so the two must be kept equal by hand.
     */
    final static String FLICKR_LOGIN_CLASS_NAME = "com.htc.socialnetwork.flickr.Flickr_login_webview";
    /**
     * 15*60*1000 is 900,000 milliseconds, or 15 minutes. The product is computed in int arithmetic
     * and then widened to long, which is safe here because 900,000 fits easily in an int. Both
     * sync intervals currently have the same value.
     */
    static final long SYNC_SELF_MEDIA_INTERVAL = 15*60*1000;//milliseconds
    static final long SYNC_CONTACTS_MEDIA_INTERVAL = 15*60*1000;//milliseconds
    /**
     * These values are positions in SYNCABLE_PROVIDERS below: 0 selects the contacts authority and
     * 1 selects the stream provider authority. Reordering the array without changing these values
     * would swap the two.
     */
    final static int SYNC_PROVIDER_AUTHORITY_CONTACTS = 0;
    final static int SYNC_PROVIDER_AUTHORITY_STREAM = 1;
    /**
     * This field is not a compile-time constant, because its first element is read from the
     * platform's ContactsContract.AUTHORITY. Its length is 2, so only indices 0 and 1 are valid.
     */
    static final String[] SYNCABLE_PROVIDERS = {
        ContactsContract.AUTHORITY, 
        "com.htc.socialnetwork.flickr.provider.StreamProvider"
    };
    /**
     * Four distinct key strings. Keeping them distinct stops entries stored under one key from
     * overwriting another's.
     */
    final static String LAST_SYNC_SELF_MEDIA = "last_sync_self_media";
    final static String LAST_SYNC_CONTACTS_MEDIA = "last_sync_contacts_media";
    final static String LAST_SYNC_ACTIVITIES_FOR_USER_COMMENTS = "last_sync_activities_usercomments";
    final static String LAST_SYNC_ACTIVITIES_FOR_USER_PHOTOS = "last_sync_activities_userphotos";
    /**
     * A complete URL with no placeholders, unlike BUDDY_ICON_URL_FORMAT, so it can be used without
     * String.format.
     */
    final static String DEFAULT_BUDDY_ICON_URL = "http://www.flickr.com/images/buddyicon.jpg";
    final static String BUDDY_ICON_URL_FORMAT = "http://farm%s.static.flickr.com/%s/buddyicons/%s.jpg";
    /**
     * Overall retrieval caps, separate from the per-page sizes below. 700 photos is more than one
     * 500-item page, and 2000 contacts is two 1000-item pages, so reaching either cap takes more
     * than one page request when the caps are paired with those page sizes.
     */
    final static int MAX_RETRIEVED_PHOTOS = 700;
    final static int MAX_RETRIEVED_CONTACTS = 2000;
    /**
     * Page size for activity lists. It is set apart from the photo and contact page sizes, so each
     * can be tuned without affecting the others.
     */
    final static int MAX_ACTIVITIES_PER_PAGE = 50;
    final static int MAX_CONTACTS_PER_PAGE = 1000;
    final static int MAX_CONTACTS_PHOTOS = 50;
    /**
     * Bounds in whole degrees, stored as ints. Latitude spans 180 degrees and longitude spans 360,
     * each symmetric around zero.
     */
    final static int MIN_LATITUDE = -90;
    final static int MAX_LATITUDE = 90;
    final static int MIN_LONGITUDE = -180;
    final static int MAX_LONGITUDE = 180;
    /**
     * Per-page maximums for different listings. Photos, groups and members share 500, geo photos
     * use 250, and favoriters use 50.
     */
    final static int MAX_PHOTOS_PER_PAGE = 500;
    final static int MAX_FAVORITERS_PER_PAGE = 50;
    final static int MAX_GEO_PHOTOS_PER_PAGE = 250;
    final static int MAX_TAGS = 200;
    final static int MAX_GROUPS_PER_PAGE = 500;
    final static int MAX_MEMBERS_PER_PAGE = 500;
    
    /**
     * In milliseconds, like the sync intervals, but declared int rather than long. 60,000 ms is
     * one minute.
     */
    final static int HTTP_TIMEOUT = 60000;//60 seconds;
    
    /**
     * Tab indices starting at 0, so they follow the positions of the two tabs.
     */
    final static int TAB_PROFILE_INFO = 0;
    final static int TAB_PROFILE_RECENT_MSG = 1;
    
    /**
     * Menu item identifiers. Within this group they are distinct and skip 5. A new item needs an
     * unused value so it is not mistaken for an existing one.
     */
    final static int REFRESH_FB_ID = 1;
    final static int UPDATE_FB_ID = 2;
    final static int NEW_MSG_ID = 3;
    final static int UPLOAD_PHOTO_ID = 4;
    final static int SETTINGS_ID = 6;
    final static int ADD_AS_FRIEND = 7;
    final static int CANCEL_REQUEST = 8;
    final static int REMOVE_CONNECTION = 9;
    
    /**
     * Request codes 105 and 102. They only need to differ from each other and from any other
     * request code the same component uses.
     */
    final static int ACTIVITY_NETWORK_SETTING = 105;
    final static int ACTIVITY_SELECT_PICTURE = 102;
    
    /**
     * Dialog identifiers 1 through 16, each used once; LOCATION_SOURCE_DISABLED_DIALOG takes 1. A
     * new dialog should take 17 or above, because a reused number would show the wrong dialog.
     */
    final static int DIALOG_NONETWORK = 2;
    final static int LOCATION_SOURCE_DISABLED_DIALOG = 1;
    final static int DIALOG_SELECT_PHOTO = 3;
    final static int HTC_PROGRESS_DIALOG = 4;
    final static int DIALOG_PROGRESS = 5;
    final static int DIALOG_CONNECTION_ERROR = 6;
    final static int DIALOG_QUALIFIER = 7;
    final static int DIALOG_RECIPIENT_INVALID = 8;
    final static int DIALOG_SELECTPHOTO = 9;
    final static int DIALOG_ANTIFLOOD_ERROR = 10;
    final static int DIALOG_USER_NOTFOUND= 11;
    final static int DIALOG_LOGIN_FAIL= 12;
    final static int DIALOG_IMG_NOTSUPPORT = 13;
    final static int DIALOG_NO_PERMISSION = 14;
    final static int DIALOG_FLICK_NOT_FOUND = 15;
    final static int DIALOG_CANNOT_UPLOAD = 16;
    
    
    /** PACKAGES NAME */
    final static String PKG_ALBUM_AP = "com.htc.album";
    
    /** PACKAGES CLASS NAME */
    final static String CLASS_ALBUM_AP_RECENT_PHOTOS = "com.htc.album.MainActivity";
    /**
     * Two fully qualified activity names inside the album package named by PKG_ALBUM_AP. Like the
     * login class name, they are plain strings and must match the target package exactly.
     */
    final static String CLASS_ALBUM_AP = "com.htc.album.onlineAlbum.OnlineAlbumsActivity";
    
    /** AP */
    final static String VAL_RECENT_PHOTOS_AID = "com.htc.album.recent_photos";
    /**
     * An intent action, followed by extra keys. Callers use each key by its string value, which
     * may differ from the constant's name; for example, KEY_USER_ID holds "itemId".
     */
    final static String ACTION_ONLINE_ALBUM = "com.htc.HTCAlbum.ONLINE_ALBUM";
    final static String KEY_SERVICE_TYPE = "servicetype";
    final static String ACTION_PICK_ITEM = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";
    final static String KEY_LINKS = "links";
    final static String KEY_USER_ID = "itemId";
    final static String KEY_UPDATE_TIME = "updateTime";
    final static String KEY_TAKEN_TIME = "takenTime";
    final static String KEY_ITEM_NAME = "itemName";
    final static String KEY_ITEM_THUMB_URL = "URL_Thumb";
    final static String KEY_URLS = "urls";
    final static String KEY_THUMB_URLS = "thumbUrls";
    final static String KEY_ALBUM_ID = "albumId";
    final static String KEY_PHOTO_IDS = "photoIds";
    
    /**
     * Field keys. Most are lowercase words, but FAVORITES is the short form "faves" and
     * ORIGINAL_FORMAT, OWNER_NAME and DATE_UPLOAD have no underscores.
     */
    final static String DATE_POSTED = "date_posted";
    final static String DATE_TAKEN = "date_taken";
    final static String DATE_LAUNCH = "date_launch";
    final static String VIEWS = "views";
    final static String LOCATION = "location";
    final static String FAVORITES = "faves";
    final static String COMMENTS = "comments";
    final static String OWNER_NAME = "ownername";
    final static String LICENSE = "license";
    final static String ORIGINAL_FORMAT = "originalformat";
    final static String DATE_UPLOAD = "dateupload";
    final static String TAGS = "tags";
    
    /**
     * Request parameter names for identifiers of categories, groups, clusters, collections and
     * blogs, along with an email lookup key and place type keys.
     */
    final static String CATEGORY_ID = "cat_id";
    final static String GROUP_ID = "group_id";
    final static String CLUSTER_ID = "cluster_id";
    final static String COLLECTION_ID = "collection_id";
    final static String FIND_EMAIL = "find_email";
    final static String BLOG_ID = "blog_id";
    final static String PLACE_TYPE = "place_type";
    final static String PLACE_TYPE_ID = "place_type_id";
    
    /**
     * Two spellings of the coordinate keys with different strings. "latitude"/"longitude" and
     * "lat"/"lon" are not interchangeable, so the pair must match what the request or response
     * actually uses.
     */
    final static String LATITUDE = "latitude";
    final static String LONGITUDE = "longitude";
    final static String LAT = "lat";
    final static String LON = "lon";
    
    /**
     * The value "all" here is the same string as TAG_MODE_ALL, MACHINE_TAG_MODE_ALL, FILTER_BY_ALL
     * and CONTACTS_ALL. Each constant is still kept separate for its own context.
     */
    final static String MEDIA_TYPE_PHOTOS = "photos";
    final static String MEDIA_TYPE_VIDEOS = "videos";
    final static String MEDIA_TYPE_ALL = "all";
    
    final static String MEMBER_TYPES = "membertypes";
    // MEMBER_TYPE: The following values are currently supported
    //   2: member
	//   3: moderator
	//   4: admin
    final static String MEMBER_TYPE = "membertype";
    /**
     * Stored as strings rather than ints, so they can go straight into places that expect text,
     * such as request parameter values.
     */
    final static String MEMBER_TYPE_MEMBER = "2";
    final static String MEMBER_TYPE_MODERATOR = "3";
    final static String MEMBER_TYPE_ADMIN = "4";
    
    /**
     * WHERE_ON_EARTH_ID and WOE_ID hold the same string, "woe_id", so either one gives the same
     * key. WOEID further down is "woeid", with no underscore, and is a different key.
     */
    final static String WHERE_ON_EARTH_ID = "woe_id";
    final static String WOE_ID = "woe_id";
    final static String PLACE_ID = "place_id";
    /**
     * Place type names. The two neighbourhood spellings are different strings, so a comparison
     * against one of them will not match text in the other spelling.
     */
    final static String PLACE_TYPE_CONTINENT = "continent";
    final static String PLACE_TYPE_COUNTRY = "country";
    final static String PLACE_TYPE_REGION = "region";
    final static String PLACE_TYPE_COUNTY = "county";
    final static String PLACE_TYPE_LOCALITY = "locality";
    final static String PLACE_TYPE_NEIGHBOURHOOD = "neighbourhood";
    final static String PLACE_TYPE_NEIGHBORHOOD = "neighborhood";
    /**
     * URL templates with %s placeholders. The profile, photostream and photosets templates each
     * take one argument, while PHOTOSET and PHOTO_WEB take two; the second is appended after the
     * first path segment.
     */
    final static String PROFILE_URL_FORMAT = "http://www.flickr.com/people/%s/";
    final static String PHOTOSTREAM_URL_FORMAT = "http://www.flickr.com/photos/%s/";
    final static String PHOTOSETS_URL_FORMAT = "http://www.flickr.com/photos/%s/sets/";
    final static String PHOTOSET_URL_FORMAT = "http://www.flickr.com/photos/%s/sets/%s";
    final static String PHOTO_WEB_URL_FORMAT = "http://www.flickr.com/photos/%s/%s"; 
    /**
     * Each photo template takes four arguments: one in the farm host name, one path segment, then
     * two values joined by an underscore. The templates differ only in the suffix: _t, _s, _m, _b
     * or _o, with no suffix for medium.
     */
    final static String PHOTO_THUMBNAIL_URL_FORMAT = "http://farm%s.static.flickr.com/%s/%s_%s_t.jpg";
    final static String PHOTO_SMALL_SQUARE_URL_FORMAT = "http://farm%s.static.flickr.com/%s/%s_%s_s.jpg";
    final static String PHOTO_SMALL_URL_FORMAT = "http://farm%s.static.flickr.com/%s/%s_%s_m.jpg";
    /**
     * PHOTO_MEDIUM_URL_FORMAT and PHOTO_URL_FORMAT further down are identical strings, so the same
     * arguments produce the same URL from either one.
     */
    final static String PHOTO_MEDIUM_URL_FORMAT = "http://farm%s.static.flickr.com/%s/%s_%s.jpg";
    final static String PHOTO_LARGE_URL_FORMAT = "http://farm%s.static.flickr.com/%s/%s_%s_b.jpg";
    /**
     * Takes five arguments. The fifth follows a literal dot and ends the URL, so it should be an
     * extension without its own leading dot: with "jpg", the URL ends in _o.jpg.
     */
    final static String PHOTO_ORIGINAL_URL_FORMAT = "http://farm%s.static.flickr.com/%s/%s_%s_o.%s";
    final static String PHOTO_URL_FORMAT = "http://farm%s.static.flickr.com/%s/%s_%s.jpg";
    /**
     * Place type identifiers, kept as strings so they can be sent as request values as they stand.
     */
    final static String PLACE_TYPE_ID_CONTINENT = "29";
    final static String PLACE_TYPE_ID_COUNTRY = "12";
    final static String PLACE_TYPE_ID_REGION = "8";
    final static String PLACE_TYPE_ID_LOCALITY = "7";
    final static String PLACE_TYPE_ID_NEIGHBORHOOD = "22";
    
    /**
     * Key names for authentication data. The values are lowercase, and AUTH_TOKEN and MINI_TOKEN
     * contain underscores.
     */
    final static String FROB = "frob";
    final static String AUTH_TOKEN = "auth_token";
    final static String NSID = "nsid";
    final static String PERMS = "perms";
    /**
     * Permission level strings. Each one is a lowercase word.
     */
    final static String PERMS_NONE = "none";
    final static String PERMS_READ = "read";
    final static String PERMS_WRITE = "write";
    final static String PERMS_DELETE = "delete";
    final static String FULLNAME = "fullname";
    final static String MINI_TOKEN = "mini_token";
    final static String CODE = "code";
    final static String MESSAGE = "message";
    
    /**
     * The status key and its two values. A response can be recognized as successful or failed by
     * comparing the value under "stat" with these strings.
     */
    final static String STAT = "stat";
    final static String STATUS_OK = "ok";
    final static String STATUS_FAIL = "fail";
    
    /**
     * A key whose name starts with an underscore. It is spelled exactly "_content", with no other
     * prefix.
     */
    final static String JSON_CONTENT = "_content";
    
    /**
     * Tag-related keys. TAG_MODE_ALL and TAG_MODE_ANY equal MACHINE_TAG_MODE_ALL and
     * MACHINE_TAG_MODE_ANY, but they are kept as separate constants.
     */
    final static String TAG = "tag";
    final static String TAG_ID = "tag_id";
    final static String TAG_MODE_ALL = "all";
    final static String TAG_MODE_ANY = "any";

    /**
     * The combined content types are separate codes, not sums of the single ones. Photos and
     * screenshots together is "4", not 1+2=3, which is CONTENT_TYPE_OTHER_ONLY. Pick the listed
     * constant instead of adding values.
     */
    final static String CONTENT_TYPE_PHOTOS_ONLY = "1";
    final static String CONTENT_TYPE_SCREENSHOTS_ONLY = "2";
    final static String CONTENT_TYPE_OTHER_ONLY = "3";
    final static String CONTENT_TYPE_PHOTOS_SCREENSHOTS = "4";
    final static String CONTENT_TYPE_SCREENSHOTS_OTHER = "5";
    final static String CONTENT_TYPE_PHOTOS_OTHER = "6";
    final static String CONTENT_TYPE_ALL = "7";
    final static String TAGSPACE = "tagspace";
    final static String TAGSPACEID = "tagspaceid";
    final static String TAG_BODY = "tag-body";
    
    /**
     * Key names used with machine tags, in singular and plural forms.
     */
    final static String PREDICATE = "predicate";
    final static String PREDICATES = "predicates";
    final static String NAMESPACE = "namespace";
    
    //=============================== Flag - Start
    final static String IS_PUBLIC = "is_public";
    /**
     * Three safety levels, "1" to "3". The explicit public modifiers change nothing, because
     * interface fields are public anyway.
     */
    final static String SAFE_SEARCH = "safe_search";
    public static final String SAFE_SEARCH_SAFE = "1";
    public static final String SAFE_SEARCH_MODERATE = "2";
    public static final String SAFE_SEARCH_RESTRICTED = "3";
    /**
     * Request flag keys. Note the two styles: underscored names such as "is_public" here, and
     * unseparated ones such as "ispublic" among the photo attributes, which are different strings.
     */
    final static String CONTENT_TYPE = "content_type";
    final static String MEDIA = "media";
    final static String IS_FRIEND = "is_friend";
    final static String IS_COMMONS = "is_commons";
    final static String IS_FAMILY = "is_family";
    final static String IS_CONTACT = "is_contact";
    final static String TAG_MODE = "tag_mode";
    final static String MACHINE_TAG_MODE = "machine_tag_mode";
    final static String ISADMIN = "isadmin";
    final static String ISPRO = "ispro";
    final static String ICON_SERVER = "iconserver";
    final static String ICON_FARM = "iconfarm";
    final static String ICON_LARGE = "iconlarge";
    final static String ICON_SMALL = "iconsmall";
    final static String HIDDEN = "hidden";
    //=============================== Flag - End
    
    // ====================================== Date -  Start
    final static String DATE_TAKEN_GRANULARITY = "date_taken_granularity";
    /**
     * Granularity codes "0", "4", "6" and "8", spaced two apart from 4 upward. They are strings,
     * so compare them with equals rather than by number.
     */
    final static String DATE_GRANULARITY_DATETIME = "0";
    final static String DATE_GRANULARITY_YEARMONTH = "4";
    final static String DATE_GRANULARITY_YEAR = "6";
    final static String DATE_GRANULARITY_CIRCA = "8";
    /**
     * Date keys in min/max pairs: upload, fave and comment dates each have a min and a max, as do
     * taken dates.
     */
    final static String MAX_TAKEN_DATE = "max_taken_date";
    final static String MIN_TAKEN_DATE = "min_taken_date";
    final static String PRIMARY = "primary";
    final static String MORE = "more";
    final static String PERIOD = "period";
    final static String PERIOD_DAY = "day";
    final static String PERIOD_WEEK = "week";
    /**
     * Quota keys come in parallel kilobyte and byte forms: maxkb and maxbytes, remainingkb and
     * remainingbytes, usedkb and usedbytes. Keep the unit consistent with the value being read or
     * sent.
     */
    final static String MAXKB = "maxkb";
    final static String MAXBYTES = "maxbytes";
    final static String REMAINING = "remaining";
    final static String REMAININGKB = "remainingkb";
    final static String REMAININGBYTES = "remainingbytes";
    final static String USAGE = "usage";
    final static String USEDKB = "usedkb";
    final static String USEDBYTES = "usedbytes";
    final static String MAX_UPLOAD_DATE = "max_upload_date";
    final static String MIN_UPLOAD_DATE = "min_upload_date";
    final static String DATECREATE = "datecreate";
    final static String MAX_FAVE_DATE = "max_fave_date";
    final static String MIN_FAVE_DATE = "min_fave_date";
    final static String DATEADDED = "dateadded";
    final static String LAST_UPDATE = "lastupdate";
    final static String ADDED_SINCE = "added_since";
    final static String MAX_COMMENT_DATE = "max_comment_date";
    final static String MIN_COMMENT_DATE = "min_comment_date";
    final static String DATE_LASTUPLOAD = "date_lastupload";
    final static String DATE_LASTCOMMENT = "date_lastcomment";
    final static String MIN_DATE = "min_date";
    final static String DATES = "dates";
    final static String TAKEN_DATES = "taken_dates";
    final static String CREATED = "created";
    final static String UPLOADED = "uploaded";
    //====================================== Date -  End
    
    // ========================= Privacy filter - Start
    final static String PRIVACY_FILTER_BY_PUBLIC = "1";
    /**
     * The privacy filter codes run "1" to "5" in the order declared, starting with
     * PRIVACY_FILTER_BY_PUBLIC above. They are strings, like the other filter codes.
     */
    final static String PRIVACY_FILTER_BY_PRIVATE_VISIBLE_FRIENDS = "2";
    final static String PRIVACY_FILTER_BY_PRIVATE_VISIBLE_FAMILY = "3";
    final static String PRIVACY_FILTER_BY_PRIVATE_VISIBLE_FRIENDS_FAMILY = "4";
    final static String PRIVACY_FILTER_BY_PRIVATE = "5";
    // ========================= Privacy filter - End
    
    // ======================= Rotation degrees - Start
    final static String DEGREES = "degrees";
    // ======================= Rotation degrees - End
    
    // ======================= Single photo  - Start
    final static String SINGLE_PHOTO = "single_photo" ;
    // ======================= Single photo  - End
    
    // ======================= URLs - Start
    public final static String EXTRAS_URL_SQUARE = "url_sq";
    /**
     * EXTRAS_URL_MEDIUM is plain "url", the same string as URL and RSP_TYPE_URL. The other size
     * keys add a suffix after url_.
     */
    public final static String EXTRAS_URL_THUMBNAIL = "url_t";
    public final static String EXTRAS_URL_SMALL = "url_m";
    public final static String EXTRAS_URL_SMALL_SQUARE = "url_s";
    public final static String EXTRAS_URL_MEDIUM = "url";
    public final static String EXTRAS_URL_LARGE = "url_b";
    public final static String EXTRAS_URL_LARGE_2 = "url_l";
    public final static String EXTRAS_URL_ORIGINAL = "url_o";
    // ======================= URLs - End
    
    // ======================= Extra info. - Start
    public final static String EXTRAS = "extras";
    /**
     * Some extras keys equal other constants: EXTRAS_MEDIA is "media" like MEDIA, and
     * EXTRAS_DATE_TAKEN is "date_taken" like DATE_TAKEN. Others differ, such as "owner_name" here
     * and "ownername" in OWNER_NAME.
     */
    public final static String EXTRAS_MEDIA = "media";
    public final static String EXTRAS_LICENSE = "license";
    public final static String EXTRAS_ORIGINAL_FORMAT = "original_format";
    public final static String EXTRAS_O_DIMS = "o_dims";
    public final static String EXTRAS_VIEWS = "views";
    public final static String EXTRAS_OWNER_NAME = "owner_name";
    public final static String EXTRAS_ICON_SERVER = "icon_server";
    public final static String EXTRAS_PATH_ALIAS = "path_alias";
    public final static String EXTRAS_MACHINE_TAGS = "machine_tags";
    public final static String EXTRAS_COUNT_TAGS = "count_tags";
    public final static String EXTRAS_COUNT_NOTES = "count_notes";
    public final static String EXTRAS_COUNT_FAVORITES = "count_faves";
    public final static String EXTRAS_COUNT_COMMENTS = "count_comments";
    public final static String EXTRAS_GEO = "geo";
    public final static String EXTRAS_TAGS = "tags";
    public final static String EXTRAS_DATE_UPLOAD = "date_upload";
    public final static String EXTRAS_DATE_TAKEN = "date_taken";
    public final static String EXTRAS_LAST_UPDATE = "last_update";
    // ======================= Extra info. - End
    
    // ======================= Login - Start
    final static String AUTH_URL = "http://m.flickr.com/services/auth/";
    /**
     * Endpoint URLs. They are complete strings with a trailing slash and no placeholders, so
     * parameters must be added after them.
     */
    final static String REST_URL = "http://api.flickr.com/services/rest/";
    final static String UPLOAD_URL = "http://api.flickr.com/services/upload/";
    // ======================= Login - End
    
    // ======================= XML Response - Start
    final static String RSP_TYPE_ACTIVITY = "activity";
    /**
     * Element names expected in responses. Several share values with request keys, such as
     * "photos", "title" and "count", so the same string can appear under different constant names.
     */
    final static String RSP_TYPE_EVENT = "event";
    final static String RSP_TYPE_ITEMS = "items";
    final static String RSP_TYPE_ITEM = "item";
    final static String RSP_TYPE_SERVICES = "services";
    final static String RSP_TYPE_SERVICE = "service";
    final static String RSP_TYPE_BLOG = "blog";
    final static String RSP_TYPE_BLOGS = "blogs";
    final static String RSP_TYPE_NAME = "name";
    final static String RSP_TYPE_NAMESPACE = "namespace";
    final static String RSP_TYPE_NAMESPACES = "namespaces";
    final static String RSP_TYPE_VIDEOS = "videos";
    final static String RSP_TYPE_URL = "url";
    final static String RSP_TYPE_URLS = "urls";
    final static String RSP_TYPE_REALNAME = "realname";
    final static String RSP_TYPE_USERNAME = "username";
    final static String RSP_TYPE_COUNT = "count";
    final static String RSP_TYPE_FIRSTDATE = "firstdate";
    final static String RSP_TYPE_FIRSTDATETAKEN = "firstdatetaken";
    final static String RSP_TYPE_EXIF = "exif";
    final static String RSP_TYPE_ICONPHOTOS = "iconphotos";
    final static String RSP_TYPE_MBOX_SHA1SUM = "mbox_sha1sum";
    final static String RSP_TYPE_MOBILEURL = "mobileurl";
    final static String RSP_TYPE_PHOTOS = "photos";
    final static String RSP_TYPE_PHOTOSURL = "photosurl";
    final static String RSP_TYPE_PHOTO = "photo";
    final static String RSP_TYPE_PERMS = "perms";
    final static String RSP_TYPE_PERSON = "person";
    final static String RSP_TYPE_SET = "set";
    final static String RSP_TYPE_SETS = "sets";
    final static String RSP_TYPE_PHOTOSET = "photoset";
    final static String RSP_TYPE_PHOTOSETS = "photosets";
    final static String RSP_TYPE_POOL = "pool";
    final static String RSP_TYPE_PLACE = "place";
    final static String RSP_TYPE_PLACES = "places";
    final static String RSP_TYPE_PROFILEURL = "profileurl";
    final static String RSP_TYPE_TOKEN = "token";
    final static String RSP_TYPE_USER = "user";
    final static String RSP_TYPE_LOCATION = "location";
    final static String RSP_TYPE_COMMENTS = "comments";
    final static String RSP_TYPE_COMMENT = "comment";
    final static String RSP_TYPE_CONTACTS = "contacts";
    final static String RSP_TYPE_CONTACT = "contact";
    final static String RSP_TYPE_COLLECTIONS = "collections";
    final static String RSP_TYPE_COLLECTION = "collection";
    final static String RSP_TYPE_RAW = "raw";
    final static String RSP_TYPE_FROB = "frob";
    final static String RSP_TYPE_INSTITUTIONS = "institutions";
    final static String RSP_TYPE_INSTITUTION = "institution";
    final static String RSP_TYPE_MEMBERS = "members";
    final static String RSP_TYPE_MEMBER = "member";
    final static String RSP_TYPE_DESCRIPTION = "description";
    final static String RSP_TYPE_PHOTOID = "photoid";
    final static String RSP_TYPE_TITLE = "title";
    final static String RSP_TYPE_FILESIZE = "filesize";
    final static String RSP_TYPE_CLEAN = "clean";
    final static String RSP_TYPE_BANDWIDTH = "bandwidth";
    final static String RSP_TYPE_VIEWS = "views";
    final static String RSP_TYPE_AUTH = "auth";
    // ======================= XML Response - End
    
    // ======================= Request elements - Start
    final static String LANGUAGE = "lang";
    /**
     * Request element names. COUNT here and RSP_TYPE_COUNT hold the same value, "count".
     */
    final static String TEXT = "text";
    final static String LABEL = "label";
    final static String NAME = "name";
    final static String COUNT = "count";
    final static String BLOG_PASSWORD = "blog_password";
    final static String QUERY = "query";
    final static String METHOD = "method";
    final static String SERVICE = "service";
    final static String TICKETS = "tickets";
    final static String USER = "user";
    final static String USERNAME = "username";
    final static String URL = "url";
    final static String PERMALINK = "permalink";
    final static String AUTHOR = "author";
    final static String AUTHOR_NAME = "authorname";
    final static String COMMENT_ID = "comment_id";
    final static String COMMENT_TEXT = "comment_text";
    // ======================= Request elements - End
    
    // ======================= Photo attributes - Start
    final static String ID = "id";
    /**
     * Photo attribute keys. PATH_ALIAS is "pathalias", without the underscore that
     * EXTRAS_PATH_ALIAS has.
     */
    final static String SECRET = "secret";
    final static String PATH_ALIAS = "pathalias";
    final static String REALNAME = "realname";
    final static String ORIGINAL_SECRET = "originalsecret";
    final static String SERVER = "server";
    final static String FARM = "farm";
    final static String PHOTO_COUNT = "photo_count";
    final static String OWNER = "owner";
    final static String TITLE = "title";
    final static String DESCRIPTION = "description";
    final static String FAMILY = "family";
    final static String FRIEND = "friend";
    final static String DATE = "date";
    final static String USER_ID = "user_id";
    final static String USER_ID_ME = "me";
    final static String PHOTO_ID = "photo_id";
    final static String PHOTOS_COUNT = "photos_count";
    final static String NOTES = "notes";
    final static String NOTE_ID = "note_id";
    final static String NOTE_TEXT = "note_text";
    final static String NOTE_X = "note_x";
    final static String NOTE_Y = "note_y";
    final static String NOTE_WIDTH = "note_w";
    final static String NOTE_HEIGHT = "note_h";
    final static String PHOTOSET_ID = "photoset_id";
    /**
     * Dimension keys follow the same suffix pattern as the extras URL keys: _sq, _t, _s, _m and
     * _o. They pair width and height for each size.
     */
    final static String ORIGINAL_WIDTH = "o_width";
    final static String ORIGINAL_HEIGHT = "o_height";
    final static String WIDTH_SQUARE = "width_sq";
    final static String HEIGHT_SQUARE = "height_sq";
    final static String WIDTH_THUMBNAIL = "width_t";
    final static String HEIGHT_THUMBNAIL = "height_t";
    final static String WIDTH_SMALL_SQUARE = "width_s";
    final static String HEIGHT_SMALL_SQUARE = "height_s";
    final static String WIDTH_SMALL = "width_m";
    final static String HEIGHT_SMALL = "height_m";
    final static String WIDTH_ORIGINAL = "width_o";
    final static String HEIGHT_ORIGINAL = "height_o";
    
    /**
     * The paging keys have two forms for one idea: PERPAGE is "perpage", while PER_PAGE further
     * down is "per_page".
     */
    final static String TYPE = "type";
    final static String NEEDS_PASSWORD = "needspassword";
    final static String ISPUBLIC = "ispublic";
    final static String ISFRIEND = "isfriend";
    final static String ISFAMILY = "isfamily";
    final static String PHOTOS = "photos";
    final static String PHOTO_IDS = "photo_ids";
    final static String PHOTOSET_IDS = "photoset_ids";
    final static String THRESHOLD = "threshold";
    final static String CONTEXT = "context";
    final static String FORMAT = "format";
    final static String PRIMARY_PHOTO_ID = "primary_photo_id";
    final static String PAGE = "page";
    final static String PAGES = "pages";
    final static String PERPAGE = "perpage";
    final static String TOTAL = "total";
    final static String SORT = "sort";
    final static String GEO_CONTEXT = "geo_context";
    /**
     * Integer geo permission levels from 0 to 6. This scale is separate from the string
     * PERMISSION_* values below, so a value from one cannot be used in place of the other.
     */
    final static int GEO_PERMISSION_NO_DEFAULT_SET = 0;
    final static int GEO_PERMISSION_PUBLIC = 1;
    final static int GEO_PERMISSION_CONTACTS = 2;
    final static int GEO_PERMISSION_FRIENDS_AND_FAMILY = 3;
    final static int GEO_PERMISSION_FRIENDS = 4;
    final static int GEO_PERMISSION_FAMILY = 5;
    final static int GEO_PERMISSION_PRIVATE = 6;
    // ======================= Photo attributes - End
    
    // ======================= Geo Context - Start
    final static String GEO_CONTEXT_INDOORS = "1";
    /**
     * These geo context strings equal CONTEXT_UNDEFINED, CONTEXT_INDOORS and CONTEXT_OUTDOORS
     * further down, "0" to "2".
     */
    final static String GEO_CONTEXT_OUTDOORS = "2";
    final static String GEO_CONTEXT_UNDEFINED = "0";
    // =======================  Geo Context - End
    
    // ==============================  GeoPermission - Start
    final static String PERMISSION_EVERYBODY = "3";
    /**
     * String permission levels from "0" for nobody up to "3" for everybody. This ordering is the
     * reverse of the int GEO_PERMISSION_* scale, where public is 1 and private is 6.
     */
    final static String PERMISSION_CONTACTS = "2";
    final static String PERMISSION_FRIENDS_AND_FAMILY = "1";
    final static String PERMISSION_NOBODY = "0";
    final static String GEO_PERMISSION = "geoperms";
    final static String IMPORT_GEO_EXIF = "importgeoexif";
    /**
     * The sense is inverted from what the numbers suggest: 0 means import and 1 means ignore.
     */
    final static int IGNORE_GEO_EXIF_TAGS = 1;
    final static int IMPORT_GEO_EXIF_TAGS = 0;
    final static String PERMISSION_TO_ADDMETA = "perm_addmeta";
    final static String PERMISSION_TO_COMMENT = "perm_comment";
    // ===============================  GeoPermission - End
    
    
    
    final static String METHOD_NAME = "method_name";
    /**
     * Keys for the API key and signature parameters, alongside the method name key and the page
     * size key.
     */
    final static String API_KEY = "api_key";
    final static String API_SIG = "api_sig";
    final static String PER_PAGE = "per_page";

    // =================== Others - Start
    final static String HAS_GEO = "has_geo";
    /**
     * Radius keys and their two unit values, "km" and "mi".
     */
    final static String RADIUS = "radius";
    final static String RADIUS_UNITS = "radius_units";
    final static String RADIUS_UNIT_KILOMETERS = "km";
    final static String RADIUS_UNIT_MILES = "mi";
    final static String BBOX = "bbox";
    /**
     * Filter values. FILTER_BY_FRIENDS_AND_FAMILY is the short code "ff", the same as
     * CONTACTS_FRIENDS_AND_FAMILY.
     */
    final static String FILTER = "filter";
    final static String FILTER_BY_ALL = "all";
    final static String FILTER_BY_BOTH = "both";
    final static String FILTER_BY_FAMILY = "family";
    final static String FILTER_BY_FRIENDS = "friends";
    final static String FILTER_BY_FRIENDS_AND_FAMILY = "ff";
    final static String FILTER_BY_NEITHER = "neither";
    final static String TIMEFRAME = "timeframe";
    
    final static String WOEID = "woeid";
    /**
     * Name values are lowercase and contain a space, so they must be sent as they stand and not
     * split or trimmed.
     */
    final static String PANDA_NAME_LING_LING = "ling ling";
    final static String PANDA_NAME_HSING_HSING = "hsing hsing";
    final static String PANDA_NAME_WANG_WANG  = "wang wang";
    final static String PANDA_NAME = "panda_name";
    final static String IGNORED = "ignored";
    final static String INCLUDE_SELF = "include_self";
    final static String PRIVACY_FILTER = "privacy_filter";
    /**
     * Sort values use hyphens and ascending or descending suffixes, except SORT_BY_RELEVANCE,
     * which has no direction.
     */
    final static String SORT_BY_DATE_POSTED_ASC = "date-posted-asc";
    final static String SORT_BY_DATE_POSTED_DESC = "date-posted-desc";
    final static String SORT_BY_DATE_TAKEN_ASC = "date-taken-asc";
    final static String SORT_BY_DATE_TAKEN_DESC = "date-taken-desc";
    final static String SORT_BY_INTERESTINGNESS_ASC = "interestingness-asc";
    final static String SORT_BY_INTERESTINGNESS_DESC = "interestingness-desc";
    final static String SORT_BY_RELEVANCE = "relevance";
    final static String JUST_FRIENDS = "just_friends";
    final static String CONTACT = "contact";
    final static String CONTACTS = "contacts";
    final static String CONTACTS_FILTER = "contacts_filter";
    /**
     * Contacts filter values. They share strings with the FILTER_BY_* values "all" and "ff".
     */
    final static String CONTACTS_ALL = "all";
    final static String CONTACTS_FRIENDS_AND_FAMILY = "ff";
    final static String CONTEXT_UNDEFINED = "0";
    final static String CONTEXT_INDOORS = "1";
    final static String CONTEXT_OUTDOORS = "2";
    final static String MACHINE_TAG_MODE_ALL = "all";
    final static String MACHINE_TAG_MODE_ANY = "any";
    final static String MACHINE_TAGS = "machine_tags";
    final static String ACCURACY = "accuracy";
    /**
     * Accuracy levels are strings rising from "1" for world to "16" for street, with gaps between
     * them.
     */
    final static String ACCURACY_WORLD = "1";
    final static String ACCURACY_COUNTRY = "3";
    final static String ACCURACY_REGION = "6";
    final static String ACCURACY_CITY = "11";
    final static String ACCURACY_STREET = "16";
    final static String RAW = "raw";
    
    // =================== Others - End
    
    // =================== The API methods - Start
    final static String API_METHOD_TEST_ECHO = "flickr.test.echo";
    /**
     * API method names, each a dotted string starting with "flickr.". They must match the
     * service's method names exactly, because a misspelled name is a different method.
     */
    final static String API_METHOD_TEST_NULL = "flickr.test.null";
    final static String API_METHOD_TEST_LOGIN = "flickr.test.login";
 
    final static String API_METHOD_CONTACTS_GET_LIST_RECENTLY_UPLOADED = "flickr.contacts.getListRecentlyUploaded";
    final static String API_METHOD_PANDA_GET_LIST = "flickr.panda.getList";
    final static String API_METHOD_PANDA_GET_PHOTOS = "flickr.panda.getPhotos";
    final static String API_METHOD_ACTIVITY_USER_PHOTOS = "flickr.activity.userPhotos";
    final static String API_METHOD_ACTIVITY_USER_COMMENTS = "flickr.activity.userComments";
    final static String API_METHOD_PHOTOS_GET_CONTACTS_PHOTOS = "flickr.photos.getContactsPhotos";
    final static String API_METHOD_COMMONS_GET_INSTITUTIONS = "flickr.commons.getInstitutions";
    final static String API_METHOD_COLLECTIONS_GET_TREE = "flickr.collections.getTree";
    final static String API_METHOD_COLLECTIONS_GET_INFO = "flickr.collections.getInfo";
    final static String API_METHOD_MACHINETAGS_GET_NAMESPACES = "flickr.machinetags.getNamespaces";
    final static String API_METHOD_MACHINETAGS_GET_PREDICATES = "flickr.machinetags.getPredicates";
    final static String API_METHOD_MACHINETAGS_GET_PAIRS = "flickr.machinetags.getPairs";
    final static String API_METHOD_MACHINETAGS_GET_VALUES = "flickr.machinetags.getValues";
    final static String API_METHOD_MACHINETAGS_GET_RECENT_VALUES = "flickr.machinetags.getRecentValues";
    final static String API_METHOD_TAGS_GET_HOT_LIST = "flickr.tags.getHotList";
    final static String API_METHOD_TAGS_GET_RELATED = "flickr.tags.getRelated";
    final static String API_METHOD_TAGS_GET_LIST_USER_RAW = "flickr.tags.getListUserRaw";
    final static String API_METHOD_TAGS_GET_LIST_USER = "flickr.tags.getListUser";
    final static String API_METHOD_TAGS_GET_LIST_USER_POPULAR = "flickr.tags.getListUserPopular";
    final static String API_METHOD_TAGS_GET_LIST_PHOTO = "flickr.tags.getListPhoto";
    final static String API_METHOD_TAGS_GET_CLUSTERS = "flickr.tags.getClusters";
    final static String API_METHOD_TAGS_GET_CLUSTER_PHOTOS = "flickr.tags.getClusterPhotos";
    final static String API_METHOD_REFLECTION_GET_METHODS = "flickr.reflection.getMethods";
    final static String API_METHOD_REFLECTION_GET_METHOD_INFO = "flickr.reflection.getMethodInfo";
    final static String API_METHOD_PREFS_GET_CONTENT_TYPE = "flickr.prefs.getContentType";
    final static String API_METHOD_PREFS_GET_GEO_PERMS = "flickr.prefs.getGeoPerms";
    final static String API_METHOD_PREFS_GET_HIDDEN = "flickr.prefs.getHidden";
    final static String API_METHOD_PREFS_GET_PRIVACY = "flickr.prefs.getPrivacy";
    final static String API_METHOD_PREFS_GET_SAFETY_LEVEL = "flickr.prefs.getSafetyLevel";
    final static String API_METHOD_PLACES_GET_TOP_PLACES_LIST = "flickr.places.getTopPlacesList";
    final static String API_METHOD_PLACES_GET_INFO = "flickr.places.getInfo";
    final static String API_METHOD_PLACES_PLACES_FOR_USER = "flickr.places.placesForUser";
    final static String API_METHOD_PLACES_PLACES_FOR_TAGS = "flickr.places.placesForTags";
    final static String API_METHOD_PLACES_GET_INFO_BY_URL = "flickr.places.getInfoByUrl";
    final static String API_METHOD_PLACES_PLACES_FOR_CONTACTS = "flickr.places.placesForContacts";
    final static String API_METHOD_PLACES_TAGS_FOR_PLACE = "flickr.places.tagsForPlace";
    final static String API_METHOD_PLACES_GET_PLACE_TYPES = "flickr.places.getPlaceTypes";
    final static String API_METHOD_PLACES_GET_SHAPE_HISTORY = "flickr.places.getShapeHistory";
    final static String API_METHOD_PLACES_RESOLVE_PLACE_ID = "flickr.places.resolvePlaceId";
    final static String API_METHOD_PLACES_PLACES_FOR_BOUNDING_BOX = "flickr.places.placesForBoundingBox";
    final static String API_METHOD_PLACES_FIND = "flickr.places.find";
    final static String API_METHOD_PLACES_GET_CHILDREN_WITH_PHOTOS_PUBLIC = "flickr.places.getChildrenWithPhotosPublic";
    final static String API_METHOD_PLACES_RESOLVE_PLACE_URL = "flickr.places.resolvePlaceURL";
    final static String API_METHOD_PLACES_FIND_BY_LAT_LON = "flickr.places.findByLatLon";
    /**
     * Photoset methods, including editing and comment operations. The comment methods nest one
     * level deeper, under photosets.comments.
     */
    final static String API_METHOD_PHOTOSETS_GET_LIST = "flickr.photosets.getList";
    final static String API_METHOD_PHOTOSETS_GET_INFO = "flickr.photosets.getInfo";
    final static String API_METHOD_PHOTOSETS_GET_PHOTOS = "flickr.photosets.getPhotos";
    final static String API_METHOD_PHOTOSETS_ADD_PHOTO = "flickr.photosets.addPhoto";
    final static String API_METHOD_PHOTOSETS_REMOVE_PHOTO = "flickr.photosets.removePhoto";
    final static String API_METHOD_PHOTOSETS_CREATE = "flickr.photosets.create";
    final static String API_METHOD_PHOTOSETS_DELETE = "flickr.photosets.delete";
    final static String API_METHOD_PHOTOSETS_EDIT_META = "flickr.photosets.editMeta";
    final static String API_METHOD_PHOTOSETS_EDIT_PHOTOS = "flickr.photosets.editPhotos";
    final static String API_METHOD_PHOTOSETS_ORDER_SETS = "flickr.photosets.orderSets";
    final static String API_METHOD_PHOTOSETS_COMMENTS_ADD_COMMENT = "flickr.photosets.comments.addComment";
    final static String API_METHOD_PHOTOSETS_COMMENTS_DELETE_COMMENT = "flickr.photosets.comments.deleteComment";
    final static String API_METHOD_PHOTOSETS_COMMENTS_EDIT_COMMENT = "flickr.photosets.comments.editComment";
    final static String API_METHOD_PHOTOSETS_COMMENTS_GET_LIST = "flickr.photosets.comments.getList";
    final static String API_METHOD_PHOTOSETS_GET_CONTEXT = "flickr.photosets.getContext";
    /**
     * Photo methods, including sub-groups under photos.upload, photos.notes, photos.transform,
     * photos.licenses, photos.comments and photos.geo.
     */
    final static String API_METHOD_PHOTOS_GET_SIZES = "flickr.photos.getSizes";
    final static String API_METHOD_PHOTOS_GET_INFO = "flickr.photos.getInfo";
    final static String API_METHOD_PHOTOS_GET_COUNTS = "flickr.photos.getCounts";
    final static String API_METHOD_PHOTOS_SEARCH = "flickr.photos.search";
    final static String API_METHOD_PHOTOS_RECENTLY_UPDATED = "flickr.photos.recentlyUpdated";
    final static String API_METHOD_PHOTOS_GET_CONTACTS_PUBLIC_PHOTOS = "flickr.photos.getContactsPublicPhotos";
    final static String API_METHOD_PHOTOS_GET_FAVORITES = "flickr.photos.getFavorites";
    final static String API_METHOD_PHOTOS_GET_RECENT = "flickr.photos.getRecent";
    final static String API_METHOD_PHOTOS_GET_NOT_IN_SET = "flickr.photos.getNotInSet";
    final static String API_METHOD_PHOTOS_GET_UNTAGGED = "flickr.photos.getUntagged";
    final static String API_METHOD_PHOTOS_GET_WITHOUT_GEO_DATA = "flickr.photos.getWithoutGeoData";
    final static String API_METHOD_PHOTOS_GET_WITH_GEO_DATA = "flickr.photos.getWithGeoData";
    final static String API_METHOD_PHOTOS_DELETE = "flickr.photos.delete";
    final static String API_METHOD_PHOTOS_REMOVE_TAG = "flickr.photos.removeTag";
    final static String API_METHOD_PHOTOS_SET_CONTENT_TYPE = "flickr.photos.setContentType";
    final static String API_METHOD_PHOTOS_SET_DATES = "flickr.photos.setDates";
    final static String API_METHOD_PHOTOS_SET_PERMS = "flickr.photos.setPerms";
    final static String API_METHOD_PHOTOS_SET_SAFETY_LEVEL = "flickr.photos.setSafetyLevel";
    final static String API_METHOD_PHOTOS_SET_TAGS = "flickr.photos.setTags";
    final static String API_METHOD_PHOTOS_UPLOAD_CHECK_TICKETS = "flickr.photos.upload.checkTickets";
    final static String API_METHOD_PHOTOS_NOTES_DELETE = "flickr.photos.notes.delete";
    final static String API_METHOD_PHOTOS_NOTES_ADD = "flickr.photos.notes.add";
    final static String API_METHOD_PHOTOS_NOTES_EDIT = "flickr.photos.notes.edit";
    final static String API_METHOD_PHOTOS_GET_EXIF = "flickr.photos.getExif";
    final static String API_METHOD_PHOTOS_GET_PERMS = "flickr.photos.getPerms";
    final static String API_METHOD_PHOTOS_TRANSFORM_ROTATE = "flickr.photos.transform.rotate";
    final static String API_METHOD_PHOTOS_SET_META = "flickr.photos.setMeta";
    final static String API_METHOD_PHOTOS_LICENSES_SET_LICENSE = "flickr.photos.licenses.setLicense";
    final static String API_METHOD_PHOTOS_LICENSES_GET_INFO = "flickr.photos.licenses.getInfo";
    final static String API_METHOD_PHOTOS_GET_ALL_CONTEXTS = "flickr.photos.getAllContexts";
    final static String API_METHOD_PHOTOS_COMMENTS_GET_RECENT_FOR_CONTACTS = "flickr.photos.comments.getRecentForContacts";
    final static String API_METHOD_PHOTOS_COMMENTS_ADD_COMMENT = "flickr.photos.comments.addComment";
    final static String API_METHOD_PHOTOS_COMMENTS_DELETE_COMMENT = "flickr.photos.comments.deleteComment";
    final static String API_METHOD_PHOTOS_COMMENTS_EDIT_COMMENT = "flickr.photos.comments.editComment";
    final static String API_METHOD_PHOTOS_COMMENTS_GET_LIST = "flickr.photos.comments.getList";
    final static String API_METHOD_PHOTOS_GET_CONTEXT = "flickr.photos.getContext";
    final static String API_METHOD_PHOTOS_GEO_GET_PERMS = "flickr.photos.geo.getPerms";
    final static String API_METHOD_PHOTOS_GEO_GET_LOCATION = "flickr.photos.geo.getLocation";
    final static String API_METHOD_PHOTOS_GEO_REMOVE_LOCATION = "flickr.photos.geo.removeLocation";
    final static String API_METHOD_PHOTOS_GEO_CORRECT_LOCATION = "flickr.photos.geo.correctLocation";
    final static String API_METHOD_PHOTOS_GEO_BATCH_CORRECT_LOCATION = "flickr.photos.geo.batchCorrectLocation";
    final static String API_METHOD_PHOTOS_GEO_SET_PERMS = "flickr.photos.geo.setPerms";
    final static String API_METHOD_PHOTOS_GEO_SET_CONTEXT = "flickr.photos.geo.setContext";
    final static String API_METHOD_PHOTOS_GEO_PHOTOS_FOR_LOCATION = "flickr.photos.geo.photosForLocation";
    final static String API_METHOD_PHOTOS_GEO_SET_LOCATION = "flickr.photos.geo.setLocation";
    final static String API_METHOD_PHOTOS_ADD_TAGS = "flickr.photos.addTags";
    /**
     * Group, people, URL lookup, interestingness, favorites, contacts and blog methods.
     */
    final static String API_METHOD_GROUPS_BROWSE = "flickr.groups.browse";
    final static String API_METHOD_GROUPS_POOLS_ADD = "flickr.groups.pools.add";
    final static String API_METHOD_GROUPS_POOLS_REMOVE = "flickr.groups.pools.remove";
    final static String API_METHOD_GROUPS_POOLS_GET_CONTEXT = "flickr.groups.pools.getContext";
    final static String API_METHOD_GROUPS_POOLS_GET_GROUPS = "flickr.groups.pools.getGroups";
    final static String API_METHOD_GROUPS_POOLS_GET_PHOTOS = "flickr.groups.pools.getPhotos";
    final static String API_METHOD_GROUPS_SEARCH = "flickr.groups.search";
    final static String API_METHOD_GROUPS_MEMBERS_GET_LIST = "flickr.groups.members.getList";
    final static String API_METHOD_GROUPS_GET_INFO = "flickr.groups.getInfo";
    final static String API_METHOD_PEOPLE_FIND_BY_EMAIL = "flickr.people.findByEmail";
    final static String API_METHOD_PEOPLE_GET_UPLOAD_STATUS = "flickr.people.getUploadStatus";
    final static String API_METHOD_PEOPLE_GET_PUBLIC_GROUPS = "flickr.people.getPublicGroups";
    final static String API_METHOD_PEOPLE_GET_PUBLIC_PHOTOS = "flickr.people.getPublicPhotos";
    final static String API_METHOD_PEOPLE_FIND_BY_USERNAME = "flickr.people.findByUsername";
    final static String API_METHOD_PEOPLE_GET_INFO = "flickr.people.getInfo";
    final static String API_METHOD_URLS_LOOKUP_GROUP = "flickr.urls.lookupGroup";
    final static String API_METHOD_URLS_LOOKUP_USER = "flickr.urls.lookupUser";
    final static String API_METHOD_URLS_GET_GROUP = "flickr.urls.getGroup";
    final static String API_METHOD_URLS_GET_USER_PHOTOS = "flickr.urls.getUserPhotos";
    final static String API_METHOD_URLS_GET_USER_PROFILE = "flickr.urls.getUserProfile";
    final static String API_METHOD_INTERESTINGNESS_GET_LIST = "flickr.interestingness.getList";
    final static String API_METHOD_FAVORITES_ADD = "flickr.favorites.add";
    final static String API_METHOD_FAVORITES_REMOVE = "flickr.favorites.remove";
    final static String API_METHOD_FAVORITES_GET_LIST = "flickr.favorites.getList";
    final static String API_METHOD_FAVORITES_GET_PUBLIC_LIST = "flickr.favorites.getPublicList";
    final static String API_METHOD_CONTACTS_GET_LIST = "flickr.contacts.getList";
    final static String API_METHOD_CONTACTS_GET_PUBLIC_LIST = "flickr.contacts.getPublicList";
    final static String API_METHOD_BLOGS_GET_SERVICES = "flickr.blogs.getServices";
    final static String API_METHOD_BLOGS_GET_LIST = "flickr.blogs.getList";
    final static String API_METHOD_BLOGS_POST_PHOTO = "flickr.blogs.postPhoto";
    /**
     * Authentication methods: getting a frob, checking a token, and getting a token or a full
     * token.
     */
    final static String API_METHOD_AUTH_GET_FROB = "flickr.auth.getFrob";
    final static String API_METHOD_AUTH_CHECK_TOKEN = "flickr.auth.checkToken";
    final static String API_METHOD_AUTH_GET_TOKEN = "flickr.auth.getToken";
    final static String API_METHOD_AUTH_GET_FULL_TOKEN = "flickr.auth.getFullToken";
    // =================== The API methods - End
}
