package ru.rustore.sdk.pushclient;

public final class R {
    private R() {}

    public static final class color {
        public static int push_client_alert_dialog_button = 2131034700;

        private color() {}
    }

    public static final class drawable {
        public static int vkpns_default_notification_icon = 2131165353;

        private drawable() {}
    }

    public static final class string {
        public static int push_client_common_ok = 2131689611;

        public static int push_client_default_open_error = 2131689612;

        public static int push_client_common_cancel = 2131689608;

        public static int push_client_common_close = 2131689609;

        public static int push_client_common_not_now = 2131689610;

        public static int ru_store_push_client_user_unauthorized_title = 2131689626;

        public static int ru_store_push_client_user_unauthorized_text = 2131689625;

        public static int ru_store_push_client_user_unauthorized_button = 2131689624;

        public static int ru_store_push_client_background_work_unavailable_title = 2131689615;

        public static int ru_store_push_client_background_work_unavailable_text = 2131689614;

        public static int ru_store_push_client_background_work_unavailable_button = 2131689613;

        public static int ru_store_push_client_not_installed_title = 2131689618;

        public static int ru_store_push_client_not_installed_text = 2131689617;

        public static int ru_store_push_client_not_installed_button = 2131689616;

        public static int ru_store_push_client_outdated_title = 2131689621;

        public static int ru_store_push_client_outdated_text = 2131689620;

        public static int ru_store_push_client_outdated_button = 2131689619;

        public static int ru_store_push_client_unknown_feature_title = 2131689623;

        public static int ru_store_push_client_unknown_feature_text = 2131689622;

        public static int vkpns_default_notification_channel_name = 2131689630;

        private string() {}
    }

    public static final class style {
        public static int Theme_PushClient_Transparent = 2131755623;

        private style() {}
    }
}
