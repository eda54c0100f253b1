package com.talnevio.ring.model;

/**
 * 歌单的一条评论
 */
public class Comment {

    private String id; //评论编号（回复时作为 parentId）
    private String parentId; //所回复评论的编号，不是回复时为空
    private String userName; //评论人
    private String content; //内容
    private String createTime; //时间

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getUserName() {
        return userName;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }
}
