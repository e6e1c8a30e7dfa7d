package com.quanerio.empowered_brain;

public final class R {
  public static final class mipmap {
    public static final int app_icon = 2130771968;

    public static final int app_icon_round = 2130771969;
  }

  public static final class string {
    public static final int app_name = 2130837504;

    public static final int dirs_creating_failed = 2130837505;

    public static final int game_view_content_description = 2130837506;

    public static final int no_dirs_creating = 2130837507;

    public static final int no_external_storage = 2130837508;

    public static final int tracker_on_pause = 2130837509;

    public static final int tracker_on_resume = 2130837510;

    public static final int tracker_on_start = 2130837511;

    public static final int writing_failed = 2130837512;

    public static final int writing_now = 2130837513;

    public static final int writing_success_log = 2130837514;

    public static final int writing_success_ui = 2130837515;
  }

  public static final class style {
    public static final int BaseUnityTheme = 2130903040;

    public static final int UnityThemeSelector = 2130903041;

    public static final int UnityThemeSelector_Translucent = 2130903042;
  }

  public static final class xml {
    public static final int my_voice_trigger = 2130968576;
  }
}
