package com.weltafen.evrobex.sdk.ads;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int app_wallet_install=0x7f05002e;
        public static final int app_wallet_install_wallet_from_ads=0x7f05002f;
        public static final int app_wallet_install_wallet_from_iab=0x7f050030;
        public static final int app_wallet_skip=0x7f050031;
        public static final int app_wallet_wallet_missing=0x7f050032;
        public static final int poa_wallet_not_installed_notification_body=0x7f050033;
        public static final int poa_wallet_not_installed_notification_title=0x7f050034;
    }
    public static final class layout {
        private layout() {}
        public static final int install_dialog_activity=0x7f0a0000;
        public static final int loading_dialog_install=0x7f0a0001;
        public static final int wallet_install_dialog=0x7f0a0002;
    }
    public static final class id {
        private id() {}
        public static final int dialog_wallet_install_button_cancel=0x7f060018;
        public static final int dialog_wallet_install_button_download=0x7f060019;
        public static final int dialog_wallet_install_image_graphic=0x7f06001a;
        public static final int dialog_wallet_install_image_icon=0x7f06001b;
        public static final int dialog_wallet_install_text_message=0x7f06001c;
        public static final int loading_dialog_install=0x7f0a0001;
        public static final int progressBar=0x7f06001e;
    }
    public static final class drawable {
        private drawable() {}
        public static final int background_card=0x7f020027;
        public static final int dialog_wallet_install_download_button_background=0x7f020028;
        public static final int dialog_wallet_install_empty_image=0x7f020029;
        public static final int dialog_wallet_install_graphic=0x7f02002a;
        public static final int dialog_wallet_install_icon=0x7f02002b;
        public static final int dialog_wallet_install_parent_background=0x7f02002c;
        public static final int dialog_wallet_install_shape_color_normal=0x7f02002d;
        public static final int dialog_wallet_install_shape_color_pressed=0x7f02002e;
        public static final int gradient_progress=0x7f02002f;
    }
    public static final class color {
        private color() {}
        public static final int btn_end_gradient_color=0x7f07001b;
        public static final int btn_start_gradient_color=0x7f07001c;
        public static final int dialog_wallet_install_download_button_text_color=0x7f07001d;
        public static final int transparent=0x7f07001e;
        public static final int white=0x7f07001f;
    }
    public static final class bool {
        private bool() {}
        public static final int dialog_wallet_install_has_image=0x7f090000;
    }
}
