/*
 * Shared compile-time constants for a Facebook client: menu and dialog ids, tab indices, broadcast
 * action strings, activity request codes, intent extra keys and content provider URIs. Many ids
 * are derived by adding an offset to another constant, so changing a base value shifts every id
 * built from it. Numbers repeat across groups (TAB_FB_REQ and HTC_PROGRESS_DIALOG are both 4), so
 * an id is distinct only among the others used for the same purpose.
 */
package com.htc.socialnetwork.facebook;

import android.net.Uri;

public interface Constants {
	public final static int HTC_PROGRESS_DIALOG = 4;
	
	public final static  int FRIENDS_LIST_ID = 5;
	/**
	 * Resolves to 6, one past FRIENDS_LIST_ID.
	 */
	public final static  int SETTINGS_ID = FRIENDS_LIST_ID + 1;
	
    /**
     * Tab indices run 0 to 7 with no gaps.
     */
    public final static  int TAB_FB_UPDATES = 0;
    public final static  int TAB_FB_MY_WALL = 1;
    public final static  int TAB_FB_NTF = 2;
    public final static  int TAB_FB_INBOX = 3;
    public final static  int TAB_FB_REQ = 4;
    public final static  int TAB_PROFILE_INFO  = 5;
    public final static  int TAB_PROFILE_RECENT_MSG  = 6;
    public final static  int TAB_FB_COMMENT  = 7;
    
	public static final int LOCATION_SOURCE_DISABLED_DIALOG = 1;
	
	/**
	 * With LOCATION_SOURCE_DISABLED_DIALOG and HTC_PROGRESS_DIALOG, these make dialog ids 1 to 4.
	 */
	public final static int DIALOG_NONETWORK = 0x02;
	public final static int DIALOG_SELECT_PHOTO = 0x03;
	
	/**
	 * Resolves to 6, and the chain below runs from 7 (DIALOG_QUALIFIER) to 18
	 * (DIALOG_ADD_FRIEND_PROGRESS) with no repeats. DIALOG_QUALIFIER and DIALOG_RECIPIENT_INVALID
	 * each step from the entry before them, while the rest add a fixed offset to this base.
	 * DIALOG_SELECTPHOTO is 9, a different value from DIALOG_SELECT_PHOTO (3).
	 */
	public final static int DIALOG_CONNECTION_ERROR = HTC_PROGRESS_DIALOG+2;
	public final static int DIALOG_QUALIFIER = DIALOG_CONNECTION_ERROR+1;
	public final static int DIALOG_RECIPIENT_INVALID = DIALOG_QUALIFIER+1;
	public final static int DIALOG_SELECTPHOTO = DIALOG_CONNECTION_ERROR+3;
	public final static int DIALOG_ANTIFLOOD_ERROR = DIALOG_CONNECTION_ERROR+4;
	public final static int DIALOG_USER_NOTFOUND = DIALOG_CONNECTION_ERROR+5;
	public final static int DIALOG_LOGIN_FAIL = DIALOG_CONNECTION_ERROR+6;
	public final static int DIALOG_IMG_NOTSUPPORT = DIALOG_CONNECTION_ERROR+7;
	public final static int DIALOG_NO_PERMISSION = DIALOG_CONNECTION_ERROR+8;
	public final static int DIALOG_PLURK_NOT_FOUND = DIALOG_CONNECTION_ERROR+9;
	public final static int DIALOG_CANNOT_UPLOAD = DIALOG_CONNECTION_ERROR+10;
	public final static int DIALOG_ADD_FRIEND = DIALOG_CONNECTION_ERROR+11;
	public final static int DIALOG_ADD_FRIEND_PROGRESS = DIALOG_CONNECTION_ERROR+12;
	
	/**
	 * Without a modifier this is still public static final, because every field declared in an
	 * interface is.
	 */
	final static int  DEFAULT_QUALIFIER_INDEX = 13;
	 
	/**
	 * Receivers match action strings exactly, so the prefix must stay as written.
	 */
	public static final String FB_FINISH = "com.htc.htcfacebookclient.FB_FINISH";
    public static final String UPDATE_FINISH = "com.htc.htcfacebookclient.UPDATE_FINISH";
    public static final String TREND_FINISH = "com.htc.htcfacebookclient.TREND_FINISH";
    public static final String SYNC_USERS_FINISH = "com.htc.htcfacebookclient.SYNC_USERS_FINISH";

    public static final String SYNC_FB= "com.htc.htcfacebookclient.SYNC_FB";
    public static final String FB_UPDATE = "com.htc.htcfacebookclient.FB_UPDATE";
    public static final String START_ANIMATION = "com.htc.htcfacebookclient.STARTANIM";
    public static final String STOP_ANIMATION = "com.htc.htcfacebookclient.STOPANIM";
    public static final String RESTART_SERVICE = "com.htc.htcfacebookclient.RESTART_SERVICE";
    public static final String SCHEDULE_SYNC = "com.htc.htcfacebookclient.SCHEDULE_SYNC";


    /**
     * These actions use a different prefix from the com.htc.htcfacebookclient actions around them.
     */
    public static final String SYNC_COMMENT_PAGE_START = "com.htc.socialnetwork.facebook.SYNC_COMMENT_PAGE_START";
    public static final String SYNC_COMMENT_PAGE_FINISH = "com.htc.socialnetwork.facebook.SYNC_COMMENT_PAGE_FINISH";
    public static final String UPDATE_COMMENT_COUNT_END = "com.htc.socialnetwork.facebook.UPDATE_COMMENT_COUNT_END";

    public static final String PEEP_LOGOUT = "com.htc.htcfacebookclient.LOGOUT";
    public static final String PEEP_CANCEL_NOTIFY = "com.htc.htcfacebookclient.CANCELNOTIFY";
    public static final String STOP_BACKGROUND = "com.htc.htcfacebookclient.STOP";
    public static final String AP_IN_FOREGROUND = "com.htc.htcfacebookclient.FOREGROUND";
    public static final String AP_IN_BACKGROUND = "com.htc.htcfacebookclient.BACKGROUND";
    public static final String BACKGROUND_START = "com.htc.htcfacebookclient.BACKGROUND_START";
    public static final String BACKGROUND_CANCEL = "com.htc.htcfacebookclient.BACKGROUND_CANCEL";

    

    /**
     * Declared out of numeric order: refresh 1, update 2, comment 3, upload 4.
     */
    public final static  int REFRESH_FB_ID = 1;
    public final static  int UPDATE_FB_ID = 2;
    public final static  int UPLOAD_PHOTO_ID = 4;
    public final static  int FB_COMMENT = 3;
    
    public final static float SIP_HEIGHT_THRESHOLD = (float)0.55;
    /**
     * Equals 11.
     */
    public final static int DATE_FONT_SIZE = 0xb;
	public final static  int MAX_FB_LENGTH = 160;


    //Add as friend menu
    public static final int ADD_AS_FRIEND = 7;
    /**
     * CANCEL_REQUEST resolves to 8 and REMOVE_CONNECTION to 9, following ADD_AS_FRIEND at 7.
     */
    public static final int CANCEL_REQUEST = ADD_AS_FRIEND + 1;
    public static final int REMOVE_CONNECTION = CANCEL_REQUEST + 1;
    public static final boolean LAUNCH_ADD_FRIEND = true;
    public static final boolean LAUNCH_ADD_FRIEND_BUTTON = false;
	/**
	 * Constant fields like this are inlined into classes compiled against them, so a changed value
	 * takes effect only after those classes are recompiled.
	 */
	public final static boolean DEBUG=true;
	public static final String POST_ID = "post_id";
	public static final String UPDATED_COMMENT_COUNT =  "updated_comment_count";
	public static final String INPUT_MODE = "input_mode";
	/**
	 * Request codes resolve to 102, 104, 105 and 106; 103 is skipped because ACTIVITY_INPUT adds
	 * 2.
	 */
	public static final int ACTIVITY_SELECT_PICTURE = 102;
	public static final int ACTIVITY_INPUT = ACTIVITY_SELECT_PICTURE+2;
	public static final int ACTIVITY_NETWORK_SETTING = ACTIVITY_INPUT+1;
	public static final int ACTIVITY_UPDATE_COMMENT_COUNT = ACTIVITY_NETWORK_SETTING+1;
    public static final String FB_MESSAGE="FB_MESSAGE";
    public static final String FB_RESULT="FB_RESULT";
    /**
     * These two values match the "user"/"page" choice noted on FB_PROFILE_TYPE_CONFIG.
     */
    public static final String FACEBOOK_PROFILE_TYPE_PAGE = "page";
    public static final String FACEBOOK_PROFILE_TYPE_USER = "user";

    public static final String FB_IS_FRIEND_CONFIG = "com.facebook.isfriend";
    public static final String FB_PROFILE_TYPE_CONFIG = "com.facebook.theprofiletype";// "user"/"page"
    public static final String FB_USER_ID_CONFIG = "com.facebook.theuserid";
    public static final String FB_LOGIN_ID_CONFIG = "com.facebook.theloginid";
    public static final String FB_USER_NAME_CONFIG = "com.facebook.theusername";
    public static final String FB_USER_ICON_CONFIG = "com.facebook.theusericon";

    public static final String ACTION_PICK_ITEM = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";
    //facebook database
    
    public static final Uri FACEBOOKS_CONTENT_URI = Uri.parse("content://com.htc.socialnetwork.facebook/posts");
    /**
     * The authority here is "facebooks", not the AUTHORITIES value used by FACEBOOKS_CONTENT_URI.
     */
    public static final Uri FACEBOOK_PREF_URI = Uri.parse("content://facebooks/prefs");
    
    /**
     * Matches the "posts" path segment of FACEBOOKS_CONTENT_URI.
     */
    public static final String TB = "posts";
    /**
     * Same string as the authority in FACEBOOKS_CONTENT_URI.
     */
    public final static String AUTHORITIES="com.htc.socialnetwork.facebook";
    /**
     * Values run from 1 to 3.
     */
    public final static int NEW_FB = 1;
    public final static int NEW_MESSAGE = 2;
    public final static int NEW_MSG_ID = 3;
};
