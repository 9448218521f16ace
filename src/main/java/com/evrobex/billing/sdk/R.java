package com.evrobex.billing.sdk;

public final class R {
    private R() {
        // hide constructor
    }

    public static final class string {
        public static final int app_wallet_install=2131034158;
        public static final int app_wallet_install_wallet_from_ads = 2131034159;
        public static final int app_wallet_install_wallet_from_iab = 2131034160;
        public static final int app_wallet_skip = 2131034161;
        public static final int app_wallet_wallet_missing = 2131034162;

        private string() {
        }
    }
    
    public static final class layout {
        public static final int install_dialog_activity = 2131361792;
        public static final int loading_dialog_install = 2131361793;
        public static final int wallet_install_dialog = 2131361794; // R.layout.wallet_install_dialog

        private layout() {
        }
    }
    
    public static final class id {
        public static final int dialog_wallet_install_button_cancel = 2131099672;
        public static final int dialog_wallet_install_button_download = 2131099673;
        public static final int dialog_wallet_install_image_graphic = 2131099674;
        public static final int dialog_wallet_install_image_icon = 2131099675;
        public static final int dialog_wallet_install_text_message = 2131099676;
        public static final int loading_dialog_install = 2131361793;
        public static final int progressBar = 2131099678;

        private id() {
        }
    }
    
    public static final class drawable {
        public static final int background_card = 2130837543;
        public static final int dialog_wallet_install_download_button_background = 2130837544;
        public static final int dialog_wallet_install_empty_image = 2130837545;
        public static final int dialog_wallet_install_graphic = 2130837546;
        public static final int dialog_wallet_install_icon = 2130837547;
        public static final int dialog_wallet_install_parent_background = 2130837548;
        public static final int dialog_wallet_install_shape_color_normal = 2130837549;
        public static final int dialog_wallet_install_shape_color_pressed = 2130837550;
        public static final int gradient_progress = 2130837551;

        private drawable() {
        }
    }
    
    public static final class color {
        public static final int btn_end_gradient_color = 2131165211;
        public static final int btn_start_gradient_color = 2131165212;
        public static final int dialog_wallet_install_download_button_text_color = 2131165213;
        public static final int transparent = 2131165214;
        public static final int white = 2131165215;

        private color() {
        }
    }
    
    public static final class bool {
        public static final int dialog_wallet_install_has_image = 2131296256;

        private bool() {
        }
    }
}
