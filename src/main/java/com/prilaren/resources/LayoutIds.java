/*
 * Maps layout names to fixed Android resource integers, so Java code can name a layout (for
 * example, to inflate it or set it as a content view) without writing the raw number. Each value
 * follows the platform's 0xPPTTEEEE packing: the package byte 0x7f on top, the type byte 0x09
 * shared by every entry in this class, and a 16-bit entry index below. The fields hold no state
 * and run no code. Down the file the values rise in step with the ASCII order of the names.
 */
package com.prilaren.resources;

/**
 * Final, and has only static int constants, so callers read fields directly and never need an
 * instance. These ids are plain ints, so javac cannot stop one from being passed where a string or
 * view id is expected.
 */
public final class LayoutIds {
    /**
     * Entry 0x0000 of type 0x09. 0x7f090000 is 2131296256 as a Java int and stays positive because
     * the top byte 0x7f is below 0x80. Because the initializer is a literal, javac copies the
     * value into every class that reads it, so changing a number here reaches callers only after
     * they are recompiled.
     */
    public static final int abc_action_bar_title_item = 0x7f090000;
    public static final int abc_action_bar_up_container = 0x7f090001;
    public static final int abc_action_menu_item_layout = 0x7f090002;
    public static final int abc_action_menu_layout = 0x7f090003;
    public static final int abc_action_mode_bar = 0x7f090004;
    public static final int abc_action_mode_close_item_material = 0x7f090005;
    public static final int abc_activity_chooser_view = 0x7f090006;
    public static final int abc_activity_chooser_view_list_item = 0x7f090007;
    public static final int abc_alert_dialog_button_bar_material = 0x7f090008;
    public static final int abc_alert_dialog_material = 0x7f090009;
    public static final int abc_alert_dialog_title_material = 0x7f09000a;
    public static final int abc_cascading_menu_item_layout = 0x7f09000b;
    public static final int abc_dialog_title_material = 0x7f09000c;
    public static final int abc_expanded_menu_layout = 0x7f09000d;
    public static final int abc_list_menu_item_checkbox = 0x7f09000e;
    public static final int abc_list_menu_item_icon = 0x7f09000f;
    public static final int abc_list_menu_item_layout = 0x7f090010;
    public static final int abc_list_menu_item_radio = 0x7f090011;
    public static final int abc_popup_menu_header_item_layout = 0x7f090012;
    public static final int abc_popup_menu_item_layout = 0x7f090013;
    public static final int abc_screen_content_include = 0x7f090014;
    public static final int abc_screen_simple = 0x7f090015;
    public static final int abc_screen_simple_overlay_action_mode = 0x7f090016;
    public static final int abc_screen_toolbar = 0x7f090017;
    public static final int abc_search_dropdown_item_icons_2line = 0x7f090018;
    public static final int abc_search_view = 0x7f090019;
    public static final int abc_select_dialog_material = 0x7f09001a;
    public static final int abc_tooltip = 0x7f09001b;
    /**
     * Values are not consecutive: abc_tooltip above is entry 0x1b (27) and this one is entry 0x20
     * (32). An id must come from its named field, never from a neighbour's value plus an offset.
     */
    public static final int activity_crash_browse = 0x7f090020;
    public static final int activity_event_browse = 0x7f090025;
    public static final int activity_event_filter = 0x7f090026;
    public static final int activity_feedback = 0x7f090027;
    public static final int ad_activity = 0x7f090036;
    public static final int ad_page_view = 0x7f090037;
    public static final int ad_popup_view = 0x7f090038;
    public static final int admob_banner_layout = 0x7f090039;
    public static final int applovin_banner_layout = 0x7f09003a;
    public static final int browser_actions_context_menu_page = 0x7f09003d;
    public static final int browser_actions_context_menu_row = 0x7f09003e;
    public static final int chat_item_image_left = 0x7f09003f;
    public static final int chat_item_image_right = 0x7f090040;
    public static final int chat_item_text_left = 0x7f090041;
    public static final int chat_item_text_right = 0x7f090042;
    public static final int chat_item_tip = 0x7f090043;
    /**
     * The dialog1 to dialog8 fields take entries 0x44 through 0x4b with no gap, but the next
     * field, dialog_crash_log, jumps to 0x4d.
     */
    public static final int dialog1 = 0x7f090044;
    public static final int dialog2 = 0x7f090045;
    public static final int dialog3 = 0x7f090046;
    public static final int dialog4 = 0x7f090047;
    public static final int dialog5 = 0x7f090048;
    public static final int dialog6 = 0x7f090049;
    public static final int dialog7 = 0x7f09004a;
    public static final int dialog8 = 0x7f09004b;
    public static final int dialog_crash_log = 0x7f09004d;
    public static final int dialog_debug_menu = 0x7f09004e;
    public static final int dialog_version_filter = 0x7f09005b;
    /**
     * feedback_activity (0x7f09005c) and activity_feedback (0x7f090027) are different entries.
     * Passing one where the other was meant compiles without complaint, because both are bare
     * ints.
     */
    public static final int feedback_activity = 0x7f09005c;
    public static final int feedback_title_bar = 0x7f09005d;
    public static final int item_crash_log = 0x7f09005e;
    public static final int item_event_option = 0x7f09005f;
    public static final int item_event_record = 0x7f090060;
    public static final int item_message_ask = 0x7f090067;
    public static final int item_message_option = 0x7f090068;
    public static final int item_option_question = 0x7f090069;
    public static final int item_version_filter = 0x7f09006b;
    public static final int item_version_option = 0x7f09006c;
    public static final int like_popup_window = 0x7f09006d;
    public static final int notification_action = 0x7f09006f;
    public static final int notification_action_tombstone = 0x7f090070;
    public static final int notification_media_action = 0x7f090071;
    public static final int notification_media_cancel_action = 0x7f090072;
    public static final int notification_template_big_media = 0x7f090073;
    public static final int notification_template_big_media_custom = 0x7f090074;
    public static final int notification_template_big_media_narrow = 0x7f090075;
    public static final int notification_template_big_media_narrow_custom = 0x7f090076;
    public static final int notification_template_custom_big = 0x7f090077;
    public static final int notification_template_icon_group = 0x7f090078;
    public static final int notification_template_lines_media = 0x7f090079;
    public static final int notification_template_media = 0x7f09007a;
    public static final int notification_template_media_custom = 0x7f09007b;
    public static final int notification_template_part_chronometer = 0x7f09007c;
    public static final int notification_template_part_time = 0x7f09007d;
    public static final int select_dialog_item_material = 0x7f090080;
    public static final int select_dialog_multichoice_material = 0x7f090081;
    public static final int select_dialog_singlechoice_material = 0x7f090082;
    /**
     * Highest entry in the class, 0x83 (131), so every layout id here lies between 0x7f090000 and
     * 0x7f090083.
     */
    public static final int support_simple_spinner_dropdown_item = 0x7f090083;

}
