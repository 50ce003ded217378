package com.zenverix.mobile.amx;

/**
 * Class for accessing resources for the Apex build from the Apex app.
 */
public final class R {


    public static final class mipmap {
        public static int ic_launcher_apex = 0x7f0f0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f120059;
        public static int notification_provider_authority = 0x7f1203e9;
        public static int dorderix_app_name = 0x7f1203f2;
        public static int permdesc_read_notifications = 0x7f120424;
        public static int permdesc_write_notifications = 0x7f120425;
        public static int permlab_read_notifications = 0x7f120444;
        public static int permlab_write_notifications = 0x7f120445;

        private string() {}
    }

    private R() {}
}
