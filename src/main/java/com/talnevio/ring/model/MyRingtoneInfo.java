package com.talnevio.ring.model;

/**
 * 电信用户当前使用的彩铃
 */
public class MyRingtoneInfo {

    private String ringId; //彩铃编号
    private MusicInfo info; //彩铃对应的铃声，未设置时为空

    public String getRingId() {
        return ringId;
    }

    public MusicInfo getInfo() {
        return info;
    }
}
