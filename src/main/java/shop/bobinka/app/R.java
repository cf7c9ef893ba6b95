package shop.bobinka.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int notif_accent = 2131099725;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230836;
        public static int ic_launcher_foreground = 2131230837;
        public static int ic_notification = 2131230838;
        public static int splash_blank = 2131230852;
        public static int splash_logo = 2131230853;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int ic_maskable = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int enable = 2131689528;
        public static int enable_biometric_message = 2131689529;
        public static int enable_biometric_title = 2131689530;
        public static int gcm_defaultSenderId = 2131689539;
        public static int google_api_key = 2131689543;
        public static int google_app_id = 2131689544;
        public static int google_crash_reporting_api_key = 2131689545;
        public static int google_storage_bucket = 2131689546;
        public static int later = 2131689547;
        public static int lock_hint = 2131689548;
        public static int login_another_way = 2131689549;
        public static int project_id = 2131689550;
        public static int unlock_subtitle = 2131689553;
        public static int unlock_title = 2131689554;
        public static int update_biometric_title = 2131689555;
    }

    public static final class style {
        private style() {}

        public static int Theme_Bobinka = 2131755274;
    }
}
