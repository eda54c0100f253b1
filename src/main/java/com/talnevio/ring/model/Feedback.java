package com.talnevio.ring.model;

/**
 * 意见反馈会话中的一条消息
 */
public class Feedback {

    private String content; //内容
    private String createTime; //时间
    private String type; //发送方，见 FeedbackTypeEnum

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
