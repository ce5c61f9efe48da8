package ru.lorvator.configuration;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int global_tracker = 0x7f100000;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] LoadingImageView = { 0x7f030056, 0x7f0300b9, 0x7f0300ba };

    public static final int LoadingImageView_circleCrop = 0;

    public static final int LoadingImageView_imageAspectRatio = 1;

    public static final int LoadingImageView_imageAspectRatioAdjust = 2;

    public static final int[] SignInButton = { 0x7f030048, 0x7f030067, 0x7f030104 };

    public static final int SignInButton_buttonSize = 0;

    public static final int SignInButton_colorScheme = 1;

    public static final int SignInButton_scopeUris = 2;
  }

  public static final class string {
    private string() {}

    public static final int common_google_play_services_enable_button = 0x7f0d003b;

    public static final int common_google_play_services_enable_text = 0x7f0d003c;

    public static final int common_google_play_services_enable_title = 0x7f0d003d;

    public static final int common_google_play_services_install_button = 0x7f0d003e;

    public static final int common_google_play_services_install_text = 0x7f0d003f;

    public static final int common_google_play_services_install_title = 0x7f0d0040;

    public static final int common_google_play_services_notification_ticker = 0x7f0d0042;

    public static final int common_google_play_services_unknown_issue = 0x7f0d0043;

    public static final int common_google_play_services_unsupported_text = 0x7f0d0044;

    public static final int common_google_play_services_update_button = 0x7f0d0045;

    public static final int common_google_play_services_update_text = 0x7f0d0046;

    public static final int common_google_play_services_update_title = 0x7f0d0047;

    public static final int common_google_play_services_updating_text = 0x7f0d0048;

    public static final int common_google_play_services_wear_update_text = 0x7f0d0049;

    public static final int common_open_on_phone = 0x7f0d004a;

    public static final int common_signin_button_text = 0x7f0d004b;

    public static final int common_signin_button_text_long = 0x7f0d004c;

    public static final int fcm_fallback_notification_channel_label = 0x7f0d005e;

    public static final int ga_trackingId = 0x7f0d0060;

    public static final int gcm_defaultSenderId = 0x7f0d0062;

    public static final int google_api_key = 0x7f0d0066;

    public static final int google_app_id = 0x7f0d0067;

    public static final int google_crash_reporting_api_key = 0x7f0d0068;

    public static final int project_id = 0x7f0d0082;
  }

  public static final class raw {
    private raw() {}

    public static final int base = 0x7f0c0000;

    public static final int dev = 0x7f0c0001;

    public static final int home = 0x7f0c0002;
  }

  public static final class integer {
    private integer() {}

    public static final int google_play_services_version = 0x7f090008;
  }

  public static final class id {
    private id() {}

    public static final int adjust_height = 0x7f08001c;

    public static final int adjust_width = 0x7f08001d;

    public static final int auto = 0x7f080023;

    public static final int center = 0x7f08003e;

    public static final int dark = 0x7f08004c;

    public static final int icon_only = 0x7f080068;

    public static final int light = 0x7f080075;

    public static final int none = 0x7f080091;

    public static final int normal = 0x7f080092;

    public static final int progressBar = 0x7f0800a1;

    public static final int radio = 0x7f0800a4;

    public static final int standard = 0x7f0800d1;

    public static final int text = 0x7f0800df;

    public static final int text2 = 0x7f0800e0;

    public static final int wide = 0x7f080109;

    public static final int wrap_content = 0x7f08010b;
  }

  public static final class drawable {
    private drawable() {}

    public static final int common_full_open_on_phone = 0x7f070063;

    public static final int common_google_signin_btn_icon_dark = 0x7f070064;

    public static final int common_google_signin_btn_icon_dark_focused = 0x7f070065;

    public static final int common_google_signin_btn_icon_dark_normal = 0x7f070066;

    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f070067;

    public static final int common_google_signin_btn_icon_disabled = 0x7f070068;

    public static final int common_google_signin_btn_icon_light = 0x7f070069;

    public static final int common_google_signin_btn_icon_light_focused = 0x7f07006a;

    public static final int common_google_signin_btn_icon_light_normal = 0x7f07006b;

    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f07006c;

    public static final int common_google_signin_btn_text_dark = 0x7f07006d;

    public static final int common_google_signin_btn_text_dark_focused = 0x7f07006e;

    public static final int common_google_signin_btn_text_dark_normal = 0x7f07006f;

    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f070070;

    public static final int common_google_signin_btn_text_disabled = 0x7f070071;

    public static final int common_google_signin_btn_text_light = 0x7f070072;

    public static final int common_google_signin_btn_text_light_focused = 0x7f070073;

    public static final int common_google_signin_btn_text_light_normal = 0x7f070074;

    public static final int common_google_signin_btn_text_light_normal_background = 0x7f070075;

    public static final int googleg_disabled_color_18 = 0x7f07007f;

    public static final int googleg_standard_color_18 = 0x7f070080;
  }

  public static final class color {
    private color() {}

    public static final int common_google_signin_btn_text_dark = 0x7f050032;

    public static final int common_google_signin_btn_text_dark_default = 0x7f050033;

    public static final int common_google_signin_btn_text_dark_disabled = 0x7f050034;

    public static final int common_google_signin_btn_text_dark_focused = 0x7f050035;

    public static final int common_google_signin_btn_text_dark_pressed = 0x7f050036;

    public static final int common_google_signin_btn_text_light = 0x7f050037;

    public static final int common_google_signin_btn_text_light_default = 0x7f050038;

    public static final int common_google_signin_btn_text_light_disabled = 0x7f050039;

    public static final int common_google_signin_btn_text_light_focused = 0x7f05003a;

    public static final int common_google_signin_btn_text_light_pressed = 0x7f05003b;

    public static final int common_google_signin_btn_tint = 0x7f05003c;
  }

  public static final class attr {
    private attr() {}

    public static final int buttonSize = 0x7f030048;

    public static final int circleCrop = 0x7f030056;

    public static final int colorScheme = 0x7f030067;

    public static final int imageAspectRatio = 0x7f0300b9;

    public static final int imageAspectRatioAdjust = 0x7f0300ba;

    public static final int scopeUris = 0x7f030104;
  }
}
