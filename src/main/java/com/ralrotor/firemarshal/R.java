package com.ralrotor.firemarshal;

public final class R {
    public static final class array {
        public static final int ota_progress_states = 2131623937;
    }

    public static final class attr {
        public static final int buttonSize = 2130772303;
        public static final int circleCrop = 2130772211;
        public static final int colorScheme = 2130772304;
        public static final int imageAspectRatio = 2130772210;
        public static final int imageAspectRatioAdjust = 2130772209;
        public static final int scopeUris = 2130772305;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131558598;
        public static final int common_google_signin_btn_text_dark_default = 2131558436;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558437;
        public static final int common_google_signin_btn_text_dark_focused = 2131558438;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558439;
        public static final int common_google_signin_btn_text_light = 2131558599;
        public static final int common_google_signin_btn_text_light_default = 2131558440;
        public static final int common_google_signin_btn_text_light_disabled = 2131558441;
        public static final int common_google_signin_btn_text_light_focused = 2131558442;
        public static final int common_google_signin_btn_text_light_pressed = 2131558443;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837604;
        public static final int common_google_signin_btn_icon_dark = 2130837605;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837606;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837607;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837608;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837609;
        public static final int common_google_signin_btn_icon_light = 2130837610;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837611;
        public static final int common_google_signin_btn_icon_light_focused = 2130837612;
        public static final int common_google_signin_btn_icon_light_normal = 2130837613;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837614;
        public static final int common_google_signin_btn_text_dark = 2130837615;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837616;
        public static final int common_google_signin_btn_text_dark_focused = 2130837617;
        public static final int common_google_signin_btn_text_dark_normal = 2130837618;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837619;
        public static final int common_google_signin_btn_text_light = 2130837620;
        public static final int common_google_signin_btn_text_light_disabled = 2130837621;
        public static final int common_google_signin_btn_text_light_focused = 2130837622;
        public static final int common_google_signin_btn_text_light_normal = 2130837623;
        public static final int common_google_signin_btn_text_light_pressed = 2130837624;
        public static final int common_ic_googleplayservices = 2130837625;
    }

    public static final class id {
        public static final int adjust_height = 2131689536;
        public static final int adjust_width = 2131689537;
        public static final int auto = 2131689511;
        public static final int dark = 2131689546;
        public static final int icon_only = 2131689543;
        public static final int light = 2131689547;
        public static final int none = 2131689494;
        public static final int standard = 2131689544;
        public static final int wide = 2131689545;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131492870;
    }

    public static final class raw {
        public static final int gtm_analytics = 2131165184;
    }

    public static final class string {
        public static final int app_name = 2131230897;
        public static final int common_google_play_services_enable_button = 2131230739;
        public static final int common_google_play_services_enable_text = 2131230740;
        public static final int common_google_play_services_enable_title = 2131230741;
        public static final int common_google_play_services_install_button = 2131230742;
        public static final int common_google_play_services_install_text_phone = 2131230743;
        public static final int common_google_play_services_install_text_tablet = 2131230744;
        public static final int common_google_play_services_install_title = 2131230745;
        public static final int common_google_play_services_notification_ticker = 2131230746;
        public static final int common_google_play_services_unknown_issue = 2131230747;
        public static final int common_google_play_services_unsupported_text = 2131230748;
        public static final int common_google_play_services_unsupported_title = 2131230749;
        public static final int common_google_play_services_update_button = 2131230750;
        public static final int common_google_play_services_update_text = 2131230751;
        public static final int common_google_play_services_update_title = 2131230752;
        public static final int common_google_play_services_updating_text = 2131230753;
        public static final int common_google_play_services_updating_title = 2131230754;
        public static final int common_google_play_services_wear_update_text = 2131230755;
        public static final int common_open_on_phone = 2131230756;
        public static final int common_signin_button_text = 2131230757;
        public static final int common_signin_button_text_long = 2131230758;
        public static final int ota_job_state_completing_progress = 2131231194;
        public static final int ota_job_state_download_failed = 2131231195;
        public static final int ota_job_state_download_success = 2131231196;
        public static final int ota_job_state_downloading = 2131231197;
        public static final int ota_job_state_failed = 2131231198;
        public static final int ota_job_state_new = 2131231199;
        public static final int ota_job_state_none = 2131231200;
        public static final int ota_job_state_retrieved = 2131231201;
        public static final int ota_job_state_sending_ota_to_hub = 2131231202;
        public static final int ota_job_state_sending_ota_to_hub_complete = 2131231203;
        public static final int ota_job_state_sending_rsmfw = 2131231204;
        public static final int ota_job_state_success = 2131231205;
        public static final int ota_job_state_updating = 2131231206;
        public static final int ota_job_state_verified = 2131231207;
        public static final int ota_job_state_wait_rsm_checkin = 2131231208;
        public static final int ota_job_state_waiting_hub_reboot = 2131231209;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130772209, 2130772210, 2130772211};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {2130772303, 2130772304, 2130772305};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
