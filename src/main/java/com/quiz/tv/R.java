package com.quiz.tv;

public final class R {
    public static final class drawable {
        public static final int input_bg = 0x7f010018;
        public static final int dialog_bg = 0x7f010000;
        public static final int ic_camera = 0x7f010002;
        public static final int ic_scan = 0x7f01000e;
        public static final int ic_image = 0x7f010005;
        public static final int ic_sync = 0x7f010012;
        public static final int ic_info = 0x7f010006;
        public static final int ic_check = 0x7f010003;
        public static final int ic_lock = 0x7f010009;
        public static final int ic_unlock = 0x7f010015;
        public static final int ic_shield = 0x7f010010;
        public static final int ic_sliders = 0x7f010011;
        public static final int ic_warning = 0x7f010017;
        public static final int ic_trash = 0x7f010013;
        public static final int ic_save = 0x7f01000d;
        public static final int ic_tv = 0x7f010014;
        public static final int ic_book = 0x7f010001;
        public static final int ic_key = 0x7f010007;
        public static final int ic_close = 0x7f010004;
        public static final int ic_search = 0x7f01000f;
        public static final int ic_play = 0x7f01000b;
        public static final int ic_walk = 0x7f010016;
        public static final int ic_quiz = 0x7f01000c;
        public static final int ic_link = 0x7f010008;
        public static final int ic_pencil = 0x7f01000a;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_round = 0x7f020001;
    }
    public static final class string {
        public static final int app_name = 0x7f030002;
        public static final int app_slogan = 0x7f030003;
        public static final int app_intro = 0x7f030001;
        public static final int oss_licenses = 0x7f03000a;
        public static final int privacy_policy = 0x7f03000c;
        public static final int settings_label = 0x7f03000d;
        public static final int app_copyright = 0x7f030000;
        public static final int permission_note = 0x7f03000b;
        public static final int consent_title = 0x7f030009;
        public static final int consent_full_title = 0x7f030006;
        public static final int consent_points = 0x7f030007;
        public static final int consent_summary = 0x7f030008;
        public static final int consent_agree = 0x7f030004;
        public static final int consent_disagree = 0x7f030005;
    }
    public static final class style {
        public static final int AppTheme = 0x7f040001;
        public static final int AppDialogTheme = 0x7f040000;
    }
    public static final class xml {
        public static final int gx_file_paths = 0x7f050000;
        public static final int gx_update_paths = 0x7f050001;
    }
}
