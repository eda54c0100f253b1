package com.talnevio.ring.model;

/**
 * 网页推送消息的内容
 */
public class PushWap {

    private String des; //标题
    private String content; //内容
    private String url; //网址
    private String bannerImg; //图片地址

    public String getDes() {
        return des;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getBannerImg() {
        return bannerImg;
    }
}
