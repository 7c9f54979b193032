package dz.cherily;

public final class R {
    private R() {}

    /* ===== Strings ===== */
    public static final class string {
        private string() {}
        public static int app_name = 0x7F10001E;
        public static int default_web_client_id = 0x7F100043;
    }

    /* ===== Styles ===== */
    public static final class style {
        private style() {}
        public static int Base_Theme_Cherily = 0x7F110058;
        public static int Theme_Cherily = 0x7F110266;
    }

    /* ===== XML ===== */
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7F130000;
        public static int data_extraction_rules = 0x7F130001;
    }

    /* ===== Drawables ===== */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7F0700AC;
        public static int ic_launcher_foreground = 0x7F0700AD;
        public static int ic_arrow_back = 0x7F07009F;
        public static int bg_orange_gradient = 0x7F07007C;
        public static int bg_circle_green = 0x7F07007A;
        public static int bg_circle_red = 0x7F07007B;
    }

    /* ===== Mipmaps ===== */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F0D0000;
        public static int ic_launcher_foreground = 0x7F0D0001;
        public static int ic_launcher_round = 0x7F0D0002;
    }

    /* ===== Colors ===== */
    public static final class color {
        private color() {}
        public static int brand_orange = 0x7F050022;
        public static int brand_orange_light = 0x7F050023;
        public static int black = 0x7F050021;
        public static int white = 0x7F0503C3;
        public static int text_grey = 0x7F0503C0;
    }

    /* ===== Layouts ===== */
    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7F0B0021;
        public static int activity_dashboard = 0x7F0B001F;
        public static int activity_product_details = 0x7F0B0026;
        public static int activity_order_confirmation = 0x7F0B0023;
        public static int activity_order_result = 0x7F0B0024;
        public static int activity_recharge = 0x7F0B0027;
        public static int activity_orders = 0x7F0B0025;
        public static int activity_contact = 0x7F0B001D;
        public static int activity_affiliate_program = 0x7F0B001C;
        public static int activity_link_phone = 0x7F0B0020;
        public static int activity_create_affiliate = 0x7F0B001E;
        public static int activity_withdraw_earnings = 0x7F0B0029;
        public static int activity_settings = 0x7F0B0028;
        public static int activity_my_links = 0x7F0B0022;
        public static int item_affiliate_link = 0x7F0B003E;
        public static int item_order = 0x7F0B003F;
    }

    /* ===== IDs ===== */
    public static final class id {
        private id() {}

        public static int logo_card = 0x7F080154;
        public static int layout_enter_phone = 0x7F080144;
        public static int et_phone_number = 0x7F0800FA;
        public static int btn_send_otp = 0x7F080089;
        public static int layout_enter_otp = 0x7F080143;
        public static int tv_title = 0x7F080276;
        public static int et_otp_code = 0x7F0800F8;
        public static int btn_verify_otp = 0x7F08008E;
        public static int btn_google_login = 0x7F080081;
        public static int tv_status = 0x7F080272;

        public static int tv_welcome = 0x7F080279;
        public static int tv_balance = 0x7F08025A;
        public static int card_add_product = 0x7F080094;
        public static int et_product_link = 0x7F0800FB;
        public static int btn_check_price = 0x7F08007B;
        public static int layout_bottom_action = 0x7F080140;
        public static int layout_product_found = 0x7F080149;
        public static int layout_payment_details = 0x7F080147;
        public static int layout_bottom_pay = 0x7F080141;
        public static int layout_bottom_recharge = 0x7F080142;
        public static int layout_error = 0x7F080145;
        public static int tv_error_message = 0x7F08025D;

        public static int tv_product_title = 0x7F08026C;
        public static int tv_product_price = 0x7F08026A;
        public static int viewPager_images = 0x7F080281;
        public static int tv_product_color = 0x7F080269;
        public static int tv_product_size = 0x7F08026B;

        public static int btn_back_checkout = 0x7F080072;
        public static int toolbar_checkout = 0x7F080244;
        public static int tv_checkout_product_name = 0x7F08025B;
        public static int iv_checkout_product = 0x7F080139;
        public static int tv_summary_price = 0x7F080274;
        public static int card_orders = 0x7F08009D;
        public static int tv_summary_total = 0x7F080275;
        public static int btn_final_checkout = 0x7F08007F;

        public static int tv_order_id = 0x7F080265;
        public static int tv_pending_title = 0x7F080268;
        public static int iv_pending_icon = 0x7F08013A;
        public static int tv_pending_desc = 0x7F080266;
        public static int btn_back_to_home_success = 0x7F080079;

        public static int rv_orders = 0x7F0801DE;

        public static int et_sent_amount = 0x7F0800FD;
        public static int iv_receipt_preview = 0x7F08013B;
        public static int btn_upload_receipt = 0x7F08008D;
        public static int btn_confirm_recharge = 0x7F08007C;

        public static int card_link_input = 0x7F08009B;
        public static int et_original_link = 0x7F0800F7;
        public static int progress_links = 0x7F0801CD;
        public static int card_phone_status = 0x7F08009E;
        public static int tv_settings_phone = 0x7F080271;
        public static int tv_settings_name = 0x7F080270;
        public static int tv_settings_email = 0x7F08026F;
        public static int btn_recharge_balance = 0x7F080087;
        public static int card_my_links = 0x7F08009C;
        public static int btn_logout = 0x7F080086;
        public static int btn_back_settings = 0x7F080077;
        public static int dashboard_header = 0x7F0800C7;

        public static int card_call_support = 0x7F080096;
        public static int btn_facebook = 0x7F08007E;
        public static int btn_instagram = 0x7F080083;
        public static int btn_youtube = 0x7F08008F;
        public static int btn_telegram = 0x7F08008C;
        public static int card_social = 0x7F0800A1;
        public static int tv_total_earnings = 0x7F080277;
        public static int header_affiliate = 0x7F08011C;
        public static int btn_generate_link = 0x7F080080;
        public static int card_input = 0x7F080099;
        public static int et_full_name = 0x7F0800F5;
        public static int et_phone_alt = 0x7F0800F9;
        public static int rg_payment_methods = 0x7F0801D6;
        public static int rb_cib = 0x7F0801D1;
        public static int rb_ccp = 0x7F0801D0;
        public static int et_address_details = 0x7F0800F4;
        public static int spinner_wilaya = 0x7F080208;
        public static int spinner_baladiya = 0x7F080207;
        public static int btn_submit_withdraw = 0x7F08008B;
        public static int btn_back_affiliate = 0x7F080071;
        public static int btn_back_create = 0x7F080074;
        public static int toolbar_create_affiliate = 0x7F080245;
        public static int btn_home = 0x7F080082;

        public static int header_withdraw = 0x7F080121;
        public static int et_withdraw_amount = 0x7F0800FE;
        public static int btn_back_withdraw = 0x7F08007A;
        public static int card_withdraw_form = 0x7F0800A2;
        public static int et_rip_number = 0x7F0800FC;

        public static int header_contact = 0x7F08011E;
        public static int et_message = 0x7F0800F6;
        public static int btn_send_message = 0x7F080088;
        public static int card_contact = 0x7F080097;
        public static int btn_back_contact = 0x7F080073;

        public static int card_result = 0x7F08009F;
        public static int layout_success = 0x7F08014A;
        public static int tv_generated_code = 0x7F08025E;
        public static int btn_copy_code = 0x7F08007D;
        public static int rv_my_links = 0x7F0801DD;
        public static int btn_back = 0x7F080070;

        public static int tv_link = 0x7F080263;
        public static int card_earnings_details = 0x7F080098;
        public static int tv_item_date = 0x7F080261;
        public static int btn_item_copy = 0x7F080084;

        public static int toolbar_details = 0x7F080246;
        public static int tv_item_earnings = 0x7F080262;

        public static int btn_back_links = 0x7F080075;
        public static int btn_back_recharge = 0x7F080076;
        public static int btn_back_to_home_error = 0x7F080078;
        public static int btn_link_phone = 0x7F080085;
        public static int btn_settings_logout = 0x7F08008A;
        public static int card_affiliate = 0x7F080095;
        public static int card_leave_message = 0x7F08009A;
        public static int card_settings = 0x7F0800A0;
        public static int header_bg = 0x7F08011D;
        public static int header_settings = 0x7F08011F;
        public static int layout_order_pending = 0x7F080146;
        public static int layout_phone_warning = 0x7F080148;
        public static int toolbar_link = 0x7F080247;
        public static int toolbar_my_links = 0x7F080248;
        public static int toolbar_recharge = 0x7F080249;
        public static int tv_available_balance = 0x7F080259;
        public static int tv_date = 0x7F08025C;
        public static int tv_item_clicks = 0x7F08025F;
        public static int tv_item_code = 0x7F080260;
        public static int tv_no_links = 0x7F080264;
        public static int tv_pending_status = 0x7F080267;
        public static int tv_result_price = 0x7F08026D;
        public static int tv_result_product_name = 0x7F08026E;
        public static int tv_success_message = 0x7F080273;
        public static int tv_username = 0x7F080278;
    }
}
