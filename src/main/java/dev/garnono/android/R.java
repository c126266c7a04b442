package dev.garnono.android;

public final class R {
    private R() {
    }

    public static final class id {
        public static int garnono_header_status = 0x7f01000f;
        public static int garnono_tab_device = 0x7f01004f;
        public static int garnono_tab_methods = 0x7f010050;
        public static int garnono_tab_settings = 0x7f010051;

        public static int garnono_device_name = 0x7f010009;
        public static int garnono_runtime_status = 0x7f01002a;
        public static int garnono_permission_status = 0x7f010026;
        public static int garnono_accessibility = 0x7f010000;
        public static int garnono_notifications = 0x7f010023;
        public static int garnono_battery = 0x7f010003;
        public static int garnono_login_status = 0x7f010014;
        public static int garnono_login = 0x7f010013;
        public static int garnono_logout = 0x7f010015;
        public static int garnono_cancel_login = 0x7f010004;
        public static int garnono_gateway = 0x7f01000d;
        public static int garnono_save_gateway = 0x7f01002c;
        public static int garnono_open_account = 0x7f010024;
        public static int garnono_control_all_apps = 0x7f010007;
        public static int garnono_start_fleet = 0x7f010049;
        public static int garnono_start_tunnel = 0x7f01004b;
        public static int garnono_stop_tunnel = 0x7f01004e;
        public static int garnono_copy_client_config = 0x7f010008;
        public static int garnono_tunnel_status = 0x7f010053;
        public static int garnono_local_status = 0x7f010012;
        public static int garnono_allow_update_install = 0x7f010002;
        public static int garnono_update_status = 0x7f010054;
        public static int garnono_check_updates = 0x7f010006;
        public static int garnono_download_update = 0x7f01000a;
        public static int garnono_cancel_update = 0x7f010005;
        public static int garnono_install_update = 0x7f010010;
        public static int garnono_refresh_methods = 0x7f010028;
        public static int garnono_error = 0x7f01000b;

        public static int garnono_stability_checked = 0x7f01003c;
        public static int garnono_stability_refresh = 0x7f010046;
        public static int garnono_stability_expand = 0x7f01003d;
        public static int garnono_stability_battery_exemption_status = 0x7f010039;
        public static int garnono_stability_battery_exemption_open = 0x7f010038;
        public static int garnono_stability_background_data_status = 0x7f010034;
        public static int garnono_stability_background_data_open = 0x7f010033;
        public static int garnono_stability_recents_lock_status = 0x7f010045;
        public static int garnono_stability_recents_lock_open = 0x7f010044;
        public static int garnono_stability_recents_lock_confirm = 0x7f010043;
        public static int garnono_stability_charging_awake_status = 0x7f01003b;
        public static int garnono_stability_charging_awake_open = 0x7f01003a;
        public static int garnono_stability_autostart_status = 0x7f010032;
        public static int garnono_stability_autostart_open = 0x7f010031;
        public static int garnono_stability_autostart_confirm = 0x7f010030;
        public static int garnono_stability_background_windows_status = 0x7f010037;
        public static int garnono_stability_background_windows_open = 0x7f010036;
        public static int garnono_stability_background_windows_confirm = 0x7f010035;
        public static int garnono_stability_popup_windows_status = 0x7f010040;
        public static int garnono_stability_popup_windows_open = 0x7f01003f;
        public static int garnono_stability_popup_windows_confirm = 0x7f01003e;
        public static int garnono_stability_power_saver_status = 0x7f010042;
        public static int garnono_stability_power_saver_open = 0x7f010041;
        public static int garnono_stability_screen_timeout_status = 0x7f010048;
        public static int garnono_stability_screen_timeout_open = 0x7f010047;

        public static int garnono_method_summary = 0x7f010019;
        public static int garnono_method_app_list = 0x7f010017;
        public static int garnono_method_app_launch = 0x7f010016;
        public static int garnono_method_ui_screenshot = 0x7f01001d;
        public static int garnono_method_device_status = 0x7f010018;
        public static int garnono_method_ui_find = 0x7f01001c;
        public static int garnono_method_ui_wait = 0x7f010021;
        public static int garnono_method_ui_set_text = 0x7f01001f;
        public static int garnono_method_ui_click = 0x7f01001b;
        public static int garnono_method_ui_scroll = 0x7f01001e;
        public static int garnono_method_ui_snapshot = 0x7f010020;
        public static int garnono_method_ui_back = 0x7f01001a;

        public static int garnono_local_port = 0x7f010011;
        public static int garnono_public_url = 0x7f010027;
        public static int garnono_use_tunnel_url = 0x7f010055;
        public static int garnono_start_local = 0x7f01004a;
        public static int garnono_stop_local = 0x7f01004d;
        public static int garnono_generate_token = 0x7f01000e;
        public static int garnono_revoke_token = 0x7f010029;
        public static int garnono_save_endpoint = 0x7f01002b;
        public static int garnono_stop_all = 0x7f01004c;
        public static int garnono_page_scroll = 0x7f010025;
        public static int garnono_tunnel_diagnostics = 0x7f010052;
        public static int garnono_notices = 0x7f010022;
        public static int garnono_advanced = 0x7f010001;
        public static int garnono_forget_device = 0x7f01000c;
        public static int garnono_setup_progress = 0x7f01002f;
        public static int garnono_setup_help = 0x7f01002d;
        public static int garnono_setup_next = 0x7f01002e;

        private id() {
        }
    }

    public static final class string {
        public static int accessibility_description = 0x7f020000;

        private string() {
        }
    }

    public static final class xml {
        public static int accessibility_service = 0x7f030000;
        public static int data_extraction_rules = 0x7f030001;

        private xml() {
        }
    }
}
