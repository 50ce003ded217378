package com.zenverix.mobile.base.hardware;

public final class R
{
    private R()
    {
    }

    public static final class style
    {
        private style()
        {
        }

        public static int AppBaseTheme = 2131951629;
        public static int AppTheme = 2131951630;
    }

    public static final class string
    {
        private string()
        {
        }

        public static int unable_to_initialize_camera = 2131887483;
        public static int error_unknown_host_format = 2131886704;
        public static int brother_no_printers_available = 2131886196;
        public static int brother_printer_error_message = 2131886197;
        public static int unable_to_retrieve_print_head_data = 2131887484;
        public static int unable_to_create_custom_paper_settings_file = 2131887478;
        public static int no_printer_is_available = 2131887042;
        public static int no_networks_available = 2131887041;
        public static int messaging_client_error_occurred = 2131886915;
        public static int messaging_client_messages_expected = 2131886917;
        public static int demo_customer_agreement = 2131886429;
    }

    public static final class raw
    {
        private raw()
        {
        }

        public static int brother_rj_custom_paper_102mm = 2131820546;
        public static int delivery_receipt_report_xslt = 2131820548;
    }

    public static final class layout
    {
        private layout()
        {
        }

        public static int fragment_picture_scanner = 2131492959;
    }

    public static final class id
    {
        private id()
        {
        }

        public static int close_button = 2131296474;
        public static int red_line_1 = 2131297069;
        public static int red_line_2 = 2131297070;
        public static int start_scan = 2131297225;
        public static int camera_preview = 2131296440;
        public static int camera_preview_layout = 2131296441;
    }

    public static final class drawable
    {
        private drawable()
        {
        }

        public static int ic_clear_circle_black = 2131230953;
        public static int ic_menu_scan = 2131231025;
    }

    public static final class color
    {
        private color()
        {
        }

        public static int color_scan_background = 2131099701;
        public static int color_scan_crosshair = 2131099702;
    }
}
