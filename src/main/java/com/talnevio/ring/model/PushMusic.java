package com.talnevio.ring.model;

/**
 * 铃声推送消息的内容
 */
public class PushMusic {

    private String des; //标题
    private String content; //内容
    private String musicName; //铃声名称
    private String author; //作者
    private String icon; //图标地址

    public String getDes() {
        return des;
    }

    public String getContent() {
        return content;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getAuthor() {
        return author;
    }

    public String getIcon() {
        return icon;
    }
}
