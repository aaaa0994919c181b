/*
 * Holds fixed integer identifiers in two static nested classes: StringIds with 462 fields and
 * DimenIds with 88. There are no methods and no mutable state. Each field is a static final int
 * with a literal initializer, which makes it a compile-time constant. The Java compiler copies
 * that number into every class that reads the field, so a class that reads a field keeps the old
 * number until it is recompiled. The two groups use separate numeric ranges, 2131034112 to
 * 2131034744 and 2131296256 to 2131296404, so a value from one class never equals a value from the
 * other.
 */
package com.Dorvadex.Shared;

/**
 * The outer class is final and contains only the two nested holder classes, so it works purely as
 * a namespace, read as ResourceIds.StringIds.name or ResourceIds.DimenIds.name. No constructor is
 * declared, so Java supplies a default one, but an instance would carry nothing because every
 * member is static.
 */
public final class ResourceIds {
    /**
     * Fields are declared by name, not by value, and the values do not form one unbroken run.
     * Several separate sequences are interleaved in the listing, so code that needs the smallest
     * or largest identifier must compare the values rather than take the first or last field
     * declared. Every value is a constant expression, so any field can be a case label in a
     * switch.
     */
    public static final class StringIds
    {
        /**
         * The nineteen fields from here through abc_toolbar_collapse_description take the
         * consecutive values 2131034112 to 2131034130. For example, abc_action_mode_done is the
         * sixth field and holds 2131034112 + 5 = 2131034117. This is the lowest value in
         * StringIds.
         */
        public static final int abc_action_bar_home_description = 2131034112;
        public static final int abc_action_bar_home_description_format = 2131034113;
        public static final int abc_action_bar_home_subtitle_description_format = 2131034114;
        public static final int abc_action_bar_up_description = 2131034115;
        public static final int abc_action_menu_overflow_description = 2131034116;
        public static final int abc_action_mode_done = 2131034117;
        public static final int abc_activity_chooser_view_see_all = 2131034118;
        public static final int abc_activitychooserview_choose_application = 2131034119;
        public static final int abc_capital_off = 2131034120;
        public static final int abc_capital_on = 2131034121;
        public static final int abc_search_hint = 2131034122;
        public static final int abc_searchview_description_clear = 2131034123;
        public static final int abc_searchview_description_query = 2131034124;
        public static final int abc_searchview_description_search = 2131034125;
        public static final int abc_searchview_description_submit = 2131034126;
        public static final int abc_searchview_description_voice = 2131034127;
        public static final int abc_shareactionprovider_share_with = 2131034128;
        public static final int abc_shareactionprovider_share_with_application = 2131034129;
        /**
         * This field closes the first run at 2131034130. The next field declared, about, jumps to
         * 2131034163, so adding one to a value here does not give the value of the next field in
         * the listing.
         */
        public static final int abc_toolbar_collapse_description = 2131034130;
        /**
         * This field starts another consecutive run, from 2131034163 through all_notes at
         * 2131034193: 31 fields and 31 values. The common_ fields and
         * status_bar_notification_info_overflow, declared further down, hold lower values between
         * 2131034132 and 2131034162, so alphabetical position and numeric position disagree here.
         */
        public static final int about = 2131034163;
        public static final int about_notes_title = 2131034164;
        public static final int about_title = 2131034165;
        public static final int accept = 2131034166;
        public static final int action_add_to_bookmarks = 2131034167;
        public static final int action_display_grid = 2131034168;
        public static final int action_display_list = 2131034169;
        public static final int action_more_actions = 2131034170;
        public static final int action_open_bookmarks = 2131034171;
        public static final int action_rate_us = 2131034172;
        public static final int action_remove_from_bookmarks = 2131034173;
        public static final int action_settings = 2131034174;
        public static final int action_share = 2131034175;
        public static final int action_share_subject = 2131034176;
        public static final int action_share_url = 2131034177;
        public static final int action_social_share = 2131034178;
        public static final int actions = 2131034179;
        public static final int activity_logger_list = 2131034180;
        public static final int add_category = 2131034181;
        public static final int add_contact = 2131034182;
        public static final int add_new_folder = 2131034183;
        public static final int add_new_folder_hint = 2131034184;
        public static final int add_note = 2131034185;
        public static final int add_reminder = 2131034186;
        public static final int add_star = 2131034187;
        public static final int add_voice_note = 2131034188;
        public static final int advanced = 2131034189;
        public static final int all = 2131034190;
        public static final int all_calls = 2131034191;
        public static final int all_categories = 2131034192;
        /**
         * all_notes ends that run at 2131034193. The main sequence picks up again two lines down
         * at app, with 2131034194, after alphabet interrupts it.
         */
        public static final int all_notes = 2131034193;
        /**
         * alphabet holds 2131034573, the first of nine consecutive values that are scattered
         * through the name order. The others are beta 2131034574, developer 2131034575,
         * filter_errors 2131034576, folder_size_limit_secondary 2131034577, google_drive
         * 2131034578, log 2131034579, records_list_search_results_title 2131034580 and
         * size_in_megabytes 2131034581.
         */
        public static final int alphabet = 2131034573;
        /**
         * app resumes the main run at 2131034194, one above all_notes. Leaving out the interleaved
         * groups, 319 fields from here to zero take the 319 values from 2131034194 to 2131034512,
         * rising by one in name order. For example, close_note is 2131034220 and confirm_pin_code
         * is 2131034221.
         */
        public static final int app = 2131034194;
        /**
         * app_name stands apart at 2131034603. The nearest values held by any field are
         * size_in_megabytes at 2131034581 below and local_Afrikaans at 2131034683 above.
         */
        public static final int app_name = 2131034603;
        public static final int app_status = 2131034195;
        public static final int app_theme_color = 2131034196;
        public static final int application_is_active = 2131034197;
        public static final int authorization_faild = 2131034198;
        public static final int automatic = 2131034199;
        public static final int backing_up = 2131034200;
        public static final int backup = 2131034201;
        public static final int backup_and_storage_settings = 2131034202;
        public static final int backup_failed = 2131034203;
        public static final int backup_succeeded = 2131034204;
        /**
         * beta is the second member of the 2131034573 to 2131034581 sequence. The next line, blue,
         * returns to the main run at 2131034205, one above backup_succeeded.
         */
        public static final int beta = 2131034574;
        public static final int blue = 2131034205;
        public static final int bluetooth = 2131034206;
        public static final int built_in_support = 2131034207;
        public static final int buttonTxtContinue = 2131034208;
        public static final int call_added_from_calls_log = 2131034209;
        public static final int call_log = 2131034210;
        public static final int call_log_calls_subtitle = 2131034211;
        public static final int call_log_hint = 2131034212;
        public static final int call_recording = 2131034213;
        public static final int call_settings = 2131034214;
        public static final int camera = 2131034215;
        public static final int categories = 2131034216;
        public static final int category = 2131034217;
        public static final int check_out = 2131034218;
        public static final int clear_duplicate = 2131034219;
        public static final int close_note = 2131034220;
        /**
         * The twenty fields starting with common_ hold values from 2131034132 to 2131034161, below
         * about at 2131034163, and they do not all step by one. Lines down to install_title rise
         * from 2131034132 to 2131034138, notification_ticker is 2131034143, and unknown_issue
         * restarts the increments at 2131034150.
         */
        public static final int common_google_play_services_enable_button = 2131034132;
        public static final int common_google_play_services_enable_text = 2131034133;
        public static final int common_google_play_services_enable_title = 2131034134;
        public static final int common_google_play_services_install_button = 2131034135;
        public static final int common_google_play_services_install_text_phone = 2131034136;
        public static final int common_google_play_services_install_text_tablet = 2131034137;
        public static final int common_google_play_services_install_title = 2131034138;
        /**
         * notification_ticker, at 2131034143, sits five above install_title (2131034138) and seven
         * below unknown_issue (2131034150). It is the one value in this block that has no
         * neighbour one above or one below it.
         */
        public static final int common_google_play_services_notification_ticker = 2131034143;
        public static final int common_google_play_services_unknown_issue = 2131034150;
        public static final int common_google_play_services_unsupported_text = 2131034151;
        public static final int common_google_play_services_unsupported_title = 2131034152;
        public static final int common_google_play_services_update_button = 2131034153;
        public static final int common_google_play_services_update_text = 2131034154;
        public static final int common_google_play_services_update_title = 2131034155;
        public static final int common_google_play_services_updating_text = 2131034156;
        public static final int common_google_play_services_updating_title = 2131034157;
        public static final int common_google_play_services_wear_update_text = 2131034158;
        /**
         * common_open_on_phone (2131034159) and the two common_signin_button_text fields
         * (2131034160 and 2131034161) continue the same numeric sequence as the
         * common_google_play_services_ fields. Their names share only the common_ prefix.
         */
        public static final int common_open_on_phone = 2131034159;
        public static final int common_signin_button_text = 2131034160;
        public static final int common_signin_button_text_long = 2131034161;
        /**
         * confirm_pin_code follows close_note directly in value, 2131034220 then 2131034221. The
         * twenty common_ fields declared between them draw their values from the lower block.
         */
        public static final int confirm_pin_code = 2131034221;
        public static final int contact = 2131034222;
        public static final int contact_developer_support = 2131034223;
        public static final int contact_us = 2131034224;
        public static final int contacts_only = 2131034225;
        public static final int contacts_to_record = 2131034226;
        public static final int continue_confirmation = 2131034227;
        public static final int cool = 2131034228;
        public static final int date = 2131034229;
        public static final int default_button_style = 2131034230;
        public static final int delete = 2131034231;
        public static final int delete_also_from_cloud = 2131034232;
        public static final int delete_also_from_dropbox = 2131034233;
        public static final int delete_category = 2131034234;
        public static final int delete_media_from_device = 2131034235;
        public static final int delete_record_confirmation = 2131034236;
        public static final int delete_reminder = 2131034237;
        public static final int delete_several_records_confirmation = 2131034238;
        public static final int delete_voice_note = 2131034239;
        public static final int delete_voice_note_confirmation = 2131034240;
        public static final int delete_with_args = 2131034241;
        public static final int deleting_records = 2131034242;
        /**
         * developer, at 2131034575, belongs to the 2131034573 to 2131034581 sequence.
         * device_default on the next line returns to the main run at 2131034243, one above
         * deleting_records.
         */
        public static final int developer = 2131034575;
        public static final int device_default = 2131034243;
        public static final int dial_number = 2131034244;
        public static final int disable = 2131034245;
        public static final int disclaimer = 2131034246;
        public static final int disclaimer_header = 2131034247;
        public static final int display_settings = 2131034248;
        public static final int dont_show_again = 2131034249;
        public static final int drawer_close = 2131034250;
        public static final int drawer_hint = 2131034251;
        public static final int drawer_open = 2131034252;
        public static final int dropbox = 2131034253;
        public static final int duplicate = 2131034254;
        public static final int duration_primary = 2131034255;
        public static final int edit_category = 2131034256;
        public static final int edit_participants = 2131034257;
        public static final int edit_participants_hint = 2131034258;
        public static final int edit_reminder = 2131034259;
        /**
         * The number-word fields hold identifiers, not the numbers in their names. eight is
         * 2131034260 and one is 2131034371, so the values are not in counting order. Turning a
         * digit into one of these fields needs an explicit mapping rather than arithmetic on the
         * digit.
         */
        public static final int eight = 2131034260;
        public static final int email = 2131034261;
        public static final int enter_pin_code = 2131034262;
        public static final int enter_pin_code_hint = 2131034263;
        public static final int error_notification_primary = 2131034264;
        public static final int error_notification_secondary = 2131034265;
        public static final int export_data = 2131034266;
        public static final int export_failed = 2131034267;
        public static final int export_succeeded = 2131034268;
        public static final int exporting = 2131034269;
        public static final int failed_to_save_media = 2131034270;
        public static final int feature_enabled_on_full_version_only = 2131034271;
        public static final int feedback = 2131034272;
        public static final int feedback_description = 2131034273;
        public static final int feedback_subject = 2131034274;
        public static final int files_number_limit_primary = 2131034275;
        /**
         * filter_errors takes 2131034576 from the interleaved sequence. files_number_limit_primary
         * above it is 2131034275 and five below it is 2131034276, so the main run stays unbroken
         * around it.
         */
        public static final int filter_errors = 2131034576;
        public static final int five = 2131034276;
        public static final int folder = 2131034277;
        public static final int folder_size_limit_comments = 2131034278;
        public static final int folder_size_limit_description = 2131034279;
        public static final int folder_size_limit_primary = 2131034280;
        /**
         * folder_size_limit_secondary holds 2131034577, while folder_size_limit_primary two lines
         * above holds 2131034280. The two similarly named fields are 297 apart, so neither can be
         * derived from the other by a fixed offset shared with other pairs.
         */
        public static final int folder_size_limit_secondary = 2131034577;
        public static final int follow_us_on = 2131034281;
        public static final int foreground_mode = 2131034282;
        public static final int foreground_service = 2131034283;
        public static final int foreground_service_setting = 2131034284;
        public static final int four = 2131034285;
        public static final int free_version = 2131034286;
        public static final int general = 2131034287;
        public static final int general_settings = 2131034288;
        public static final int get_full_version = 2131034289;
        /**
         * google_drive takes 2131034578 from the interleaved sequence. Its neighbours
         * get_full_version (2131034289) and green (2131034290) are adjacent in value.
         */
        public static final int google_drive = 2131034578;
        public static final int green = 2131034290;
        public static final int group_by = 2131034291;
        public static final int help = 2131034292;
        public static final int help_us_translate = 2131034293;
        public static final int hint = 2131034294;
        public static final int hint_not_set = 2131034295;
        public static final int history = 2131034296;
        public static final int import_and_export = 2131034297;
        public static final int import_and_export_title = 2131034298;
        public static final int import_data = 2131034299;
        public static final int import_failed = 2131034300;
        public static final int import_succeeded = 2131034301;
        public static final int importing = 2131034302;
        public static final int incoming = 2131034303;
        public static final int incoming_call = 2131034304;
        public static final int incorrect_pin_code = 2131034305;
        public static final int internal = 2131034306;
        public static final int invalid_reminder = 2131034307;
        public static final int is_backup_on_charger = 2131034308;
        public static final int is_backup_on_charger_description = 2131034309;
        public static final int is_backup_on_wifi = 2131034310;
        public static final int is_backup_on_wifi_description = 2131034311;
        public static final int is_dropbox_backup = 2131034312;
        public static final int is_rtl_layout_enabled = 2131034313;
        public static final int is_rtl_layout_enabled_description = 2131034314;
        public static final int is_volume_increased_enabled = 2131034315;
        public static final int keep_commented_records_primary = 2131034316;
        public static final int keep_commented_records_secondary = 2131034317;
        public static final int keep_started_records_primary = 2131034318;
        public static final int keep_started_records_secondary = 2131034319;
        public static final int kitkat_external_storage_warning = 2131034320;
        public static final int label_starred = 2131034321;
        public static final int language = 2131034322;
        public static final int later = 2131034323;
        public static final int license_found_but_verification_failed = 2131034324;
        public static final int licenses = 2131034325;
        public static final int light_purple = 2131034326;
        public static final int like_our_app = 2131034327;
        /**
         * The limit_ fields sort as text, so limit_100 (2131034329) sits between limit_10
         * (2131034328) and limit_20 (2131034330). Their values follow that textual order, not the
         * size of the number in the name.
         */
        public static final int limit_10 = 2131034328;
        public static final int limit_100 = 2131034329;
        public static final int limit_20 = 2131034330;
        public static final int limit_50 = 2131034331;
        /**
         * The 62 local_ fields from here to local_Welsh take the consecutive values 2131034683 to
         * 2131034744, the highest in StringIds. They are declared between limit_50 (2131034331)
         * and location_top_left (2131034332), which are themselves adjacent in value. For example,
         * local_Arabic, the third field, is 2131034683 + 2 = 2131034685.
         */
        public static final int local_Afrikaans = 2131034683;
        public static final int local_Albanian = 2131034684;
        public static final int local_Arabic = 2131034685;
        public static final int local_Armenian = 2131034686;
        public static final int local_Azerbaijani = 2131034687;
        public static final int local_Basque = 2131034688;
        public static final int local_Belarusian = 2131034689;
        public static final int local_Bengali = 2131034690;
        public static final int local_Bulgarian = 2131034691;
        public static final int local_Catalan = 2131034692;
        public static final int local_Chinese = 2131034693;
        public static final int local_Croatian = 2131034694;
        public static final int local_Czech = 2131034695;
        public static final int local_Danish = 2131034696;
        public static final int local_Dutch = 2131034697;
        public static final int local_English = 2131034698;
        public static final int local_Esperanto = 2131034699;
        public static final int local_Estonian = 2131034700;
        public static final int local_Filipino = 2131034701;
        public static final int local_Finnish = 2131034702;
        public static final int local_French = 2131034703;
        public static final int local_Galician = 2131034704;
        public static final int local_Georgian = 2131034705;
        public static final int local_German = 2131034706;
        public static final int local_Greek = 2131034707;
        public static final int local_Haitian_Creole = 2131034708;
        public static final int local_Hebrew = 2131034709;
        public static final int local_Hindi = 2131034710;
        public static final int local_Hungarian = 2131034711;
        public static final int local_Icelandic = 2131034712;
        public static final int local_Indonesian = 2131034713;
        public static final int local_Irish = 2131034714;
        public static final int local_Italian = 2131034715;
        public static final int local_Japanese = 2131034716;
        public static final int local_Korean = 2131034717;
        public static final int local_Lao = 2131034718;
        public static final int local_Latin = 2131034719;
        public static final int local_Latvian = 2131034720;
        public static final int local_Lithuanian = 2131034721;
        public static final int local_Macedonian = 2131034722;
        public static final int local_Malay = 2131034723;
        public static final int local_Maltese = 2131034724;
        public static final int local_Norwegian = 2131034725;
        public static final int local_Persian = 2131034726;
        public static final int local_Polish = 2131034727;
        public static final int local_Portuguese = 2131034728;
        public static final int local_Romanian = 2131034729;
        public static final int local_Russian = 2131034730;
        public static final int local_Serbian = 2131034731;
        public static final int local_Slovak = 2131034732;
        public static final int local_Slovenian = 2131034733;
        public static final int local_Spanish = 2131034734;
        public static final int local_Swahili = 2131034735;
        public static final int local_Swedish = 2131034736;
        public static final int local_Tamil = 2131034737;
        public static final int local_Telugu = 2131034738;
        public static final int local_Thai = 2131034739;
        public static final int local_Turkish = 2131034740;
        public static final int local_Ukrainian = 2131034741;
        public static final int local_Urdu = 2131034742;
        public static final int local_Vietnamese = 2131034743;
        /**
         * local_Welsh, at 2131034744, is the largest value in StringIds. It leaves 2147483647 −
         * 2131034744 = 16448903 before Integer.MAX_VALUE, so every value here is a positive int.
         * However, adding any two StringIds values overflows: 2131034112 + 2131034112 exceeds the
         * int range and wraps negative.
         */
        public static final int local_Welsh = 2131034744;
        /**
         * location_top_left (2131034332) and location_top_right (2131034333) continue the main run
         * straight after limit_50 (2131034331). The local_ block declared between them does not
         * consume any of these numbers.
         */
        public static final int location_top_left = 2131034332;
        public static final int location_top_right = 2131034333;
        /**
         * log takes 2131034579 from the interleaved sequence. manage_categories on the next line
         * is 2131034334, one above location_top_right.
         */
        public static final int log = 2131034579;
        public static final int manage_categories = 2131034334;
        public static final int manual = 2131034335;
        public static final int match_found = 2131034336;
        public static final int maximum_pin_code_length = 2131034337;
        public static final int media_added_to_bookmarks = 2131034338;
        public static final int media_removed_from_bookmarks = 2131034339;
        public static final int media_saved = 2131034340;
        public static final int menu_change_category = 2131034341;
        public static final int menu_settings = 2131034342;
        public static final int message = 2131034343;
        public static final int microphone = 2131034344;
        public static final int minimum_pin_code_length = 2131034345;
        public static final int missed_call = 2131034346;
        public static final int missing_email_clients = 2131034347;
        public static final int mixer_reset_finished = 2131034348;
        public static final int modified = 2131034349;
        public static final int more_from_developer = 2131034350;
        public static final int navigate_up = 2131034351;
        public static final int nine = 2131034352;
        public static final int no = 2131034353;
        public static final int no_audio = 2131034354;
        public static final int no_bookmarks = 2131034355;
        public static final int no_content_description = 2131034356;
        public static final int no_date = 2131034357;
        public static final int no_intent_found = 2131034358;
        public static final int no_notes = 2131034359;
        public static final int no_recording_selected = 2131034360;
        public static final int no_records = 2131034361;
        public static final int no_thanks = 2131034362;
        public static final int non_contacts_only = 2131034363;
        public static final int none = 2131034364;
        public static final int normal = 2131034365;
        public static final int note_saved = 2131034366;
        public static final int note_updated = 2131034367;
        public static final int notes = 2131034368;
        public static final int notifications = 2131034369;
        public static final int num_selected = 2131034370;
        /**
         * one_week (2131034373) follows one_month (2131034372) by value because the names sort
         * that way. The values say nothing about which period is longer.
         */
        public static final int one = 2131034371;
        public static final int one_month = 2131034372;
        public static final int one_week = 2131034373;
        public static final int open_in_browser = 2131034374;
        public static final int outgoing = 2131034375;
        public static final int outgoing_call = 2131034376;
        public static final int participants_count = 2131034377;
        public static final int pause_button_style = 2131034378;
        public static final int phone_number = 2131034379;
        public static final int pin = 2131034380;
        public static final int pin_code_do_not_match = 2131034381;
        public static final int pin_set_toast = 2131034382;
        public static final int please_wait = 2131034383;
        public static final int popup_location = 2131034384;
        public static final int privacy_policy = 2131034385;
        public static final int private_num = 2131034386;
        public static final int purple = 2131034387;
        public static final int rate = 2131034388;
        public static final int rate_app_1 = 2131034389;
        public static final int rate_app_2 = 2131034390;
        public static final int rate_app_3 = 2131034391;
        public static final int rate_now = 2131034392;
        public static final int record_deleted = 2131034393;
        public static final int recording_cannot_start = 2131034394;
        public static final int recording_in_process = 2131034395;
        /**
         * records_list_search_results_title, at 2131034580, is the eighth member of the
         * interleaved sequence. recording_in_process (2131034395) and red (2131034396) on either
         * side are consecutive.
         */
        public static final int records_list_search_results_title = 2131034580;
        public static final int red = 2131034396;
        public static final int remind_me_later = 2131034397;
        public static final int reminder = 2131034398;
        public static final int remove = 2131034399;
        public static final int remove_bookmark_confirmation = 2131034400;
        public static final int remove_contact_confirmation = 2131034401;
        public static final int remove_participant = 2131034402;
        public static final int remove_selected_bookmark_confirmation = 2131034403;
        public static final int remove_several_contacts_confirmation = 2131034404;
        public static final int remove_star = 2131034405;
        public static final int remove_watermark = 2131034406;
        public static final int remove_watermark_or_wait = 2131034407;
        public static final int removing_bookmarks = 2131034408;
        public static final int request_root_access = 2131034409;
        public static final int request_root_access_failed_message1 = 2131034410;
        public static final int request_root_access_failed_message2 = 2131034411;
        public static final int request_root_access_failed_message3 = 2131034412;
        public static final int reset = 2131034413;
        public static final int reset_to_default_confirmation = 2131034414;
        public static final int restore = 2131034415;
        public static final int restore_failed = 2131034416;
        public static final int restore_popup_location_description = 2131034417;
        public static final int restore_popup_location_primary = 2131034418;
        public static final int restore_succeeded = 2131034419;
        public static final int restoring = 2131034420;
        public static final int reverse_call_direction_arrows = 2131034421;
        public static final int rotate_left = 2131034422;
        public static final int rotate_right = 2131034423;
        public static final int running = 2131034424;
        public static final int save = 2131034425;
        public static final int screen_lock = 2131034426;
        public static final int search = 2131034427;
        public static final int seconds = 2131034428;
        public static final int secured_with_pin = 2131034429;
        public static final int select = 2131034430;
        public static final int select_all = 2131034431;
        public static final int select_app_theme_color = 2131034432;
        public static final int select_category = 2131034433;
        public static final int select_export_destination = 2131034434;
        public static final int select_folder = 2131034435;
        public static final int select_import_file = 2131034436;
        public static final int select_pin_code = 2131034437;
        public static final int select_popup_location = 2131034438;
        public static final int select_screen_lock = 2131034439;
        public static final int selected_count = 2131034440;
        public static final int send_debug_report = 2131034441;
        public static final int send_feedback = 2131034442;
        public static final int send_message = 2131034443;
        public static final int set_date = 2131034444;
        public static final int set_time = 2131034445;
        public static final int settings = 2131034446;
        public static final int settings_auto_delete_verification = 2131034447;
        public static final int seven = 2131034448;
        public static final int severity = 2131034449;
        public static final int share = 2131034450;
        public static final int share_note = 2131034451;
        public static final int share_notes = 2131034452;
        public static final int share_via = 2131034453;
        public static final int share_voice_note = 2131034454;
        public static final int share_voice_notes = 2131034455;
        public static final int show_media_in_gallery = 2131034456;
        public static final int show_transparent_notification_icon = 2131034457;
        public static final int six = 2131034458;
        /**
         * size_in_megabytes closes the interleaved sequence at 2131034581, eight above alphabet at
         * 2131034573. six (2131034458) and snooze (2131034459) around it stay consecutive.
         */
        public static final int size_in_megabytes = 2131034581;
        public static final int snooze = 2131034459;
        public static final int snooze_for_10_minutes = 2131034460;
        public static final int speaker = 2131034461;
        /**
         * status_bar_notification_info_overflow holds 2131034162, the top of the lower block it
         * shares with the common_ fields and one below about. Its position among the names
         * starting with s does not affect its value. speaker (2131034461) and
         * storage_and_backup_settings (2131034462) remain adjacent.
         */
        public static final int status_bar_notification_info_overflow = 2131034162;
        public static final int storage_and_backup_settings = 2131034462;
        public static final int storage_path = 2131034463;
        public static final int storage_settings = 2131034464;
        public static final int support = 2131034465;
        public static final int swipe = 2131034466;
        public static final int system = 2131034467;
        public static final int tag = 2131034468;
        public static final int tap_continue_when_finished = 2131034469;
        public static final int tap_for_more_details = 2131034470;
        public static final int tap_to_add_note = 2131034471;
        public static final int tap_to_open = 2131034472;
        public static final int tap_to_record = 2131034473;
        public static final int tap_twice_toast = 2131034474;
        public static final int telephony = 2131034475;
        public static final int terms_of_service = 2131034476;
        public static final int textOff = 2131034477;
        public static final int textOn = 2131034478;
        public static final int thank_you_for_using = 2131034479;
        public static final int three = 2131034480;
        public static final int today = 2131034481;
        public static final int trial_popup = 2131034482;
        public static final int troubleshooting = 2131034483;
        public static final int two = 2131034484;
        public static final int two_weeks = 2131034485;
        public static final int unable_to_add_to_bookmarks = 2131034486;
        public static final int unable_to_share_media = 2131034487;
        public static final int undo = 2131034488;
        public static final int undo_changes = 2131034489;
        public static final int unlimited = 2131034490;
        public static final int unsaved = 2131034491;
        public static final int untitled = 2131034492;
        public static final int version = 2131034493;
        public static final int version_string = 2131034494;
        public static final int view_count = 2131034495;
        public static final int view_on_instagram = 2131034496;
        public static final int view_photo_page = 2131034497;
        public static final int voice_call = 2131034498;
        public static final int voice_note = 2131034499;
        public static final int voice_note_added = 2131034500;
        public static final int voice_note_deleted = 2131034501;
        public static final int voice_note_number = 2131034502;
        public static final int voice_note_saved = 2131034503;
        public static final int voice_notes = 2131034504;
        public static final int voice_notes_count = 2131034505;
        public static final int voice_recognition = 2131034506;
        public static final int voip_communication = 2131034507;
        public static final int write_note_hint = 2131034508;
        public static final int yellow = 2131034509;
        /**
         * yes holds 2131034510. The two remaining fields take 2131034511 and 2131034512 but are
         * declared in the opposite order.
         */
        public static final int yes = 2131034510;
        /**
         * zero is 2131034512 and is declared before yesterday at 2131034511. Here declaration
         * order and value order disagree even within the main run, which is one more reason not to
         * infer value order from field position.
         */
        public static final int zero = 2131034512;
        public static final int yesterday = 2131034511;
    }
    /**
     * DimenIds holds the second group, values 2131296256 to 2131296404. It starts 262144 above the
     * lowest StringIds value and 261512 above the highest. No DimenIds value falls inside the
     * StringIds range, so a switch can mix case labels from both classes without a duplicate-label
     * compile error.
     */
    public static final class DimenIds
    {
        /**
         * This field and the two padding fields after it take 2131296303 to 2131296305. The very
         * next line drops back to 2131296257, showing that DimenIds, like StringIds, interleaves
         * several runs in name order.
         */
        public static final int abc_action_bar_content_inset_material = 2131296303;
        /**
         * This field is 2131296257, but the smallest DimenIds value, 2131296256, belongs to
         * abc_alert_dialog_button_bar_height, declared later. The first field declared is
         * therefore not the minimum.
         */
        public static final int abc_action_bar_default_height_material = 2131296257;
        public static final int abc_action_bar_default_padding_end_material = 2131296304;
        public static final int abc_action_bar_default_padding_start_material = 2131296305;
        /**
         * From here through abc_text_size_title_material, 50 fields take the unbroken values
         * 2131296320 to 2131296369, once the twelve fields with lower values are set aside. For
         * example, abc_action_bar_overflow_padding_start_material is 2131296322, two above this
         * field.
         */
        public static final int abc_action_bar_icon_vertical_padding_material = 2131296320;
        public static final int abc_action_bar_overflow_padding_end_material = 2131296321;
        public static final int abc_action_bar_overflow_padding_start_material = 2131296322;
        /**
         * abc_action_bar_progress_bar_size holds 2131296258, part of the low run 2131296256 to
         * 2131296264. It is not part of the 2131296320 sequence surrounding it.
         */
        public static final int abc_action_bar_progress_bar_size = 2131296258;
        public static final int abc_action_bar_stacked_max_height = 2131296323;
        public static final int abc_action_bar_stacked_tab_max_width = 2131296324;
        public static final int abc_action_bar_subtitle_bottom_margin_material = 2131296325;
        public static final int abc_action_bar_subtitle_top_margin_material = 2131296326;
        public static final int abc_action_button_min_height_material = 2131296327;
        public static final int abc_action_button_min_width_material = 2131296328;
        public static final int abc_action_button_min_width_overflow_material = 2131296329;
        /**
         * This field holds 2131296256, the lowest value in DimenIds. The low run continues through
         * the default height (2131296257), progress bar size (2131296258) and the two toolbar text
         * sizes (2131296259 and 2131296260).
         */
        public static final int abc_alert_dialog_button_bar_height = 2131296256;
        public static final int abc_button_inset_horizontal_material = 2131296330;
        public static final int abc_button_inset_vertical_material = 2131296331;
        public static final int abc_button_padding_horizontal_material = 2131296332;
        public static final int abc_button_padding_vertical_material = 2131296333;
        /**
         * abc_config_prefDialogWidth starts the run 2131296274 to 2131296281. The four
         * abc_dialog_fixed_ fields, the two abc_dialog_min_width_ fields and
         * abc_search_view_text_min_width complete it: eight fields and eight values.
         */
        public static final int abc_config_prefDialogWidth = 2131296274;
        public static final int abc_control_corner_material = 2131296334;
        public static final int abc_control_inset_material = 2131296335;
        public static final int abc_control_padding_material = 2131296336;
        public static final int abc_dialog_fixed_height_major = 2131296275;
        public static final int abc_dialog_fixed_height_minor = 2131296276;
        public static final int abc_dialog_fixed_width_major = 2131296277;
        public static final int abc_dialog_fixed_width_minor = 2131296278;
        public static final int abc_dialog_list_padding_vertical_material = 2131296337;
        public static final int abc_dialog_min_width_major = 2131296279;
        public static final int abc_dialog_min_width_minor = 2131296280;
        public static final int abc_dialog_padding_material = 2131296338;
        public static final int abc_dialog_padding_top_material = 2131296339;
        public static final int abc_disabled_alpha_material_dark = 2131296340;
        public static final int abc_disabled_alpha_material_light = 2131296341;
        public static final int abc_dropdownitem_icon_width = 2131296342;
        public static final int abc_dropdownitem_text_padding_left = 2131296343;
        public static final int abc_dropdownitem_text_padding_right = 2131296344;
        public static final int abc_edit_text_inset_bottom_material = 2131296345;
        public static final int abc_edit_text_inset_horizontal_material = 2131296346;
        public static final int abc_edit_text_inset_top_material = 2131296347;
        public static final int abc_floating_window_z = 2131296348;
        public static final int abc_list_item_padding_horizontal_material = 2131296349;
        public static final int abc_panel_menu_list_width = 2131296350;
        public static final int abc_search_view_preferred_width = 2131296351;
        /**
         * abc_search_view_text_min_width, at 2131296281, ends the 2131296274 run. The field right
         * above it, abc_search_view_preferred_width, sits in the other run at 2131296351.
         */
        public static final int abc_search_view_text_min_width = 2131296281;
        public static final int abc_seekbar_track_background_height_material = 2131296352;
        public static final int abc_seekbar_track_progress_height_material = 2131296353;
        public static final int abc_select_dialog_padding_start_material = 2131296354;
        /**
         * abc_switch_padding holds 2131296318, and activity_horizontal_margin, declared much
         * later, holds 2131296319. These two values lie between the 2131296305 and 2131296320
         * blocks.
         */
        public static final int abc_switch_padding = 2131296318;
        public static final int abc_text_size_body_1_material = 2131296355;
        public static final int abc_text_size_body_2_material = 2131296356;
        public static final int abc_text_size_button_material = 2131296357;
        public static final int abc_text_size_caption_material = 2131296358;
        public static final int abc_text_size_display_1_material = 2131296359;
        public static final int abc_text_size_display_2_material = 2131296360;
        public static final int abc_text_size_display_3_material = 2131296361;
        public static final int abc_text_size_display_4_material = 2131296362;
        public static final int abc_text_size_headline_material = 2131296363;
        public static final int abc_text_size_large_material = 2131296364;
        public static final int abc_text_size_medium_material = 2131296365;
        public static final int abc_text_size_menu_material = 2131296366;
        public static final int abc_text_size_small_material = 2131296367;
        public static final int abc_text_size_subhead_material = 2131296368;
        /**
         * abc_text_size_subtitle_material_toolbar (2131296259) and
         * abc_text_size_title_material_toolbar (2131296260) belong to the low run. The plain
         * abc_text_size_title_material beside them holds 2131296369, so names that differ only by
         * a suffix can be far apart in value.
         */
        public static final int abc_text_size_subtitle_material_toolbar = 2131296259;
        public static final int abc_text_size_title_material = 2131296369;
        public static final int abc_text_size_title_material_toolbar = 2131296260;
        /**
         * The four action_bar_ fields take 2131296261 to 2131296264, continuing the low run that
         * begins at 2131296256. That run therefore holds nine fields, even though these four lack
         * the abc_ prefix.
         */
        public static final int action_bar_subtitle_bottom_margin = 2131296261;
        public static final int action_bar_subtitle_text_size = 2131296262;
        public static final int action_bar_subtitle_top_margin = 2131296263;
        public static final int action_bar_title_text_size = 2131296264;
        /**
         * activity_horizontal_margin is 2131296319 and activity_vertical_margin is 2131296370, 51
         * apart. The vertical field sits directly after abc_text_size_title_material at
         * 2131296369.
         */
        public static final int activity_horizontal_margin = 2131296319;
        public static final int activity_vertical_margin = 2131296370;
        /**
         * disabled_alpha_material_dark (2131296377) and disabled_alpha_material_light (2131296378)
         * differ from abc_disabled_alpha_material_dark (2131296340) and
         * abc_disabled_alpha_material_light (2131296341). Swapping a prefixed field for an
         * unprefixed one therefore passes a different number.
         */
        public static final int disabled_alpha_material_dark = 2131296377;
        public static final int disabled_alpha_material_light = 2131296378;
        /**
         * The three highlight_alpha_ fields, item_touch_helper_max_drag_scroll_per_frame, the
         * three listPreferredItemHeight fields and list_item_translation_z take the consecutive
         * values 2131296390 to 2131296397. That is eight fields in name order.
         */
        public static final int highlight_alpha_material_colored = 2131296390;
        public static final int highlight_alpha_material_dark = 2131296391;
        public static final int highlight_alpha_material_light = 2131296392;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131296393;
        public static final int listPreferredItemHeight = 2131296394;
        public static final int listPreferredItemHeightLarge = 2131296395;
        public static final int listPreferredItemHeightSmall = 2131296396;
        public static final int list_item_translation_z = 2131296397;
        /**
         * nav_drawer_width starts the last run, 2131296400 to 2131296404, which continues through
         * navigation_drawer_margin_top and the three notification_ fields.
         */
        public static final int nav_drawer_width = 2131296400;
        public static final int navigation_drawer_margin_top = 2131296401;
        public static final int notification_large_icon_height = 2131296402;
        public static final int notification_large_icon_width = 2131296403;
        /**
         * This field holds 2131296404, the highest DimenIds value. The class therefore spans 149
         * possible numbers from 2131296256 but declares 88 fields, so its values are not
         * contiguous either.
         */
        public static final int notification_subtext_size = 2131296404;
    }
}
