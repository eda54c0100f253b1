package com.talnevio.ring.model;

import java.io.Serializable;

/**
 * 歌单（杂志），来自服务端歌单列表，也由横幅、推送消息转换而来
 */
public class Menu implements Serializable {

    private static final long serialVersionUID = 1L;
    private String uuid; //歌单编号
    private String title; //标题
    private String content; //介绍
    private String titleImg; //封面图片地址
    private String userName; //作者
    private String headImg; //作者头像地址
    private int likecount; //收藏数
    private int praiseCount; //点赞数
    private int sharecount; //分享数

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitleImg() {
        return titleImg;
    }

    public void setTitleImg(String titleImg) {
        this.titleImg = titleImg;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public int getLikecount() {
        return likecount;
    }

    public void setLikecount(int likecount) {
        this.likecount = likecount;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getSharecount() {
        return sharecount;
    }

    public void setSharecount(int sharecount) {
        this.sharecount = sharecount;
    }
}
