package com.teltetec.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int teltetec_brand_icon = 2131034155;
    public static int teltetec_dialog_background = 2131034156;
    public static int teltetec_notification_icon = 2131034157;

    private drawable() {}
  }

  public static final class string {
    public static int gcm_defaultSenderId = 2131361825;
    public static int google_api_key = 2131361826;
    public static int google_app_id = 2131361827;
    public static int google_crash_reporting_api_key = 2131361828;
    public static int google_storage_bucket = 2131361829;
    public static int project_id = 2131361830;

    private string() {}
  }

  public static final class style {
    public static int TeltetecDialogTheme = 2131427335;
    public static int TeltetecTheme = 2131427336;

    private style() {}
  }

  public static final class xml {
    public static int account_shortcuts_backup = 2131558400;
    public static int account_shortcuts_extraction = 2131558401;
    public static int update_file_paths = 2131558404;

    private xml() {}
  }
}
