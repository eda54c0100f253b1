/*
 * Holds every request address as a string constant, each built by joining earlier constants so
 * that one host edit carries through: NAKED_URL gives BASE_URL, which gives IFACE_URL, SERVICE_URL
 * and the private TOKEN_URL, while WAP_URL and the three upload hosts stand apart. Endpoints built
 * on TOKEN_URL carry a "/token" segment that those built on IFACE_URL lack. Every field is a
 * static final String made only from constant expressions. Each is therefore a compile-time
 * constant that the compiler copies into the classes that use it, so changing a value means
 * recompiling those classes as well.
 */
package com.talnevio.ring.config;

/**
 * 程序中所有请求的地址
 */
public class UrlConstants {
    //----------------------------阿里云地址-----------------------
    // 上传图片音乐图片
    public static final String ALIYUN_UPLOAD_IMAGE = "http://img.ringtone.example/";// 命名空间
    // 上传音乐
    public static final String ALIYUN_UPLOAD_MUSIC = "http://tb.ringtone.example/";// 命名空间
    // 上传音频
    public static final String ALIYUN_UPLOAD_AUDIO = "http://audio.ringtone.example/";// 命名空间

    // 基础访问地址
    public static final String NAKED_URL = "iface.ringtone.example";
    public static final String BASE_URL = "http://" + NAKED_URL;
    // 非登录接口地址
    public final static String IFACE_URL = BASE_URL + "/iface";
    // 登录接口地址
    private final static String TOKEN_URL = IFACE_URL + "/token";

    /**
     * Written as a full literal rather than built from BASE_URL, so a change to NAKED_URL leaves
     * this host unchanged, along with SHARE_MUSIC, which is built on it.
     */
    public final static String WAP_URL = "http://wap.ringtone.example/service";

    // 业务访问基础地址
    public static final String SERVICE_URL = BASE_URL + "/service";

    //-----------------------------分享页面地址----------------------------
    //分享的logo
    public static final String SHARE_LOGO = BASE_URL + "/resources/wap/music/images/logo.png";
    //分享杂志
    public static final String SHARE_PUBLICITY = SERVICE_URL + "/publicity/index/";
    //分享合集背景音乐
    public static final String SHARE_COLLECTIONS = SERVICE_URL+"/share/collections/info/";
    //分享音乐
    public static final String SHARE_MUSIC =WAP_URL+"/music/share/";
    //分享个人杂志
    public static final String SHARE_PUBLICITY_USER=SERVICE_URL+"/diyPublicity/info/";

    //----------------------------接口地址------------------------------

    /*
     * 热门推荐
     */

    // 欢迎界面的图片列表url地址
    public final static String LOADING_PIC = IFACE_URL + "/welcome";
    // 获取所有热门铃声Url
    public final static String HOT_MUSIC = IFACE_URL + "/hot/list";
    // 获取铃声图片轮播条Url
    public final static String BANNER_OLD = IFACE_URL + "/header";
    /**
     * Resolves to ".../iface/header2", a different path from BANNER_OLD's ".../iface/header"; both
     * stay public constants.
     */
    public final static String BANNER = IFACE_URL + "/header2";
    // 获取最热音乐的url
    public final static String TOP = IFACE_URL + "/top";
    // 获取铃声随机获取Url
    public final static String RING_RANDOM = IFACE_URL + "/sms";

    /*
     * 类型cate
     */

    // 获取所有铃声类型
    public final static String MUSIC_RING = IFACE_URL + "/music/group";
    /**
     * Resolves to ".../iface/music/ring", while MUSIC_RING above uses ".../iface/music/group". The
     * names do not follow the paths, so choose by the path the server expects.
     */
    public final static String MUSIC_RING_OLD = IFACE_URL + "/music/ring";

    // 获取铃声分组 参数:category id
    public final static String GROUP = IFACE_URL + "/group";

    /**
     * Resolves to ".../iface/group/other", a sub-path of GROUP; like GROUP, it sits outside
     * TOKEN_URL and carries no "/token" segment.
     */
    public final static String GROUP_OTHER = IFACE_URL + "/group/other";

    // 更多应用页面
    public final static String MORE_APP = IFACE_URL + "/appwall";

    /*
     * 用户相关
     */

    // 推送已读Url
    public final static String PUSH_SEE = TOKEN_URL + "/message/see";

    // 注册
    public final static String REGISTER = IFACE_URL + "/user/register";

    // 学校登录
    public final static String SCHOOL_LOGIN = IFACE_URL + "/school/logon";

    // 是否登陆了Url
    public final static String IS_LOGINED = TOKEN_URL + "/logined";

    // 修改头像
    public final static String USER_HEADER = TOKEN_URL + "/user/header";

    // 获取用户信息
    public final static String SEARCH_USER_INFO = TOKEN_URL + "/user/info";

    // 修改名称
    public final static String UPDATE_NICKNAME = TOKEN_URL
            + "/user/update/nickname";

    // 一键登录中查询用户信息的接口
    public final static String ONE_KEY_LOGIN_QUERY_USER_INFO = TOKEN_URL + "/user/info";

    /*
     * 详情
     */

    // 播放数增加 参数：id
    public final static String RAISE_PLAYCOUNT = IFACE_URL + "/music/play";

    // 收藏铃声
    public final static String ADD_COLLECTION = TOKEN_URL + "/like";

    // 取消收藏
    public final static String REMOVE_COLLECTION = TOKEN_URL + "/removelike";

    // 阿里云
    public final static String ALIYUN = TOKEN_URL + "/aliyun";

    // 添加播放记录
    public final static String ADD_RECORD = IFACE_URL + "/record/pv";

    // 喜欢搜藏查询
    public final static String MYLOVE_MUSIC = TOKEN_URL + "/mylike";

    // 通过铃声ID判断是否在我喜欢中用户是否已经收藏此铃声
    public final static String MUSIC_DETAIL_COLLECT = TOKEN_URL + "/like/existsLikeMusic";
    /**
     * Built on TOKEN_URL, so it resolves to ".../iface/token/diy/publicity/add", whereas the
     * "/diy/publicity/all", "/allT" and "/detail" constants further down use IFACE_URL.
     */
    public final static String MUSIC_COLLECTIONS_ADD = TOKEN_URL + "/diy/publicity/add";

    // 喜欢曲单查询
    public final static String MYLOVE_MUSICMENU = TOKEN_URL + "/mycollections";

    // 喜欢杂志查询
    public final static String MYLOVE_MAGAZINE = TOKEN_URL + "/mypaper";
    /**
     * Resolves to ".../iface/token/diy/publicity/mylike", next to MYLOVE_MAGAZINE's
     * ".../iface/token/mypaper"; both need the "/token" prefix.
     */
    public final static String MYLOVE_MAGAZINE_USER=TOKEN_URL+"/diy/publicity/mylike";

    // 曲单详情中收藏者总数
    public final static String COLLECTED_MUSIC_COUNT = TOKEN_URL + "/mylikeCount";

    // 曲单详情中获取总曲单数
    public final static String COLLECTED_MENU_COUNT = TOKEN_URL
            + "/mycollectionsCount";

    // 杂志详情中收藏
    public final static String MENU_DETAIL_ADD_COLLECTION = TOKEN_URL
            + "/likepaper";

    // 杂志列表
    public final static String MUSIC_MAGAZINE_LIST = IFACE_URL
            + "/publicity_type";
    // 杂志列表
    public final static String MY_MAGAZINES_LIST = IFACE_URL
            + "/publicity";

    // 通过铃声ID判断是否在我喜欢中用户是否已经收藏此曲单
    public final static String MENU_DETAIL_IS_COLLECTED = TOKEN_URL
            + "/like/existsLikePaper";

    // 点赞
    public final static String MENU_DETAIL_ADD_OR_REMOVE_PRAISED = TOKEN_URL
            + "/publicity_collections/praise";

    // 判断用户是否已经赞过
    public final static String MENU_DETAIL_IS_PRAISED = TOKEN_URL
            + "/publicity_collections/praise/exists";
    //默认个人杂志的全部列表
    public final static String MUSIC_COLLECTIONS_FOR_USERS_LIST = IFACE_URL
            + "/diy/publicity/all";
    //推荐他人的个人杂志的全部列表
    public final static String MUSIC_COLLECTIONS_FOR_USERS_LISTT = IFACE_URL
            + "/diy/publicity/allT";
    //默认某个个人杂志的详细
    public final static String MAGAZINE_FOR_MINE_DETAIL = IFACE_URL
            + "/diy/publicity/detail";
    //广场某个个人杂志的详细
    public final static String MAGAZINE_DETAIL = IFACE_URL
            + "/paper_detail";
    //某个个人杂志下一本
    public final static String MAGAZINE_NEXT_DETAIL = IFACE_URL
            + "/publicity_next";

    //默认个人杂志的个人列表
    public final static String MUSIC_COLLECTIONS_FOR_MINE_LIST = TOKEN_URL
            + "/diy/publicity/my";
    // 删除个人杂志
    public final static String MUSIC_COLLECTIONS_FOR_MINE_DELETE = TOKEN_URL
            + "/diy/publicity/del";
    //个人杂志分享后操作
    public final static String SHARE_COUNT_USER = TOKEN_URL
            + "/diy/publicity/share";
    /**
     * Shares the "/diy/publicity/share" suffix with SHARE_COUNT_USER above, and only the base
     * differs: ".../iface/diy/publicity/share" here versus ".../iface/token/diy/publicity/share"
     * there.
     */
    public final static String SHARE_COUNT_USER_NO_LOGIN = IFACE_URL
            + "/diy/publicity/share";

    // 曲单列表
    public final static String MUSIC_COLLECTIONS_LIST = IFACE_URL
            + "/publicity";

    // 曲单小编推荐
    public final static String PUBLICITY_COLLECTIONS = IFACE_URL
            + "/publicity_collections";

    // 推荐选项
    public final static String PUBLICITY_COLLECTIONS_TYPE = IFACE_URL
            + "/collection_type";

    /*
     * 铃声包相关
     */
    // 铃声包列表
    public final static String RINGTONE_PACKAGE = IFACE_URL + "/theme";
    // 铃声包详情
    public final static String RINGTONE_PACKAGE_DETAIL = IFACE_URL + "/theme/detail";
    /**
     * Extends RINGTONE_PACKAGE_DETAIL with "/all", giving ".../iface/theme/detail/all".
     */
    public final static String RINGTONE_PACKAGE_DETAILALL = IFACE_URL + "/theme/detail/all";


    // 移除曲单
    public final static String REMOVE_LIKE_RINGTONE_PACKAGE = IFACE_URL;

    /*
     * 反馈
     */

    // 反馈提交
    public final static String FEEDBACK = IFACE_URL + "/idea";

    // 反馈历史记录列表
    public final static String FEEDBACK_LIST = TOKEN_URL + "/idea2/list";

    // 最新消息
    public final static String FEEDBACK_NEW_REPLY = TOKEN_URL + "/idea2/exists";
    /**
     * Paired with FEEDBACK_NEW_REPLY: both sit under ".../iface/token/idea2/", one ending in
     * "exists" and this one in "isReader".
     */
    public final static String FEEDBACK_NEW_REPLY_READ = TOKEN_URL + "/idea2/isReader";

    // 提交联系方式
    public final static String FEEDBACK_SUBMIT = TOKEN_URL + "/idea2/say";

    /*
     * 电信 彩铃 服务器相关
     */

    // 电信订购彩铃Url
    public final static String CT_RING_SET = SERVICE_URL + "/ring/set";

    // 电信赠送彩铃Url
    public final static String CT_GIVE_RING = SERVICE_URL + "/ring/giveRing2";

    // 电信彩铃VIP Url
    public final static String CT_RING_VIP = SERVICE_URL + "/ring/vip";

    // 电信彩铃我的彩铃 Url
    public final static String CT_RING_MY = SERVICE_URL + "/ring/my";

    public final static String CT_VIP = SERVICE_URL + "/ring/isVIP2";

    // 电信 购买单曲彩铃
    public final static String CT_BUY_SINGLE_RING = SERVICE_URL
            + "/ring/buySingleRing2";

    // 电信 购买铃声包
    public final static String CT_BUY_RINGTONE_PKG = SERVICE_URL
            + "/ring/buyPKG";

    // 电信 根据电话号码查询铃声包
    public final static String CT_QUERY_RINGTONE_PKG_BY_MOBILE = SERVICE_URL;

    // 电信 获取十大经典随机单曲
    public final static String CT_GET_SINGLE_RING_RANDOM = SERVICE_URL
            + "/ring/randomSingleRing";

    // 电信 获取十大经典随机铃声包
    public final static String CT_GET_RINGTONE_PKG_RANDOM = SERVICE_URL
            + "/ring/randomPKG";

    // 电信登录 我的彩铃盒子 参数：手机号码
    public final static String CT_MY_BOX = SERVICE_URL + "/ring/myRingBox";

    // 电信 设置默认彩铃
    public final static String CT_MY_RINGTONE_BOX_SET_DEFAULT = SERVICE_URL
            + "/ring/setDefaultRing";

    // 电信 删除彩铃 参数：手机号码
    public final static String CT_DELETE_RING = SERVICE_URL + "/ring/deleteRing";

    /*
     * 移动 彩铃 服务器相关
     */

    // 移动订购彩铃Url
    public final static String CM_RING_SET_OLD = SERVICE_URL + "/mobileRing/order";
    /**
     * Holds exactly the same string as CM_BUY_SINGLE_RING further down, so both names reach one
     * endpoint; CM_RING_SET_OLD keeps the "/mobileRing/order" path.
     */
    public final static String CM_RING_SET = SERVICE_URL + "/chinamobile/order";

    // 移动赠送彩铃Url
    public final static String CM_GIVE_RING_OLD = SERVICE_URL + "/mobileRing/giveRing";
    /**
     * Differs from CM_GIVE_RING_OLD only in the middle segment, which matches the one CM_RING_SET
     * uses; the "/giveRing" ending is the same in both.
     */
    public final static String CM_GIVE_RING = SERVICE_URL + "/chinamobile/giveRing";
    // 移动删除彩铃
    public final static String CM_DELETE_RING_OLD = SERVICE_URL + "/mobileRing/deleteRing";
    /**
     * Follows the same pattern and shares the "/deleteRing" ending with CM_DELETE_RING_OLD and
     * with CT_DELETE_RING, which uses the "/ring" segment instead.
     */
    public final static String CM_DELETE_RING = SERVICE_URL + "/chinamobile/deleteRing";

    // 移动彩铃VIP Url
    public final static String CM_RING_VIP = SERVICE_URL + "/mobileRing/buyVip";

    // 移动彩铃我的彩铃 Url
    public final static String CM_RING_MY = SERVICE_URL + "/mobileRing/myRing";

    /**
     * Mirrors CT_VIP with "/mobileRing" in place of "/ring"; both end in "/isVIP2" under
     * SERVICE_URL.
     */
    public final static String CM_VIP = SERVICE_URL + "/mobileRing/isVIP2";

    // 和包 查询套餐是否满
    public final static String CM_QUERY_IS_RINGTONE_FULL_BY_MOBILE = SERVICE_URL;

    // 移动 查询是否已订购套餐
    public final static String CM_QUERY_RINGTONE_PKG_BY_MOBILE = SERVICE_URL
            + "/mobileRing/isPKG";

    // 移动 购买铃声包
    public final static String CM_BUY_RINGTONE_PKG = SERVICE_URL
            + "/mobileRing/buyPKG";

    // 移动 购买单曲彩铃
    public final static String CM_BUY_SINGLE_RING = SERVICE_URL + "/chinamobile/order";

    // 移动 我的彩铃盒子
    public final static String CM_MY_BOX = SERVICE_URL + "/mobileRing/myBox";

    // 移动 设置默认彩铃
    public final static String CM_MY_RINGTONE_BOX_SET_DEFAULT_OLD = SERVICE_URL
            + "/mobileRing/setDefault";
    /**
     * Differs from CM_MY_RINGTONE_BOX_SET_DEFAULT_OLD only in the middle segment, matching the one
     * used by CM_RING_SET, CM_GIVE_RING and CM_DELETE_RING.
     */
    public final static String CM_MY_RINGTONE_BOX_SET_DEFAULT = SERVICE_URL
            + "/chinamobile/setDefault";

    /*
     * 搜索相关
     */

    // 搜索音乐
    public final static String SEARCH_MUSIC = SERVICE_URL
            + "/search/music/{page}";

    // 搜索栏推荐Url
    public final static String SEARCH_HEADER = IFACE_URL + "/header/search";

    /*
     * 版本更新
     */

    // 版本信息地址前缀
    public final static String UPDATE_VERSION = BASE_URL
            + "/android/version-";

    /**
     * A complete file address, ".../android/version.json", whereas UPDATE_VERSION above ends with
     * "version-" and is only a prefix.
     */
    public final static String UPDATE_VERSION_TALNEVIO = BASE_URL
            + "/android/version.json";

    /*
     * 评论
     */

    // 发送评论
    public final static String SEND_COMMENT = TOKEN_URL + "/comment";

    // 获取评论列表
    public final static String GET_COMMENT = IFACE_URL + "/comment/list";

    // 评论回复
    public final static String REPLY_COMMENT = TOKEN_URL + "/comment/reply";

    /**
     * Starts a group of five constants, all built on TOKEN_URL, so each resolves under
     * ".../iface/token/".
     */
    public final static String TB_PHONE = TOKEN_URL + "/tb_phone";// 提交通讯录地址
    public final static String TB_OK = TOKEN_URL + "/tb_ok";// 同步通讯录成功后通知服务器
    public final static String TB_SETUP = TOKEN_URL + "/tb_setup"; // 同步设置
    /**
     * The path here is "/ring_tb_push"; the plain "/tb_push" path belongs to TB_PUSH_RECODE on the
     * next line, so the names do not map to the paths one to one.
     */
    public final static String TB_PUSH_MUSIC = TOKEN_URL + "/ring_tb_push"; // 获取推送铃声
    public final static String TB_PUSH_RECODE = TOKEN_URL + "/tb_push"; // 读取推送记录

    /**
     * Built on IFACE_URL, so it carries no "/token" segment.
     */
    public final static String CHANNEL_LOG = IFACE_URL + "/channellog"; // 上传渠道地址

    /**
     * Sits under IFACE_URL rather than TOKEN_URL, unlike IS_LOGINED and the user-info endpoints
     * above.
     */
    public final static String LOGIN = IFACE_URL + "/user/login";// 非一键登陆入口
    /**
     * Writes "/token" out itself instead of using the private TOKEN_URL, yet resolves to
     * ".../iface/token/user/info/all", the same prefix TOKEN_URL gives, extending
     * SEARCH_USER_INFO's path with "/all".
     */
    public final static String GET_USER_INFO_ALL = IFACE_URL + "/token/user/info/all";// 获取用户信息
    /**
     * Also writes "/token" out, resolving to ".../iface/token/sharecount"; SHARE_COUNT_NO_LOGIN on
     * the next line drops that segment.
     */
    public final static String SHARE_COUNT = IFACE_URL + "/token/sharecount"; // 发送分享信息
    public final static String SHARE_COUNT_NO_LOGIN = IFACE_URL + "/sharecount"; // 游客发送分享信息
    /**
     * Resolves to ".../iface/token/activity/egg" through the same literal "/token" spelling.
     */
    public final static String HIT_EGG = IFACE_URL + "/token/activity/egg"; // 砸蛋活动

}
