package com.htc.socialnetwork.flickr;

public final class R {
    public static final class array {
        public static final int update_interval_list=0x7f070000;
        public static final int update_interval_values=0x7f070001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black_text_white_focused=0x7f08000b;
        public static final int button_color=0x7f08000c;
        public static final int button_disabled=0x7f080008;
        public static final int button_enabled=0x7f080007;
        public static final int button_pressed=0x7f080009;
        public static final int date_text=0x7f080005;
        public static final int empty_bg=0x7f080002;
        public static final int flickr_text=0x7f080006;
        public static final int fromColor=0x7f080000;
        public static final int listview_background=0x7f080004;
        public static final int topspace_background=0x7f080003;
        public static final int transparentColor=0x7f08000a;
        public static final int username=0x7f080001;
    }
    public static final class dimen {
        public static final int album_name_max_width=0x7f090003;
        public static final int avatar_size=0x7f090009;
        public static final int date_text_size=0x7f090002;
        public static final int inline_image_max_dimension=0x7f090006;
        public static final int inline_image_min_dimension=0x7f090007;
        public static final int menu_text_size=0x7f090001;
        public static final int search_box_view_padding=0x7f090005;
        public static final int spinner_max_width=0x7f090004;
        public static final int spinner_min_height=0x7f090008;
        public static final int tweet_font_size=0x7f090000;
    }
    public static final class drawable {
        public static final int avatar_overlay=0x7f020009;
        public static final int btn_radio=0x7f020000;
        public static final int common_checkbox_2_option=0x7f02000c;
        public static final int common_popup_box=0x7f020001;
        public static final int common_radio_off_disable=0x7f020002;
        public static final int common_radio_on_disable=0x7f020003;
        public static final int default_avatar=0x7f020007;
        public static final int default_image=0x7f020008;
        public static final int general_list_selector_background=0x7f020004;
        public static final int icon_menu_profile=0x7f020005;
        public static final int icon_menu_refresh=0x7f020006;
        public static final int radio_off=0x7f02000b;
        public static final int radio_on=0x7f02000a;
    }
    public static final class id {
        public static final int album_name=0x7f0b0001;
        public static final int check_text=0x7f0b000f;
        public static final int common_widget_center_textview=0x7f0b0011;
        public static final int common_widget_left_progress=0x7f0b0012;
        public static final int common_widget_left_textview=0x7f0b0010;
        public static final int create_name=0x7f0b0003;
        public static final int empty=0x7f0b0004;
        public static final int fl_webview=0x7f0b0005;
        public static final int listView=0x7f0b0007;
        public static final int main=0x7f0b0008;
        public static final int people_avatar=0x7f0b0013;
        public static final int people_name=0x7f0b0014;
        public static final int privacy_list=0x7f0b0009;
        public static final int separator1=0x7f0b0000;
        public static final int separator2=0x7f0b0002;
        public static final int status_content=0x7f0b000a;
        public static final int status_icon=0x7f0b000d;
        public static final int status_icons=0x7f0b000e;
        public static final int status_subcontent2=0x7f0b000c;
        public static final int status_subcontent=0x7f0b000b;
        public static final int web=0x7f0b0006;
    }
    public static final class layout {
        public static final int album_spinner=0x7f030000;
        public static final int create_album=0x7f030001;
        public static final int empty_user=0x7f030002;
        public static final int flickr_login_webview=0x7f030003;
        public static final int layout_checktext=0x7f03000b;
        public static final int main_card=0x7f030009;
        public static final int merge_item=0x7f030004;
        public static final int people_item=0x7f03000c;
        public static final int people_list=0x7f030005;
        public static final int search_box=0x7f030006;
        public static final int simple_spinner_item=0x7f030007;
        public static final int upload_screen=0x7f030008;
        public static final int widget_card=0x7f03000a;
    }
    public static final class raw {
        public static final int initvalues=0x7f050000;
    }
    public static final class string {
        public static final int account_settings_summary=0x7f060012;
        public static final int album_name=0x7f060045;
        public static final int ap_version_id=0x7f060000;
        public static final int app_description=0x7f060005;
        public static final int app_name=0x7f060004;
        public static final int birthday=0x7f060027;
        public static final int cancel=0x7f060016;
        public static final int choose_album=0x7f060042;
        public static final int connection_disabled=0x7f06002c;
        public static final int connection_error_msg=0x7f06002e;
        public static final int connection_error_title=0x7f06002d;
        public static final int connection_not_available=0x7f060035;
        public static final int connectionerror=0x7f06001c;
        public static final int contains_photo=0x7f06003a;
        public static final int crete_album=0x7f06002f;
        public static final int current_location=0x7f06002b;
        public static final int dl_yes=0x7f060006;
        public static final int done=0x7f060046;
        public static final int email=0x7f06002a;
        public static final int empty_posts=0x7f060025;
        public static final int every_eight_hours=0x7f06000f;
        public static final int every_four_hours=0x7f06000e;
        public static final int every_one_hour=0x7f06000c;
        public static final int every_twelve_hours=0x7f060010;
        public static final int every_two_hours=0x7f06000d;
        public static final int flickr=0x7f060007;
        public static final int flickr_photostream_upload=0x7f06003d;
        public static final int flickr_stream=0x7f060017;
        public static final int friends=0x7f06001d;
        public static final int has_login=0x7f060013;
        public static final int htc=0x7f060002;
        public static final int htc_private_app=0x7f060001;
        public static final int login=0x7f060033;
        public static final int login_flickr=0x7f060034;
        public static final int login_upload_msg=0x7f060036;
        public static final int mobile=0x7f060028;
        public static final int myprofile=0x7f06001b;
        public static final int newalbum=0x7f060030;
        public static final int no_friends=0x7f060019;
        public static final int not_mutiple_account=0x7f060014;
        public static final int notification_flickr_title=0x7f060043;
        public static final int now_loading=0x7f060018;
        public static final int number_photos_multiple=0x7f060048;
        public static final int number_photos_single=0x7f060049;
        public static final int ok=0x7f060015;
        public static final int once_a_day=0x7f060011;
        public static final int options=0x7f06001f;
        public static final int phone=0x7f060029;
        public static final int photo_upload=0x7f060044;
        public static final int please_wait=0x7f060026;
        public static final int post_picture=0x7f060024;
        public static final int pref_account_title=0x7f06000a;
        public static final int pref_check_frequency_title=0x7f060008;
        public static final int pref_general_title=0x7f06000b;
        public static final int privacy_only_you=0x7f06003f;
        public static final int public_everyone=0x7f06003e;
        public static final int public_to_friends=0x7f060038;
        public static final int public_to_friends_friends=0x7f060039;
        public static final int recently_uploaded=0x7f060047;
        public static final int refresh=0x7f06001a;
        public static final int search_profile_hint=0x7f06001e;
        public static final int see_album=0x7f06003b;
        public static final int see_photos=0x7f06003c;
        public static final int select_from_album=0x7f060022;
        public static final int select_from_camera=0x7f060023;
        public static final int settings_label=0x7f060009;
        public static final int show_user_profile=0x7f060020;
        public static final int title_information=0x7f060021;
        public static final int upload_flickr=0x7f060031;
        public static final int upload_photo=0x7f060037;
        public static final int upload_title=0x7f060032;
        public static final int version_info=0x7f060003;
        public static final int visible_family=0x7f060041;
        public static final int visible_friends=0x7f060040;
    }
    public static final class style {
        public static final int Theme=0x7f0a0000;
        public static final int Theme_Dialog=0x7f0a0005;
        public static final int Theme_Hero=0x7f0a0006;
        public static final int Theme_Translucent_Hero=0x7f0a0004;
        public static final int Widget_ListView=0x7f0a0001;
        public static final int date_text=0x7f0a0003;
        public static final int menu_text=0x7f0a0002;
    }
    public static final class xml {
        public static final int account_preferences=0x7f040000;
        public static final int authenticator_flickr=0x7f040001;
        public static final int pref=0x7f040002;
        public static final int supports=0x7f040003;
        public static final int syncadapter_flickr_stream=0x7f040004;
        public static final int syncadapter_flickrs=0x7f040005;
    }
}
