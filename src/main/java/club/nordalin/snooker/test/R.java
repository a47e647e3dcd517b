package club.nordalin.snooker.test;

public final class R {
    public static final class anim {
        public static final int navigation_dialog_enter = 0x7f010000;
        public static final int navigation_dialog_exit = 0x7f010001;
    }

    public static final class color {
        public static final int startup_background244 = 0x7f020000;
    }

    public static final class drawable {
        public static final int club_ball = 0x7f0300c3;
        public static final int ic_launcher = 0x7f0300c4;
        public static final int icon_background = 0x7f0300c5;
        public static final int launcher_net135 = 0x7f0300c6;
        public static final int launcher_net137 = 0x7f0300c7;
        public static final int launcher_photo132 = 0x7f0300c8;
        public static final int splash_background229 = 0x7f0300c9;
        public static final int splash_brand229 = 0x7f0300ca;
        public static final int splash_empty244 = 0x7f0300cb;
        public static final int splash_icon229 = 0x7f0300cc;
        public static final int v27_versus = 0x7f0300cd;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }

    public static final class style {
        public static final int AppLaunchTheme = 0x7f050000;
        public static final int AppTheme = 0x7f050001;
        public static final int FlatClubButton = 0x7f050002;
        public static final int NavigationDialogMotion = 0x7f050003;
    }

    public static final class xml {
        public static final int backup_rules = 0x7f060000;
        public static final int data_extraction_rules = 0x7f060001;
        public static final int network_security_config = 0x7f060002;
    }
}
