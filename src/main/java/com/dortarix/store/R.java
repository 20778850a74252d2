package com.dortarix.store;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static final int reply_entries = 0x7f030000;

    public static final int reply_values = 0x7f030001;
  }

  public static final class attr {
    private attr() {}

    public static final int expanded = 0x7f040199;

    public static final int padding = 0x7f04033b;

    public static final int title = 0x7f040470;
  }

  public static final class color {
    private color() {}

    public static final int black = 0x7f060021;

    public static final int colorMaxgo = 0x7f06002e;

    public static final int colorPrimary = 0x7f06002f;

    public static final int colorPrimaryDark = 0x7f060030;

    public static final int ic_launcher_background = 0x7f060061;

    public static final int menu_item_color = 0x7f060211;

    public static final int purple_200 = 0x7f060254;

    public static final int purple_500 = 0x7f060255;

    public static final int purple_700 = 0x7f060256;

    public static final int teal_200 = 0x7f060263;

    public static final int teal_700 = 0x7f060264;

    public static final int white = 0x7f060267;
  }

  public static final class dimen {
    private dimen() {}

    public static final int app_bar_height = 0x7f070051;

    public static final int text_margin = 0x7f070269;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_apps_24 = 0x7f080080;

    public static final int ic_arrow_down_24 = 0x7f080081;

    public static final int ic_arrow_up_24 = 0x7f080083;

    public static final int ic_installed_24 = 0x7f080086;

    public static final int ic_launcher_foreground = 0x7f080088;

    public static final int ic_store = 0x7f08008a;

    public static final int ic_update_24 = 0x7f08008d;
  }

  public static final class id {
    private id() {}

    public static final int appList = 0x7f090050;

    public static final int app_bar = 0x7f090051;

    public static final int bottom_navigation = 0x7f090060;

    public static final int buttonInstall = 0x7f090066;

    public static final int buttonOpen = 0x7f090069;

    public static final int buttonRetry = 0x7f09006b;

    public static final int buttonUninstall = 0x7f09006d;

    public static final int buttonUpdate = 0x7f09006e;

    public static final int buttonWorking = 0x7f090070;

    public static final int changes = 0x7f09007e;

    public static final int description = 0x7f0900a0;

    public static final int fragment = 0x7f0900d3;

    public static final int header = 0x7f0900e1;

    public static final int icon = 0x7f0900e8;

    public static final int imageArrow = 0x7f0900ef;

    public static final int layoutError = 0x7f0900fd;

    public static final int linearLayout = 0x7f090104;

    public static final int menu_settings = 0x7f09011e;

    public static final int menu_update_all = 0x7f09011f;

    public static final int navigation_available = 0x7f090142;

    public static final int navigation_installed = 0x7f09014a;

    public static final int navigation_updates = 0x7f09014b;

    public static final int scrollView = 0x7f090181;

    public static final int settings = 0x7f090192;

    public static final int status = 0x7f0901b5;

    public static final int subtitle = 0x7f0901ba;

    public static final int swipeEmpty = 0x7f0901bc;

    public static final int swipeRefresh = 0x7f0901bd;

    public static final int textContent = 0x7f0901cf;

    public static final int textEmpty = 0x7f0901d0;

    public static final int textError = 0x7f0901d2;

    public static final int textTitle = 0x7f0901d6;

    public static final int title = 0x7f0901e4;

    public static final int toolbar = 0x7f0901e8;

    public static final int toolbar_layout = 0x7f0901e9;

    public static final int version = 0x7f0901fa;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_detail = 0x7f0c001c;

    public static final int activity_main = 0x7f0c001e;

    public static final int activity_routing = 0x7f0c001f;

    public static final int fragment_apps = 0x7f0c0031;

    public static final int item_app = 0x7f0c0034;

    public static final int settings_activity = 0x7f0c007e;

    public static final int widget_expandable_text_view = 0x7f0c0080;
  }

  public static final class menu {
    private menu() {}

    public static final int bottom_navigation_menu = 0x7f0e0000;

    public static final int main_menu = 0x7f0e0001;

    public static final int update_menu = 0x7f0e0002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0f0000;

    public static final int ic_launcher_round = 0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f11001c;

    public static final int app_title = 0x7f11001d;

    public static final int attachment_summary_off = 0x7f110020;

    public static final int attachment_summary_on = 0x7f110021;

    public static final int attachment_title = 0x7f110022;

    public static final int button_install = 0x7f110029;

    public static final int button_open = 0x7f11002a;

    public static final int button_uninstall = 0x7f11002b;

    public static final int button_update = 0x7f11002c;

    public static final int devkit_about_app = 0x7f110032;

    public static final int error_loading = 0x7f11003e;

    public static final int menu_about = 0x7f110065;

    public static final int menu_settings = 0x7f110066;

    public static final int menu_update_all = 0x7f110067;

    public static final int menu_updating = 0x7f110068;

    public static final int messages_header = 0x7f110069;

    public static final int navigation_available = 0x7f1100a2;

    public static final int navigation_installed = 0x7f1100a3;

    public static final int navigation_updates = 0x7f1100a4;

    public static final int no_apps_found = 0x7f1100a5;

    public static final int no_apps_installed = 0x7f1100a6;

    public static final int no_updates_available = 0x7f1100a7;

    public static final int reply_title = 0x7f1100af;

    public static final int signature_title = 0x7f1100b1;

    public static final int status_canceled = 0x7f1100b3;

    public static final int status_downloading = 0x7f1100b4;

    public static final int status_downloading_with_percent = 0x7f1100b5;

    public static final int status_error = 0x7f1100b6;

    public static final int status_finished = 0x7f1100b7;

    public static final int status_installing = 0x7f1100b8;

    public static final int status_pending = 0x7f1100b9;

    public static final int status_success = 0x7f1100ba;

    public static final int sync_header = 0x7f1100bc;

    public static final int sync_title = 0x7f1100bd;

    public static final int title_activity_settings = 0x7f1100be;

    public static final int try_again = 0x7f1100bf;
  }

  public static final class style {
    private style() {}

    public static final int MaxgoThemeOverlay = 0x7f120125;

    public static final int TextAppearance_App_CollapsingToolbar_Collapsed = 0x7f120191;

    public static final int TextAppearance_App_CollapsingToolbar_Expanded = 0x7f120192;

    public static final int TextAppearance_App_MenuItem = 0x7f120193;

    public static final int ThemeOverlay_App_BottomNavigationView = 0x7f120272;

    public static final int Theme_Store = 0x7f12026c;

    public static final int Theme_Store_AppBarOverlay = 0x7f12026d;

    public static final int Theme_Store_Details = 0x7f12026e;

    public static final int Theme_Store_PopupOverlay = 0x7f12026f;

    public static final int Theme_Store_Routing = 0x7f120270;

    public static final int Theme_Store_Settings = 0x7f120271;

    public static final int Widget_App_BottomNavigationView = 0x7f1202de;

    public static final int Widget_App_ButtonStyle = 0x7f1202df;

    public static final int Widget_App_ButtonStyle_OutlinedButton = 0x7f1202e0;

    public static final int Widget_App_TransparentActionBar = 0x7f1202e1;

    public static final int Widget_App_TransparentActionBar_Style = 0x7f1202e2;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] ExpandableTextView = { 16843087, 16843091, 2130968985, 2130969403, 2130969712 };

    public static final int ExpandableTextView_android_maxLines = 1;

    public static final int ExpandableTextView_android_text = 0;

    public static final int ExpandableTextView_expanded = 2;

    public static final int ExpandableTextView_padding = 3;

    public static final int ExpandableTextView_title = 4;
  }

  public static final class xml {
    private xml() {}

    public static final int root_preferences = 0x7f140000;
  }
}
