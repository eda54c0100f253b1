package com.talnevio.ring.model;

/**
 * 首页横幅
 */
public class Banner {

    private String type; //类型，见 BannerEnum
    private String imgUrl; //横幅图片地址
    private String title; //标题
    private String paperId; //歌单编号（COLLECTIONS）或网址（WAP）
    private String titleSmall; //副标题
    private String titleImg; //歌单封面地址
    private String author; //歌单作者
    private String authorImg; //作者头像地址
    private int likecount; //收藏数
    private int praisecount; //点赞数
    private int sharecount; //分享数

    public String getType() {
        return type;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getPaperId() {
        return paperId;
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

    public int getPraisecount() {
        return praisecount;
    }

    public void setPraisecount(int praisecount) {
        this.praisecount = praisecount;
    }

    public int getSharecount() {
        return sharecount;
    }
}
