package app.resources;

public final class R {

    public static final class attr {

        public static final int font = 2130903175;
        public static final int fontProviderAuthority = 2130903177;
        public static final int fontProviderCerts = 2130903178;
        public static final int fontProviderFetchStrategy = 2130903179;
        public static final int fontProviderFetchTimeout = 2130903180;
        public static final int fontProviderPackage = 2130903181;
        public static final int fontProviderQuery = 2130903182;
        public static final int fontStyle = 2130903183;
        public static final int fontWeight = 2130903184;
    }

    public static final class bool {

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131034207;
        public static final int notification_icon_bg_color = 2131034208;
        public static final int ripple_material_light = 2131034224;
        public static final int secondary_text_default_material_light = 2131034226;
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131099725;
        public static final int compat_button_inset_vertical_material = 2131099726;
        public static final int compat_button_padding_horizontal_material = 2131099727;
        public static final int compat_button_padding_vertical_material = 2131099728;
        public static final int compat_control_corner_material = 2131099729;
        public static final int notification_action_icon_size = 2131099785;
        public static final int notification_action_text_size = 2131099786;
        public static final int notification_big_circle_margin = 2131099787;
        public static final int notification_content_margin_start = 2131099788;
        public static final int notification_large_icon_height = 2131099789;
        public static final int notification_large_icon_width = 2131099790;
        public static final int notification_main_column_padding_top = 2131099791;
        public static final int notification_media_narrow_margin = 2131099792;
        public static final int notification_right_icon_size = 2131099793;
        public static final int notification_right_side_padding_top = 2131099794;
        public static final int notification_small_icon_background_padding = 2131099795;
        public static final int notification_small_icon_size_as_large = 2131099796;
        public static final int notification_subtext_size = 2131099797;
        public static final int notification_top_pad = 2131099798;
        public static final int notification_top_pad_large_text = 2131099799;
    }

    public static final class drawable {

        public static final int notification_action_background = 2131165548;
        public static final int notification_bg = 2131165549;
        public static final int notification_bg_low = 2131165550;
        public static final int notification_bg_low_normal = 2131165551;
        public static final int notification_bg_low_pressed = 2131165552;
        public static final int notification_bg_normal = 2131165553;
        public static final int notification_bg_normal_pressed = 2131165554;
        public static final int notification_icon_background = 2131165555;
        public static final int notification_template_icon_bg = 2131165556;
        public static final int notification_template_icon_low_bg = 2131165557;
        public static final int notification_tile_bg = 2131165558;
        public static final int notify_panel_notification_icon_bg = 2131165559;
    }

    public static final class id {

        public static final int action_container = 2131230738;
        public static final int action_divider = 2131230740;
        public static final int action_image = 2131230741;
        public static final int action_text = 2131230747;
        public static final int actions = 2131230748;
        public static final int async = 2131230761;
        public static final int blocking = 2131230774;
        public static final int chronometer = 2131230817;
        public static final int forever = 2131230894;
        public static final int icon = 2131230933;
        public static final int icon_group = 2131230934;
        public static final int info = 2131230946;
        public static final int italic = 2131230948;
        public static final int line1 = 2131231032;
        public static final int line3 = 2131231033;
        public static final int normal = 2131231077;
        public static final int notification_background = 2131231080;
        public static final int notification_main_column = 2131231081;
        public static final int notification_main_column_container = 2131231082;
        public static final int right_icon = 2131231149;
        public static final int right_side = 2131231150;
        public static final int text = 2131231238;
        public static final int text2 = 2131231239;
        public static final int time = 2131231249;
        public static final int title = 2131231254;
    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131296260;
    }

    public static final class layout {

        public static final int notification_action = 2131361928;
        public static final int notification_action_tombstone = 2131361929;
        public static final int notification_template_custom_big = 2131361936;
        public static final int notification_template_icon_group = 2131361937;
        public static final int notification_template_part_chronometer = 2131361941;
        public static final int notification_template_part_time = 2131361942;
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow = 2131558591;
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131624203;
        public static final int TextAppearance_Compat_Notification_Info = 2131624204;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624206;
        public static final int TextAppearance_Compat_Notification_Time = 2131624209;
        public static final int TextAppearance_Compat_Notification_Title = 2131624211;
        public static final int Widget_Compat_NotificationActionContainer = 2131624316;
        public static final int Widget_Compat_NotificationActionText = 2131624317;
    }

    public static final class styleable {

        public static final int[] FontFamily = {2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {2130903175, 2130903183, 2130903184};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
    }
}
