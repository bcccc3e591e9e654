package com.music;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int lrc_click_optimized = 2130772015;

    public static int lrc_item_enter = 2130772016;
  }

  public static final class color {
    private color() {}

    public static int md_theme_background = 2131100556;

    public static int md_theme_background_highContrast = 2131100557;

    public static int md_theme_background_mediumContrast = 2131100558;

    public static int md_theme_error = 2131100559;

    public static int md_theme_errorContainer = 2131100560;

    public static int md_theme_errorContainer_highContrast = 2131100561;

    public static int md_theme_errorContainer_mediumContrast = 2131100562;

    public static int md_theme_error_highContrast = 2131100563;

    public static int md_theme_error_mediumContrast = 2131100564;

    public static int md_theme_inverseOnSurface = 2131100565;

    public static int md_theme_inverseOnSurface_highContrast = 2131100566;

    public static int md_theme_inverseOnSurface_mediumContrast = 2131100567;

    public static int md_theme_inversePrimary = 2131100568;

    public static int md_theme_inversePrimary_highContrast = 2131100569;

    public static int md_theme_inversePrimary_mediumContrast = 2131100570;

    public static int md_theme_inverseSurface = 2131100571;

    public static int md_theme_inverseSurface_highContrast = 2131100572;

    public static int md_theme_inverseSurface_mediumContrast = 2131100573;

    public static int md_theme_onBackground = 2131100574;

    public static int md_theme_onBackground_highContrast = 2131100575;

    public static int md_theme_onBackground_mediumContrast = 2131100576;

    public static int md_theme_onError = 2131100577;

    public static int md_theme_onErrorContainer = 2131100578;

    public static int md_theme_onErrorContainer_highContrast = 2131100579;

    public static int md_theme_onErrorContainer_mediumContrast = 2131100580;

    public static int md_theme_onError_highContrast = 2131100581;

    public static int md_theme_onError_mediumContrast = 2131100582;

    public static int md_theme_onPrimary = 2131100583;

    public static int md_theme_onPrimaryContainer = 2131100584;

    public static int md_theme_onPrimaryContainer_highContrast = 2131100585;

    public static int md_theme_onPrimaryContainer_mediumContrast = 2131100586;

    public static int md_theme_onPrimaryFixed = 2131100587;

    public static int md_theme_onPrimaryFixedVariant = 2131100588;

    public static int md_theme_onPrimaryFixedVariant_highContrast = 2131100589;

    public static int md_theme_onPrimaryFixedVariant_mediumContrast = 2131100590;

    public static int md_theme_onPrimaryFixed_highContrast = 2131100591;

    public static int md_theme_onPrimaryFixed_mediumContrast = 2131100592;

    public static int md_theme_onPrimary_highContrast = 2131100593;

    public static int md_theme_onPrimary_mediumContrast = 2131100594;

    public static int md_theme_onSecondary = 2131100595;

    public static int md_theme_onSecondaryContainer = 2131100596;

    public static int md_theme_onSecondaryContainer_highContrast = 2131100597;

    public static int md_theme_onSecondaryContainer_mediumContrast = 2131100598;

    public static int md_theme_onSecondaryFixed = 2131100599;

    public static int md_theme_onSecondaryFixedVariant = 2131100600;

    public static int md_theme_onSecondaryFixedVariant_highContrast = 2131100601;

    public static int md_theme_onSecondaryFixedVariant_mediumContrast = 2131100602;

    public static int md_theme_onSecondaryFixed_highContrast = 2131100603;

    public static int md_theme_onSecondaryFixed_mediumContrast = 2131100604;

    public static int md_theme_onSecondary_highContrast = 2131100605;

    public static int md_theme_onSecondary_mediumContrast = 2131100606;

    public static int md_theme_onSurface = 2131100607;

    public static int md_theme_onSurfaceVariant = 2131100608;

    public static int md_theme_onSurfaceVariant_highContrast = 2131100609;

    public static int md_theme_onSurfaceVariant_mediumContrast = 2131100610;

    public static int md_theme_onSurface_highContrast = 2131100611;

    public static int md_theme_onSurface_mediumContrast = 2131100612;

    public static int md_theme_onTertiary = 2131100613;

    public static int md_theme_onTertiaryContainer = 2131100614;

    public static int md_theme_onTertiaryContainer_highContrast = 2131100615;

    public static int md_theme_onTertiaryContainer_mediumContrast = 2131100616;

    public static int md_theme_onTertiaryFixed = 2131100617;

    public static int md_theme_onTertiaryFixedVariant = 2131100618;

    public static int md_theme_onTertiaryFixedVariant_highContrast = 2131100619;

    public static int md_theme_onTertiaryFixedVariant_mediumContrast = 2131100620;

    public static int md_theme_onTertiaryFixed_highContrast = 2131100621;

    public static int md_theme_onTertiaryFixed_mediumContrast = 2131100622;

    public static int md_theme_onTertiary_highContrast = 2131100623;

    public static int md_theme_onTertiary_mediumContrast = 2131100624;

    public static int md_theme_outline = 2131100625;

    public static int md_theme_outlineVariant = 2131100626;

    public static int md_theme_outlineVariant_highContrast = 2131100627;

    public static int md_theme_outlineVariant_mediumContrast = 2131100628;

    public static int md_theme_outline_highContrast = 2131100629;

    public static int md_theme_outline_mediumContrast = 2131100630;

    public static int md_theme_primary = 2131100631;

    public static int md_theme_primaryContainer = 2131100632;

    public static int md_theme_primaryContainer_highContrast = 2131100633;

    public static int md_theme_primaryContainer_mediumContrast = 2131100634;

    public static int md_theme_primaryFixed = 2131100635;

    public static int md_theme_primaryFixedDim = 2131100636;

    public static int md_theme_primaryFixedDim_highContrast = 2131100637;

    public static int md_theme_primaryFixedDim_mediumContrast = 2131100638;

    public static int md_theme_primaryFixed_highContrast = 2131100639;

    public static int md_theme_primaryFixed_mediumContrast = 2131100640;

    public static int md_theme_primary_highContrast = 2131100641;

    public static int md_theme_primary_mediumContrast = 2131100642;

    public static int md_theme_scrim = 2131100643;

    public static int md_theme_scrim_highContrast = 2131100644;

    public static int md_theme_scrim_mediumContrast = 2131100645;

    public static int md_theme_secondary = 2131100646;

    public static int md_theme_secondaryContainer = 2131100647;

    public static int md_theme_secondaryContainer_highContrast = 2131100648;

    public static int md_theme_secondaryContainer_mediumContrast = 2131100649;

    public static int md_theme_secondaryFixed = 2131100650;

    public static int md_theme_secondaryFixedDim = 2131100651;

    public static int md_theme_secondaryFixedDim_highContrast = 2131100652;

    public static int md_theme_secondaryFixedDim_mediumContrast = 2131100653;

    public static int md_theme_secondaryFixed_highContrast = 2131100654;

    public static int md_theme_secondaryFixed_mediumContrast = 2131100655;

    public static int md_theme_secondary_highContrast = 2131100656;

    public static int md_theme_secondary_mediumContrast = 2131100657;

    public static int md_theme_surface = 2131100658;

    public static int md_theme_surfaceBright = 2131100659;

    public static int md_theme_surfaceBright_highContrast = 2131100660;

    public static int md_theme_surfaceBright_mediumContrast = 2131100661;

    public static int md_theme_surfaceContainer = 2131100662;

    public static int md_theme_surfaceContainerHigh = 2131100663;

    public static int md_theme_surfaceContainerHigh_highContrast = 2131100664;

    public static int md_theme_surfaceContainerHigh_mediumContrast = 2131100665;

    public static int md_theme_surfaceContainerHighest = 2131100666;

    public static int md_theme_surfaceContainerHighest_highContrast = 2131100667;

    public static int md_theme_surfaceContainerHighest_mediumContrast = 2131100668;

    public static int md_theme_surfaceContainerLow = 2131100669;

    public static int md_theme_surfaceContainerLow_highContrast = 2131100670;

    public static int md_theme_surfaceContainerLow_mediumContrast = 2131100671;

    public static int md_theme_surfaceContainerLowest = 2131100672;

    public static int md_theme_surfaceContainerLowest_highContrast = 2131100673;

    public static int md_theme_surfaceContainerLowest_mediumContrast = 2131100674;

    public static int md_theme_surfaceContainer_highContrast = 2131100675;

    public static int md_theme_surfaceContainer_mediumContrast = 2131100676;

    public static int md_theme_surfaceDim = 2131100677;

    public static int md_theme_surfaceDim_highContrast = 2131100678;

    public static int md_theme_surfaceDim_mediumContrast = 2131100679;

    public static int md_theme_surfaceVariant = 2131100680;

    public static int md_theme_surfaceVariant_highContrast = 2131100681;

    public static int md_theme_surfaceVariant_mediumContrast = 2131100682;

    public static int md_theme_surface_highContrast = 2131100683;

    public static int md_theme_surface_mediumContrast = 2131100684;

    public static int md_theme_tertiary = 2131100685;

    public static int md_theme_tertiaryContainer = 2131100686;

    public static int md_theme_tertiaryContainer_highContrast = 2131100687;

    public static int md_theme_tertiaryContainer_mediumContrast = 2131100688;

    public static int md_theme_tertiaryFixed = 2131100689;

    public static int md_theme_tertiaryFixedDim = 2131100690;

    public static int md_theme_tertiaryFixedDim_highContrast = 2131100691;

    public static int md_theme_tertiaryFixedDim_mediumContrast = 2131100692;

    public static int md_theme_tertiaryFixed_highContrast = 2131100693;

    public static int md_theme_tertiaryFixed_mediumContrast = 2131100694;

    public static int md_theme_tertiary_highContrast = 2131100695;

    public static int md_theme_tertiary_mediumContrast = 2131100696;
  }

  public static final class dimen {
    private dimen() {}

    public static int bottom_icon_size = 2131165266;

    public static int control_icon_medium = 2131165278;

    public static int control_icon_medium2 = 2131165279;

    public static int control_icon_small = 2131165280;

    public static int lrc_artist_size = 2131165382;

    public static int lrc_image_size = 2131165383;

    public static int lrc_layout_height = 2131165384;

    public static int lrc_text_size_highlight = 2131165385;

    public static int lrc_text_size_normal = 2131165386;

    public static int lrc_title_size = 2131165387;

    public static int play_button_size = 2131166277;

    public static int song_artist_size = 2131166278;

    public static int song_title_size = 2131166279;

    public static int time_text_size = 2131166280;
  }

  public static final class drawable {
    private drawable() {}

    public static int add = 2131230840;

    public static int album_shadow = 2131230841;

    public static int background_floating_lyric = 2131230844;

    public static int background_gradient = 2131230845;

    public static int background_top_lyric_capsule = 2131230846;

    public static int bfsz = 2131230847;

    public static int bfsz1 = 2131230848;

    public static int bfsz2 = 2131230849;

    public static int bfsz3 = 2131230850;

    public static int bfzt1 = 2131230851;

    public static int bfzt2 = 2131230852;

    public static int bg_animated_gradient = 2131230853;

    public static int bg_version_tag = 2131230854;

    public static int bottom_bar_bg = 2131230855;

    public static int bottom_sheet_search_source = 2131230856;

    public static int chevron_right = 2131230869;

    public static int circular_progress_thin = 2131230870;

    public static int cjsz = 2131230871;

    public static int cp = 2131230872;

    public static int custom_scrollbar = 2131230873;

    public static int dan = 2131230874;

    public static int delete = 2131230875;

    public static int dingshi1 = 2131230881;

    public static int dingshi2 = 2131230882;

    public static int dot_animated = 2131230883;

    public static int dot_gray = 2131230884;

    public static int dot_green = 2131230885;

    public static int download = 2131230886;

    public static int download_icon = 2131230887;

    public static int downloadlist = 2131230888;

    public static int err = 2131230889;

    public static int err2 = 2131230890;

    public static int fenxiang = 2131230972;

    public static int gd = 2131230973;

    public static int gdss = 2131230974;

    public static int gedan = 2131230975;

    public static int glass_circle = 2131230976;

    public static int go = 2131230977;

    public static int gradient_1 = 2131230978;

    public static int gradient_2 = 2131230979;

    public static int gradient_3 = 2131230980;

    public static int gradient_overlay = 2131230981;

    public static int gysz = 2131230982;

    public static int home = 2131230983;

    public static int homeleft = 2131230984;

    public static int homepause = 2131230985;

    public static int homeplay = 2131230986;

    public static int homeright = 2131230987;

    public static int hotpl = 2131230988;

    public static int ic_arrow_down = 2131230990;

    public static int ic_arrow_up = 2131230991;

    public static int ic_cancel = 2131230998;

    public static int ic_cancel_all = 2131230999;

    public static int ic_check_circle = 2131231000;

    public static int ic_delete_sweep = 2131231003;

    public static int ic_drag_handle = 2131231004;

    public static int ic_equalizer = 2131231005;

    public static int ic_globe = 2131231008;

    public static int ic_info = 2131231009;

    public static int ic_key = 2131231010;

    public static int ic_launcher_background = 2131231012;

    public static int ic_launcher_foreground = 2131231013;

    public static int indicator_pill = 2131231023;

    public static int info = 2131231024;

    public static int jc = 2131231025;

    public static int left = 2131231026;

    public static int list = 2131231027;

    public static int logo = 2131231028;

    public static int lrc_item_bg_optimized = 2131231029;

    public static int melody = 2131231169;

    public static int more = 2131231170;

    public static int notification_left_small = 2131231218;

    public static int notification_pause_small = 2131231220;

    public static int notification_play_small = 2131231221;

    public static int notification_right_small = 2131231222;

    public static int orb_pink = 2131231227;

    public static int orb_purple = 2131231228;

    public static int pause = 2131231229;

    public static int pl = 2131231230;

    public static int play = 2131231231;

    public static int playing = 2131231232;

    public static int psc = 2131231233;

    public static int qiehuan = 2131231234;

    public static int qieyuan = 2131231235;

    public static int qsc = 2131231236;

    public static int quanx = 2131231237;

    public static int right = 2131231272;

    public static int sc = 2131231273;

    public static int sc1 = 2131231274;

    public static int scrim_gradient = 2131231275;

    public static int search = 2131231276;

    public static int seekbar_thumb = 2131231277;

    public static int selected_background = 2131231278;

    public static int set = 2131231279;

    public static int sgc = 2131231280;

    public static int shanchu = 2131231281;

    public static int shape_top_indicator = 2131231282;

    public static int slide_in_bottom = 2131231283;

    public static int slide_in_left = 2131231284;

    public static int slide_in_right = 2131231285;

    public static int slide_in_top = 2131231286;

    public static int slide_out_bottom = 2131231287;

    public static int slide_out_left = 2131231288;

    public static int slide_out_left2 = 2131231289;

    public static int slide_out_right = 2131231290;

    public static int slide_out_top = 2131231291;

    public static int song_item_background = 2131231292;

    public static int songlist = 2131231293;

    public static int tab_indicator = 2131231294;

    public static int tianjia = 2131231296;

    public static int tiaojie = 2131231297;

    public static int tsc = 2131231300;

    public static int tuichu = 2131231301;

    public static int tuijian = 2131231302;

    public static int visualizer_bar = 2131231303;

    public static int waiguan = 2131231304;

    public static int xfclose = 2131231305;

    public static int xfleft = 2131231306;

    public static int xflock1 = 2131231307;

    public static int xflock2 = 2131231308;

    public static int xfpause = 2131231309;

    public static int xfplay = 2131231310;

    public static int xfright = 2131231311;

    public static int yxsz = 2131231312;

    public static int yzfc = 2131231313;

    public static int zhanwei = 2131231314;
  }

  public static final class id {
    private id() {}

    public static int action_container = 2131361852;

    public static int album_art_capsule = 2131361866;

    public static int album_art_expanded = 2131361867;

    public static int artist_name = 2131361878;

    public static int batch_action_fab = 2131361892;

    public static int bf = 2131361897;

    public static int bf_card = 2131361898;

    public static int bfsz = 2131361899;

    public static int bj = 2131361900;

    public static int blur_orb_1 = 2131361903;

    public static int blur_orb_2 = 2131361904;

    public static int bottom_action_bar = 2131361906;

    public static int bottom_actions = 2131361907;

    public static int btn_clear_all = 2131361922;

    public static int btn_sort_order = 2131361926;

    public static int btn_update_123 = 2131361927;

    public static int btn_update_now = 2131361928;

    public static int capsule_container = 2131361934;

    public static int cardKgCq = 2131361935;

    public static int cardKgLl = 2131361936;

    public static int cardKgNx = 2131361937;

    public static int cardKwCq = 2131361938;

    public static int cardKwIkun = 2131361939;

    public static int cardKwNx = 2131361940;

    public static int cardPaidIkun = 2131361941;

    public static int cardPaidLl = 2131361942;

    public static int cardQqCq = 2131361943;

    public static int cardQqCy = 2131361944;

    public static int cardQqNx = 2131361945;

    public static int cardQuality128k = 2131361946;

    public static int cardQuality320k = 2131361947;

    public static int cardQualityAtmos = 2131361948;

    public static int cardQualityAtmosPlus = 2131361949;

    public static int cardQualityFlac = 2131361950;

    public static int cardQualityFlac24bit = 2131361951;

    public static int cardQualityMaster = 2131361952;

    public static int cardWyIkun = 2131361953;

    public static int cardWyLl = 2131361954;

    public static int cardWyNx = 2131361955;

    public static int card_container = 2131361956;

    public static int center_guideline = 2131361961;

    public static int check_icon = 2131361967;

    public static int chip_kg = 2131361970;

    public static int chip_kw = 2131361971;

    public static int chip_qq = 2131361972;

    public static int chip_wy = 2131361973;

    public static int clear_btn = 2131361976;

    public static int close = 2131361981;

    public static int confirmButton = 2131361985;

    public static int content = 2131361989;

    public static int content_compact = 2131361991;

    public static int content_container = 2131361992;

    public static int content_expanded = 2131361993;

    public static int content_lyric_only = 2131361994;

    public static int controls_container = 2131361997;

    public static int coordinator = 2131361998;

    public static int daily_mix_image = 2131362006;

    public static int daily_mix_indicator = 2131362007;

    public static int daily_mix_pager = 2131362008;

    public static int daily_mix_play = 2131362009;

    public static int daily_mix_subtitle = 2131362010;

    public static int daily_mix_title = 2131362011;

    public static int delete = 2131362017;

    public static int details_list = 2131362025;

    public static int details_null = 2131362026;

    public static int details_title = 2131362027;

    public static int dimgshi = 2131362030;

    public static int divider = 2131362038;

    public static int divider_batch = 2131362039;

    public static int divider_normal = 2131362040;

    public static int download = 2131362041;

    public static int dqyz = 2131362042;

    public static int drag_handle = 2131362051;

    public static int fab_add_playlist = 2131362125;

    public static int floating_lrc_text0 = 2131362142;

    public static int floating_lrc_text1 = 2131362143;

    public static int floating_lrc_text2 = 2131362144;

    public static int gd_list = 2131362149;

    public static int gdss = 2131362150;

    public static int gedan_list = 2131362151;

    public static int gradient_bg = 2131362156;

    public static int greeting_text = 2131362159;

    public static int grid_artist = 2131362160;

    public static int grid_name = 2131362161;

    public static int grid_pic = 2131362162;

    public static int header_appearance = 2131362168;

    public static int header_container = 2131362169;

    public static int header_other = 2131362170;

    public static int header_playback = 2131362171;

    public static int header_search = 2131362172;

    public static int history_container = 2131362177;

    public static int home = 2131362178;

    public static int hot_list = 2131362183;

    public static int ic_drag_handle = 2131362184;

    public static int ic_playing_indicator = 2131362185;

    public static int icon = 2131362186;

    public static int info_icon = 2131362202;

    public static int inputKey = 2131362203;

    public static int island_root = 2131362207;

    public static int item_cover = 2131362209;

    public static int item_more = 2131362210;

    public static int kg_changqing_btn = 2131362214;

    public static int kg_linglan_btn = 2131362215;

    public static int kg_nianxin_btn = 2131362216;

    public static int kw_changqing_btn = 2131362217;

    public static int kw_ikun_btn = 2131362218;

    public static int kw_nianxin_btn = 2131362219;

    public static int left = 2131362222;

    public static int list = 2131362228;

    public static int list_artist = 2131362231;

    public static int list_name = 2131362233;

    public static int list_null = 2131362234;

    public static int list_pic = 2131362235;

    public static int lock = 2131362236;

    public static int logo_glass_container = 2131362237;

    public static int logo_image = 2131362238;

    public static int lottie_view = 2131362240;

    public static int lovelist = 2131362241;

    public static int lrc_list = 2131362242;

    public static int lrc_null = 2131362243;

    public static int lrc_text = 2131362244;

    public static int lrc_text_only = 2131362245;

    public static int ls_name = 2131362246;

    public static int lyrics_container = 2131362247;

    public static int main_bottom_nv = 2131362249;

    public static int main_content = 2131362250;

    public static int name = 2131362316;

    public static int new_time = 2131362330;

    public static int particle_view = 2131362370;

    public static int paused = 2131362374;

    public static int pl_list = 2131362378;

    public static int play = 2131362379;

    public static int play_kz = 2131362380;

    public static int play_list = 2131362381;

    public static int player_bar = 2131362382;

    public static int playing = 2131362383;

    public static int progress = 2131362388;

    public static int progress_ring = 2131362391;

    public static int psc = 2131362393;

    public static int qq_changqing_btn = 2131362394;

    public static int qq_chiyan_btn = 2131362395;

    public static int qq_nianxin_btn = 2131362396;

    public static int quality_container = 2131362397;

    public static int quality_desc = 2131362398;

    public static int quality_label = 2131362399;

    public static int quality_radio = 2131362400;

    public static int quanxuan = 2131362401;

    public static int right = 2131362410;

    public static int rmpl = 2131362414;

    public static int search = 2131362427;

    public static int search_list = 2131362434;

    public static int search_ls = 2131362435;

    public static int search_text = 2131362439;

    public static int search_title = 2131362440;

    public static int seek_bar = 2131362442;

    public static int selection_indicator = 2131362445;

    public static int set = 2131362447;

    public static int set1 = 2131362448;

    public static int set10 = 2131362449;

    public static int set11 = 2131362450;

    public static int set2 = 2131362451;

    public static int set3 = 2131362452;

    public static int set4 = 2131362453;

    public static int set5 = 2131362454;

    public static int set6 = 2131362455;

    public static int set7 = 2131362456;

    public static int set8 = 2131362457;

    public static int set9 = 2131362458;

    public static int set_jiekou = 2131362459;

    public static int sheet_title = 2131362462;

    public static int shoucang = 2131362464;

    public static int skip_button = 2131362470;

    public static int skip_text = 2131362471;

    public static int song_bj = 2131362479;

    public static int song_img = 2131362480;

    public static int song_name = 2131362481;

    public static int song_zuozhe = 2131362482;

    public static int songlist = 2131362483;

    public static int source_chip_group = 2131362484;

    public static int source_container = 2131362485;

    public static int source_desc = 2131362486;

    public static int source_label = 2131362487;

    public static int source_radio = 2131362488;

    public static int subtitle_cn = 2131362517;

    public static int subtitle_en = 2131362518;

    public static int switch_playlist_btn = 2131362521;

    public static int tiangd = 2131362555;

    public static int title_settings = 2131362559;

    public static int title_text = 2131362561;

    public static int toolbar = 2131362563;

    public static int top_lrc_text_capsule = 2131362567;

    public static int tuichu = 2131362580;

    public static int tv_loading_hint = 2131362581;

    public static int tv_song_count = 2131362582;

    public static int update_content = 2131362596;

    public static int update_title = 2131362597;

    public static int visualizer_bar_1 = 2131362611;

    public static int visualizer_bar_2 = 2131362612;

    public static int visualizer_bar_3 = 2131362613;

    public static int visualizer_bar_4 = 2131362614;

    public static int visualizer_bar_5 = 2131362615;

    public static int visualizer_bar_6 = 2131362616;

    public static int visualizer_bars_container = 2131362617;

    public static int visualizer_dot = 2131362618;

    public static int wave_bar_1 = 2131362619;

    public static int wave_bar_2 = 2131362620;

    public static int wave_bar_3 = 2131362621;

    public static int wave_bar_4 = 2131362622;

    public static int wave_bar_5 = 2131362623;

    public static int wave_card = 2131362624;

    public static int website_button = 2131362625;

    public static int wy_ikun_btn = 2131362634;

    public static int wy_linglan_btn = 2131362635;

    public static int wy_nianxin_btn = 2131362636;

    public static int xz = 2131362639;

    public static int zong_time = 2131362640;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558428;

    public static int bottom_sheet_loading = 2131558429;

    public static int bottom_sheet_quality = 2131558430;

    public static int bottom_sheet_search_source = 2131558431;

    public static int bottom_sheet_title = 2131558432;

    public static int bottom_sheet_update = 2131558433;

    public static int item = 2131558462;

    public static int item_lrc = 2131558465;

    public static int item_quality_option = 2131558466;

    public static int item_search_source_option = 2131558467;

    public static int layout_bang__details = 2131558468;

    public static int layout_daily_mix_item = 2131558469;

    public static int layout_download__details = 2131558497;

    public static int layout_floating_lrc = 2131558498;

    public static int layout_gd_search = 2131558499;

    public static int layout_home = 2131558500;

    public static int layout_hot_pl = 2131558501;

    public static int layout_jcapi = 2131558502;

    public static int layout_love_list = 2131558503;

    public static int layout_music_set = 2131558504;

    public static int layout_play_list = 2131558505;

    public static int layout_search = 2131558506;

    public static int layout_set = 2131558507;

    public static int layout_song_list = 2131558508;

    public static int layout_song_list_details = 2131558509;

    public static int layout_song_lrc = 2131558510;

    public static int layout_song_play = 2131558511;

    public static int layout_start = 2131558512;

    public static int layout_top_comment = 2131558513;

    public static int layout_top_lrc_capsule = 2131558514;

    public static int ls_item = 2131558515;

    public static int plitem = 2131558596;

    public static int plstitem = 2131558597;

    public static int songitem = 2131558601;

    public static int songitem2 = 2131558602;

    public static int songitem_grid = 2131558603;
  }

  public static final class menu {
    private menu() {}

    public static int navigation = 2131689472;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_round = 2131755009;

    public static int img_air_pods_pro = 2131755013;
  }

  public static final class raw {
    private raw() {}

    public static int astronaut1 = 2131886080;

    public static int astronaut2 = 2131886081;

    public static int science_lover = 2131886082;

    public static int space_man = 2131886083;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951644;
  }

  public static final class style {
    private style() {}

    public static int AppBottomSheetTheme = 2132017163;

    public static int AppTheme = 2132017164;

    public static int BottomSheetDialogTheme = 2132017453;

    public static int BottomSheetShapeAppearance = 2132017454;

    public static int BottomSheetStyle = 2132017455;

    public static int CustomBottomSheetStyle = 2132017459;

    public static int CustomCard = 2132017460;

    public static int CustomCardShape = 2132017461;

    public static int CustomCardShapeReverse = 2132017462;

    public static int CustomShapeAppearanceBottomSheet = 2132017463;

    public static int RoundedImage = 2132017547;

    public static int ThemeOverlay_AppTheme_HighContrast = 2132017991;

    public static int ThemeOverlay_AppTheme_MediumContrast = 2132017992;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132148224;

    public static int data_extraction_rules = 2132148225;

    public static int file_paths = 2132148226;
  }
}
