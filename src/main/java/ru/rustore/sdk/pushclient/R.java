package ru.rustore.sdk.pushclient;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int vkpns_default_notification_icon = 2131231001;

        private drawable() {
        }
    }

    public static final class string {
        public static int push_client_common_cancel = 2131820872;
        public static int push_client_common_close = 2131820873;
        public static int push_client_common_not_now = 2131820874;
        public static int push_client_common_ok = 2131820875;
        public static int push_client_default_open_error = 2131820876;
        public static int ru_store_push_client_background_work_unavailable_button = 2131820882;
        public static int ru_store_push_client_background_work_unavailable_text = 2131820883;
        public static int ru_store_push_client_background_work_unavailable_title = 2131820884;
        public static int ru_store_push_client_not_installed_button = 2131820885;
        public static int ru_store_push_client_not_installed_text = 2131820886;
        public static int ru_store_push_client_not_installed_title = 2131820887;
        public static int ru_store_push_client_outdated_button = 2131820888;
        public static int ru_store_push_client_outdated_text = 2131820889;
        public static int ru_store_push_client_outdated_title = 2131820890;
        public static int ru_store_push_client_unknown_feature_text = 2131820891;
        public static int ru_store_push_client_unknown_feature_title = 2131820892;
        public static int ru_store_push_client_user_unauthorized_button = 2131820893;
        public static int ru_store_push_client_user_unauthorized_text = 2131820894;
        public static int ru_store_push_client_user_unauthorized_title = 2131820895;
        public static int vkpns_default_notification_channel_name = 2131820926;

        private string() {
        }
    }
}
