package com.talnevio.ring.model;

/**
 * 文字推送消息的内容
 */
public class PushText {

    private String des; //标题
    private String content; //内容

    public String getDes() {
        return des;
    }

    public String getContent() {
        return content;
    }
}
