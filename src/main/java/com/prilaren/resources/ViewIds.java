/*
 * Gives Java code named handles for the integer view ids used in the app's layouts, so view
 * lookups and id checks read as names instead of raw numbers. Every literal here uses type byte
 * 0x07 under the package byte 0x7f in the platform's 0xPPTTEEEE packing. Down the file, the
 * literal values rise as the names sort in ASCII order. Two fields take their values from the
 * app's generated R class instead of a literal, so this class needs that class to compile. Nothing
 * here holds state or runs code.
 */
package com.prilaren.resources;

/**
 * Final, and all of its members are static ints, so it is read only through class-qualified
 * fields. Each literal-initialized field is folded by javac into the classes that use it.
 */
public final class ViewIds {
    /**
     * First literal entry: type 0x07, entry 0x0006, which is 0x7f070006 or 2131165190 as a Java
     * int. Being a compile-time constant, it can be used directly as a case label in a switch over
     * a view's id.
     */
    public static final int action0 = 0x7f070006;
    public static final int action_bar = 0x7f070007;
    public static final int action_bar_activity_content = 0x7f070008;
    public static final int action_bar_container = 0x7f070009;
    public static final int action_bar_root = 0x7f07000a;
    public static final int action_bar_spinner = 0x7f07000b;
    public static final int action_bar_subtitle = 0x7f07000c;
    public static final int action_bar_title = 0x7f07000d;
    public static final int action_container = 0x7f07000e;
    public static final int action_context_bar = 0x7f07000f;
    public static final int action_divider = 0x7f070010;
    public static final int action_image = 0x7f070011;
    public static final int action_menu_divider = 0x7f070012;
    public static final int action_menu_presenter = 0x7f070013;
    public static final int action_mode_bar = 0x7f070014;
    public static final int action_mode_bar_stub = 0x7f070015;
    public static final int action_mode_close_button = 0x7f070016;
    public static final int action_text = 0x7f070017;
    public static final int actions = 0x7f070018;
    public static final int activity_chooser_view_content = 0x7f070019;
    /**
     * Entries 0x1a and 0x1b. The identifiers are used exactly as spelled, and any rename has to
     * reach every caller that refers to them by name.
     */
    public static final int ad_backgroud = 0x7f07001a;
    public static final int ad_layout = 0x7f07001b;
    public static final int add = 0x7f07001c;
    public static final int adjust_height = 0x7f07001f;
    public static final int adjust_width = 0x7f070020;
    public static final int alertTitle = 0x7f070021;
    /**
     * always, async, auto and the lower-case words like them are ordinary entries of type 0x07,
     * just like the widget ids. Nothing but the name sets them apart from the btn_ or tv_
     * constants.
     */
    public static final int always = 0x7f070023;
    public static final int async = 0x7f070024;
    public static final int auto = 0x7f070025;
    public static final int banner = 0x7f070027;
    public static final int beginning = 0x7f070029;
    public static final int blocking = 0x7f07002a;
    public static final int bottom = 0x7f07002f;
    public static final int browser_actions_header_text = 0x7f070033;
    public static final int browser_actions_menu_item_icon = 0x7f070034;
    public static final int browser_actions_menu_item_text = 0x7f070035;
    public static final int browser_actions_menu_items = 0x7f070036;
    public static final int browser_actions_menu_view = 0x7f070037;
    public static final int btn_add_media = 0x7f070058;
    public static final int btn_applovin = 0x7f070059;
    /** btn_back and tv_apply_new have no number of their own here: they are the app's R values. */
    public static final int btn_back = com.brivolia.touchretouch.cn.R.id.btn_back;
    /**
     * The literal sequence resumes at 0x5b after the R-based btn_back. So the literal neighbours
     * of that reference, btn_applovin (0x59) and btn_cancel (0x5b), are not adjacent.
     */
    public static final int btn_cancel = 0x7f07005b;
    public static final int btn_clear = 0x7f07005c;
    public static final int btn_close = 0x7f07005d;
    public static final int btn_feedback = 0x7f07005e;
    public static final int btn_ok = 0x7f07005f;
    public static final int btn_reTesting = 0x7f070060;
    public static final int btn_search = 0x7f070061;
    public static final int btn_send_msg = 0x7f070062;
    public static final int btn_sure = 0x7f070063;
    public static final int btn_wxlogin = 0x7f070064;
    public static final int buttonPanel = 0x7f070065;
    public static final int cancel_action = 0x7f070067;
    public static final int cb_resolve = 0x7f070068;
    public static final int cb_select = 0x7f070069;
    public static final int chat_item_bubble_frame = 0x7f07006e;
    public static final int chat_item_content_text = 0x7f07006f;
    public static final int chat_item_image = 0x7f070070;
    public static final int chat_item_layout_content = 0x7f070071;
    public static final int checkbox = 0x7f070072;
    public static final int chronometer = 0x7f070073;
    public static final int close = 0x7f07007a;
    public static final int close_btn = 0x7f07007b;
    public static final int collapseActionView = 0x7f07007c;
    /**
     * content (0x7f070084), contentPanel (0x7f070085), tvContent (0x7f0701fe) and tv_content
     * (0x7f070233) are four distinct ids. A lookup with one will not find a view that carries
     * another.
     */
    public static final int content = 0x7f070084;
    public static final int contentPanel = 0x7f070085;
    public static final int custom = 0x7f07008a;
    public static final int customPanel = 0x7f07008b;
    public static final int dark = 0x7f07008c;
    public static final int decor_content_parent = 0x7f07008d;
    public static final int default_activity_button = 0x7f07008e;
    public static final int disableHome = 0x7f070095;
    public static final int edit_query = 0x7f070099;
    public static final int end = 0x7f07009a;
    public static final int end_padder = 0x7f07009b;
    /**
     * et_keyword (0x9e) is the only et_ name here; the search-related fields further down use the
     * search_ and rl_search prefixes.
     */
    public static final int et_keyword = 0x7f07009e;
    public static final int expand_activities_button = 0x7f07009f;
    public static final int expanded_menu = 0x7f0700a0;
    public static final int faq_back = 0x7f0700a1;
    public static final int feedback_content = 0x7f0700a2;
    public static final int feedback_email = 0x7f0700a3;
    public static final int feedback_email_contact = 0x7f0700a4;
    public static final int fivestar = 0x7f0700ac;
    public static final int fl_frame = 0x7f0700ad;
    public static final int fl_root = 0x7f0700ae;
    public static final int forever = 0x7f0700af;
    public static final int glide_custom_view_target_tag = 0x7f0700b0;
    public static final int gone = 0x7f0700b1;
    public static final int group_divider = 0x7f0700b3;
    public static final int home = 0x7f0700b7;
    public static final int homeAsUp = 0x7f0700b8;
    public static final int icon = 0x7f0700be;
    public static final int icon_applovin = 0x7f0700bf;
    public static final int icon_group = 0x7f0700c0;
    public static final int icon_only = 0x7f0700c1;
    public static final int ifRoom = 0x7f0700c2;
    public static final int image = 0x7f0700c3;
    public static final int image_tips = 0x7f0700c5;
    public static final int info = 0x7f0700c6;
    public static final int input_bar = 0x7f0700c7;
    public static final int invisible = 0x7f0700cb;
    public static final int italic = 0x7f0700cc;
    public static final int item_touch_helper_previous_elevation = 0x7f0700cd;
    /**
     * ivIcon (0x7f0700e5) comes before iv_back (0x7f070119) because 'I' (0x49) sorts before '_'
     * (0x5f) in ASCII. The value still rises across that step, by 0x34 (52).
     */
    public static final int ivIcon = 0x7f0700e5;
    public static final int iv_back = 0x7f070119;
    public static final int layout_admob_banner_ad = 0x7f07011b;
    public static final int left = 0x7f07011c;
    public static final int light = 0x7f07011d;
    public static final int line1 = 0x7f070121;
    public static final int line3 = 0x7f070122;
    public static final int listMode = 0x7f070125;
    public static final int list_item = 0x7f070126;
    public static final int ll_bottom_bar = 0x7f07012b;
    public static final int ll_copy = 0x7f07012d;
    public static final int ll_debug_switch = 0x7f07012e;
    public static final int ll_exception_content = 0x7f07012f;
    public static final int ll_version = 0x7f070130;
    public static final int loading_view = 0x7f070132;
    public static final int media_actions = 0x7f070137;
    public static final int message = 0x7f070139;
    public static final int middle = 0x7f07013a;
    public static final int multiply = 0x7f07013f;
    public static final int never = 0x7f070140;
    public static final int none = 0x7f070142;
    public static final int normal = 0x7f070144;
    public static final int notification_background = 0x7f070145;
    public static final int notification_main_column = 0x7f070146;
    public static final int notification_main_column_container = 0x7f070147;
    public static final int packed = 0x7f070151;
    public static final int parent = 0x7f070152;
    public static final int parentPanel = 0x7f070153;
    public static final int percent = 0x7f070154;
    public static final int pop_text = 0x7f070155;
    public static final int progress_circular = 0x7f070157;
    public static final int progress_horizontal = 0x7f070158;
    public static final int radio = 0x7f07015e;
    /**
     * recycler_view (0x160) and the rv_ fields further down (rv_events 0x177 to rv_versions 0x17a)
     * are separate entries, each of which is matched only by its own value.
     */
    public static final int recycler_view = 0x7f070160;
    public static final int right = 0x7f070169;
    public static final int right_icon = 0x7f07016a;
    public static final int right_side = 0x7f07016b;
    public static final int rl_search = 0x7f07016e;
    public static final int rl_top_bar = 0x7f07016f;
    public static final int rv_events = 0x7f070177;
    public static final int rv_list = 0x7f070178;
    public static final int rv_options = 0x7f070179;
    public static final int rv_versions = 0x7f07017a;
    /**
     * screen is at 0x18b, a jump of 0x11 (17) from rv_versions at 0x17a. The spacing between named
     * ids varies throughout the file, so no value can be worked out from its position.
     */
    public static final int screen = 0x7f07018b;
    public static final int scrollIndicatorDown = 0x7f07018c;
    public static final int scrollIndicatorUp = 0x7f07018d;
    public static final int scrollView = 0x7f07018e;
    public static final int search_badge = 0x7f07018f;
    public static final int search_bar = 0x7f070190;
    public static final int search_button = 0x7f070191;
    public static final int search_close_btn = 0x7f070192;
    public static final int search_edit_frame = 0x7f070193;
    public static final int search_go_btn = 0x7f070194;
    public static final int search_mag_icon = 0x7f070195;
    public static final int search_plate = 0x7f070196;
    public static final int search_src_text = 0x7f070197;
    public static final int search_voice_btn = 0x7f070198;
    public static final int select_dialog_listview = 0x7f07019f;
    public static final int shortcut = 0x7f0701a5;
    public static final int showCustom = 0x7f0701a6;
    public static final int showHome = 0x7f0701a7;
    public static final int showTitle = 0x7f0701a8;
    public static final int spacer = 0x7f0701ad;
    public static final int split_action_bar = 0x7f0701af;
    public static final int spread = 0x7f0701b0;
    public static final int spread_inside = 0x7f0701b1;
    public static final int src_atop = 0x7f0701b2;
    public static final int src_in = 0x7f0701b3;
    public static final int src_over = 0x7f0701b4;
    public static final int standard = 0x7f0701b9;
    public static final int star = 0x7f0701ba;
    public static final int stars = 0x7f0701bc;
    public static final int start = 0x7f0701bd;
    public static final int status_bar_latest_event_content = 0x7f0701be;
    public static final int submenuarrow = 0x7f0701bf;
    public static final int submit = 0x7f0701c0;
    public static final int submit_area = 0x7f0701c1;
    public static final int swipe_layout = 0x7f0701c4;
    public static final int tabMode = 0x7f0701cb;
    /**
     * The tag_ fields are entries 0x1d5 to 0x1d7. They share type 0x07 and the same int form with
     * every other id here.
     */
    public static final int tag_transition_group = 0x7f0701d5;
    public static final int tag_unhandled_key_event_manager = 0x7f0701d6;
    public static final int tag_unhandled_key_listeners = 0x7f0701d7;
    public static final int temp_frame = 0x7f0701d8;
    public static final int text = 0x7f0701d9;
    public static final int text2 = 0x7f0701da;
    public static final int textSpacerNoButtons = 0x7f0701db;
    public static final int textSpacerNoTitle = 0x7f0701dc;
    public static final int text_input_view = 0x7f0701dd;
    public static final int text_view = 0x7f0701de;
    public static final int time = 0x7f0701e0;
    public static final int time_label = 0x7f0701e1;
    /**
     * ViewIds.title (0x7f0701e4) has the same name as StringIds.title (0x7f0c011a). Only the type
     * byte differs, 0x07 against 0x0c, so an unqualified or mistaken reference compiles either
     * way.
     */
    public static final int title = 0x7f0701e4;
    public static final int titleDividerNoCustom = 0x7f0701e5;
    public static final int title_bar = 0x7f0701e7;
    public static final int title_label = 0x7f0701e8;
    public static final int title_template = 0x7f0701e9;
    public static final int top = 0x7f0701ea;
    public static final int topPanel = 0x7f0701ee;
    /**
     * tvContent, tvTips and tvTitle use camel case and sort before every tv_ name, because 'C' and
     * 'T' are below '_' in ASCII. That is why they sit at 0x1fe to 0x228, ahead of tv_anr_resolved
     * at 0x22f.
     */
    public static final int tvContent = 0x7f0701fe;
    public static final int tvTips = 0x7f070227;
    public static final int tvTitle = 0x7f070228;
    public static final int tv_anr_resolved = 0x7f07022f;
    public static final int tv_anr_unresolved = 0x7f070230;
    /**
     * This initializer reads a field of another class instead of a literal. It is inlined into
     * callers, and usable as a switch case label, only if that field is itself a compile-time
     * constant.
     */
    public static final int tv_apply_new = com.brivolia.touchretouch.cn.R.id.tv_apply_new;
    /**
     * tv_back (0x231), iv_back (0x119), faq_back (0xa1) and btn_back are separate ids. Code must
     * use the one matching the widget it looks up, because a lookup with another id will not
     * return that widget.
     */
    public static final int tv_back = 0x7f070231;
    public static final int tv_close = 0x7f070232;
    public static final int tv_content = 0x7f070233;
    public static final int tv_copy_email = 0x7f070234;
    public static final int tv_count = 0x7f070235;
    public static final int tv_crash_debug = 0x7f070236;
    public static final int tv_crash_log = 0x7f070237;
    public static final int tv_debug_switch = 0x7f070238;
    public static final int tv_event = 0x7f070239;
    public static final int tv_event_debug = 0x7f07023a;
    public static final int tv_exception_name = 0x7f07023b;
    public static final int tv_exception_trace = 0x7f07023c;
    public static final int tv_filter = 0x7f07023d;
    public static final int tv_no = 0x7f07023e;
    public static final int tv_resolved = 0x7f07023f;
    public static final int tv_setting = 0x7f070240;
    public static final int tv_time = 0x7f070241;
    public static final int tv_top = 0x7f070242;
    public static final int tv_unresolved = 0x7f070243;
    /**
     * tv_version (0x244), ll_version (0x130) and rv_versions (0x17a) are three separate ids, even
     * though their names share a stem.
     */
    public static final int tv_version = 0x7f070244;
    public static final int tv_yes = 0x7f070245;
    public static final int txt_applovin = 0x7f070246;
    public static final int uniform = 0x7f070247;
    /**
     * unlike (0x248) is separate from the fivestar (0xac) and star/stars (0x1ba, 0x1bc) entries
     * higher up; each id matches only its own value.
     */
    public static final int unlike = 0x7f070248;
    public static final int up = 0x7f070249;
    public static final int useLogo = 0x7f07024a;
    public static final int viewPager = 0x7f07024b;
    public static final int view_debug_switch_state = 0x7f07024e;
    public static final int view_line_bottom = 0x7f07024f;
    public static final int view_newest_event_state = 0x7f070250;
    public static final int view_select = 0x7f070251;
    public static final int wide = 0x7f070256;
    public static final int withText = 0x7f070257;
    public static final int wrap = 0x7f070258;
    /**
     * Highest literal entry, 0x259 (601), so the literal view ids here lie between 0x7f070006 and
     * 0x7f070259.
     */
    public static final int wrap_content = 0x7f070259;

}
