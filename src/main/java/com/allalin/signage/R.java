package com.allalin.signage;

/**
 * Master class for resource IDs.
 */
public final class R {

    private R() {} // prevent instantiation

    /**
     * Attribute IDs.
     */
    public static final class attr {

        private attr() {}

        public static int angle = 2130968624;

    }

    /**
     * Drawable resources
     */
    public static final class drawable {

        public static int ic_launcher_background = 2131230853;

        public static int bg_focused_checkbox = 2131230807;

        public static int edittext_bg = 2131230842;

        public static int outline_arrow_forward_ios_24 = 2131230943;

        private drawable() {}
    }

    /**
     * Mipmap resources
     */
    public static final class mipmap {

        public static int ic_launcher = 2131689473;

        public static int ic_launcher_foreground = 2131689474;

        public static int ic_launcher_round = 2131689475;

        public static int ic_banner = 2131689472;

        private mipmap() {}
    }

    /**
     * Array value types.
     */
    public static final class array {

        public static int language_entries = 2130903040;

        private array() {}

    }

    /**
     * Layout resources.
     */
    public static final class layout {

        private layout() {}

        public static int activity_playlist_not_bound = 2131623964;

        public static int activity_slide_show = 2131623965;

        public static int item_download = 2131623985;

        public static int rename_dialog = 2131624103;

    }

    /**
     * Resource IDs.
     */
    public static final class id {

        private id() {}

        public static int languageRow = 2131427682;

        public static int mcvCancel = 2131427753;

        public static int mcvCancelText = 2131427754;

        public static int mcvOk = 2131427755;

        public static int mcvOkText = 2131427756;

        public static int etBack = 2131427576;

        public static int etAdvanceSetting = 2131427574;

        public static int etAdvanceSettingText = 2131427575;

        public static int etResetAppTime = 2131427584;

        public static int etResetAppTimeInMinutes = 2131427585;

        public static int etPlaylistCheckTimeSecondText = 2131427581;

        public static int etReportSubmitTimeSecond = 2131427582;

        public static int etReportSubmitTimeSecondText = 2131427583;

        public static int etLanguage = 2131427577;

        public static int etPlayListUrlText = 2131427580;

        public static int etPlayListUrl = 2131427579;

        public static int etPlayListTimeInSecond = 2131427578;

        public static int tvVersionName = 2131428004;

        public static int tvDeviceId = 2131428002;

        public static int tvDownloadStatus = 2131428003;

        public static int offlineImgV = 2131427820;

        public static int updatingPlayListTxtV = 2131428009;

        public static int bottomTextView = 2131427444;

        public static int imgV = 2131427664;

        public static int webview = 2131428026;

        public static int webview2 = 2131428027;

        public static int emptyListTxtV = 2131427567;

        public static int fileInfoTxtV = 2131427593;

        public static int progressBar = 2131427851;

        public static int titleTxtV = 2131427982;

        public static int openSettingBtn = 2131427824;

        public static int screenNotBoundTxt = 2131427876;

        public static int internetNotAvailableTxtV = 2131427673;

        public static int welcomeTxtV = 2131428028;

        public static int recyclerview = 2131427857;

        public static int screenCodeRV = 2131427875;

        public static int apkUpdate = 2131427421;

        public static int apkUpdateLink = 2131427422;

        public static int checkboxResetAppTime = 2131427475;

        public static int rotate_layout = 2131427863;

        public static int view1 = 2131428016;

        public static int view2 = 2131428017;

        public static int videoTranscoding = 2131428013;

        public static int textureView = 2131427976;

        public static int textureViewContainer = 2131427977;

        public static int spinnerLanguage = 2131427916;
    }

    /**
     * String resources.
     */
    public static final class string {

        private string() {}

        public static int no = 2131886296;

        public static int pending = 2131886308;

        public static int yes = 2131886328;

        public static int apk_update_link = 2131886109;

        public static int playlist_check_time_in_second = 2131886311;

        public static int app_version = 2131886112;

        public static int reset_app_time = 2131886318;

        public static int app_is_going_to_restart = 2131886110;

        public static int enable_video_transcoding = 2131886158;

        public static int updating_playlist = 2131886321;

        public static int you_entered = 2131886329;

        public static int playlist_url = 2131886314;

        public static int playlist_empty = 2131886312;

        public static int internet_is_not_available = 2131886189;

        public static int inputs_cannot_be_empty = 2131886188;

        public static int app_name = 2131886111;

        public static int report_submit_time_in_second = 2131886317;

        public static int ok = 2131886301;

        public static int device_id = 2131886152;

        public static int cancel = 2131886125;

        public static int is_present = 2131886191;

        public static int no_internet_playing_recent_content = 2131886299;

        public static int choose_language = 2131886130;

        public static int playlist_angle = 2131886309;

        public static int download_started = 2131886156;

        public static int download_failed_3_times = 2131886154;

        public static int advance_setting = 2131886107;

        public static int waiting_for_network = 2131886323;

        public static int no_changes_in_playlist_preparing_to_show = 2131886297;

        public static int is_empty = 2131886190;

        public static int welcome = 2131886325;

        public static int no_configuration_for_device = 2131886298;

        public static int back = 2131886114;

        public static int edit_playlist = 2131886157;

        public static int web_page = 2131886324;

        public static int playlist_for_device = 2131886313;

        public static int enter_playlist_url = 2131886160;

        public static int enter_reset_app_time_in_minutes = 2131886163;

        public static int confirmation = 2131886150;

        public static int no_key_pressed_within_5_seconds = 2131886300;

        public static int download_finish = 2131886155;

        public static int url = 2131886322;

        public static int would_you_like_to_exit_the_app = 2131886327;

        public static int will_try_again_after_two_seconds = 2131886326;

        public static int download_completed = 2131886153;

        public static int playlist_changed_refreshing_the_content = 2131886310;

        public static int preparing_to_show_please_wait = 2131886315;

        public static int error = 2131886164;

        public static int enter_reset_app_time = 2131886162;

        public static int failed_to_download_json_unable_to_reach_the_server = 2131886179;

        public static int enter_report_submit_time_in_second = 2131886161;

        public static int browse_title = 2131886117;

        public static int enter_playlist_check_time_in_second = 2131886159;

        public static int info = 2131886187;

        public static int json_syntax_error = 2131886193;

        public static int error_four_zero_four = 2131886165;

        public static int gcm_defaultSenderId = 2131886180;

        public static int google_storage_bucket = 2131886184;

        public static int project_id = 2131886316;

        public static int google_api_key = 2131886181;

        public static int google_crash_reporting_api_key = 2131886183;

        public static int google_app_id = 2131886182;
    }

    /**
     * Style resources.
     */
    public static final class style {

        private style() {}

        public static int checkBoxStyle = 2131952465;

        public static int Theme_project6mSignage = 2131952132;

        public static int Theme_Title_TextView = 2131952182;
    }

    /**
     * Attributes that are set on a view.
     */
    public static final class styleable {

        private styleable() {}

        public static int[] RotateLayout = {
            R.attr.angle
        };

        public static int RotateLayout_angle = 0;
    }

    /**
     * Dimension that are set on a view.
     */
    public static final class dimen {

        private dimen() {}

        public static int padding = 2131166594;

        public static int margin_button = 2131166346;

        public static int mid_24 = 2131166383;

        public static int margin_horizontal = 2131166347;

        public static int button_icon_size = 2131166027;

        public static int dialog_top_margin = 2131166089;

        public static int text_size = 2131166622;

        public static int font_16 = 2131166096;

        public static int font_20 = 2131166097;

        public static int default_margin = 2131166040;

        public static int default_margin_half = 2131166041;

        public static int font_14 = 2131166095;

    }

    /**
     * Color that are set on a view.
     */
    public static final class color {

        private color() {}

        public static int ic_banner_background = 2131099768;

        public static int black = 2131099682;

        public static int white = 2131099937;

        public static int colorPrimary = 2131099703;

        public static int colorPrimaryDark = 2131099704;

        public static int background_color = 2131099677;

        public static int color1 = 2131099698;

        public static int color2 = 2131099699;

        public static int color3 = 2131099700;

        public static int color4 = 2131099701;

        public static int color5 = 2131099702;

        public static int text_primary = 2131099934;

        public static int dialog_primary = 2131099757;

        public static int ic_channel_background = 2131099769;

        public static int dialog_button = 2131099754;

        public static int dialog_button_selected = 2131099755;

        public static int dialog_color = 2131099756;
    }

    /**
     * Font resources
     */
    public static final class font {

        private font() {}

        public static int rubik_light = 2131296256;

        public static int rubik_medium = 2131296257;

        public static int rubik_regular = 2131296258;

        public static int rubik_semibold = 2131296259;
    }

    /**
     * xml resources
     */
    public static final class xml {

        private xml() {}

        public static int network_security_config = 2132148224;
    }
}
