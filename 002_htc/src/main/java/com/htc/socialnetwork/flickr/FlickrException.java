package com.htc.socialnetwork.flickr;

import com.htc.opensense.social.SocialNetworkException;

/**
 * Flickr web service error codes.
 */
public class FlickrException extends SocialNetworkException {
    private static final long serialVersionUID = 1644939912679643373L;

    /**
     * Codes are numbered per API method, so many names share a value (1, 2 and 3 each appear many
     * times). A code can only be read together with the method that returned it, and a switch
     * across these names would fail on duplicate case labels.
     */
    public static final int NO_TEXT_PASSED = 1;
    public static final int TOO_MANY_TAGS_IN_ALL_QUERY = 1;
    public static final int MAX_TAGS_REACHED = 2;
    /**
     * The values from 96 to 116 are all distinct and never reuse the small per-method numbers.
     */
    public static final int RESPONSE_FORMAT_NOT_FOUND = 111;
    public static final int NO_PERMISSION = 2;
    public static final int INSUFFICIENT_PERMISSION = 2;
    public static final int PHOTO_NOT_IN_FAVORITES = 1;
    public static final int PHOTO_NOT_IN_POOL = 2;
    public static final int INVALID_SIGNATURE = 96;
    public static final int REQUESTED_METHOD_NOT_FOUND = 112;
    public static final int INVALID_SOAP_ENVELOPE = 114;
    public static final int PHOTO_HAS_NO_LOCATION_INFO = 2;
    public static final int REQUIRED_PARAM_1_NOT_FOUND = 1;
    public static final int INVALID_PARAM_1 = 1;
    public static final int PHOTO_NOT_IN_SET = 3;
    public static final int MISSING_SIGNATURE = 97;
    public static final int FAILED_LOGIN_INVALID_AUTH_TOKEN = 98;
    public static final int SERVICE_CURRENTLY_UNAVAILABLE = 105;
    public static final int INVALID_FROB = 108;
    public static final int INVALID_API_KEY = 100;
    public static final int NO_PERMISSION_VIEW_POOL_IN_SEARCH = 4;
    public static final int NO_PERMISSION_REMOVE_PHOTO = 3;
    public static final int PRIMARY_PHOTO_NOT_IN_LIST = 4;
    public static final int PHOTO_IS_OWNED_BY_YOU = 2;
    public static final int INVALID_XML_RPC_METHOD_CALL = 115;
    public static final int REQUIRED_PARAM_2_NOT_FOUND = 2;
    public static final int INVALID_PARAM_2 = 2;
    public static final int BAD_URL_FOUND = 116;
    public static final int NOT_LOGGED_IN_INSUFFICIENT_PERMISSIONS = 99;
    public static final int REQUIRED_PARAM_3_NOT_FOUND = 3;
    public static final int INVALID_PARAM_3 = 3;
    public static final int REQUIRED_PARAM_4_NOT_FOUND = 4;
    public static final int INVALID_PARAM_4 = 4;
    public static final int REQUIRED_PARAM_5_NOT_FOUND = 5;
    public static final int INVALID_PARAM_5 = 5;
    public static final int PHOTO_ALREADY_IN_POOL = 3;
    public static final int PHOTO_IN_MAX_NUM_POOLS = 4;
    public static final int EMPTY_PHOTOS_LIST = 5;
    public static final int PASSWORD_NEEDED = 3;

    /**
     * The user may not delete this set.
     */
    public static final int CHANGE_DISALLOWED = 3;

    /** A photo with this id already exists in favorites. */
    public static final int PHOTO_ALREADY_IN_FAVORITES = 3;

    /**  The user is not allowed to post comments at this time. */
    public static final int POSTING_COMMENTS_TOO_FAST = 9;

    /**  The specified comment was blank. */
    public static final int BLANK_COMMENT = 8;

    /** Blog post failed. */
    public static final int BLOG_POST_FAILED = 4;

    /** The photoset is full. */
    public static final int PHOTO_LIMIT_REACHED = 5;
    /**
     * Shares the value 3 with PHOTO_ALREADY_IN_SET, CHANGE_DISALLOWED and several others.
     */
    public static final int MAX_PHOTOSETS_REACHED = 3;

    /** The photo is already in this set. */
    public static final int PHOTO_ALREADY_IN_SET = 3;

    /** The photo has been added to the PendingQueue for the group. */
    public static final int PHOTO_ADDED_TO_PENDING_QUEUE_FOR_POOL = 6;

    /** The photo is already in the PendingQueue for this group. */
    public static final int PHOTO_ALREADY_ADDED_TO_PENDING_QUEUE_FOR_POOL = 7;

    /** There are no photos geotagged at that location. */
    public static final int NO_PHOTOS_GEOTAGGED_AT_LOCATION = 6;

    /** The user has location data in Flickr, but has not configured the default viewing setting for this data. */
    public static final int UNCONFIGURED_DEFAULT_VIEWING_SETTING_FOR_LOCATION_DATA = 7;

    /** Parameterless searches have been disabled. */
    public static final int PARAMETERLESS_SEARCH_DISABLED = 3;

    /** The machine tags given were invalid. */
    public static final int INVALID_MACHINE_TAGS = 11;

    /**
     * The search-related codes here span 3 to 12; only 10 and 11 are used by no other name in this
     * class.
     */
    public static final int SEARCH_API_UNAVAILABLE = 10;

    /** The user cannot see the photo. */
    public static final int USER_CANNOT_SEE_PHOTO = 4;

    /** The maximum number of machine tags was reached. */
    public static final int MAX_MACHINE_TAGS_REACHED = 12;

    /**
     *  A server-side error has occurred, and should be reported.
     */
    public static final int SERVER_ERROR = 6;

    /**
     * Same value as NO_TEXT_PASSED and INVALID_PARAM_1, so it is only meaningful for a date-taking
     * method.
     */
    public static final int INVALID_DATE_STRING = 1;

    /**
     * All constructors only forward to SocialNetworkException, which holds the error code.
     */
    public FlickrException(int errorCode) {
        super(errorCode);
    }

    public FlickrException(int errorCode, String message) {
        super(errorCode, message);
    }

    public FlickrException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public FlickrException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
