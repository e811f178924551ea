package com.assaabloy.styling;

/** Resource ids of the styling library. */
public final class R {

  private R() { }

  public static final class dimen {
      public static final int assa_abloy_size_1 = 2131165272;
      public static final int assa_abloy_size_10 = 2131165273;
      public static final int assa_abloy_size_11 = 2131165274;
      public static final int assa_abloy_size_12 = 2131165275;
      public static final int assa_abloy_size_13 = 2131165276;
      public static final int assa_abloy_size_14 = 2131165277;
      public static final int assa_abloy_size_15 = 2131165278;
      public static final int assa_abloy_size_16 = 2131165279;
      public static final int assa_abloy_size_17 = 2131165280;
      public static final int assa_abloy_size_18 = 2131165281;
      public static final int assa_abloy_size_19 = 2131165282;
      public static final int assa_abloy_size_2 = 2131165283;
      public static final int assa_abloy_size_20 = 2131165284;
      public static final int assa_abloy_size_21 = 2131165285;
      public static final int assa_abloy_size_22 = 2131165286;
      public static final int assa_abloy_size_23 = 2131165287;
      public static final int assa_abloy_size_24 = 2131165288;
      public static final int assa_abloy_size_25 = 2131165289;
      public static final int assa_abloy_size_26 = 2131165290;
      public static final int assa_abloy_size_27 = 2131165291;
      public static final int assa_abloy_size_28 = 2131165292;
      public static final int assa_abloy_size_29 = 2131165293;
      public static final int assa_abloy_size_3 = 2131165294;
      public static final int assa_abloy_size_30 = 2131165295;
      public static final int assa_abloy_size_31 = 2131165296;
      public static final int assa_abloy_size_32 = 2131165297;
      public static final int assa_abloy_size_33 = 2131165298;
      public static final int assa_abloy_size_34 = 2131165299;
      public static final int assa_abloy_size_35 = 2131165300;
      public static final int assa_abloy_size_36 = 2131165301;
      public static final int assa_abloy_size_37 = 2131165302;
      public static final int assa_abloy_size_38 = 2131165303;
      public static final int assa_abloy_size_39 = 2131165304;
      public static final int assa_abloy_size_4 = 2131165305;
      public static final int assa_abloy_size_40 = 2131165306;
      public static final int assa_abloy_size_5 = 2131165307;
      public static final int assa_abloy_size_6 = 2131165308;
      public static final int assa_abloy_size_7 = 2131165309;
      public static final int assa_abloy_size_8 = 2131165310;
      public static final int assa_abloy_size_9 = 2131165311;
      public static final int assa_abloy_textsize_l = 2131165312;
      public static final int assa_abloy_textsize_m = 2131165313;
      public static final int assa_abloy_textsize_s = 2131165314;
      public static final int assa_abloy_textsize_xl = 2131165315;
      public static final int assa_abloy_textsize_xxl = 2131165316;
      private dimen() { }
  }

  public static final class font {
    private font() { }

    public static final int fonts               = 2131296256;
    public static final int opensans_bold       = 2131296257;
    public static final int opensans_light      = 2131296258;
    public static final int opensans_regular    = 2131296259;
    public static final int opensans_semibold   = 2131296260;
  }

  public static final class string {
    private string() { }

    public static final int app_name            = 2131886130;
  }


  // color keys
  public static final class color {

    public static final int assa_abloy_accent_05 = 2131099674;
    public static final int assa_abloy_accent_10 = 2131099675;
    public static final int assa_abloy_accent_20 = 2131099676;
    public static final int assa_abloy_accent_30 = 2131099677;
    public static final int assa_abloy_accent_40 = 2131099678;
    public static final int assa_abloy_accent_50 = 2131099679;
    public static final int assa_abloy_accent_60 = 2131099680;
    public static final int assa_abloy_accent_70 = 2131099681;
    public static final int assa_abloy_accent_80 = 2131099682;
    public static final int assa_abloy_accent_90 = 2131099683;
    public static final int assa_abloy_black_05 = 2131099684;
    public static final int assa_abloy_black_10 = 2131099685;
    public static final int assa_abloy_black_20 = 2131099686;
    public static final int assa_abloy_black_30 = 2131099687;
    public static final int assa_abloy_black_40 = 2131099688;
    public static final int assa_abloy_black_50 = 2131099689;
    public static final int assa_abloy_black_60 = 2131099690;
    public static final int assa_abloy_black_70 = 2131099691;
    public static final int assa_abloy_black_80 = 2131099692;
    public static final int assa_abloy_black_90 = 2131099693;
    public static final int assa_abloy_blue_05 = 2131099694;
    public static final int assa_abloy_blue_10 = 2131099695;
    public static final int assa_abloy_blue_20 = 2131099696;
    public static final int assa_abloy_blue_30 = 2131099697;
    public static final int assa_abloy_blue_40 = 2131099698;
    public static final int assa_abloy_blue_50 = 2131099699;
    public static final int assa_abloy_blue_60 = 2131099700;
    public static final int assa_abloy_blue_70 = 2131099701;
    public static final int assa_abloy_blue_80 = 2131099702;
    public static final int assa_abloy_blue_90 = 2131099703;

    public static final int assa_abloy_contrast_05 = 2131099705;
    public static final int assa_abloy_contrast_10 = 2131099706;
    public static final int assa_abloy_contrast_20 = 2131099707;
    public static final int assa_abloy_contrast_30 = 2131099708;
    public static final int assa_abloy_contrast_40 = 2131099709;
    public static final int assa_abloy_contrast_50 = 2131099710;
    public static final int assa_abloy_contrast_60 = 2131099711;
    public static final int assa_abloy_contrast_70 = 2131099712;
    public static final int assa_abloy_contrast_80 = 2131099713;
    public static final int assa_abloy_contrast_90 = 2131099714;
    public static final int assa_abloy_error_05 = 2131099716;
    public static final int assa_abloy_error_10 = 2131099717;
    public static final int assa_abloy_error_20 = 2131099718;
    public static final int assa_abloy_error_30 = 2131099719;
    public static final int assa_abloy_error_40 = 2131099720;
    public static final int assa_abloy_error_50 = 2131099721;
    public static final int assa_abloy_error_60 = 2131099722;
    public static final int assa_abloy_error_70 = 2131099723;
    public static final int assa_abloy_error_80 = 2131099724;
    public static final int assa_abloy_error_90 = 2131099725;

    public static final int assa_abloy_green_05 = 2131099726;
    public static final int assa_abloy_green_10 = 2131099727;
    public static final int assa_abloy_green_20 = 2131099728;
    public static final int assa_abloy_green_30 = 2131099729;
    public static final int assa_abloy_green_40 = 2131099730;
    public static final int assa_abloy_green_50 = 2131099731;
    public static final int assa_abloy_green_60 = 2131099732;
    public static final int assa_abloy_green_70 = 2131099733;
    public static final int assa_abloy_green_80 = 2131099734;
    public static final int assa_abloy_green_90 = 2131099735;
    public static final int assa_abloy_primary_05 = 2131099737;
    public static final int assa_abloy_primary_10 = 2131099738;
    public static final int assa_abloy_primary_20 = 2131099739;
    public static final int assa_abloy_primary_30 = 2131099740;
    public static final int assa_abloy_primary_40 = 2131099741;
    public static final int assa_abloy_primary_50 = 2131099742;
    public static final int assa_abloy_primary_60 = 2131099743;
    public static final int assa_abloy_primary_70 = 2131099744;
    public static final int assa_abloy_primary_80 = 2131099745;
    public static final int assa_abloy_primary_90 = 2131099746;
    public static final int assa_abloy_red_05 = 2131099747;
    public static final int assa_abloy_red_10 = 2131099748;
    public static final int assa_abloy_red_20 = 2131099749;
    public static final int assa_abloy_red_30 = 2131099750;
    public static final int assa_abloy_red_40 = 2131099751;
    public static final int assa_abloy_red_50 = 2131099752;
    public static final int assa_abloy_red_60 = 2131099753;
    public static final int assa_abloy_red_70 = 2131099754;
    public static final int assa_abloy_red_80 = 2131099755;
    public static final int assa_abloy_red_90 = 2131099756;
    public static final int assa_abloy_success_05 = 2131099757;
    public static final int assa_abloy_success_10 = 2131099758;
    public static final int assa_abloy_success_20 = 2131099759;
    public static final int assa_abloy_success_30 = 2131099760;
    public static final int assa_abloy_success_40 = 2131099761;
    public static final int assa_abloy_success_50 = 2131099762;
    public static final int assa_abloy_success_60 = 2131099763;
    public static final int assa_abloy_success_70 = 2131099764;
    public static final int assa_abloy_success_80 = 2131099765;
    public static final int assa_abloy_success_90 = 2131099766;
    public static final int assa_abloy_warning_05 = 2131099768;
    public static final int assa_abloy_warning_10 = 2131099769;
    public static final int assa_abloy_warning_20 = 2131099770;
    public static final int assa_abloy_warning_30 = 2131099771;
    public static final int assa_abloy_warning_40 = 2131099772;
    public static final int assa_abloy_warning_50 = 2131099773;
    public static final int assa_abloy_warning_60 = 2131099774;
    public static final int assa_abloy_warning_70 = 2131099775;
    public static final int assa_abloy_warning_80 = 2131099776;
    public static final int assa_abloy_warning_90 = 2131099777;
    public static final int assa_abloy_yellow_05 = 2131099778;
    public static final int assa_abloy_yellow_10 = 2131099779;
    public static final int assa_abloy_yellow_20 = 2131099780;
    public static final int assa_abloy_yellow_30 = 2131099781;
    public static final int assa_abloy_yellow_40 = 2131099782;
    public static final int assa_abloy_yellow_50 = 2131099783;
    public static final int assa_abloy_yellow_60 = 2131099784;
    public static final int assa_abloy_yellow_70 = 2131099785;
    public static final int assa_abloy_yellow_80 = 2131099786;
    public static final int assa_abloy_yellow_90 = 2131099787;


    private color() { }
  }

}
