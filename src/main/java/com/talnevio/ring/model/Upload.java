package com.talnevio.ring.model;

/**
 * 头像上传（OSS 表单上传）所需的信息，由 iface/token/aliyun 返回
 */
public class Upload {

    private String host; //上传地址
    private String key; //文件保存的对象名
    private String accessKeyId;
    private String accessKeySecret; //用于签名上传策略
    private String expiration; //上传策略的过期时间

    public String getHost() {
        return host;
    }

    public String getKey() {
        return key;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getExpiration() {
        return expiration;
    }
}
