package com.talnevio.ring.model;

/**
 * 歌单推送消息的内容
 */
public class PushCollection {

    private String des; //标题
    private String content; //内容
    private String bannerImg; //图片地址
    private String paperId; //歌单编号
    private String title; //歌单标题
    private String titleSmall; //歌单介绍
    private String titleImg; //歌单封面地址
    private String author; //歌单作者
    private String authorImg; //作者头像地址
    private int likecount; //收藏数
    private int praiseCount; //点赞数
    private int sharecount; //分享数

    public String getDes() {
        return des;
    }

    public String getContent() {
        return content;
    }

    public String getBannerImg() {
        return bannerImg;
    }

    public String getPaperId() {
        return paperId;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleSmall() {
        return titleSmall;
    }

    public String getTitleImg() {
        return titleImg;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorImg() {
        return authorImg;
    }

    public int getLikecount() {
        return likecount;
    }

    public void setLikecount(int likecount) {
        this.likecount = likecount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getSharecount() {
        return sharecount;
    }
}
