package com.talnevio.ring.model;

/**
 * 中国电信彩铃（铃音盒中的一项）
 */
public class ChinaTelecomMusic {

    private String ringId; //彩铃编号
    private String ringName; //彩铃名称
    private String author; //歌手

    public String getRingId() {
        return ringId;
    }

    public String getRingName() {
        return ringName;
    }

    public String getAuthor() {
        return author;
    }
}
