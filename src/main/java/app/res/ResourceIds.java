/*
 * Holds integer resource identifiers as constants, one nested class per kind of resource, plus two
 * index tables for font family attributes. Each int field is a compile-time constant, so its value
 * is inlined into the code that uses it, and a changed value needs that code rebuilt. Within every
 * class except FontFamilyIds the constants appear in ascending value order. The FontFamilyIds
 * arrays repeat values from AttrIds, and its index constants give positions in those arrays.
 */
package app.res;

public final class ResourceIds {

  /**
   * A single constant; no other class here reuses its value.
   */
  public static final class ActionBarIds {

    public static final int abc_action_bar_embed_tabs = 0x7f040000;
  }

  /**
   * fontProviderAuthority through fontProviderQuery run consecutively from 0x7f030089 to
   * 0x7f03008e and appear in that order in FontFamilyIds.FontFamily; font, fontStyle and
   * fontWeight make up FontFamilyFont.
   */
  public static final class AttrIds {

    public static final int font = 0x7f030087;

    public static final int fontProviderAuthority = 0x7f030089;

    public static final int fontProviderCerts = 0x7f03008a;

    public static final int fontProviderFetchStrategy = 0x7f03008b;

    public static final int fontProviderFetchTimeout = 0x7f03008c;

    public static final int fontProviderPackage = 0x7f03008d;

    public static final int fontProviderQuery = 0x7f03008e;

    public static final int fontStyle = 0x7f03008f;

    public static final int fontWeight = 0x7f030090;
  }

  /**
   * Ascending but not contiguous: 0x7f050060 is followed by 0x7f050070.
   */
  public static final class ColorIds {

    public static final int notification_action_color_filter = 0x7f05005f;

    public static final int notification_icon_bg_color = 0x7f050060;

    public static final int ripple_material_light = 0x7f050070;

    public static final int secondary_text_default_material_light = 0x7f050072;
  }

  /**
   * These run in name order and are consecutive from 0x7f06004d to 0x7f060051 and again from
   * 0x7f060089 to 0x7f060097.
   */
  public static final class DimenIds {

    public static final int compat_button_inset_horizontal_material = 0x7f06004d;

    public static final int compat_button_inset_vertical_material = 0x7f06004e;

    public static final int compat_button_padding_horizontal_material = 0x7f06004f;

    public static final int compat_button_padding_vertical_material = 0x7f060050;

    public static final int compat_control_corner_material = 0x7f060051;

    public static final int notification_action_icon_size = 0x7f060089;

    public static final int notification_action_text_size = 0x7f06008a;

    public static final int notification_big_circle_margin = 0x7f06008b;

    public static final int notification_content_margin_start = 0x7f06008c;

    public static final int notification_large_icon_height = 0x7f06008d;

    public static final int notification_large_icon_width = 0x7f06008e;

    public static final int notification_main_column_padding_top = 0x7f06008f;

    public static final int notification_media_narrow_margin = 0x7f060090;

    public static final int notification_right_icon_size = 0x7f060091;

    public static final int notification_right_side_padding_top = 0x7f060092;

    public static final int notification_small_icon_background_padding = 0x7f060093;

    public static final int notification_small_icon_size_as_large = 0x7f060094;

    public static final int notification_subtext_size = 0x7f060095;

    public static final int notification_top_pad = 0x7f060096;

    public static final int notification_top_pad_large_text = 0x7f060097;
  }

  /**
   * Consecutive from 0x7f07016c to 0x7f070177, one value per name in alphabetical order.
   */
  public static final class DrawableIds {

    public static final int notification_action_background = 0x7f07016c;

    public static final int notification_bg = 0x7f07016d;

    public static final int notification_bg_low = 0x7f07016e;

    public static final int notification_bg_low_normal = 0x7f07016f;

    public static final int notification_bg_low_pressed = 0x7f070170;

    public static final int notification_bg_normal = 0x7f070171;

    public static final int notification_bg_normal_pressed = 0x7f070172;

    public static final int notification_icon_background = 0x7f070173;

    public static final int notification_template_icon_bg = 0x7f070174;

    public static final int notification_template_icon_low_bg = 0x7f070175;

    public static final int notification_tile_bg = 0x7f070176;

    public static final int notify_panel_notification_icon_bg = 0x7f070177;
  }

  /**
   * Unlike the other classes, most ints here are positions, not identifiers, so small values
   * recur: FontFamilyFont_font and FontFamily_fontProviderAuthority are both 0.
   */
  public static final class FontFamilyIds {

    /**
     * Indexes into FontFamilyFont: 0, 1 and 2 select font, fontStyle and fontWeight.
     */
    public static final int FontFamilyFont_font = 0x00000000;

    public static final int FontFamilyFont_fontStyle = 0x00000001;

    public static final int FontFamilyFont_fontWeight = 0x00000002;

    /**
     * Indexes into FontFamily; for example FontFamily[FontFamily_fontProviderQuery] is
     * FontFamily[5], which equals AttrIds.fontProviderQuery, 0x7f03008e.
     */
    public static final int FontFamily_fontProviderAuthority = 0x00000000;

    public static final int FontFamily_fontProviderCerts = 0x00000001;

    public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;

    public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;

    public static final int FontFamily_fontProviderPackage = 0x00000004;

    public static final int FontFamily_fontProviderQuery = 0x00000005;

    /**
     * Each element must stay at the position named by its FontFamily_ index constant, or lookups
     * through those constants return the wrong attribute.
     */
    public static final int[] FontFamily = {
      0x7f030089, 0x7f03008a, 0x7f03008b, 0x7f03008c, 
      0x7f03008d, 0x7f03008e
    };

    /**
     * Holds AttrIds.font, fontStyle and fontWeight at positions 0, 1 and 2, matching the
     * FontFamilyFont_ index constants.
     */
    public static final int[] FontFamilyFont = {
      0x7f030087, 0x7f03008f, 0x7f030090
    };
  }

  /**
   * Ascending with gaps, for example from 0x7f0a0091 straight to 0x7f0a0095.
   */
  public static final class NotificationIds {

    public static final int notification_action = 0x7f0a0088;

    public static final int notification_action_tombstone = 0x7f0a0089;

    public static final int notification_template_custom_big = 0x7f0a0090;

    public static final int notification_template_icon_group = 0x7f0a0091;

    public static final int notification_template_part_chronometer = 0x7f0a0095;

    public static final int notification_template_part_time = 0x7f0a0096;
  }

  /**
   * Its single value, 0x7f0d00bf, lies in a different range from the one in StatusBarIntegerIds.
   */
  public static final class StatusBarIds {

    public static final int status_bar_notification_info_overflow = 0x7f0d00bf;
  }

  public static final class StatusBarIntegerIds {

    public static final int status_bar_notification_info_maxnum = 0x7f090004;
  }

  /**
   * Ascending with gaps; the two Widget entries, 0x7f0e017c and 0x7f0e017d, are adjacent.
   */
  public static final class TextAppearanceIds {

    public static final int TextAppearance_Compat_Notification = 0x7f0e010b;

    public static final int TextAppearance_Compat_Notification_Info = 0x7f0e010c;

    public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0e010e;

    public static final int TextAppearance_Compat_Notification_Time = 0x7f0e0111;

    public static final int TextAppearance_Compat_Notification_Title = 0x7f0e0113;

    public static final int Widget_Compat_NotificationActionContainer = 0x7f0e017c;

    public static final int Widget_Compat_NotificationActionText = 0x7f0e017d;
  }

  /**
   * Ascending in name order but with gaps; line1 and line3 are adjacent values, 0x7f080138 and
   * 0x7f080139.
   */
  public static final class ViewIds {

    public static final int action_container = 0x7f080012;

    public static final int action_divider = 0x7f080014;

    public static final int action_image = 0x7f080015;

    public static final int action_text = 0x7f08001b;

    public static final int actions = 0x7f08001c;

    public static final int async = 0x7f080029;

    public static final int blocking = 0x7f080036;

    public static final int chronometer = 0x7f080061;

    public static final int forever = 0x7f0800ae;

    public static final int icon = 0x7f0800d5;

    public static final int icon_group = 0x7f0800d6;

    public static final int info = 0x7f0800e2;

    public static final int italic = 0x7f0800e4;

    public static final int line1 = 0x7f080138;

    public static final int line3 = 0x7f080139;

    public static final int normal = 0x7f080165;

    public static final int notification_background = 0x7f080168;

    public static final int notification_main_column = 0x7f080169;

    public static final int notification_main_column_container = 0x7f08016a;

    public static final int right_icon = 0x7f0801ad;

    public static final int right_side = 0x7f0801ae;

    public static final int text = 0x7f080206;

    public static final int text2 = 0x7f080207;

    public static final int time = 0x7f080211;

    public static final int title = 0x7f080216;
  }
}
