package com.zenverix.mobile.xrs;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f120059;

        private string() {
        }
    }
}
