package androidx.compose.material3;

public final class R {
    private R() {
    }

    public static final class integer {
        public static int m3c_window_layout_in_display_cutout_mode = 0x7f070000;

        private integer() {
        }
    }

    public static final class string {
        public static int m3c_bottom_sheet_collapse_description = 0x7f0b001b;
        public static int m3c_bottom_sheet_dismiss_description = 0x7f0b001c;
        public static int m3c_bottom_sheet_drag_handle_description = 0x7f0b001d;
        public static int m3c_bottom_sheet_expand_description = 0x7f0b001e;
        public static int m3c_bottom_sheet_pane_title = 0x7f0b001f;
        public static int m3c_date_input_headline = 0x7f0b0020;
        public static int m3c_date_input_headline_description = 0x7f0b0021;
        public static int m3c_date_input_invalid_for_pattern = 0x7f0b0022;
        public static int m3c_date_input_invalid_not_allowed = 0x7f0b0023;
        public static int m3c_date_input_invalid_year_range = 0x7f0b0024;
        public static int m3c_date_input_label = 0x7f0b0025;
        public static int m3c_date_input_no_input_description = 0x7f0b0026;
        public static int m3c_date_input_title = 0x7f0b0027;
        public static int m3c_date_picker_headline = 0x7f0b0028;
        public static int m3c_date_picker_headline_description = 0x7f0b0029;
        public static int m3c_date_picker_navigate_to_year_description = 0x7f0b002a;
        public static int m3c_date_picker_no_selection_description = 0x7f0b002b;
        public static int m3c_date_picker_scroll_to_earlier_years = 0x7f0b002c;
        public static int m3c_date_picker_scroll_to_later_years = 0x7f0b002d;
        public static int m3c_date_picker_switch_to_calendar_mode = 0x7f0b002e;
        public static int m3c_date_picker_switch_to_day_selection = 0x7f0b002f;
        public static int m3c_date_picker_switch_to_input_mode = 0x7f0b0030;
        public static int m3c_date_picker_switch_to_next_month = 0x7f0b0031;
        public static int m3c_date_picker_switch_to_previous_month = 0x7f0b0032;
        public static int m3c_date_picker_switch_to_year_selection = 0x7f0b0033;
        public static int m3c_date_picker_title = 0x7f0b0034;
        public static int m3c_date_picker_today_description = 0x7f0b0035;
        public static int m3c_date_picker_year_picker_pane_title = 0x7f0b0036;
        public static int m3c_date_range_input_invalid_range_input = 0x7f0b0037;
        public static int m3c_date_range_input_title = 0x7f0b0038;
        public static int m3c_date_range_picker_day_in_range = 0x7f0b0039;
        public static int m3c_date_range_picker_end_headline = 0x7f0b003a;
        public static int m3c_date_range_picker_scroll_to_next_month = 0x7f0b003b;
        public static int m3c_date_range_picker_scroll_to_previous_month = 0x7f0b003c;
        public static int m3c_date_range_picker_start_headline = 0x7f0b003d;
        public static int m3c_date_range_picker_title = 0x7f0b003e;
        public static int m3c_dialog = 0x7f0b003f;
        public static int m3c_dropdown_menu_collapsed = 0x7f0b0040;
        public static int m3c_dropdown_menu_expanded = 0x7f0b0041;
        public static int m3c_dropdown_menu_toggle = 0x7f0b0042;
        public static int m3c_search_bar_search = 0x7f0b0043;
        public static int m3c_snackbar_dismiss = 0x7f0b0044;
        public static int m3c_suggestions_available = 0x7f0b0045;
        public static int m3c_time_picker_am = 0x7f0b0046;
        public static int m3c_time_picker_hour = 0x7f0b0047;
        public static int m3c_time_picker_hour_24h_suffix = 0x7f0b0048;
        public static int m3c_time_picker_hour_selection = 0x7f0b0049;
        public static int m3c_time_picker_hour_suffix = 0x7f0b004a;
        public static int m3c_time_picker_hour_text_field = 0x7f0b004b;
        public static int m3c_time_picker_minute = 0x7f0b004c;
        public static int m3c_time_picker_minute_selection = 0x7f0b004d;
        public static int m3c_time_picker_minute_suffix = 0x7f0b004e;
        public static int m3c_time_picker_minute_text_field = 0x7f0b004f;
        public static int m3c_time_picker_period_toggle_description = 0x7f0b0050;
        public static int m3c_time_picker_pm = 0x7f0b0051;
        public static int m3c_tooltip_long_press_label = 0x7f0b0052;
        public static int m3c_tooltip_pane_description = 0x7f0b0053;

        private string() {
        }
    }

    public static final class style {
        public static int EdgeToEdgeFloatingDialogTheme = 0x7f0c0001;
        public static int EdgeToEdgeFloatingDialogWindowTheme = 0x7f0c0002;

        private style() {
        }
    }
}
