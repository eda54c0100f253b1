/*
 * Holds only String constants and no logic. The ACTIVITY_ values are Chinese page labels, and the
 * EVENT_ values are lower-case snake_case keys. The TYPE_ values name three outcomes. Every
 * constant is public static final and set from a literal, so the compiler copies each value into
 * any class that reads it. After changing a value, recompile those classes as well, or they keep
 * the old text.
 */
package com.talnevio.ring.config;

/**
 * The class declares no constructor, so Java supplies a public no-argument one. Instances would
 * carry no state, since every member is static and is reached through the class name.
 */
public class UmengEventConfig {

    /**
     * 注意：每个Activity都是须定义Activity类型的常量
     */
    //region Activity Constants
    public static final String ACTIVITY_APP_GUIDE = "APP引导页";
    /**
     * These labels are non-ASCII literals. The compiler must read this source in the encoding it
     * was saved in, or these values change silently. The event keys below are plain ASCII and do
     * not have this problem.
     */
    public static final String ACTIVITY_LOGIN = "登录页";
    /**
     * 分类 is a prefix of the next value, 分类详情. A match on prefix would confuse these two pages, but
     * an exact equals check keeps them apart.
     */
    public static final String ACTIVITY_CLASSIFY = "分类";
    public static final String ACTIVITY_CLASSIFY_DETAIL = "分类详情";
    /**
     * 搜索 is likewise a prefix of 搜索结果 on the next line, so any comparison must match the whole
     * string.
     */
    public static final String ACTIVITY_SEARCH = "搜索";
    public static final String ACTIVITY_SEARCH_LIST = "搜索结果";
    public static final String ACTIVITY_MENU = "歌单列表";
    public static final String ACTIVITY_MENU_DETAIL = "歌单详情";
    public static final String ACTIVITY_RING_BOX = "推荐";
    public static final String ACTIVITY_COLLECTION_MANAGER = "收藏";
    public static final String ACTIVITY_DOWNLOAD_MANAGER = "下载";
    public static final String ACTIVITY_USER_MANAGER = "用户";
    public static final String ACTIVITY_CONTACTS = "联系人";
    /**
     * ACTIVITY_FEEDBACK_2 holds the plain label 意见反馈. ACTIVITY_FEEDBACK, further down, adds a
     * suffix to it, so the two values never collide.
     */
    public static final String ACTIVITY_FEEDBACK_2 = "意见反馈";
    public static final String ACTIVITY_SERVICE_HELP = "服务帮助";
    public static final String ACTIVITY_PUSH = "消息列表";
    public static final String ACTIVITY_ABOUT_US = "关于我们";
    /**
     * The suffix here uses full-width parentheses. A string typed with ASCII parentheses would not
     * equal this constant.
     */
    public static final String ACTIVITY_FEEDBACK = "意见反馈（旧）";
    public static final String ACTIVITY_COMMENT_SUBMIT = "评论提交";
    public static final String ACTIVITY_MY_RINGTONE_BOX = "我的铃音盒";
    public static final String ACTIVITY_PLAYING_HISTORY = "播放历史";
    public static final String ACTIVITY_SETTING = "设置";
    public static final String ACTIVITY_USER_INFO = "帐号编辑";
    /**
     * This value begins with the whole of ACTIVITY_PUSH's value, 消息列表. A startsWith test on the
     * push label would therefore match this page too.
     */
    public static final String ACTIVITY_PUSH_WEB = "消息列表网页";
    //endregion

    //region Event Constants
    /**
     * 用户登录成功
     */
    public static final String EVENT_LOGIN_SUCCESS = "login_success";
    /**
     * 用户在登录页登录成功
     */
    public static final String EVENT_LOGIN_SUCCESS_OF_LOGIN_ACTIVITY = "login_success_of_login_activity";
    /**
     * 用户请求登录事件
     */
    public static final String EVENT_REQUEST_LOGIN = "request_login";
    /**
     * 用户在登录页请求登录事件
     */
    public static final String EVENT_REQUEST_LOGIN_OF_LOGIN_ACTIVITY = "request_login_of_login_activity";
    /**
     * 音乐正在播放
     */
    public static final String EVENT_MUSIC_PLAYING = "music_playing";
    /**
     * 用户使用全局播放按钮
     */
    public static final String EVENT_USE_GLOBAL_PLAYING_BUTTON = "use_global_playing_button";
    /**
     * 进入各页面
     */
    public static final String EVENT_ENTER_COLLECTION_MANAGER_ACTIVITY = "enter_collection_manager_activity";
    /**
     * Each event value is its constant name without the EVENT_ prefix, in lower case. For example,
     * EVENT_ENTER_SEARCH_ACTIVITY holds enter_search_activity. New constants can follow the same
     * rule, so that values can be found from names.
     */
    public static final String EVENT_ENTER_DOWNLOAD_MANAGER_ACTIVITY = "enter_download_manager_activity";
    public static final String EVENT_ENTER_USER_MANAGER_ACTIVITY = "enter_user_manager_activity";
    public static final String EVENT_ENTER_SEARCH_ACTIVITY = "enter_search_activity";
    public static final String EVENT_ENTER_CLASSIFY_ACTIVITY = "enter_classify_activity";
    public static final String EVENT_ENTER_MENU_ACTIVITY = "enter_menu_activity";
    public static final String EVENT_ENTER_MENU_DETAIL_ACTIVITY = "enter_menu_detail_activity";
    public static final String EVENT_ENTER_RING_BOX_ACTIVITY = "enter_ring_box_activity";
    public static final String EVENT_ENTER_PLAYING_HISTORY_ACTIVITY = "enter_playing_history_activity";
    /**
     * The enter_..._activity family has ten members, counted from the collection manager entry
     * just above the first numbered line.
     */
    public static final String EVENT_ENTER_MY_RINGTONE_BOX_ACTIVITY = "enter_my_ringtone_box_activity";
    /**
     * 备注：进入推荐页，tab内下标
     */
    public static final String EVENT_ENTER_RING_BOX_INDEX_1 = "enter_ring_box_index_1";
    /**
     * The suffixes of the ring box index and banner families run from 1 to 4. There is no _0 or _5
     * value, so the numbering is one-based and capped at four.
     */
    public static final String EVENT_ENTER_RING_BOX_INDEX_2 = "enter_ring_box_index_2";
    public static final String EVENT_ENTER_RING_BOX_INDEX_3 = "enter_ring_box_index_3";
    public static final String EVENT_ENTER_RING_BOX_INDEX_4 = "enter_ring_box_index_4";
    public static final String EVENT_ENTER_BANNER_1 = "enter_banner_1";
    public static final String EVENT_ENTER_BANNER_2 = "enter_banner_2";
    public static final String EVENT_ENTER_BANNER_3 = "enter_banner_3";
    /**
     * Banner events come in the same four numbered slots as the ring box index events. Adding a
     * fifth slot means adding a constant to each family that has one.
     */
    public static final String EVENT_ENTER_BANNER_4 = "enter_banner_4";
    /**
     * 在分类详情页，点击搜索进入搜索结果页
     */
    public static final String EVENT_SEARCH_OF_CLASSIFY_DETAIL = "search_of_classify_detail";
    /**
     * 铃声正在播放
     */
    public static final String EVENT_MUSIC_PLAYING_OF_MENU_DETAIL = "music_playing_of_menu_detail";
    /**
     * Playback events cover the menu detail page plus ring box indices 1 to 4. These are five
     * keys, all sharing the music_playing_of_ prefix.
     */
    public static final String EVENT_MUSIC_PLAYING_OF_RING_BOX_INDEX_1 = "music_playing_of_ring_box_index_1";
    public static final String EVENT_MUSIC_PLAYING_OF_RING_BOX_INDEX_2 = "music_playing_of_ring_box_index_2";
    public static final String EVENT_MUSIC_PLAYING_OF_RING_BOX_INDEX_3 = "music_playing_of_ring_box_index_3";
    public static final String EVENT_MUSIC_PLAYING_OF_RING_BOX_INDEX_4 = "music_playing_of_ring_box_index_4";
    /**
     * 铃声下载
     */
    public static final String EVENT_DOWNLOAD_RINGTONE_OF_MENU_DETAIL = "download_ringtone_of_menu_detail";
    /**
     * Download events follow the same layout as playback, with one menu detail key and four
     * indexed keys. Only the leading verb differs.
     */
    public static final String EVENT_DOWNLOAD_RINGTONE_OF_RING_BOX_INDEX_1 = "download_ringtone_of_ring_box_index_1";
    public static final String EVENT_DOWNLOAD_RINGTONE_OF_RING_BOX_INDEX_2 = "download_ringtone_of_ring_box_index_2";
    public static final String EVENT_DOWNLOAD_RINGTONE_OF_RING_BOX_INDEX_3 = "download_ringtone_of_ring_box_index_3";
    public static final String EVENT_DOWNLOAD_RINGTONE_OF_RING_BOX_INDEX_4 = "download_ringtone_of_ring_box_index_4";
    /**
     * 铃声收藏
     */
    public static final String EVENT_COLLECT_RINGTONE_OF_MENU_DETAIL = "collect_ringtone_of_menu_detail";
    /**
     * Collect events repeat this five-key layout, so each action carries a menu detail key and
     * four indexed keys.
     */
    public static final String EVENT_COLLECT_RINGTONE_OF_RING_BOX_INDEX_1 = "collect_ringtone_of_ring_box_index_1";
    public static final String EVENT_COLLECT_RINGTONE_OF_RING_BOX_INDEX_2 = "collect_ringtone_of_ring_box_index_2";
    public static final String EVENT_COLLECT_RINGTONE_OF_RING_BOX_INDEX_3 = "collect_ringtone_of_ring_box_index_3";
    public static final String EVENT_COLLECT_RINGTONE_OF_RING_BOX_INDEX_4 = "collect_ringtone_of_ring_box_index_4";
    /**
     * 铃声设置
     */
    public static final String EVENT_REQUEST_SINGLE_RINGTONE_SET_OF_MENU_DETAIL = "request_single_ringtone_set_of_menu_detail";
    /**
     * Single and VIP set requests alternate here for each index. The menu detail page and indices
     * 1 to 4 each get both kinds, which makes ten constants.
     */
    public static final String EVENT_REQUEST_VIP_RINGTONE_SET_OF_MENU_DETAIL = "request_vip_ringtone_set_of_menu_detail";
    public static final String EVENT_REQUEST_SINGLE_RINGTONE_SET_OF_RING_BOX_INDEX_1 = "request_single_ringtone_set_of_ring_box_index_1";
    public static final String EVENT_REQUEST_VIP_RINGTONE_SET_OF_RING_BOX_INDEX_1 = "request_vip_ringtone_set_of_ring_box_index_1";
    public static final String EVENT_REQUEST_SINGLE_RINGTONE_SET_OF_RING_BOX_INDEX_2 = "request_single_ringtone_set_of_ring_box_index_2";
    public static final String EVENT_REQUEST_VIP_RINGTONE_SET_OF_RING_BOX_INDEX_2 = "request_vip_ringtone_set_of_ring_box_index_2";
    public static final String EVENT_REQUEST_SINGLE_RINGTONE_SET_OF_RING_BOX_INDEX_3 = "request_single_ringtone_set_of_ring_box_index_3";
    public static final String EVENT_REQUEST_VIP_RINGTONE_SET_OF_RING_BOX_INDEX_3 = "request_vip_ringtone_set_of_ring_box_index_3";
    public static final String EVENT_REQUEST_SINGLE_RINGTONE_SET_OF_RING_BOX_INDEX_4 = "request_single_ringtone_set_of_ring_box_index_4";
    /**
     * Every one of these ten values starts with request_ and ends with either the page or the
     * index suffix. Only the single or vip word tells a pair apart.
     */
    public static final String EVENT_REQUEST_VIP_RINGTONE_SET_OF_RING_BOX_INDEX_4 = "request_vip_ringtone_set_of_ring_box_index_4";
    /**
     * 用户分享事件
     */
    public static final String EVENT_REQUEST_SHARE = "request_share";
    /**
     * 更改用户头像
     */
    public static final String EVENT_CHANGE_USER_HEAD_IMG_REQUEST = "change_user_head_img_request";
    /**
     * This key pairs with the request key just above. The two differ only in their final word,
     * request or success.
     */
    public static final String EVENT_CHANGE_USER_HEAD_IMG_SUCCESS = "change_user_head_img_success";

    /**
     * 中国电信取付费包成功(购买VIP)
     */
    public static final String EVENT_CHINA_TELECOM_BUY_VIP_SUCCESS = "china_telecom_buy_vip_success";
    /**
     * 中国电信购买VIP请求事件
     */
    public static final String EVENT_CHINA_TELECOM_BUY_VIP_REQUEST = "china_telecom_buy_vip_request";
    /**
     * 中国移动取付费包成功(购买VIP)
     */
    public static final String EVENT_CHINA_MOBILE_BUY_VIP_SUCCESS = "china_mobile_buy_vip_success";
    /**
     * 中国移动购买VIP请求事件
     */
    public static final String EVENT_CHINA_MOBILE_BUY_VIP_REQUEST = "china_mobile_buy_vip_request";
    /**
     * 中国电信取付费包成功(购买开通权限)
     */
    public static final String EVENT_CHINA_TELECOM_BUY_RINGTONE_FUNC_SUCCESS = "china_telecom_buy_ringtone_func_success";
    /**
     * 中国电信购买开通权限请求事件
     */
    public static final String EVENT_CHINA_TELECOM_BUY_RINGTONE_FUNC_REQUEST = "china_telecom_buy_ringtone_func_request";
    /**
     * 中国移动取付费包成功(购买开通权限)
     */
    public static final String EVENT_CHINA_MOBILE_BUY_RINGTONE_FUNC_SUCCESS = "china_mobile_buy_ringtone_func_success";
    /**
     * 中国移动购买开通权限请求事件
     */
    public static final String EVENT_CHINA_MOBILE_BUY_RINGTONE_FUNC_REQUEST = "china_mobile_buy_ringtone_func_request";

    /**
     * 中国电信单曲铃声下载购买成功
     */
    public static final String EVENT_CHINA_TELECOM_SINGLE_RINGTONE_BUY_SUCCESS = "china_telecom_single_ringtone_buy_success";
    /**
     * 中国移动单曲铃声下载购买成功
     */
    public static final String EVENT_CHINA_MOBILE_SINGLE_RINGTONE_BUY_SUCCESS = "china_mobile_single_ringtone_buy_success";
    /**
     * 更改铃声
     */
    public static final String EVENT_CHANGE_RINGTONE = "change_ringtone";
    /**
     * 中国电信设置VIP用户铃声成功
     */
    public static final String EVENT_CHINA_TELECOM_VIP_RINGTONE_SET_SUCCESS = "china_telecom_vip_ringtone_set_success";
    /**
     * 中国移动设置VIP用户铃声成功
     */
    public static final String EVENT_CHINA_MOBILE_VIP_RINGTONE_SET_SUCCESS = "china_mobile_vip_ringtone_set_success";
    /**
     * 中国电信设置非VIP单曲用户铃声成功
     */
    public static final String EVENT_CHINA_TELECOM_SINGLE_RINGTONE_SET_SUCCESS = "china_telecom_single_ringtone_set_success";
    /**
     * 中国移动设置非VIP单曲用户铃声成功
     */
    public static final String EVENT_CHINA_MOBILE_SINGLE_RINGTONE_SET_SUCCESS = "china_mobile_single_ringtone_set_success";
    /**
     * 铃声设置对话框
     */
    public static final String EVENT_RINGTONE_PACKAGE_SET_ALL = "ringtone_package_set_all";
    /**
     * These dialog keys name four targets: contacts, alarm, notification and phone. The set_all
     * key above belongs to the same group.
     */
    public static final String EVENT_RINGTONE_SET_DIALOG_SET_CONTACTS = "ringtone_set_dialog_set_contacts";
    public static final String EVENT_RINGTONE_SET_DIALOG_SET_ALARM = "ringtone_set_dialog_set_alarm";
    public static final String EVENT_RINGTONE_SET_DIALOG_SET_NOTIFICATION = "ringtone_set_dialog_set_notification";
    /**
     * The same four targets appear again below as change_ keys, with and without a _success
     * suffix.
     */
    public static final String EVENT_RINGTONE_SET_DIALOG_SET_PHONE = "ringtone_set_dialog_set_phone";
    /**
     * 更改联系人、闹钟、来电、通知铃声
     */
    public static final String EVENT_CHANGE_CONTACTS_SUCCESS = "change_contacts_success";
    /**
     * Each target has two keys, change_X and change_X_success. A startsWith check on
     * change_contacts would match both, so an exact comparison is needed to tell an attempt from a
     * success.
     */
    public static final String EVENT_CHANGE_CONTACTS = "change_contacts";
    public static final String EVENT_CHANGE_ALARM_SUCCESS = "change_alarm_success";
    public static final String EVENT_CHANGE_ALARM = "change_alarm";
    public static final String EVENT_CHANGE_PHONE_SUCCESS = "change_phone_success";
    public static final String EVENT_CHANGE_PHONE = "change_phone";
    public static final String EVENT_CHANGE_NOTIFICATION_SUCCESS = "change_notification_success";
    /**
     * Notification is the last of the four targets. Each one has exactly one plain key and one
     * success key.
     */
    public static final String EVENT_CHANGE_NOTIFICATION = "change_notification";
    //endregion

    //region Event Type Constants
    public static final String TYPE_SUCCESS = "success";
    /**
     * TYPE_SUCCESS holds success, which also ends many event keys such as login_success. It is
     * still a separate constant. These three values cover every outcome the class defines.
     */
    public static final String TYPE_FAILURE = "failure";
    /**
     * Error is a third value apart from failure, and both are lower-case ASCII, like the event
     * keys.
     */
    public static final String TYPE_ERROR = "error";
    //endregion
}
