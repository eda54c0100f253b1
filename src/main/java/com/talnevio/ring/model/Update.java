package com.talnevio.ring.model;

/**
 * 新版本信息
 */
public class Update {

    private int versionCode; //版本号
    private String updateStr; //版本名称
    private String updateMessage; //更新内容
    private boolean mustUpdate; //是否必须更新

    public int getVersionCode() {
        return versionCode;
    }

    public String getUpdateStr() {
        return updateStr;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public boolean isMustUpdate() {
        return mustUpdate;
    }
}
