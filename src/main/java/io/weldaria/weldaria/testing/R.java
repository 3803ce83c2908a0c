package io.weldaria.weldaria.testing;

public final class R {

    private R() {
    }

    public static final class animator {

        public static int slidetoact_animator_ic_check = 0x7f020026;

        private animator() {
        }
    }

    public static final class attr {

        public static int animate_completion = 0x7f03003c;

        public static int animation_duration = 0x7f03003f;

        public static int area_margin = 0x7f030043;

        public static int border_radius = 0x7f03007f;

        public static int bump_vibration = 0x7f030093;

        public static int complete_icon = 0x7f03013f;

        public static int icon_margin = 0x7f030254;

        public static int inner_color = 0x7f030268;

        public static int outer_color = 0x7f03038d;

        public static int rotate_icon = 0x7f0303e3;

        public static int slideToActViewStyle = 0x7f030420;

        public static int slider_height = 0x7f030422;

        public static int slider_icon = 0x7f030423;

        public static int slider_icon_color = 0x7f030424;

        public static int slider_locked = 0x7f030425;

        public static int slider_reversed = 0x7f030426;

        public static int state_complete = 0x7f030449;

        public static int text = 0x7f030493;

        public static int text_appearance = 0x7f0304d1;

        public static int text_color = 0x7f0304d2;

        public static int text_size = 0x7f0304d3;

        public static int text_style = 0x7f0304d4;

        private attr() {
        }
    }

    public static final class bool {

        public static int leak_canary_allow_in_non_debuggable_build = 0x7f040003;

        private bool() {
        }
    }

    public static final class color {

        public static int black = 0x7f050021;

        public static int dark_gray = 0x7f050043;

        public static int dark_gray_400 = 0x7f050044;

        public static int error_red = 0x7f050071;

        public static int gray = 0x7f050074;

        public static int light_gray = 0x7f050078;

        public static int refund = 0x7f050301;

        public static int reversal = 0x7f050302;

        public static int success_green = 0x7f050309;

        public static int white = 0x7f050312;

        private color() {
        }
    }

    public static final class dimen {

        public static int slidetoact_default_area_margin = 0x7f060632;

        public static int slidetoact_default_icon_margin = 0x7f060633;

        public static int slidetoact_default_text_size = 0x7f060634;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int ic_check_slidetoact = 0x7f0700b5;

        public static int ic_check_slidetoact_animated = 0x7f0700b6;

        public static int ic_launcher_background = 0x7f0700ba;

        public static int ic_launcher_foreground = 0x7f0700bb;

        public static int ic_settings = 0x7f0700c4;

        public static int ic_warning = 0x7f0700c6;

        private drawable() {
        }
    }

    public static final class id {

        public static int approve_code_label_ar = 0x7f09005c;

        public static int approve_code_label_en = 0x7f09005d;

        public static int approve_code_value_ar = 0x7f09005e;

        public static int approve_code_value_en = 0x7f09005f;

        public static int bank_id = 0x7f090067;

        public static int bold = 0x7f09006f;

        public static int card_expire_date = 0x7f090080;

        public static int card_scheme_ar = 0x7f090081;

        public static int card_scheme_en = 0x7f090082;

        public static int contactless = 0x7f09009a;

        public static int contactless_layout = 0x7f09009b;

        public static int data1 = 0x7f0900ad;

        public static int data2 = 0x7f0900ae;

        public static int data3 = 0x7f0900af;

        public static int end_date = 0x7f0900db;

        public static int end_time = 0x7f0900dc;

        public static int first_merchant_message_ar = 0x7f0900e8;

        public static int first_merchant_message_en = 0x7f0900e9;

        public static int italic = 0x7f090122;

        public static int layout_receipt_content = 0x7f090128;

        public static int merchant_address_ar = 0x7f090151;

        public static int merchant_address_en = 0x7f090152;

        public static int merchant_category_code = 0x7f090153;

        public static int merchant_id = 0x7f090154;

        public static int merchant_info = 0x7f090155;

        public static int merchant_name_ar = 0x7f090156;

        public static int merchant_name_en = 0x7f090157;

        public static int normal = 0x7f09018f;

        public static int pan = 0x7f09019c;

        public static int payment_type_ar = 0x7f0901a5;

        public static int payment_type_en = 0x7f0901a6;

        public static int please_retain_receipt_ar = 0x7f0901ad;

        public static int please_retain_receipt_en = 0x7f0901ae;

        public static int pos_software_version_number = 0x7f0901b0;

        public static int purchase_amount_currency_ar = 0x7f0901c1;

        public static int purchase_amount_currency_en = 0x7f0901c2;

        public static int purchase_amount_label_ar = 0x7f0901c3;

        public static int purchase_amount_label_en = 0x7f0901c4;

        public static int purchase_amount_value_ar = 0x7f0901c5;

        public static int purchase_amount_value_en = 0x7f0901c6;

        public static int receipt_content_1 = 0x7f0901d3;

        public static int receipt_transaction_body = 0x7f0901d4;

        public static int receipt_transaction_header = 0x7f0901d5;

        public static int receipt_transaction_message = 0x7f0901d6;

        public static int receipts_content = 0x7f0901d7;

        public static int retailer_copy_ar = 0x7f0901dd;

        public static int retrieval_reference_number = 0x7f0901de;

        public static int second_merchant_message_ar = 0x7f090216;

        public static int second_merchant_message_en = 0x7f090217;

        public static int start_date = 0x7f090243;

        public static int start_time = 0x7f090244;

        public static int status_message_ar = 0x7f090249;

        public static int status_message_en = 0x7f09024a;

        public static int system_trace_audit_number = 0x7f090252;

        public static int terminal_id = 0x7f090265;

        public static int textview_stars_first = 0x7f090276;

        public static int textview_stars_two = 0x7f090277;

        public static int thanks_for_using_mada_ar = 0x7f090278;

        public static int thanks_for_using_mada_en = 0x7f090279;

        public static int verification_method_ar = 0x7f090297;

        public static int verification_method_en = 0x7f090298;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_transaction_receipt = 0x7f0c001c;

        public static int layout_merchant_info = 0x7f0c0036;

        public static int layout_receipt_content = 0x7f0c0039;

        public static int layout_receipt_transaction_body = 0x7f0c003a;

        public static int layout_receipt_transaction_contactless = 0x7f0c003b;

        public static int layout_receipt_transaction_header = 0x7f0c003c;

        public static int layout_receipt_transaction_message = 0x7f0c003d;

        public static int layout_receipts = 0x7f0c003e;

        private layout() {
        }
    }

    public static final class raw {

        public static int bks = 0x7f110001;

        public static int client_production = 0x7f110002;

        public static int client_sandbox = 0x7f110003;

        public static int configuration = 0x7f110004;

        public static int root_production = 0x7f110005;

        public static int root_sandbox = 0x7f110006;

        public static int sa_prod = 0x7f110007;

        public static int sa_prod_root = 0x7f110008;

        public static int sa_terminal_prod = 0x7f110009;

        public static int saudi_production_reader = 0x7f11000a;

        public static int terminal_sdk = 0x7f11000b;

        public static int terminal_sdk_crt = 0x7f11000c;

        public static int tr_reader = 0x7f11000d;

        public static int tr_terminal = 0x7f11000e;

        public static int tr_terminal_root = 0x7f11000f;

        public static int tr_trust = 0x7f110010;

        public static int us_reader = 0x7f110011;

        public static int us_terminal_root = 0x7f110012;

        public static int us_terminals = 0x7f110013;

        public static int us_trust = 0x7f110014;

        private raw() {
        }
    }

    public static final class string {

        public static int approved = 0x7f12004b;

        public static int ar_tap_card = 0x7f12004c;

        public static int ar_transaction_cancelled = 0x7f12004d;

        public static int ar_transaction_network_error = 0x7f12004e;

        public static int ar_transaction_processing_error = 0x7f12004f;

        public static int ar_try_another_card = 0x7f120050;

        public static int continue_with_existing_config = 0x7f12007a;

        public static int created = 0x7f12007d;

        public static int en_tap_card = 0x7f1200a3;

        public static int en_transaction_cancelled = 0x7f1200a4;

        public static int en_transaction_network_error = 0x7f1200a5;

        public static int en_transaction_processing_error = 0x7f1200a6;

        public static int en_try_another_card = 0x7f1200a7;

        public static int logout = 0x7f1200bf;

        public static int please_wait_until_load_configuration = 0x7f12013c;

        public static int rejected = 0x7f1201a6;

        public static int retry = 0x7f1201a7;

        public static int reversed = 0x7f1201a8;

        public static int terminal_id_or_name = 0x7f120366;

        public static int total_matched_ar = 0x7f120367;

        public static int total_matched_en = 0x7f120368;

        public static int total_not_matched_ar = 0x7f120369;

        public static int total_not_matched_en = 0x7f12036a;

        public static int undefined = 0x7f12036b;

        public static int update = 0x7f12036e;

        public static int we_couldn_t_load_configuration = 0x7f120375;

        private string() {
        }
    }

    public static final class style {

        public static int Base_Theme_TerminalSDK = 0x7f130072;

        public static int SlideToActView = 0x7f1301b2;

        public static int Theme_TerminalSDK = 0x7f130292;

        private style() {
        }
    }

    public static final class styleable {

        public static int SlideToActViewTheme_slideToActViewStyle = 0;

        public static int SlideToActView_animate_completion = 0;

        public static int SlideToActView_animation_duration = 1;

        public static int SlideToActView_area_margin = 2;

        public static int SlideToActView_border_radius = 3;

        public static int SlideToActView_bump_vibration = 4;

        public static int SlideToActView_complete_icon = 5;

        public static int SlideToActView_icon_margin = 6;

        public static int SlideToActView_inner_color = 7;

        public static int SlideToActView_outer_color = 8;

        public static int SlideToActView_rotate_icon = 9;

        public static int SlideToActView_slider_height = 10;

        public static int SlideToActView_slider_icon = 11;

        public static int SlideToActView_slider_icon_color = 12;

        public static int SlideToActView_slider_locked = 13;

        public static int SlideToActView_slider_reversed = 14;

        public static int SlideToActView_state_complete = 15;

        public static int SlideToActView_text = 16;

        public static int SlideToActView_text_appearance = 17;

        public static int SlideToActView_text_color = 18;

        public static int SlideToActView_text_size = 19;

        public static int SlideToActView_text_style = 20;

        public static int[] SlideToActView = {
            0x7f03003c, 0x7f03003f, 0x7f030043, 0x7f03007f,
            0x7f030093, 0x7f03013f, 0x7f030254, 0x7f030268,
            0x7f03038d, 0x7f0303e3, 0x7f030422, 0x7f030423,
            0x7f030424, 0x7f030425, 0x7f030426, 0x7f030449,
            0x7f030493, 0x7f0304d1, 0x7f0304d2, 0x7f0304d3,
            0x7f0304d4
        };

        public static int[] SlideToActViewTheme = {
            0x7f030420
        };

        private styleable() {
        }
    }

    public static final class xml {

        public static int backup_rules = 0x7f150000;

        public static int data_extraction_rules = 0x7f150001;

        public static int network_security_config = 0x7f150005;

        public static int receipt_nfc_apduservice = 0x7f150007;

        private xml() {
        }
    }
}
