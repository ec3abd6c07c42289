/*
 * Holds named integer ids for the app's string resources, so Java code can ask for text by name
 * instead of by raw number. Every value packs 0x7f as the package byte, 0x0c as the type byte and
 * a 16-bit entry index; for example, app_name's 0x7f0c00a3 is entry 0xa3 (163) of type 0x0c. The
 * values rise down the file in the same order as the names sort in ASCII, where capitals come
 * before lower case. Nothing here has state or behaviour, and each field is a compile-time
 * constant that javac copies into the code that reads it.
 */
package com.prilaren.resources;

/**
 * Final, with only static int fields. Since the ids are plain ints, a string id is accepted by the
 * compiler anywhere an int is expected, including places that want a layout or view id; only the
 * type byte 0x0c marks it as a string.
 */
public final class StringIds {
    /**
     * This name starts with a capital letter, which sorts before every lower-case name in ASCII,
     * so it heads the list with the lowest entry, 0x4a (74). The next field takes 0x4b.
     */
    public static final int Purchase_records_prevent = 0x7f0c004a;
    public static final int Purchase_records_prevent_tips = 0x7f0c004b;
    /**
     * The abc_ names fill entries 0x7b to 0xa1 without a gap, 39 consecutive slots in all (0xa1
     * minus 0x7b is 38, plus one).
     */
    public static final int abc_action_bar_home_description = 0x7f0c007b;
    public static final int abc_action_bar_up_description = 0x7f0c007c;
    public static final int abc_action_menu_overflow_description = 0x7f0c007d;
    public static final int abc_action_mode_done = 0x7f0c007e;
    public static final int abc_activity_chooser_view_see_all = 0x7f0c007f;
    public static final int abc_activitychooserview_choose_application = 0x7f0c0080;
    public static final int abc_capital_off = 0x7f0c0081;
    public static final int abc_capital_on = 0x7f0c0082;
    public static final int abc_font_family_body_1_material = 0x7f0c0083;
    public static final int abc_font_family_body_2_material = 0x7f0c0084;
    public static final int abc_font_family_button_material = 0x7f0c0085;
    public static final int abc_font_family_caption_material = 0x7f0c0086;
    public static final int abc_font_family_display_1_material = 0x7f0c0087;
    public static final int abc_font_family_display_2_material = 0x7f0c0088;
    public static final int abc_font_family_display_3_material = 0x7f0c0089;
    public static final int abc_font_family_display_4_material = 0x7f0c008a;
    public static final int abc_font_family_headline_material = 0x7f0c008b;
    public static final int abc_font_family_menu_material = 0x7f0c008c;
    public static final int abc_font_family_subhead_material = 0x7f0c008d;
    public static final int abc_font_family_title_material = 0x7f0c008e;
    public static final int abc_menu_alt_shortcut_label = 0x7f0c008f;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f0c0090;
    public static final int abc_menu_delete_shortcut_label = 0x7f0c0091;
    public static final int abc_menu_enter_shortcut_label = 0x7f0c0092;
    public static final int abc_menu_function_shortcut_label = 0x7f0c0093;
    public static final int abc_menu_meta_shortcut_label = 0x7f0c0094;
    public static final int abc_menu_shift_shortcut_label = 0x7f0c0095;
    public static final int abc_menu_space_shortcut_label = 0x7f0c0096;
    public static final int abc_menu_sym_shortcut_label = 0x7f0c0097;
    public static final int abc_prepend_shortcut_label = 0x7f0c0098;
    public static final int abc_search_hint = 0x7f0c0099;
    public static final int abc_searchview_description_clear = 0x7f0c009a;
    public static final int abc_searchview_description_query = 0x7f0c009b;
    public static final int abc_searchview_description_search = 0x7f0c009c;
    public static final int abc_searchview_description_submit = 0x7f0c009d;
    public static final int abc_searchview_description_voice = 0x7f0c009e;
    public static final int abc_shareactionprovider_share_with = 0x7f0c009f;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0c00a0;
    public static final int abc_toolbar_collapse_description = 0x7f0c00a1;
    /**
     * app_name is at 0xa3 while the field above is at 0xa1, so entries are not strictly
     * consecutive. Adding one to a neighbour's value does not reliably give the next id.
     */
    public static final int app_name = 0x7f0c00a3;
    public static final int ask_solved = 0x7f0c00a4;
    /**
     * cancel (0x7f0c00aa) and cancel1 (0x7f0c00ab) are separate entries. Code that swaps them
     * still compiles and runs, but it gets the other entry's text.
     */
    public static final int cancel = 0x7f0c00aa;
    public static final int cancel1 = 0x7f0c00ab;
    /**
     * The common_google_play_services_ names occupy entries 0xad to 0xbb, one unbroken run of
     * fifteen.
     */
    public static final int common_google_play_services_enable_button = 0x7f0c00ad;
    public static final int common_google_play_services_enable_text = 0x7f0c00ae;
    public static final int common_google_play_services_enable_title = 0x7f0c00af;
    public static final int common_google_play_services_install_button = 0x7f0c00b0;
    public static final int common_google_play_services_install_text = 0x7f0c00b1;
    public static final int common_google_play_services_install_title = 0x7f0c00b2;
    public static final int common_google_play_services_notification_channel_name = 0x7f0c00b3;
    public static final int common_google_play_services_notification_ticker = 0x7f0c00b4;
    public static final int common_google_play_services_unknown_issue = 0x7f0c00b5;
    public static final int common_google_play_services_unsupported_text = 0x7f0c00b6;
    public static final int common_google_play_services_update_button = 0x7f0c00b7;
    public static final int common_google_play_services_update_text = 0x7f0c00b8;
    public static final int common_google_play_services_update_title = 0x7f0c00b9;
    public static final int common_google_play_services_updating_text = 0x7f0c00ba;
    public static final int common_google_play_services_wear_update_text = 0x7f0c00bb;
    public static final int common_open_on_phone = 0x7f0c00bc;
    public static final int common_signin_button_text = 0x7f0c00bd;
    public static final int common_signin_button_text_long = 0x7f0c00be;
    public static final int copy_email = 0x7f0c00bf;
    public static final int copy_tip = 0x7f0c00c0;
    public static final int customer_feedback = 0x7f0c00c1;
    public static final int default_hello = 0x7f0c00c2;
    public static final int default_reply = 0x7f0c00c3;
    /**
     * The feedback_ strings start at 0xc9, a jump of six from default_reply at 0xc3.
     * feedback_email_address (0xca) and feedback_email_hint (0xcb) are adjacent but distinct.
     */
    public static final int feedback_content_hint = 0x7f0c00c9;
    public static final int feedback_email_address = 0x7f0c00ca;
    public static final int feedback_email_hint = 0x7f0c00cb;
    public static final int feedback_resolved = 0x7f0c00cd;
    public static final int feedback_unresolve = 0x7f0c00ce;
    public static final int i_do_not_need = 0x7f0c00d8;
    public static final int like_fivestar = 0x7f0c00e3;
    public static final int like_unliker = 0x7f0c00e4;
    public static final int logout = 0x7f0c00e7;
    public static final int logout_content_1 = 0x7f0c00e8;
    public static final int logout_content_2 = 0x7f0c00e9;
    public static final int logout_title = 0x7f0c00eb;
    public static final int network_error = 0x7f0c00ec;
    public static final int no = 0x7f0c00ed;
    public static final int no_purchase_detected = 0x7f0c00f0;
    public static final int no_purchase_detected_tips = 0x7f0c00f1;
    public static final int no_purchase_detected_tips_1 = 0x7f0c00f2;
    public static final int no_purchase_detected_tips_2 = 0x7f0c00f3;
    public static final int ok = 0x7f0c00f7;
    public static final int ok1 = 0x7f0c00f8;
    /**
     * pay_cancel, pay_fail and pay_success take the consecutive entries 0xf9, 0xfa and 0xfb.
     */
    public static final int pay_cancel = 0x7f0c00f9;
    public static final int pay_fail = 0x7f0c00fa;
    public static final int pay_success = 0x7f0c00fb;
    /**
     * The purchase_info_ names run from 0xff to 0x102. The entry index passes 0xff into 0x100
     * without affecting the type byte, because the index has 16 bits.
     */
    public static final int purchase_info_synchronizing = 0x7f0c00ff;
    public static final int purchase_info_updated = 0x7f0c0100;
    public static final int purchase_info_updated_tips = 0x7f0c0101;
    public static final int purchase_info_updated_tips_1 = 0x7f0c0102;
    public static final int purchase_success_unlock = 0x7f0c0103;
    public static final int redetect = 0x7f0c0104;
    public static final int s1 = 0x7f0c0108;
    public static final int s2 = 0x7f0c0109;
    public static final int s3 = 0x7f0c010a;
    public static final int s4 = 0x7f0c010b;
    public static final int s5 = 0x7f0c010c;
    public static final int s6 = 0x7f0c010d;
    public static final int s7 = 0x7f0c010e;
    public static final int search_menu_title = 0x7f0c0110;
    public static final int status_bar_notification_info_overflow = 0x7f0c0114;
    public static final int sure_logout = 0x7f0c0115;
    public static final int talk_next_time = 0x7f0c0116;
    /**
     * StringIds.title (0x7f0c011a) shares its name with ViewIds.title (0x7f0701e4). With both
     * classes imported, the name must be qualified, and mixing them up compiles silently because
     * both are ints.
     */
    public static final int title = 0x7f0c011a;
    public static final int un_install_wechat = 0x7f0c011b;
    public static final int wechat_login = 0x7f0c0121;
    public static final int wx_pay_net_error = 0x7f0c0122;
    /**
     * Last and highest entry, 0x123 (291), so the string ids here stay within 0x7f0c004a to
     * 0x7f0c0123.
     */
    public static final int yes = 0x7f0c0123;

}
