package com.talnevio.ring.model;

import java.io.Serializable;

/**
 * 登录用户信息（保存在 UserHelper 中）
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mobile; //手机号
    private String token; //登录令牌
    private String headImg; //头像地址
    private String nickname; //昵称

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
