/*
 * Shared constants, kept in one interface, for talking to a stream host app through intents. They
 * cover action names that start views, compose and sync, extra keys carried on those intents,
 * parameter keys with their allowed values, and integer identities. Classes reference or implement
 * the interface to get these names; no behavior is attached.
 */
package com.htc.socialnetwork.facebook;

public interface FriendStreamConstants {
    // Plugins -begin
    /* Starts the application.*/
    public static final String ACTION_PLUGIN_VIEW_USER_LIST =
            "com.htc.friendstream.intent.action.VIEW_USER_LIST";
    /* Starts the compose dialog */
    public static final String ACTION_PLUGIN_COMPOSE_MESSAGE =
            "com.htc.friendstream.intent.action.COMPOSE_MESSAGE";
    /* Starts the compose response activity to notify plugin of a compose result */
    public static final String ACTION_PLUGIN_COMPOSE_MESSAGE_RESPONSE =
            "com.htc.friendstream.intent.action.COMPOSE_MESSAGE_RESPONSE";
    /**
     * Pairs with SYNC_STREAM_RESPONSE in the same way COMPOSE_MESSAGE pairs with its response
     * action.
     */
    public static final String ACTION_PLUGIN_SYNC_STREAM =
            "com.htc.friendstream.intent.action.SYNC_STREAM";
    public static final String ACTION_PLUGIN_SYNC_STREAM_RESPONSE =
            "com.htc.friendstream.intent.action.SYNC_STREAM_RESPONSE";
    public static final String PARAM_HOST_IDENTITY =
            "host";
    /* Extra for the compose intent, the account to use for the compose dialog */
    public static final String EXTRA_ACCOUNT_TYPE =
            "com.htc.friendstream.intent.EXTRA_ACCOUNT_TYPE";
    public static final String EXTRA_RELOAD_TOKEN =
            "com.htc.friendstream.intent.EXTRA_RELOAD_TOKEN";
    public static final String EXTRA_MESSAGE =
            "com.htc.friendstream.intent.EXTRA_MESSAGE";
    public static final String EXTRA_RESULT =
            "com.htc.friendstream.intent.EXTRA_RESULT";
    /**
     * The PARAM_ keys are short plain names, unlike the fully qualified EXTRA_ keys, and the
     * DATA_TYPE_ strings below are named as values for this data type key.
     */
    public static final String PARAM_DATA_TYPE =
            "datatype";
    public static final String PARAM_GROUP_BY =
            "groupby";
    public static final String PARAM_SEARCH_QUERY =
            "search_query";
    public static final String PARAM_USER_LINK_COLOR =
            "userlink_color";
    public static final String PARAM_FOR_WIDGET =
            "for_widget";
    public static final String DATA_TYPE_STATUSES =
            "statuses";
    public static final String DATA_TYPE_LINKS =
            "links";
    public static final String DATA_TYPE_PHOTOS =
            "photos";
    public static final String DATA_TYPE_ALL =
            "all";
    /**
     * Grouping options are ints, 0 for date and 1 for user name, unlike the string data type
     * values.
     */
    public static final int GROUPBY_DATE = 0;
    public static final int GROUPBY_USERNAME = 1;
    /**
     * Though declared without static, fields in an interface are implicitly public static final,
     * so these identities, numbered 0 to 2, are constants like the rest.
     */
    public final int IDENTITY_FRIENDSTREAM_AP = 0;
    public final int IDENTITY_FRIENDSTREAM_WIDGET = 1;
    public final int IDENTITY_PEOPLE_AP = 2;
    /**
     * The PEOPLE_ keys follow the fully qualified pattern of the EXTRA_ constants.
     */
    public static final String PEOPLE_ACCOUNT_TYPE =
            "com.htc.friendstream.PEOPLE_ACCOUNT_TYPE";
    public static final String PEOPLE_USER_ID =
            "com.htc.friendstream.PEOPLE_USER_ID";
    // Plugins - end

}
