package com.zenverix.mobile.base.hardware;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int color_scan_background = 0x7f060035;
    public static int color_scan_crosshair = 0x7f060036;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_clear_circle_black = 0x7f0800e9;
    public static int ic_menu_scan = 0x7f080131;
  }

  public static final class id {
    private id() {}

    public static int camera_preview = 0x7f0900b8;
    public static int camera_preview_layout = 0x7f0900b9;
    public static int close_button = 0x7f0900da;
    public static int red_line_1 = 0x7f09032d;
    public static int red_line_2 = 0x7f09032e;
    public static int start_scan = 0x7f0903c9;
  }

  public static final class layout {
    private layout() {}

    public static int fragment_picture_scanner = 0x7f0c005f;
  }

  public static final class raw {
    private raw() {}

    public static int brother_rj_custom_paper_102mm = 0x7f110002;
    public static int delivery_receipt_report_xslt = 0x7f110004;
  }

  public static final class string {
    private string() {}

    public static int brother_no_printers_available = 0x7f120074;
    public static int brother_printer_error_message = 0x7f120075;
    public static int demo_customer_agreement = 0x7f12015d;
    public static int error_unknown_host_format = 0x7f120270;
    public static int messaging_client_error_occurred = 0x7f120343;
    public static int messaging_client_messages_expected = 0x7f120345;
    public static int no_networks_available = 0x7f1203c1;
    public static int no_printer_is_available = 0x7f1203c2;
    public static int unable_to_create_custom_paper_settings_file = 0x7f120576;
    public static int unable_to_initialize_camera = 0x7f12057b;
    public static int unable_to_retrieve_print_head_data = 0x7f12057c;
  }

  public static final class style {
    private style() {}

    public static int AppBaseTheme = 0x7f13000d;
    public static int AppTheme = 0x7f13000e;
  }
}
