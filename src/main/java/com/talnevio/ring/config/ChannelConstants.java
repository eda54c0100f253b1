package com.talnevio.ring.config;

/**
 * 渠道相关的更新地址
 */
public class ChannelConstants {
    // 版本信息
    public final static String UPDATE_MSG_URL = UrlConstants.UPDATE_VERSION_TALNEVIO;
    // 新版本安装包
    public final static String DOWNLOAD_URL = UrlConstants.BASE_URL + "/android/talnevio.apk";
}
