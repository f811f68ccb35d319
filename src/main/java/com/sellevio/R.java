package com.sellevio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int
        ic_launcher_background=0x7f0600ae,
        notification_color=0x7f060420;
  }

  public static final class drawable {
    private drawable() {}

    public static int
        ic_launcher_foreground=0x7f0800fa,
        ic_notification=0x7f080103,
        node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0801b9,
        node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0801ba,
        node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0801bb,
        node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0801bc,
        node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0801bd,
        rn_edit_text_material=0x7f0801cf;
  }

  public static final class integer {
    private integer() {}

    public static int
        react_native_dev_server_port=0x7f0b004a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int
        ic_launcher=0x7f0f0000,
        ic_launcher_round=0x7f0f0001;
  }

  public static final class raw {
    private raw() {}

    public static int
        keep=0x7f110001;
  }

  public static final class string {
    private string() {}

    public static int
        app_name=0x7f12001d,
        gcm_defaultSenderId=0x7f1200c4,
        google_api_key=0x7f1200c5,
        google_app_id=0x7f1200c6,
        google_crash_reporting_api_key=0x7f1200c7,
        google_storage_bucket=0x7f1200c8,
        project_id=0x7f12015e,
        react_native_dev_server_ip=0x7f120160;
  }

  public static final class style {
    private style() {}

    public static int
        AppTheme=0x7f13000d;
  }
}
