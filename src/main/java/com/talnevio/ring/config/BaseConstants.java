package com.talnevio.ring.config;

import android.content.Context;
import android.net.Uri;

import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.ToolsUtil;

import java.io.File;

/**
 * 程序中的基础常量：存储目录、开关和计数
 */
public class BaseConstants {
    // 开发阶段 0：DEVELOP，1：DEBUG，2：BETA，3：RELEASE
    public static int currentStage = 3;

    // 登录验证码短信的发送号码
    public static final String LOGIN_SMS_NUMBER = "10690000";
    // 短信收件箱
    public static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    // 省流量开关：打开时只在WIFI网络加载图片
    public static boolean dataSwitch = false;
    // 消息推送开关：打开时接收所有消息
    public static boolean pushSwitch = true;
    // 当前网络 -1：无网络，0：移动网络，1：WIFI，2：其他
    public static int currentNetState = -1;
    // 来电时置为true
    public static boolean isPhoneCall = false;
    // 来电时暂停了播放，挂断后恢复
    public static boolean isPaused = false;
    // 同时下载的最大数量
    public static int maxDownloadNum = 3;

    // 用户设置的铃声下载目录（以分隔符结尾），为空时使用默认目录
    public static String downloadPath = "";

    private static String dir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    // 应用根目录
    public static String basePath(Context context) {
        return dir(FileUtil.getPath(context) + File.separator + "talnevio" + File.separator);
    }

    // 铃声下载目录，未设置时为默认目录
    public static String musicPath(Context context) {
        if (ToolsUtil.isStringNullOrEmpty(downloadPath)) {
            downloadPath = basePath(context) + "music" + File.separator;
        }
        return dir(downloadPath);
    }

    // 图片缓存目录
    public static String imageCachePath(Context context) {
        return dir(basePath(context) + "image" + File.separator);
    }

    // 安装包下载目录
    public static String apkPath(Context context) {
        return dir(basePath(context) + "apk" + File.separator);
    }

    // 播放缓存目录
    public static String playCachePath(Context context) {
        return dir(basePath(context) + "play" + File.separator);
    }

    // 歌曲缓存目录（在线播放和下载中的文件）
    public static String musicDownloadCachePath(Context context) {
        return dir(basePath(context) + "cache" + File.separator);
    }

    // 日志目录
    public static String logPath(Context context) {
        return dir(basePath(context) + "log" + File.separator);
    }
}
