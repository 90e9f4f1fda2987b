package com.htc.plugin.flickr;

/**
 * Keys and values exchanged with the host through bundles and intents. The strings must match what
 * the host sends exactly.
 */
public interface FriendStreamConstants {
    /* bundle parameters */
    public static final String PARAM_DATA_TYPE = "datatype"; /* { all, statuses, photos, links } */
    public static final String PARAM_GROUP_BY = "groupby"; /* FriendStreamConstants.GROUPBY_XXX */
    public static final String PARAM_FOR_WIDGET = "for_widget"; /* { true, false } */
    public static final String PARAM_USER_LINK_COLOR = "userlink_color"; /* color int */
    public static final String PARAM_HOST_IDENTITY = "host"; /* FriendStreamConstants.IDENTITY_XXX */
    public static final String PARAM_SEARCH_QUERY = "search_query"; /* search by name... */

    /* values for grouping by */
    public static final int GROUPBY_DATE = 0;
    public static final int GROUPBY_USERNAME = 1;

    /* values for host identity */
    public static final int IDENTITY_FRIENDSTREAM_AP = 0;
    public static final int IDENTITY_FRIENDSTREAM_WIDGET = 1;
    public static final int IDENTITY_PEOPLE_AP = 2;

    public static final String ACTION_PLUGIN_VIEW_USER_LIST = "com.htc.friendstream.intent.action.VIEW_USER_LIST";

    /* intent extras */
    public static final String EXTRA_RELOAD_TOKEN = "com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN";
    public static final String EXTRA_ACCOUNT_TYPE = "com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE";

    /* for people AP to get data */
    public static final String PEOPLE_ACCOUNT_TYPE = "com.htc.friendstream.PEOPLE_ACCOUNT_TYPE";
    public static final String PEOPLE_USER_ID = "com.htc.friendstream.PEOPLE_USER_ID";

    /**
     * The Flickr adapter loads data only for "all" and "photos".
     */
    public static final String DATA_TYPE_ALL = "all";
    public static final String DATA_TYPE_STATUSES = "statuses";
    public static final String DATA_TYPE_PHOTOS = "photos";
    public static final String DATA_TYPE_LINKS = "links";

    /* for plugin to compose an update */
    public static final String ACTION_PLUGIN_COMPOSE_MESSAGE = "com.htc.friendstream.intent.action.COMPOSE_MESSAGE";

    /* for plugin to send response to FriendStream */
    public static final String EXTRA_RESULT = "com.htc.friendstream.intent.EXTRA_RESULT";
    public static final String EXTRA_MESSAGE = "com.htc.friendstream.intent.EXTRA_MESSAGE";

    /* for plugin to sync data */
    public static final String ACTION_PLUGIN_SYNC_STREAM = "com.htc.friendstream.intent.action.SYNC_STREAM";
    public static final String ACTION_PLUGIN_COMPOSE_MESSAGE_RESPONSE = "com.htc.friendstream.intent.action.COMPOSE_MESSAGE_RESPONSE";

    public static final String ACTION_PLUGIN_SYNC_STREAM_RESPONSE = "com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE";
}
