package com.dortarix.developertools.deviceapi;

public final class R {

    private R() {
    }

    public static final class string {

        public static final int app_name = 2131820572;

        public static final int apply_update_dialog_loading = 2131820575;

        public static final int dialog_update_error_message_copy = 2131820602;

        public static final int dialog_update_error_message_recovery = 2131820603;

        private string() {
        }
    }
}
