package com.talnevio.ring.model;

/**
 * 歌单详情的标题图片
 */
public class MenuDetailTitleImg {

    private String url; //图片地址

    public String getUrl() {
        return url;
    }
}
