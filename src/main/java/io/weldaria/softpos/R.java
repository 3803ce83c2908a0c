package io.weldaria.softpos;

public final class R {

    public static final class anim {
        public static int flicker = 2130771996;
        public static int reader_core_expand_shrink_blue = 2130772015;
        public static int reader_core_expand_shrink_purple = 2130772016;
        public static int reader_core_fade_in = 2130772017;
        public static int reader_core_fade_out = 2130772018;
        public static int reader_core_slide_down_exit = 2130772019;
        public static int reader_core_slide_up_enter = 2130772020;

        private anim() {
        }
    }

    public static final class color {
        public static int brand_dark = 2131034146;
        public static int reader_core_black = 2131034867;
        public static int reader_core_brand_dark = 2131034868;
        public static int reader_core_brand_dark_brand_light = 2131034869;
        public static int reader_core_brand_dark_brand_on_dark = 2131034870;
        public static int reader_core_brand_dark_brand_on_light = 2131034871;
        public static int reader_core_brand_dark_itemIconTint = 2131034872;
        public static int reader_core_button_disabled_gray = 2131034873;
        public static int reader_core_dark_gray = 2131034874;
        public static int reader_core_error_red = 2131034875;
        public static int reader_core_progress_blue = 2131034876;
        public static int reader_core_progress_gray = 2131034877;
        public static int reader_core_progress_purple = 2131034878;
        public static int reader_core_success_green = 2131034879;
        public static int reader_core_white = 2131034880;

        private color() {
        }
    }

    public static final class dimen {
        public static int card_width = 2131100492;
        public static int margin_medium = 2131100930;
        public static int margin_small = 2131100931;
        public static int padding_large = 2131101180;
        public static int reader_card_width_wide = 2131101188;
        public static int reader_core_card_corner_radius = 2131101189;
        public static int reader_core_card_elevation = 2131101190;
        public static int reader_core_chip_button_text_size = 2131101191;
        public static int reader_core_enter_button_margin = 2131101192;
        public static int reader_core_enter_button_margin_bottom = 2131101193;
        public static int reader_core_enter_button_padding = 2131101194;
        public static int reader_core_indicators_recyclerview_padding = 2131101195;
        public static int reader_core_margin_small = 2131101196;
        public static int reader_core_message_padding = 2131101197;
        public static int reader_core_padding_xsmall = 2131101198;
        public static int reader_core_pin_button_margin = 2131101199;
        public static int reader_core_pin_button_size = 2131101200;
        public static int reader_core_pin_button_text_size = 2131101201;
        public static int reader_core_pin_cancel_button_padding = 2131101202;
        public static int reader_core_pin_cancel_button_size = 2131101203;
        public static int reader_core_pin_card_margin = 2131101204;
        public static int reader_core_pin_content_margin = 2131101205;
        public static int reader_core_pin_delete_padding = 2131101206;
        public static int reader_core_pin_message_text_size = 2131101207;
        public static int reader_core_pin_numpad_padding = 2131101208;
        public static int reader_core_pin_row_spacing = 2131101209;
        public static int reader_sheet_expanded_offset_land = 2131101210;
        public static int reader_sheet_peek_land = 2131101211;
        public static int second_display_blur_radius = 2131101212;
        public static int second_display_card_max_width = 2131101213;
        public static int second_display_land_action_size = 2131101214;
        public static int second_display_land_amount_text_size = 2131101215;
        public static int second_display_land_card_width = 2131101216;
        public static int second_display_land_currency_text_size = 2131101217;
        public static int second_display_land_network_icon_size = 2131101218;
        public static int second_display_land_network_large_icon_size = 2131101219;
        public static int second_display_land_powered_logo_height = 2131101220;
        public static int second_display_land_powered_logo_width = 2131101221;
        public static int second_display_land_powered_text_size = 2131101222;
        public static int second_display_land_primary_text_size = 2131101223;
        public static int second_display_land_process_bg_size = 2131101224;
        public static int second_display_land_process_counter_padding = 2131101225;
        public static int second_display_land_process_counter_text_size = 2131101226;
        public static int second_display_land_progress_height = 2131101227;
        public static int second_display_land_read_icon_height = 2131101228;
        public static int second_display_land_read_icon_width = 2131101229;
        public static int second_display_land_result_bg_size = 2131101230;
        public static int second_display_land_result_icon_size = 2131101231;
        public static int second_display_land_result_ripple_size = 2131101232;
        public static int second_display_land_secondary_text_size = 2131101233;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int aani_qr_center_logo = 2131165238;
        public static int anim_payment_background = 2131165318;
        public static int apple_pay_logo = 2131165319;
        public static int google_pay_image = 2131165354;
        public static int weldaria_logo = 2131165443;
        public static int progress_step_background = 2131165458;
        public static int reader_core_anim_payment_background = 2131165459;
        public static int reader_core_anim_payment_failed = 2131165460;
        public static int reader_core_anim_payment_success = 2131165461;
        public static int reader_core_anim_ripple_effect = 2131165462;
        public static int reader_core_background_chip_disable = 2131165463;
        public static int reader_core_background_chip_enable = 2131165464;
        public static int reader_core_background_chip_selector = 2131165465;
        public static int reader_core_background_circular_button = 2131165466;
        public static int reader_core_background_error_dialog = 2131165467;
        public static int reader_core_background_indicator_filled = 2131165468;
        public static int reader_core_background_indicator_selector = 2131165469;
        public static int reader_core_background_indicator_unfilled = 2131165470;
        public static int reader_core_blue_layer = 2131165471;
        public static int reader_core_gray_layer = 2131165472;
        public static int reader_core_ic_alert = 2131165473;
        public static int reader_core_ic_amex = 2131165474;
        public static int reader_core_ic_amex_logo = 2131165475;
        public static int reader_core_ic_amex_new = 2131165476;
        public static int reader_core_ic_apple_pay = 2131165477;
        public static int reader_core_ic_cancel = 2131165478;
        public static int reader_core_ic_contacless = 2131165479;
        public static int reader_core_ic_delete_back = 2131165480;
        public static int reader_core_ic_down_arror = 2131165481;
        public static int reader_core_ic_launcher_background = 2131165482;
        public static int reader_core_ic_launcher_foreground = 2131165483;
        public static int reader_core_ic_logo_discover = 2131165484;
        public static int reader_core_ic_logo_gcc_net = 2131165485;
        public static int reader_core_ic_logo_jcb = 2131165486;
        public static int reader_core_ic_logo_mada = 2131165487;
        public static int reader_core_ic_logo_maestro = 2131165488;
        public static int reader_core_ic_logo_mastercard = 2131165489;
        public static int reader_core_ic_logo_unionpay = 2131165490;
        public static int reader_core_ic_logo_visa = 2131165491;
        public static int reader_core_ic_mada_dark = 2131165492;
        public static int reader_core_ic_mastercard = 2131165493;
        public static int reader_core_ic_mastercard_new = 2131165494;
        public static int reader_core_ic_payment_scheme_placeholder = 2131165495;
        public static int reader_core_ic_pin_entry = 2131165496;
        public static int reader_core_ic_troy_logo = 2131165497;
        public static int reader_core_ic_visa_logo = 2131165498;
        public static int reader_core_indicator_blue = 2131165499;
        public static int reader_core_indicator_green = 2131165500;
        public static int reader_core_indicator_grey = 2131165501;
        public static int reader_core_indicator_red = 2131165502;
        public static int reader_core_indicator_yellow = 2131165503;
        public static int reader_core_progress_bar_background = 2131165504;
        public static int reader_core_purple_layer = 2131165505;
        public static int reader_core_top_handle = 2131165506;
        public static int reader_indicator_selector_1 = 2131165507;
        public static int reader_indicator_selector_2 = 2131165508;
        public static int reader_indicator_selector_3 = 2131165509;
        public static int reader_indicator_selector_4 = 2131165510;
        public static int reader_second_display_round_corners_bottom = 2131165511;
        public static int round_corners = 2131165512;
        public static int round_corners_bottom = 2131165513;
        public static int round_corners_left = 2131165514;
        public static int round_corners_right = 2131165515;
        public static int round_corners_top = 2131165516;
        public static int round_corners_top_red = 2131165517;
        public static int rounded_horizontal_line = 2131165518;
        public static int rounded_transparent_bg = 2131165519;
        public static int samsung_pay_image = 2131165520;

        private drawable() {
        }
    }

    public static final class font {
        public static int sar = 2131230720;
        public static int sf_compact_display_bold = 2131230721;
        public static int sf_mono_regular = 2131230722;

        private font() {
        }
    }

    public static final class id {
        public static int action_container = 2131296314;
        public static int action_img = 2131296318;
        public static int activity_container = 2131296327;
        public static int amex_network_img = 2131296339;
        public static int amount_currency_text = 2131296340;
        public static int amount_row = 2131296341;
        public static int amount_text = 2131296342;
        public static int blue_layer = 2131296366;
        public static int cancel_btn = 2131296382;
        public static int card_view = 2131296387;
        public static int confirm_button = 2131296408;
        public static int contentContainer = 2131296414;
        public static int coordinatorLayout = 2131296419;
        public static int counter_text = 2131296421;
        public static int delete_btn = 2131296437;
        public static int doneButton = 2131296453;
        public static int eight_btn = 2131296470;
        public static int enter_btn = 2131296479;
        public static int five_btn = 2131296495;
        public static int four_btn = 2131296500;
        public static int fragment_container = 2131296501;
        public static int hintText = 2131296520;
        public static int indicators_recyclerview = 2131296536;
        public static int installment_count_text = 2131296539;
        public static int installment_label_text = 2131296540;
        public static int installment_plan_text = 2131296541;
        public static int installments_recycler = 2131296542;
        public static int mada_network_img = 2131296565;
        public static int main_layout = 2131296566;
        public static int mastercard_network_img = 2131296569;
        public static int message_bottom_barrier = 2131296601;
        public static int message_tv = 2131296602;
        public static int weldaria = 2131296645;
        public static int networks_footer_layout = 2131296646;
        public static int networks_logos_row = 2131296647;
        public static int nine_btn = 2131296651;
        public static int one_btn = 2131296663;
        public static int pin_left_pane = 2131296682;
        public static int pin_numpad_layout = 2131296683;
        public static int pin_waiting_icon = 2131296684;
        public static int poweredByBg = 2131296691;
        public static int poweredByRow = 2131296692;
        public static int primaryButton = 2131296697;
        public static int progressBar = 2131296698;
        public static int progress_step_1 = 2131296701;
        public static int progress_step_2 = 2131296702;
        public static int progress_step_3 = 2131296703;
        public static int progress_step_4 = 2131296704;
        public static int purple_layer = 2131296711;
        public static int qrContentContainer = 2131296712;
        public static int qrErrorText = 2131296713;
        public static int qrImage = 2131296714;
        public static int qrProgress = 2131296715;
        public static int qrTimeoutProgress = 2131296716;
        public static int reader_second_display_backdrop = 2131296719;
        public static int reader_second_display_container = 2131296720;
        public static int reader_second_display_nav = 2131296721;
        public static int reader_second_display_root = 2131296722;
        public static int result_background = 2131296731;
        public static int result_icon = 2131296732;
        public static int ripple_anim = 2131296740;
        public static int s90CompactSecondDisplayReaderFragment = 2131296744;
        public static int sa_apple_pay_img = 2131296745;
        public static int sa_google_pay_img = 2131296746;
        public static int sa_networks_row = 2131296747;
        public static int sa_samsung_pay_img = 2131296748;
        public static int secondDisplayReaderFragment = 2131296783;
        public static int secondDisplaySplashFragment = 2131296784;
        public static int second_display_nav_host = 2131296785;
        public static int second_display_pin_card = 2131296786;
        public static int second_display_pin_hint = 2131296787;
        public static int second_display_pin_icon = 2131296788;
        public static int second_display_pin_title = 2131296789;
        public static int select_hint_text = 2131296795;
        public static int seven_btn = 2131296799;
        public static int six_btn = 2131296807;
        public static int status_anim_img = 2131296839;
        public static int status_background_img = 2131296840;
        public static int status_text = 2131296843;
        public static int tap_message_text_ar = 2131296867;
        public static int tap_message_text_en = 2131296868;
        public static int three_btn = 2131296890;
        public static int title_text = 2131296895;
        public static int top_handle = 2131296900;
        public static int transaction_type_card_view = 2131296902;
        public static int transaction_type_text = 2131296903;
        public static int troy_network_img = 2131296912;
        public static int two_btn = 2131296913;
        public static int versionNumberText = 2131296921;
        public static int versionText = 2131296922;
        public static int visa_network_img = 2131296931;
        public static int zero_btn = 2131296944;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_installment_selection = 2131492911;
        public static int item_installment_option = 2131492917;
        public static int layout_process_payment = 2131492919;
        public static int layout_process_payment_fullscreen = 2131492920;
        public static int layout_second_display_process_payment = 2131492927;
        public static int layout_second_display_result = 2131492928;
        public static int reader_core_activity_reader_state = 2131493002;
        public static int reader_core_activity_reader_state_fullscreen = 2131493003;
        public static int reader_core_fragment_qr_payment = 2131493004;
        public static int reader_core_fragment_qr_payment_fullscreen = 2131493005;
        public static int reader_core_fragment_transaction_reader = 2131493006;
        public static int reader_core_fragment_transaction_reader_fullscreen = 2131493007;
        public static int reader_core_item_indicator = 2131493008;
        public static int reader_core_layout_complete_transaction = 2131493009;
        public static int reader_core_layout_complete_transaction_fullscreen = 2131493010;
        public static int reader_core_layout_pin = 2131493011;
        public static int reader_core_layout_pin_numpad = 2131493012;
        public static int reader_core_layout_pin_numpad_wide = 2131493013;
        public static int reader_core_layout_pin_wide = 2131493014;
        public static int reader_core_layout_qr_code = 2131493015;
        public static int reader_core_layout_read_card = 2131493016;
        public static int reader_core_layout_read_card_fullscreen = 2131493017;
        public static int reader_core_layout_reader_networks_footer = 2131493018;
        public static int reader_core_layout_waiting_for_pin = 2131493019;
        public static int reader_core_presentation_dialog = 2131493020;
        public static int reader_second_display_layout_complete_transaction = 2131493021;
        public static int reader_second_display_layout_complete_transaction_compact = 2131493022;
        public static int reader_second_display_layout_process_payment = 2131493023;
        public static int reader_second_display_layout_process_payment_compact = 2131493024;
        public static int reader_second_display_layout_read_card = 2131493025;
        public static int reader_second_display_layout_read_card_compact = 2131493026;
        public static int reader_second_display_pin_fragment = 2131493027;
        public static int reader_second_display_reader_fragment = 2131493028;
        public static int reader_second_display_reader_fragment_compact = 2131493029;
        public static int reader_second_display_reader_networks_footer = 2131493030;
        public static int reader_second_display_reader_networks_footer_compact = 2131493031;

        private layout() {
        }
    }

    public static final class navigation {
        public static int reader_second_display_nav = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int AMOUNT = 2131886080;
        public static int AMOUNT_OK = 2131886081;
        public static int APPROVED = 2131886082;
        public static int APPROVED_PLEASE_SIGN = 2131886083;
        public static int AUTHORIZING_PLEASE_WAIT = 2131886084;
        public static int CALL_YOUR_BANK = 2131886085;
        public static int CANCEL_OR_ENTER = 2131886086;
        public static int CARD_ERROR = 2131886087;
        public static int CARD_READ_OK = 2131886088;
        public static int CLEAR = 2131886089;
        public static int CONFIRM_APPLICATION = 2131886090;
        public static int CONTINUE = 2131886091;
        public static int ENTER_AMOUNT = 2131886092;
        public static int INCORRECT_PIN = 2131886093;
        public static int INSERT_CARD = 2131886094;
        public static int INSERT_OR_SWIPE_CARD = 2131886095;
        public static int INSERT_SWIPE_OR_TRY_ANOTHER_CARD = 2131886096;
        public static int NONE = 2131886097;
        public static int NOT_ACCEPTED = 2131886098;
        public static int NOT_AUTHORIZED = 2131886099;
        public static int PIN_CANCEL = 2131886100;
        public static int PIN_ENTER = 2131886101;
        public static int PIN_OK = 2131886102;
        public static int PLEASE_ENTER_YOUR_PIN = 2131886103;
        public static int PLEASE_INSERT_CARD = 2131886104;
        public static int PLEASE_PRESENT_ONE_CARD_ONLY = 2131886105;
        public static int PLEASE_REMOVE_CARD = 2131886106;
        public static int PLEASE_WAIT = 2131886107;
        public static int PRESENT_CARD = 2131886108;
        public static int PRESENT_CARD_AGAIN = 2131886109;
        public static int PROCESSING = 2131886110;
        public static int PROCESSING_ERROR = 2131886111;
        public static int SEE_PHONE_FOR_INSTRUCTIONS = 2131886112;
        public static int SELECT_APPLICATION = 2131886113;
        public static int SELECT_LANGUAGE = 2131886114;
        public static int TRY_AGAIN = 2131886115;
        public static int UNLOCK_PHONE = 2131886116;
        public static int USE_CHIP_READER = 2131886117;
        public static int USE_MAG_STRIPE = 2131886118;
        public static int WELCOME = 2131886119;
        public static int weldaria_reader_v = 2131886375;
        public static int powered_by = 2131886398;
        public static int reader_core_approved = 2131886438;
        public static int reader_core_approved_ar = 2131886439;
        public static int reader_core_approved_tr = 2131886440;
        public static int reader_core_cancel_button_description = 2131886441;
        public static int reader_core_delete_button_description = 2131886442;
        public static int reader_core_done_button_cancel = 2131886443;
        public static int reader_core_done_button_done = 2131886444;
        public static int reader_core_enter = 2131886445;
        public static int reader_core_enter_pin = 2131886446;
        public static int reader_core_enter_pin_message = 2131886447;
        public static int reader_core_enter_pin_message_ar = 2131886448;
        public static int reader_core_enter_pin_message_tr = 2131886449;
        public static int reader_core_insert_card = 2131886450;
        public static int reader_core_insert_card_ar = 2131886451;
        public static int reader_core_insert_card_tr = 2131886452;
        public static int reader_core_pin_entry_indicator_content_description = 2131886453;
        public static int reader_core_please_wait = 2131886454;
        public static int reader_core_please_wait_ar = 2131886455;
        public static int reader_core_please_wait_tr = 2131886456;
        public static int reader_core_present_card_or_device = 2131886457;
        public static int reader_core_present_card_or_device_ar = 2131886458;
        public static int reader_core_present_card_or_device_tr = 2131886459;
        public static int reader_core_processing_ar = 2131886460;
        public static int reader_core_processing_en = 2131886461;
        public static int reader_core_processing_error = 2131886462;
        public static int reader_core_processing_error_ar = 2131886463;
        public static int reader_core_processing_error_tr = 2131886464;
        public static int reader_core_remove_card = 2131886465;
        public static int reader_core_remove_card_ar = 2131886466;
        public static int reader_core_remove_card_tr = 2131886467;
        public static int reader_core_try_again = 2131886468;
        public static int reader_core_try_again_ar = 2131886469;
        public static int reader_core_try_again_tr = 2131886470;
        public static int reader_core_waiting_for_pin_ar = 2131886471;
        public static int reader_core_waiting_for_pin_en = 2131886472;
        public static int reader_installment_confirm_pay = 2131886473;
        public static int reader_installment_months = 2131886474;
        public static int reader_installment_plans_title = 2131886475;
        public static int reader_installment_select_plan = 2131886476;
        public static int reader_qr_approved = 2131886477;
        public static int reader_qr_brand_default = 2131886478;
        public static int reader_qr_cancel = 2131886479;
        public static int reader_qr_check_payment = 2131886480;
        public static int reader_qr_code_content_description = 2131886481;
        public static int reader_qr_code_render_failed = 2131886482;
        public static int reader_qr_code_unavailable = 2131886483;
        public static int reader_qr_declined = 2131886484;
        public static int reader_qr_done = 2131886485;
        public static int reader_qr_hint_scan = 2131886486;
        public static int reader_qr_payment_in_progress = 2131886487;
        public static int reader_qr_powered_by = 2131886488;
        public static int reader_qr_processing = 2131886489;
        public static int reader_qr_retrying = 2131886490;
        public static int reader_qr_scan_qr_code = 2131886491;
        public static int reader_qr_waiting_for_payment_status = 2131886492;
        public static int reader_qr_waiting_for_scan = 2131886493;
        public static int reader_second_display_approved_title = 2131886494;
        public static int reader_second_display_declined_title = 2131886495;
        public static int reader_second_display_enter_pin = 2131886496;
        public static int reader_second_display_payment_default = 2131886497;
        public static int reader_second_display_pin_subtitle = 2131886498;
        public static int reader_second_display_processing = 2131886499;
        public static int reader_second_display_receipt_subtitle = 2131886500;
        public static int reader_second_display_tap_card = 2131886501;

        private string() {
        }
    }

    public static final class style {
        public static int WeldaRia_Sdk_BaseTheme = 2131951923;
        public static int WeldaRia_Sdk_ReaderTheme = 2131951924;
        public static int WeldaRia_Sdk_ReaderTheme_FullScreen = 2131951925;
        public static int WeldaRia_SecondDisplayDialogTheme = 2131951926;
        public static int WeldaRia_SecondDisplayWindowAnimation = 2131951927;
        public static int reader_core_chip_button = 2131952760;
        public static int reader_core_chip_button_land = 2131952761;
        public static int reader_core_chip_button_small = 2131952762;
        public static int reader_core_pin_button = 2131952763;
        public static int reader_core_pin_dialog = 2131952764;

        private style() {
        }
    }

    public static final class xml {
        public static int nfc_tech_filter = 2132082694;

        private xml() {
        }
    }

    private R() {
    }
}
