package com.kongzue.dialogxmaterialyou;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int dialogxMaterialYouBkgDark = 2131099750;

    public static int dialogxMaterialYouBkgLight = 2131099751;
  }

  public static final class drawable {
    private drawable() {}

    public static int button_dialogx_material_you_light = 2131230867;

    public static int button_dialogx_material_you_night = 2131230868;

    public static int rect_dialogx_low_api_material_you_button_press = 2131231241;

    public static int rect_dialogx_low_api_material_you_button_press_night = 2131231242;

    public static int rect_dialogx_material_you_bkg_light = 2131231258;

    public static int rect_dialogx_material_you_bkg_night = 2131231259;

    public static int rect_dialogx_material_you_bottom_bkg_light = 2131231260;

    public static int rect_dialogx_material_you_bottom_bkg_night = 2131231261;

    public static int rect_dialogx_material_you_button_light_forword = 2131231262;

    public static int rect_dialogx_material_you_button_night_forword = 2131231263;

    public static int rect_dialogx_material_you_dialogtap = 2131231264;

    public static int rect_dialogx_material_you_dialogtap_night = 2131231265;

    public static int rect_dialogx_material_you_popmenu_bkg = 2131231266;

    public static int rect_dialogx_material_you_popmenu_bkg_night = 2131231267;

    public static int rect_dialogx_material_you_popnotification_bkg = 2131231268;

    public static int rect_dialogx_material_you_popnotification_bkg_night = 2131231269;

    public static int rect_dialogx_material_you_poptip_bkg = 2131231270;

    public static int rect_dialogx_material_you_poptip_bkg_night = 2131231271;
  }

  public static final class id {
    private id() {}

    public static int bkg = 2131361901;

    public static int box_bkg = 2131361912;

    public static int box_body = 2131361913;

    public static int box_button = 2131361914;

    public static int box_content = 2131361915;

    public static int box_custom = 2131361916;

    public static int box_list = 2131361919;

    public static int box_root = 2131361921;

    public static int btn_selectNegative = 2131361923;

    public static int btn_selectOther = 2131361924;

    public static int btn_selectPositive = 2131361925;

    public static int img_dialogx_pop_icon = 2131362194;

    public static int img_tab = 2131362195;

    public static int img_zoom_activity = 2131362196;

    public static int listMenu = 2131362229;

    public static int scrollView = 2131362425;

    public static int space_other_button = 2131362491;

    public static int txt_dialog_tip = 2131362583;

    public static int txt_dialog_title = 2131362584;

    public static int txt_dialogx_button = 2131362585;

    public static int txt_dialogx_pop_message = 2131362587;

    public static int txt_dialogx_pop_text = 2131362588;

    public static int txt_dialogx_pop_title = 2131362589;

    public static int txt_input = 2131362591;
  }

  public static final class layout {
    private layout() {}

    public static int layout_dialogx_bottom_material_you = 2131558472;

    public static int layout_dialogx_bottom_material_you_dark = 2131558473;

    public static int layout_dialogx_fullscreen_material_you = 2131558478;

    public static int layout_dialogx_fullscreen_material_you_dark = 2131558479;

    public static int layout_dialogx_material_you = 2131558482;

    public static int layout_dialogx_material_you_dark = 2131558483;

    public static int layout_dialogx_popmenu_material_you = 2131558486;

    public static int layout_dialogx_popmenu_material_you_dark = 2131558487;

    public static int layout_dialogx_popnotification_material_you = 2131558490;

    public static int layout_dialogx_popnotification_material_you_dark = 2131558491;

    public static int layout_dialogx_poptip_material_you = 2131558494;

    public static int layout_dialogx_poptip_material_you_dark = 2131558495;
  }

  public static final class style {
    private style() {}

    public static int DialogXCompatThemeLight = 2132017465;

    public static int DialogXCompatThemeNight = 2132017466;
  }
}
