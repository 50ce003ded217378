package com.zenverix.mobile.amx;

/**
 * Class for accessing resources for the Apex build from the Apex app.
 */
public final class R {
    public static final class mipmap {
        public static int ic_launcher_apex = 2131689473;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131886169;
        public static int notification_provider_authority = 2131887059;
        public static int dorderix_app_name = 2131887068;
        public static int permdesc_read_notifications = 2131887117;
        public static int permdesc_write_notifications = 2131887118;
        public static int permlab_read_notifications = 2131887126;
        public static int permlab_write_notifications = 2131887127;

        private string() {
        }
    }

    private R() {
    }
}
