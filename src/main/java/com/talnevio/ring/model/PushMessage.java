package com.talnevio.ring.model;

import java.io.Serializable;

/**
 * 推送消息
 */
public class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id; //本地数据库编号
    private String uuid; //消息编号
    private String phone; //接收的手机号，空为所有用户
    private String type; //类型，见 PushMsgEnum
    private String content; //内容（JSON，按类型解析为 PushText、PushWap、PushMusic、PushCollection）
    private String time; //推送时间（毫秒）
    private boolean isRead; //是否已读

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
