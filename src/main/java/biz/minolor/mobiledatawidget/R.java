package biz.minolor.mobiledatawidget;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int roaming_color = 2130771968;
        public static final int roaming_color_disconnect = 2130771969;

        private color() {
        }
    }

    public static final class dimen {
        public static final int widget_frame_margin = 2130837504;
        public static final int widget_margin = 2130837505;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int act_icon_in = 2130903040;
        public static final int act_icon_in_out = 2130903041;
        public static final int act_icon_out = 2130903042;
        public static final int button_background_off = 2130903043;
        public static final int button_background_on = 2130903044;
        public static final int button_background_pressed_off = 2130903045;
        public static final int button_background_pressed_on = 2130903046;
        public static final int button_off = 2130903047;
        public static final int button_on = 2130903048;
        public static final int frame = 2130903049;
        public static final int ic_launcher = 2130903050;
        public static final int mobile_data_disabled_icon_1 = 2130903051;
        public static final int mobile_data_disabled_icon_2 = 2130903052;
        public static final int mobile_data_disabled_icon_3 = 2130903053;
        public static final int mobile_data_disabled_icon_4 = 2130903054;
        public static final int mobile_data_suspended_icon = 2130903055;
        public static final int progress_vertical = 2130903056;
        public static final int strength_icon_0 = 2130903057;
        public static final int strength_icon_1 = 2130903058;
        public static final int strength_icon_2 = 2130903059;
        public static final int strength_icon_3 = 2130903060;
        public static final int strength_icon_4 = 2130903061;
        public static final int thumb_normal = 2130903062;
        public static final int widget_preview_image = 2130903063;

        private drawable() {
        }
    }

    public static final class id {
        public static final int button_On_Off = 2130968576;
        public static final int image_Data_Activity = 2130968577;
        public static final int state_Icon = 2130968578;
        public static final int text_Net_Type = 2130968579;
        public static final int text_Roaming = 2130968580;
        public static final int widget_frame = 2130968581;

        private id() {
        }
    }

    public static final class layout {
        public static final int mobile_data_widget_layout = 2131034112;

        private layout() {
        }
    }

    public static final class string {
        public static final int about = 2131099648;
        public static final int add_widget = 2131099649;
        public static final int app_name = 2131099650;
        public static final int author_website = 2131099651;
        public static final int background_color = 2131099652;
        public static final int cellular_off = 2131099653;
        public static final int cellular_on = 2131099654;
        public static final int copied_to_clipboard = 2131099655;
        public static final int md_off = 2131099656;
        public static final int md_on = 2131099657;
        public static final int my_tel_number = 2131099658;
        public static final int not_supported = 2131099659;
        public static final int other_apps = 2131099660;
        public static final int permission_request = 2131099661;
        public static final int privacy_policy = 2131099662;
        public static final int rate_app = 2131099663;
        public static final int roaming = 2131099664;
        public static final int save = 2131099665;
        public static final int state = 2131099666;
        public static final int unknown = 2131099667;

        private string() {
        }
    }

    public static final class style {
        public static final int DialogTheme = 2131165184;
        public static final int text_state = 2131165185;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ProgressBar_android_max = 2;
        public static final int ProgressBar_android_maxHeight = 1;
        public static final int ProgressBar_android_maxWidth = 0;
        public static final int ProgressBar_android_minHeight = 7;
        public static final int ProgressBar_android_minWidth = 6;
        public static final int ProgressBar_android_progress = 3;
        public static final int ProgressBar_android_progressDrawable = 5;
        public static final int ProgressBar_android_secondaryProgress = 4;
        public static final int[] ProgressBar = new int[]{16843039, 16843040, 16843062, 16843063, 16843064, 16843068, 16843071, 16843072};
        public static final int SeekBar_android_thumb = 0;
        public static final int SeekBar_android_thumbOffset = 1;
        public static final int[] SeekBar = new int[]{16843074, 16843075};
        public static final int Theme_android_disabledAlpha = 0;
        public static final int[] Theme = new int[]{16842803};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int mobile_data_widget = 2131296256;

        private xml() {
        }
    }
}
